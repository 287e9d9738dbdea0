package net.alvorix.academyapp.data

/** Lesson check question to present. `q` is the prompt, `choices` the options. */
data class CheckQ(val q: String, val choices: List<String>)
