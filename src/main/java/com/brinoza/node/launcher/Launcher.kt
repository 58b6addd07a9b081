package com.brinoza.node.launcher

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import kotlin.system.exitProcess

/**
 * Supervises ratel-node.
 *
 * With no arguments it starts the node in a child JVM and keeps it running,
 * restarting it when it exits with [EXIT_RESTART] or fails. Before each start it
 * swaps in a staged jar, if one is waiting, and after repeated failures it rolls
 * back to the previous jar. The other arguments are commands run from a shell.
 */
object Launcher {
    /** The exit code with which the node asks to be restarted. */
    const val EXIT_RESTART: Int = 42
    /**
     * The marker file in the data directory that "stop" writes and the supervision loop checks
     * after each child exit.
     */
    const val STOP_REQUEST = "stop-request"
    const val APP_JAR = "ratel-node-all.jar"
    const val MAIN_CLASS = "com.brinoza.node.ApplicationKt"
    const val IDENTITY: String = "identity/node.json"

    /**
     * Fail back to the previous jar after this many consecutive failed starts —
     * twice, so one bad start never rolls back an update.
     */
    private const val ROLLBACK_AFTER = 2

    /** Stop retrying entirely after this many consecutive failures. */
    private const val GIVE_UP_AFTER = 5

    /** Cap on the restart backoff, in seconds. */
    private const val MAX_BACKOFF_SECONDS = 30L

    // State the shutdown hook can race with sits behind @Volatile: the stopping
    // flag, and the reference to whichever node child is currently running,
    // which is written and cleared from the supervision loop.
    @Volatile private var stopping = false
    @Volatile private var child: Process? = null

    @JvmStatic
    fun main(args: Array<String>) {
        val appDir = appDir() ?: die("Cannot locate the application directory")
        val install = Install(
            appJar =
                File(System.getProperty("RATEL_NODE_JAR_PATH") ?: File(appDir, APP_JAR).path),
            dataDir = File(System.getProperty("RATEL_NODE_DATA_DIR") ?: File(appDir, "data").path),
            java = javaBinary(appDir),
        )

        when (args.firstOrNull()) {
            // Each command halts here, which keeps the launcher from falling
            // into the supervision loop.
            "update" -> exitProcess(Commands.update(install))
            "check" -> exitProcess(Commands.check(install))
            "setup" -> exitProcess(Commands.setup(install, args.drop(1)))
            "settings" -> exitProcess(UpdateSettings.command(install.dataDir, args.drop(1)))
            // Ask a running launcher to stop, by leaving a marker it watches for.
            "stop" -> {
                requestStop(install.dataDir)
                return
            }
            null -> Unit
            // An unknown command: show the reference and exit nonzero so a
            // script does not read it as done.
            else -> {
                println(USAGE)
                exitProcess(Commands.EXIT_FAILED)
            }
        }

        // A node without an identity, started from a terminal, is set up first.
        if (!File(install.dataDir, IDENTITY).isFile && System.console() != null) {
            val setup = Commands.setup(install, emptyList())
            if (setup != Commands.EXIT_OK) exitProcess(setup)
        }

        supervise(install)
    }

