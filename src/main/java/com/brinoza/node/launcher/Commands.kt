/*
 * Runs the update, check and setup commands and returns exit codes 0, 1 or 2. Update and check
 * first try the data-folder lock: with it, ratel-node runs here as a child process and the lock is
 * released afterward; without it, a request file is left for the holder and its answer file
 * polled. An UPDATING answer then waits on the status file for a restart newer than the request.
 * Setup skips the lock.
 */
package com.brinoza.node.launcher

import java.io.File
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.util.Properties
import java.util.UUID

object Commands {

    /**
     * 2 × 60 × 1000 = 120000 ms to wait for a restart after an UPDATING answer.
     */
    private const val RESTART_TIMEOUT_MS = 2L * 60 * 1000

    /**
     * EXIT_AVAILABLE comes only from an AVAILABLE answer; a check run locally returns the child's
     * own exit code.
     */
    const val EXIT_OK = 0
    const val EXIT_AVAILABLE = 1
    const val EXIT_FAILED = 2

    /** Updates ratel-node, through the process holding the data folder when there is one. */
    fun update(install: Install): Int = run(install, Request.UPDATE)

    /** Asks whether a newer release of ratel-node exists. */
    fun check(install: Install): Int = run(install, Request.CHECK)

    /** Runs ratel-node's `setup` command with [args]. */
    fun setup(install: Install, args: List<String>): Int {
        // A missing runtime or jar fails with EXIT_FAILED before any process starts.
        val java = install.java ?: run {
            println("No Java runtime found in this installation.")
            return EXIT_FAILED
        }
        if (!install.appJar.isFile) {
            println("ratel-node isn't installed here: ${install.appJar} is missing.")
            return EXIT_FAILED
        }

        // Runs attached to this terminal and without taking the data-folder lock.
        return try {
            ProcessBuilder(
                Launcher.nodeCommand(java, install.appJar, install.dataDir, false, "setup", *args.toTypedArray()),
            )
                .directory(install.appJar.parentFile)
                .inheritIO()
                .start()
                .waitFor()
        } catch (e: Exception) {
            println("Couldn't start ratel-node: ${e.message}")
            EXIT_FAILED
        }
    }

    private fun run(install: Install, request: Request): Int {
        // AccessDeniedException extends IOException, so it is caught first to print the
        // administrator hint.
        val lock = try {
            DataDir.tryLock(install.dataDir)
        } catch (e: AccessDeniedException) {
            println(NEEDS_ADMIN)
            return EXIT_FAILED
        } catch (e: IOException) {
            println("Can't open ratel-node's data folder (${install.dataDir}): ${e.message}")
            return EXIT_FAILED
        }

        // When another process holds the lock, hand the request to it instead.
        return if (lock == null) ask(install.dataDir, request) else try {
            once(install, request)
        } finally {
            DataDir.release(lock)
        }
    }

    /**
     * Leaves a request file for the process holding the data folder and waits up to
     * [timeoutMillis] for its answer.
     */
    internal fun ask(dataDir: File, request: Request, timeoutMillis: Long = request.timeoutMillis): Int {
        // Request and answer share a random UUID, so concurrent callers never pick up each other's
        // answers.
        val requests = File(dataDir, Requests.DIR).apply { mkdirs() }
        val id = UUID.randomUUID().toString()
        val since = System.currentTimeMillis()
        val requestFile = File(requests, "$id.${request.wire}")
        val answer = File(requests, "$id.${Requests.ANSWER}")
        // Written through a temp file and an atomic move; the body is the request time in
        // milliseconds.
        DataDir.writeAtomically(requestFile, "$since\n")

        println(
            if (request == Request.UPDATE) "Asking ratel-node to update..."
            else "Asking ratel-node whether a newer release exists...",
        )

        // Example: since 1000 and timeout 30000 give deadline 31000, with the answer file checked
        // every 250 ms.
        val deadline = since + timeoutMillis
        while (!answer.isFile) {
            if (System.currentTimeMillis() > deadline) {
                requestFile.delete()
                println("ratel-node didn't answer in time. Its log is in ${File(dataDir, "logs")}.")
                return EXIT_FAILED
            }
            Thread.sleep(250)
        }

        val reply = Answer.read(answer)
        answer.delete()
        println(reply.message)

        // Any other status, including FAILED for a missing key, gives EXIT_FAILED.
        return when (reply.status) {
            Answer.CURRENT -> EXIT_OK
            Answer.AVAILABLE -> EXIT_AVAILABLE
            // since is the request time, so a start recorded before the request isn't mistaken for
            // the restart.
            Answer.UPDATING -> awaitRestart(dataDir, reply.version, since)
            else -> EXIT_FAILED
        }
    }

    /**
     * Polls every 500 ms up to RESTART_TIMEOUT_MS; success needs startedAt after since and the
     * running version equal to the answered one.
     */
    private fun awaitRestart(dataDir: File, version: String?, since: Long): Int {
        val status = File(dataDir, Requests.STATUS)
        val deadline = System.currentTimeMillis() + RESTART_TIMEOUT_MS

        while (System.currentTimeMillis() < deadline) {
            val props = readProperties(status)
            // A missing file, key or non-numeric value gives 0, which never passes the since
            // check.
            val startedAt = props.getProperty("startedAt")?.toLongOrNull() ?: 0L
            if (startedAt > since) {
                val running = props.getProperty("version")
                // A null version from the answer matches only a status file without a version key.
                return if (running == version) {
                    println("ratel-node $version is running.")
                    EXIT_OK
                } else {
                    // It came back on a different version than the one installed.
                    println(
                        "ratel-node didn't start on $version and is back on $running. " +
                            "Its log is in ${File(dataDir, "logs")}.",
                    )
                    EXIT_FAILED
                }
            }
            Thread.sleep(500)
        }

        println(
            "ratel-node $version is installed, but hasn't come back up yet. " +
                "Its log is in ${File(dataDir, "logs")}.",
        )
        return EXIT_FAILED
    }

    private fun once(install: Install, request: Request): Int {
        val java = install.java ?: run {
            println("No Java runtime found in this installation.")
            return EXIT_FAILED
        }
        if (!install.appJar.isFile) {
            println("ratel-node isn't installed here: ${install.appJar} is missing.")
            return EXIT_FAILED
        }

        // The child's exit code is the command's result; a launch failure returns EXIT_FAILED
        // before any jar swap.
        val exit = try {
            ProcessBuilder(
                Launcher.nodeCommand(
                    java, install.appJar, install.dataDir, false,
                    request.wire,
                ),
            )
                .directory(install.appJar.parentFile)
                .inheritIO()
                .start()
                .waitFor()
        } catch (e: Exception) {
            println("Couldn't start ratel-node: ${e.message}")
            return EXIT_FAILED
        }

        // Swap in a staged jar only once ratel-node has exited.
        if (request == Request.UPDATE) {
            // A null result prints nothing; the child's exit code is returned either way.
            Launcher.applyStagedJar(install.appJar, install.dataDir)?.let {
                println("Installed ratel-node $it. The service runs it the next time it starts.")
            }
        }
        return exit
    }

    private fun readProperties(file: File): Properties = Properties().apply {
        // A read failure is swallowed, so the poll just tries again.
        if (file.isFile) runCatching { file.reader().use { load(it) } }
    }

    private val NEEDS_ADMIN: String
        get() {
            // A missing os.name becomes empty and gets the sudo message.
            val os = System.getProperty("os.name") ?: ""
            return if (os.startsWith("Windows")) "This needs administrator rights. " +
                "Run it from a terminal opened as Administrator."
            else "This needs root. Run it with sudo."
        }
}
