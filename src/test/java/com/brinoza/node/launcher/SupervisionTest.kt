/*
 * Drives the node through launchers started as separate processes in a fresh Installation per
 * test, with current-version set to 1.0.0 before each. Tests read outcomes from exit codes,
 * captured output and the current-version file, which updates and rollbacks rewrite; close
 * destroys every process a test started.
 */
package com.brinoza.node.launcher

import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The jobs that run the stand-in node, each through launchers in their own JVMs. */
class SupervisionTest {
    @TempDir
    lateinit var root: File
    private lateinit var install: Installation

    @BeforeEach
    fun install() {
        install = Installation(root)
        install.data.mkdirs()
        // 1.0.0 is the baseline that each release below must be newer than.
        File(install.data, "current-version").writeText("1.0.0")
    }

    @AfterEach
    fun close() = install.close()

    private fun version() = File(install.data, "current-version").readText().trim()

    @Test
    fun `run keeps the node up, a second launcher waits, and stop ends each`() {
        val first = install.startNode()
        val second = install.start()
        // Only one launcher supervises at a time; the second must still be alive and waiting.
        until { "Waiting for another ratel-node process" in second.output }
        assertTrue(second.process.isAlive)

        assertEquals(0, install.run("stop").exit())
        assertEquals(0, first.exit())
        assertTrue("ratel-node stopped on request" in first.output)
        // Once the first is stopped, the waiting launcher takes over and starts its own node.
        until { "is running." in second.output }

        assertEquals(0, install.run("stop").exit())
        assertEquals(0, second.exit())
        assertTrue("ratel-node stopped on request" in second.output)
    }

    @Test
    fun `setup sets the node up with the token`() {
        assertEquals(0, install.run("setup", "TOKEN").exit())
        assertTrue("TOKEN" in File(install.data, Launcher.IDENTITY).readText())
    }

    @Test
    fun `check says a newer release exists, alone and through a running node`() {
        install.release("1.1.0")
        // With no node running the launcher checks itself; with one running, the same command asks
        // the node, as the second output shows.
        assertEquals(Commands.EXIT_AVAILABLE, install.run("check").exit())
        install.startNode()
        val check = install.run("check")
        assertEquals(Commands.EXIT_AVAILABLE, check.exit())
        assertTrue("Asking ratel-node whether a newer release exists" in check.output)
    }

    @Test
    fun `update installs the newer release, alone and through a running node`() {
        install.release("2.0.0")
        val alone = install.run("update")
        assertEquals(0, alone.exit())
        assertTrue("Installed ratel-node 2.0.0" in alone.output)
        assertEquals("2.0.0", version())
        // Installing without a node keeps the replaced jar as a backup.
        assertTrue(File(install.app, "ratel-node-all.jar.backup").isFile)

        val node = install.startNode()
        install.release("3.0.0")
        val update = install.run("update")
        assertEquals(0, update.exit(), update.output)
        assertTrue("ratel-node 3.0.0 is running." in update.output)
        // The running node stages 3.0.0 and ends asking for a restart; the launcher restarts it on
        // the new jar.
        assertTrue("ratel-node asked to be restarted" in node.output)
        assertEquals("3.0.0", version())
    }

    @Test
    fun `a broken release through a running node is rolled back`() {
        val node = install.startNode()
        // A release that isn't a jar can't start, so the launcher must restore the previous jar
        // and version and exit with EXIT_FAILED.
        install.release("2.0.0", File(root, "broken").apply { writeText("not a jar") })
        val update = install.run("update")
        assertEquals(Commands.EXIT_FAILED, update.exit(), update.output)
        assertTrue("didn't start on 2.0.0 and is back on 1.0.0" in update.output)
        assertTrue("Rolled back to the previous version" in node.output)
        assertEquals("1.0.0", version())
    }
}