    private fun supervise(install: Install) {
        val javaBin = install.java ?: die("No Java runtime found in the installation — expected it beside ${install.appJar.parentFile}")

        // Only one launcher supervises a data directory at a time.
        val dataDir = install.dataDir
        DataDir.prepare(dataDir)
        // When the lock is held elsewhere, this blocks until it is free instead of failing, so a
        // second launcher waits its turn.
        if (DataDir.tryLock(dataDir) == null) {
            log("Waiting for another ratel-node process in this folder to finish")
            DataDir.lock(dataDir)
        }

        // Setting the flag first makes the loop treat the child's exit as a shutdown rather than
        // as a crash.
        Runtime.getRuntime().addShutdownHook(Thread { stopping = true; child?.destroy() })
        log("ratel-node launcher: supervising ${install.appJar.name}")

        var consecutive = 0
        var rolledBack = false

        // A stale marker from an earlier run must not stop this one.
        val stopRequest = File(dataDir, STOP_REQUEST)
        // Deleted before the first start, so only a stop asked for during this run is honoured.
        stopRequest.delete()

        while (!stopping) {
            applyStagedJar(install.appJar, dataDir)

            val code = runChild(javaBin, install.appJar, dataDir)
            // Checked before the exit code, because a shutdown hook that destroys the child makes
            // it exit nonzero, and that exit must not count as a failure.
            if (stopping) break

            // A requested stop ends supervision, whatever the exit code.
            if (stopRequest.exists()) {
                stopRequest.delete()
                log("ratel-node stopped on request")
                return
            }

            when (code) {
                // A normal exit (operator stopped it) ends supervision.
                0 -> {
                    log("ratel-node exited normally")
                    return
                }
                // The node staged an update and asked to be restarted.
                EXIT_RESTART -> {
                    consecutive = 0
                    rolledBack = false
                    log("ratel-node asked to be restarted")
                }
                else -> {
                    consecutive++
                    log("ratel-node exited with code $code (consecutive failures: $consecutive)")

                    // Repeated failure: fail back to the previous jar, once.
                    if (consecutive >= ROLLBACK_AFTER && !rolledBack) {
                        if (restoreBackup(install.appJar, dataDir)) {
                            rolledBack = true
                            consecutive = 0
                            continue
                        }
                    }

                    // Persistent failure: give up and tell the log, rather than
                    // restarting forever.
                    if (consecutive >= GIVE_UP_AFTER) {
                        log("Giving up after $consecutive consecutive failures — not restarting")
                        exitProcess(1)
                    }

                    // The delay doubles from one second per failure and stops at the cap: failures
                    // 1, 2, 3, 4 wait 1, 2, 4, 8 seconds. The rollback resets the count, so a run
                    // of failures after it starts again from one second.
                    val backoff = minOf(1L shl (consecutive - 1), MAX_BACKOFF_SECONDS)
                    log("Restarting in ${backoff}s")
                    Thread.sleep(backoff * 1000)
                }
            }
        }
    }

    private fun runChild(javaBin: File, appJar: File, dataDir: File): Int = try {
        val process =
            ProcessBuilder(nodeCommand(javaBin, appJar, dataDir, true))
                .directory(appJar.parentFile)
                .inheritIO()
                .start()
        child = process
        process.waitFor()
    } catch (e: Exception) {
        log("Could not start ratel-node: ${e.message}")
        // Any failure to start counts as an ordinary nonzero exit, so it goes through the same
        // backoff and rollback path.
        5
    } finally {
        // Cleared whatever the outcome, so the shutdown hook never destroys a process that has
        // already finished.
        child = null
    }

    // The node runs with a capped heap and the serial collector.
    internal fun nodeCommand(java: File, appJar: File, dataDir: File, supervised: Boolean, vararg args: String): List<String> = listOf(
        java.absolutePath,
        "-Xmx256m",
        "-XX:+UseSerialGC",
        "-DRATEL_NODE_SUPERVISED=$supervised",
        "-DRATEL_NODE_DATA_DIR=${dataDir.absolutePath}",
        "-DRATEL_NODE_JAR_PATH=${appJar.absolutePath}",
        "-cp",
        appJar.absolutePath,
        MAIN_CLASS,
    ) + args

