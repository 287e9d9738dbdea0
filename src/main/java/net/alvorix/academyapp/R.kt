/*
 * Gives each text the screens ask for a constant name under R.string, holding the numeric id of
 * its DesktopStrings entry, so code can pass R.string.x where it would otherwise pass a bare
 * number.
 */
package net.alvorix.academyapp

/** Resource names of the screens, mapped to the ids of DesktopStrings. */
object R {
    object string {
        const val action_retry = 5
        const val auth_session_expired = 29
        const val auth_signed_out = 30
        const val back = 6
        const val btn_practice_quiz = 71
        const val cooldown_retry = 74
        const val course_state_complete = 73
        const val course_state_locked = 72
        const val cs_certificate = 123
        const val cs_issued = 125
        const val cs_learner = 122
        const val cs_track = 124
        const val cs_verified_title = 120
        /**
         * Three names share id 12, as do back and lesson_back (6) and cooldown_retry and
         * home_retry_in (74), so every name in such a group shows one and the same text.
         */
        const val err_catalog = 12
        const val err_network = 12
        const val error_network = 12
        const val final_road_summary = 57
        const val home_available_tracks = 50
        const val home_final_latest_exam = 69
        const val home_final_latest_practice = 70
        const val home_final_practice_hint = 75
        const val home_final_road_heading = 65
        const val home_final_road_passed = 66
        const val home_greeting = 44
        const val home_locked_hint = 68
        const val home_retry_in = 74
        const val home_start_final = 67
        const val lesson_back = 6
    }
}
