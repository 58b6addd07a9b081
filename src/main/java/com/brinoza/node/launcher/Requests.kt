package com.brinoza.node.launcher

/**
 * Names used for requests to the running node: the directory requests are
 * placed in, the answer, and the status file.
 */
object Requests {
    /**
     * Resolved relative to a directory passed by the caller, not to a fixed path.
     */
    const val DIR = "requests"
    const val ANSWER = "answer"
    const val STATUS = "status.properties"
}
