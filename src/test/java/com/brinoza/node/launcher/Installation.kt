package com.brinoza.node.launcher

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail

/**
 * An installation laid out in [root] as the installer lays it out: the built launcher and node
 * jars in `app`, this JDK as `runtime`. Each launcher it starts runs in its own JVM.
 */
class Installation(root: File) : AutoCloseable {
    private val runtime = File(root, "runtime")
    val app = File(root, "app")
    val data = File(app, "data")
    val jar = File(app, Launcher.APP_JAR)
    private val started = mutableListOf<Process>()

    init {
        // The jars come from target/install/app, so the build must lay that out before these tests
        // run.
        for (name in listOf("ratel-node-launcher.jar", Launcher.APP_JAR)) File("target/install/app", name).copyTo(File(app, name))
        // The runtime is a symbolic link to the JDK running the tests, so deleting it in close
        // removes only the link.
        Files.createSymbolicLink(runtime.toPath(), Path.of(System.getProperty("java.home")))
    }

    /** Offers [file] (by default the node jar itself) as the release [version]. */
    fun release(version: String, file: File = jar) = file.copyTo(File(app, "releases/ratel-node-$version.jar"))

    fun start(vararg args: String): Run {
        // The log sits inside the temporary folder, so it is removed with it. Standard error is
        // merged in, so output holds both streams.
        val log = File.createTempFile("launcher", ".log", app)
        val process = ProcessBuilder(File(runtime, "bin/java").path, "-jar", File(app, "ratel-node-launcher.jar").path, *args)
            .redirectErrorStream(true).redirectOutput(log).start()
        started += process
        return Run(process, log)
    }

    /** Runs the launcher to its end. */
    fun run(vararg args: String): Run = start(*args).also { it.exit() }

    /** Starts the supervised node and waits until it has written its status. */
    fun startNode(): Run = start().also { run -> until { "is running." in run.output } }

    override fun close() {
        // Every started launcher is destroyed so none outlives its test.
        started.forEach { it.destroy() }
        runtime.delete()
    }

    class Run(val process: Process, private val log: File) {
        val output: String get() = log.readText()

        fun exit(): Int {
            // Waits at most 30 s and fails with the output so far.
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "still running:\n$output")
            return process.exitValue()
        }
    }
}

fun until(condition: () -> Boolean) {
    // Polls every 100 ms for at most 20 s.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail<Unit>("timed out")
        Thread.sleep(100)
    }
}
