/*
 * Holds current and longest streaks plus this week's lessons against a goal.
 */
package net.alvorix.academyapp.data

data class Streaks(val current: Int, val longest: Int, val lessonsThisWeek: Int, val weeklyGoal: Int)
