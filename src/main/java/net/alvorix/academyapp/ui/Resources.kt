/*
 * Supplies the text and pictures that screens ask for by number. Text comes from the
 * DesktopStrings tables, chosen by the machine's default language on each call. Pictures are read
 * from the classpath through the DRAWABLES map. Res gives names to some of these numbers for
 * screens that refer to them by name.
 */
package net.alvorix.academyapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.Locale
import net.alvorix.academyapp.desktop.DesktopStrings
import org.jetbrains.skia.Image

/** The string [id] of [DesktopStrings], Spanish where the machine's language is, formatted with [args]. */
fun appString(id: Int, vararg args: Any): String {
    // The language is read on every call. Any language other than Spanish gets the English table.
    val table = if (Locale.getDefault().language == "es") DesktopStrings.ES else DesktopStrings.EN
    // An id missing from the table gives an empty string rather than an error.
    val text = table[id] ?: ""
    // format runs only when arguments are given, so text containing a % sign passes through
    // untouched when called without arguments.
    return if (args.isEmpty()) text else text.format(*args)
}

/**
 * The composable form for use inside screens. Click handlers and other non-composable code call
 * appString directly.
 */
@Composable
fun stringResource(id: Int, vararg args: Any): String = appString(id, *args)

/** Pictures by id, from the main resources. */
private val DRAWABLES = mapOf(10001 to "/drawable/app_icon.png", 10002 to "/drawable/sentinel_safeguard.png")

@Composable
fun painterResource(id: Int): Painter = remember(id) {
    // Decoded once per id while composed. An id not in DRAWABLES throws from getValue, a missing
    // file throws at !!, and use closes the stream either way.
    val bytes = AcademyViewModel::class.java.getResourceAsStream(DRAWABLES.getValue(id))!!.use { it.readBytes() }
    BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
}

/** Resource names of the shared screens, mapped to the ids of [DesktopStrings] and [DRAWABLES]. */
object Res {
    /**
     * Each constant is an id in the DesktopStrings tables, read through stringResource.
     */
    object string {
        const val action_retry = 5
        const val app_logo = 2
        const val app_name = 1
        const val app_version_label = 4
        const val course_continue = 58
        const val course_enroll = 53
        const val course_free = 52
        const val course_meta_courses = 55
        const val course_meta_final = 57
        const val course_meta_lessons = 54
        const val course_progress = 56
        const val error_load = 12
        const val select_a_quiz = 89
        const val settings_about_creator = 177
        const val settings_about_help = 182
        const val settings_anniversary_sub = 144
        const val settings_anniversary_title = 143
        const val settings_leaderboard_sub = 140
        const val settings_leaderboard_title = 139
        const val settings_registry_sub = 138
        const val settings_registry_title = 137
    }

    /**
     * The id matches the sentinel_safeguard entry in DRAWABLES, read through painterResource.
     */
    object drawable {
        const val sentinel_safeguard = 10002
    }
}
