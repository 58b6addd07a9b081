package com.brinoza.node.launcher

import java.io.File
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.util.Properties

/**
 * When this launcher updates itself on its own, and when it doesn't.
 *
 * Three settings: off, every few hours, once a day. They are stored in
 * "update-settings.properties" in the data directory.
 */
object UpdateSettings {

    const val FILE = "update-settings.properties"

    /** The whole range a person may ask for: between hourly and weekly. */
    val EVERY_HOURS = 1..168
    const val DEFAULT_EVERY_HOURS = 6
    const val DEFAULT_DAILY_AT = "03:00"

    sealed interface Setting {
        /** No automatic updates. */
        data object Off : Setting

        /** Checks this often. Between hourly and weekly. */
        data class Every(val hours: Int) : Setting

        /** Once a day, at this time of day (HH:MM), on this machine's clock. */
        data class Daily(val at: String) : Setting
    }

    /** How a [Setting] is said back to a person. */
    fun describe(setting: Setting): String = when (setting) {
        Setting.Off -> "off"
        is Setting.Every -> if (setting.hours == 1) "every hour" else "every ${setting.hours} hours"
        is Setting.Daily -> "once a day at ${setting.at}"
    }

    /**
     * Saves the setting given in [args], or shows the menu when there are none.
     */
    fun command(dataDir: File, args: List<String>): Int {
        if (args.isEmpty()) return menu(dataDir)
        // Exit codes: 0 saved or nothing to do, 2 bad input or a failed save.
        val setting = parse(args)
            ?: return println(
                "usage: ratel-node settings [off | every <hours, ${EVERY_HOURS.first}-${EVERY_HOURS.last}> | daily <HH:MM>]",
            ).let { Commands.EXIT_FAILED }
        return save(dataDir, setting)
    }

    /**
     * The setting written on a command line, or null when it isn't one.
     */
    fun parse(args: List<String>): Setting? = when (args.firstOrNull()?.lowercase()) {
        "off" -> if (args.size == 1) Setting.Off else null
        "daily" -> args.getOrNull(1)?.takeIf { args.size == 2 && TIME.matches(it) }?.let(Setting::Daily)
        "every" -> args.getOrNull(1)?.toIntOrNull()
            ?.takeIf { args.size == 2 && it in EVERY_HOURS }
            ?.let(Setting::Every)
        else -> null
    }

    /**
     * The setting in the data directory. With none, an unreadable file, or one
     * that doesn't name a valid option, updates are off.
     */
    fun read(dataDir: File): Setting {
        val file = File(dataDir, FILE)
        if (!file.isFile) return Setting.Off
        // Any failure while loading, including malformed escapes in the file, turns into Off
        // rather than an error, so a damaged file never stops the node.
        val properties = runCatching { Properties().apply { file.reader().use(::load) } }
            .getOrNull() ?: return Setting.Off
        // Values are checked with the same range and pattern as the command line, so a hand-edited
        // "everyHours=500" or "dailyAt=3:00" reads back as Off.
        return when (properties.getProperty("mode")) {
            "every" -> properties.getProperty("everyHours")?.toIntOrNull()
                ?.takeIf { it in EVERY_HOURS }?.let(Setting::Every)
            "daily" -> properties.getProperty("dailyAt")?.takeIf { TIME.matches(it) }?.let(Setting::Daily)
            else -> null
        } ?: Setting.Off
    }

    /** Writes [setting] to the settings file in the data directory. */
    fun write(dataDir: File, setting: Setting) {
        val (mode, details) = when (setting) {
            // Off writes no detail keys, so a file switched to Off drops the old everyHours or
            // dailyAt line instead of keeping it.
            Setting.Off -> "off" to ""
            is Setting.Every -> "every" to "everyHours=${setting.hours}\n"
            is Setting.Daily -> "daily" to "dailyAt=${setting.at}\n"
        }
        // The directory is prepared first because the atomic write needs it to exist.
        DataDir.prepare(dataDir)
        // Written atomically, so a node reading the file while it changes sees the old or the new
        // setting, never half of each.
        DataDir.writeAtomically(
            File(dataDir, FILE),
            "# When this ratel-node updates by itself. Set with ratel-node-service (.bat or .sh), or `ratel-node settings`.\n" +
                "mode=$mode\n" +
                details,
        )
    }

    /**
     * Accepts only two-digit 24-hour times: "03:00" and "23:59" match, "3:00", "24:00" and "03:60"
     * don't.
     */
    private val TIME = Regex("""^([01]\d|2[0-3]):([0-5]\d)$""")

    private fun save(dataDir: File, setting: Setting): Int = try {
        write(dataDir, setting)
        println("Automatic updates: ${describe(setting)}. The running node picks this up within a minute.")
        Commands.EXIT_OK
    } catch (e: AccessDeniedException) {
        // An absent os.name counts as not Windows, so the sudo hint is shown.
        val windows = System.getProperty("os.name").orEmpty().startsWith("Windows")
        println(if (windows) "This needs administrator rights." else "This needs root. Run it with sudo.")
        Commands.EXIT_FAILED
    } catch (e: IOException) {
        println("Couldn't save the setting: ${e.message}")
        Commands.EXIT_FAILED
    }

    private fun menu(dataDir: File): Int {
        println()
        println("  ratel-node automatic updates")
        println()
        println("  Now: ${describe(read(dataDir))}")
        println()
        println("  [1] Off")
        println("  [2] Every few hours")
        println("  [3] Once a day")
        println("  [4] Back")
        println()
        val answer = prompt("  Choose an option: ") ?: return noTerminal()
        return when (answer) {
            "1" -> {
                println()
                save(dataDir, Setting.Off)
            }
            "2" -> {
                val hours = (prompt("  Every how many hours? (${EVERY_HOURS.first}-${EVERY_HOURS.last}, Enter for $DEFAULT_EVERY_HOURS): ")
                    ?: return noTerminal()).ifEmpty { DEFAULT_EVERY_HOURS.toString() }.toIntOrNull()
                if (hours == null || hours !in EVERY_HOURS) {
                    println("  That isn't a number of hours from ${EVERY_HOURS.first} to ${EVERY_HOURS.last}. Nothing changed.")
                    Commands.EXIT_FAILED
                } else {
                    println()
                    save(dataDir, Setting.Every(hours))
                }
            }
            "3" -> {
                val at = prompt("  At what time, on this machine's clock? (HH:MM, Enter for $DEFAULT_DAILY_AT): ")
                    ?.ifEmpty { DEFAULT_DAILY_AT } ?: return noTerminal()
                if (!TIME.matches(at)) {
                    println("  That isn't a time like $DEFAULT_DAILY_AT. Nothing changed.")
                    Commands.EXIT_FAILED
                } else {
                    println()
                    save(dataDir, Setting.Daily(at))
                }
            }
            "4", "" -> Commands.EXIT_OK
            else -> {
                println("  Choose 1, 2, 3 or 4. Nothing changed.")
                Commands.EXIT_FAILED
            }
        }
    }

    private fun prompt(text: String): String? {
        print(text)
        // Flushed because print leaves no newline, and the prompt must show before readLine waits.
        System.out.flush()
        return readLine()?.trim()
    }

    private fun noTerminal(): Int {
        println()
        println("No terminal to ask in. Use: ratel-node settings off | every <hours> | daily <HH:MM>")
        return Commands.EXIT_FAILED
    }
}
