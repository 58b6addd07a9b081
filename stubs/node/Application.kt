// Stand-in for ratel-node, the node that the launcher supervises: not the real node, and no
// Burrow connection, automatic updates or log files. It does what the launcher relies on, for
// real: its version, releases from a local folder, setup, check, update, and the supervised run
// that answers requests and stops on the stop marker.
package com.brinoza.node

import java.io.File
import java.io.IOException
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import kotlin.system.exitProcess

private val dataDir = File(System.getProperty("RATEL_NODE_DATA_DIR") ?: "data")
private val jar = File(System.getProperty("RATEL_NODE_JAR_PATH") ?: "ratel-node-all.jar").absoluteFile

/** Releases, standing in for the release server: `releases/ratel-node-<version>.jar` beside the jar. */
private val RELEASE = Regex("""ratel-node-(\d+(\.\d+)*)\.jar""")

fun main(args: Array<String>) {
    exitProcess(
        when (args.firstOrNull()) {
            "setup" -> setup(args.getOrNull(1))
            "check", "update" -> when (decide(args[0] == "update").status) {
                "current", "updating" -> 0
                "available" -> 1
                else -> 2
            }
            else -> run()
        },
    )
}

private class Answer(val status: String, val version: String?, val message: String)

private fun version(): String? = File(dataDir, "current-version").takeIf { it.isFile }?.readText()?.trim()

private fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map(String::toInt)
    val y = b.split('.').map(String::toInt)
    return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }
        .firstOrNull { it != 0 } ?: 0
}

/** The newest release with its version when it is newer than this node, else null. */
private fun newer(): Pair<String, File>? {
    val folder = File(jar.parentFile, "releases")
    val latest = folder.listFiles().orEmpty()
        .mapNotNull { file -> RELEASE.matchEntire(file.name)?.let { it.groupValues[1] to file } }
        .maxWithOrNull { a, b -> compareVersions(a.first, b.first) }
        ?: throw IOException("no release in $folder")
    val current = version()
    return latest.takeIf { current == null || compareVersions(it.first, current) > 0 }
}

/** Checks for a newer release and, for an update, stages it where the launcher swaps it in. */
private fun decide(update: Boolean): Answer = try {
    val release = newer()
    when {
        release == null -> Answer("current", version(), "ratel-node ${version()} is the latest release.")
        !update -> Answer("available", release.first, "ratel-node ${release.first} is available (this is ${version() ?: "unversioned"}).")
        else -> {
            Files.copy(release.second.toPath(), File(jar.path + ".new").toPath(), StandardCopyOption.REPLACE_EXISTING)
            File(jar.path + ".new.version").writeText(release.first)
            Answer("updating", release.first, "Installing ratel-node ${release.first}...")
        }
    }
} catch (e: IOException) {
    Answer("failed", null, "Couldn't look for releases: ${e.message}")
}.also { println(it.message) }

private fun setup(argument: String?): Int {
    val token = argument ?: run {
        print("Token from your Burrow's Nodes tab: ")
        System.out.flush()
        readLine()
    }?.trim()
    if (token.isNullOrEmpty()) {
        println("No token given. Nothing changed.")
        return 2
    }
    val identity = File(dataDir, "identity/node.json").apply { parentFile.mkdirs() }
    identity.writeText("{\"token\": \"${token.replace("\\", "\\\\").replace("\"", "\\\"")}\"}\n")
    println("ratel-node is set up.")
    return 0
}

/** The supervised run: answers requests until the stop marker appears or an update is staged. */
private fun run(): Int {
    writeAtomically(File(dataDir, "status.properties"), "startedAt" to System.currentTimeMillis().toString(), "version" to version())
    println("ratel-node ${version() ?: "(no version)"} is running.")
    val requests = File(dataDir, "requests")
    while (true) {
        if (File(dataDir, "stop-request").exists()) return 0
        for (request in requests.listFiles().orEmpty()) {
            if (request.name.startsWith(".") || request.extension !in setOf("check", "update")) continue
            request.delete()
            val answer = decide(request.extension == "update")
            writeAtomically(
                File(requests, "${request.nameWithoutExtension}.answer"),
                "status" to answer.status, "version" to answer.version, "message" to answer.message,
            )
            if (answer.status == "updating") return 42
        }
        Thread.sleep(250)
    }
}

private fun writeAtomically(file: File, vararg values: Pair<String, String?>) {
    val text = StringWriter().also { out ->
        Properties().apply { values.forEach { (key, value) -> if (value != null) setProperty(key, value) } }.store(out, null)
    }
    val temp = File(file.parentFile, ".${file.name}.tmp").apply { writeText(text.toString()) }
    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}
