/*
 * Checks launcher commands that need no running node, each in a fresh temp directory: update
 * settings saved and read back, the stop marker, the usage on an unknown command, a request that
 * times out, and a first swap of a staged jar.
 */
package com.brinoza.node.launcher

import java.io.ByteArrayInputStream
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The commands that need no node. */
class CommandLineTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `settings saves what read gives back and a bad value changes nothing`() {
        assertEquals(0, UpdateSettings.command(dir, listOf("every", "6")))
        assertEquals(UpdateSettings.Setting.Every(6), UpdateSettings.read(dir))
        // Hours of 0 and a one-digit hour are both refused with exit 2, and the saved Every(6)
        // must survive them.
        assertEquals(2, UpdateSettings.command(dir, listOf("every", "0")))
        assertEquals(2, UpdateSettings.command(dir, listOf("daily", "3:00")))
        assertEquals(UpdateSettings.Setting.Every(6), UpdateSettings.read(dir))
        assertEquals(0, UpdateSettings.command(dir, listOf("daily", "23:59")))
        assertEquals(UpdateSettings.Setting.Daily("23:59"), UpdateSettings.read(dir))
    }

    @Test
    fun `a hand-edited setting out of range reads as off`() {
        // Written directly to the settings file, skipping command's checks, so 500 hours must read
        // back as Off.
        File(dir, UpdateSettings.FILE).writeText("mode=every\neveryHours=500\n")
        assertEquals(UpdateSettings.Setting.Off, UpdateSettings.read(dir))
    }

    @Test
    fun `the settings menu saves the choice read from standard input`() {
        val stdin = System.`in`
        // Standard input answers the menu with 3 and then the time; it is restored in finally so
        // later tests read the real stream.
        System.setIn(ByteArrayInputStream("3\n04:30\n".toByteArray()))
        try {
            assertEquals(0, UpdateSettings.command(dir, emptyList()))
        } finally {
            System.setIn(stdin)
        }
        assertEquals(UpdateSettings.Setting.Daily("04:30"), UpdateSettings.read(dir))
    }

    @Test
    fun `stop leaves the stop marker`() {
        // Points the launcher's data directory at the temp dir; cleared afterwards since system
        // properties outlive the test.
        System.setProperty("RATEL_NODE_DATA_DIR", dir.path)
        try {
            Launcher.main(arrayOf("stop"))
        } finally {
            System.clearProperty("RATEL_NODE_DATA_DIR")
        }
        assertTrue(File(dir, Launcher.STOP_REQUEST).isFile)
    }

    @Test
    fun `an unknown command prints the usage and exits 2`() {
        Installation(dir).use { install ->
            val run = install.run("frobnicate")
            assertEquals(2, run.exit())
            assertTrue("usage: ratel-node" in run.output)
        }
    }

    @Test
    fun `a request nobody answers in time is deleted and fails`() {
        // No node watches dir, so the 300 ms wait runs out; the request directory must exist and
        // hold nothing afterwards.
        assertEquals(Commands.EXIT_FAILED, Commands.ask(dir, Request.CHECK, timeoutMillis = 300))
        assertEquals(emptyList<String>(), File(dir, Requests.DIR).list()!!.toList())
    }

    @Test
    fun `a first install swaps the staged jar in without a backup`() {
        val jar = File(dir, Launcher.APP_JAR)
        File(jar.path + ".new").writeText("jar")
        // The staged version's trailing newline must be trimmed in both the return value and
        // current-version.
        File(jar.path + ".new.version").writeText("1.2.0\n")
        assertEquals("1.2.0", Launcher.applyStagedJar(jar, File(dir, "data")))
        assertEquals("jar", jar.readText())
        assertEquals("1.2.0", File(dir, "data/current-version").readText().trim())
        assertFalse(File(jar.path + ".backup").exists())
        // With nothing staged any more, a second call returns null.
        assertEquals(null, Launcher.applyStagedJar(jar, File(dir, "data")))
    }
}
