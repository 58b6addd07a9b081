/*
 * Turns a properties-format answer file into a status, an optional version and a message; the
 * constants are the status values that callers compare against.
 */
package com.brinoza.node.launcher

import java.io.File
import java.util.Properties

class Answer(val status: String, val version: String?, val message: String) {

    companion object {
        const val CURRENT = "current"
        const val AVAILABLE = "available"
        const val UPDATING = "updating"
        const val FAILED = "failed"

        /**
         * A missing status reads as FAILED, so callers treat silence as failure.
         */
        fun read(file: File): Answer {
            val props = Properties().apply { file.reader().use { load(it) } }
            return Answer(
                props.getProperty("status") ?: FAILED,
                props.getProperty("version"),
                props.getProperty("message") ?: "ratel-node gave no answer.",
            )
        }
    }
}