    /**
     * If a staged jar (`<jar>.new`) exists, swap it in for the current one, backing
     * the current one up first so a later rollback has something to restore. A
     * second staged artefact, `<jar>.new.version`, records which version the staged
     * jar is — it is promoted to `current-version` once the swap succeeds.
     *
     * Returns the swapped-in version label (empty when the staged jar had none),
     * or null when nothing was applied.
     */
    internal fun applyStagedJar(appJar: File, dataDir: File): String? {
        val staged = File(appJar.path + ".new")
        if (!staged.isFile) return null
        val stagedVersion = File(staged.path + ".version")
        val backup = File(appJar.path + ".backup")
        val backupVersion = File(backup.path + ".version")
        val currentVersion = File(dataDir, "current-version")

        try {
            if (appJar.isFile) {
                // A missing current jar means a first install: nothing is backed up, and any
                // earlier backup stays as it was.
                Files.copy(appJar.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING)
                // Carry the old version label to the backup so a rollback can
                // restore it too. No version file means an unlabelled backup —
                // drop any stale one so a rollback does not resurrect the wrong label.
                if (currentVersion.isFile) {
                    Files.copy(currentVersion.toPath(), backupVersion.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } else {
                    backupVersion.delete()
                }
            }
            // The backup is taken before this move, so the old jar has a copy by the time it is
            // replaced. If the move fails, the current jar is left in place and the staged pair is
            // cleared below.
            Files.move(staged.toPath(), appJar.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)

            var appliedVersion: String? = null
            if (stagedVersion.isFile) {
                // The data directory may not exist yet.
                dataDir.mkdirs()
                appliedVersion = stagedVersion.readText().trim()
                Files.move(
                    stagedVersion.toPath(),
                    currentVersion.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }
            log("Applied staged version${appliedVersion?.let { " $it" } ?: ""}")
            // An empty string means a jar was applied but had no version label; null is kept for
            // "nothing applied".
            return appliedVersion ?: ""
        } catch (e: Exception) {
            // Clear the staged pair so a broken jar is not tried on every start.
            log("Could not apply the staged update (${e.message}) — starting the current version instead")
            staged.delete()
            stagedVersion.delete()
            return null
        }
    }

    private fun restoreBackup(appJar: File, dataDir: File): Boolean {
        val backup = File(appJar.path + ".backup")
        if (!backup.isFile) {
            log("No backup jar to roll back to")
            return false
        }
        return try {
            Files.copy(backup.toPath(), appJar.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // Restore the version label alongside, so the node reports the
            // rolled-back version rather than the failed one — or none, if the
            // backup had no recorded version.
            val backupVersion = File(backup.path + ".version")
            val currentVersion = File(dataDir, "current-version")
            if (backupVersion.isFile) {
                Files.copy(backupVersion.toPath(), currentVersion.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } else {
                currentVersion.delete()
            }
            log("Rolled back to the previous version after repeated failures")
            true
        } catch (e: Exception) {
            log("Rollback failed: ${e.message}")
            false
        }
    }

    /**
     * Drop the marker a running launcher is watching for, and say so. Asking does
     * not wait for the stop to happen.
     */
    private fun requestStop(dataDir: File) {
        dataDir.mkdirs()
        // Only the file's presence is checked; the timestamp inside is informational.
        File(dataDir, STOP_REQUEST).writeText(Instant.now().toString())
        log("Stop requested")
    }

    /** The directory holding this launcher's jar, or the class directory itself. */
    private fun appDir(): File? = try {
        val location = Launcher::class.java.protectionDomain?.codeSource?.location
        // When run from classes, the location is the class directory itself; when run from a jar,
        // it is the jar's folder.
        location?.let { File(it.toURI()) }?.let { if (it.isDirectory) it else it.parentFile }
    } catch (_: Exception) {
        null
    }

    /** Find the bundled runtime's `java`: in a `runtime` folder one or two levels above the app directory. */
    private fun javaBinary(appDir: File): File? {
        // When appDir has no parent, the second root is built against a null parent and resolves
        // relative to the working directory.
        val roots = listOf(File(appDir.parentFile, "runtime"), File(appDir.parentFile?.parentFile, "runtime"))
        val relative = listOf("bin/java", "bin/java.exe", "Contents/Home/bin/java")
        return roots.asSequence()
            .flatMap { root -> relative.asSequence().map { File(root, it) } }
            .firstOrNull { it.isFile && it.canExecute() }
    }

    internal fun log(message: String) {
        println("${Instant.now()} [launcher] $message")
    }

    private fun die(message: String): Nothing {
        log(message)
        exitProcess(1)
    }

    private val USAGE =
        """
        usage: ratel-node                    run the node (what the service runs)
               ratel-node setup [token]      connect the node to a Burrow, with a token from its Nodes tab
               ratel-node update             install the latest release now, if there is a newer one
               ratel-node check              only say whether a newer release exists
               ratel-node settings           choose when the node updates by itself
               ratel-node settings off | every <hours> | daily <HH:MM>
               ratel-node stop               ask the running node to stop
        """.trimIndent()
}
