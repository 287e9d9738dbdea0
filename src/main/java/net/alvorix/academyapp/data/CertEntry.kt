package net.alvorix.academyapp.data

/**
 * One certificate entry: its code, the track, the issue date and the status.
 */
data class CertEntry(val code: String, val track: String, val issued: String, val status: String)
