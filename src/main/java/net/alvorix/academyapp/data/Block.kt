/*
 * Models lesson content as a sealed set of immutable blocks, so a `when` over Block can cover
 * every case; Unknown keeps only a type string and no content.
 */
package net.alvorix.academyapp.data

/** Lesson body content block. */
sealed class Block {
    data class Paragraph(val text: String) : Block()
    data class Heading(val text: String) : Block()
    data class BulletList(val items: List<String>) : Block()
    data class Steps(val items: List<String>) : Block()
    data class Callout(val kind: String, val text: String) : Block()
    data class Exercise(val text: String, val items: List<String>) : Block()
    data class Unknown(val type: String) : Block()
}
