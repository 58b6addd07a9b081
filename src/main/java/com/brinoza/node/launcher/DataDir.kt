package com.brinoza.node.launcher

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

object DataDir {

    const val LOCK_FILE = "launcher.lock"

    /** OS advisory locks are released by the kernel if the holder dies, so there is no stale state. */
    @Volatile
    private var held: FileLock? = null

    /** Creates the folder the first time, then keeps other users out. */
    fun prepare(dir: File) {
        dir.mkdirs()

        // Best effort: failures, e.g. where POSIX permissions aren't supported, are ignored.
        runCatching {
            Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"))
        }
    }

    /**
     * Takes the cross-process lock, or `null` when another holder has it.
     *
     * A lock file that can't be opened throws instead of returning `null`.
     */
    @Throws(IOException::class)
    fun tryLock(dir: File): FileLock? {
        prepare(dir)
        val channel = open(dir)
        // On a `null` result the channel is closed, since no lock will ever release it.
        val lock = channel.tryLock() // null means another process holds it.
        if (lock == null) {
            channel.close()
            return null
        }
        held = lock
        return lock
    }

    /** Blocks until the lock is free. */
    fun lock(dir: File): FileLock {
        prepare(dir)
        // held is only set once lock returns, so while it blocks, held still names any earlier
        // lock.
        return open(dir).lock().also { held = it }
    }

    fun release(lock: FileLock) {
        // Each step is guarded on its own, so a failed release still closes the channel.
        runCatching { lock.release() }
        runCatching { lock.channel().close() }
        // Clears held only if it is this very lock, so releasing an older lock leaves a newer one
        // recorded.
        if (held === lock) held = null
    }

    private fun open(dir: File): FileChannel = FileChannel.open(
        File(dir, LOCK_FILE).toPath(),
        StandardOpenOption.CREATE,
        StandardOpenOption.WRITE,
    )

    /**
     * Replaces [file] without a reader ever seeing half of it.
     */
    fun writeAtomically(file: File, text: String) {
        // The temp file sits in the same folder, so the move stays on one filesystem where
        // ATOMIC_MOVE can work; if the move can't be atomic it throws instead.
        val temp = File(file.parentFile, ".${file.name}.tmp").also { it.writeText(text) }
        Files.move(
            temp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
