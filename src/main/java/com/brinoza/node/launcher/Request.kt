package com.brinoza.node.launcher

/** What may be asked of the running node, with how long to wait for it. */
enum class Request(val wire: String, val timeoutMillis: Long) {
    /**
     * Updating may download a release, so it gets ten minutes; a check gets one.
     */
    UPDATE("update", 10 * 60 * 1000L),
    CHECK("check", 60 * 1000L),
}
