/*
 * Immutable string triple; label and note are public, while domain is private but still compared.
 */
package net.alvorix.academyapp.data

data class MissedNote(private val domain: String, val label: String, val note: String)
