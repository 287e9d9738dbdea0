package net.alvorix.academyapp.data

import java.io.File

/**
 * On-disk cache for the remote catalog body plus the ETag it was served under.
 *
 * Writes go through a temp file that is renamed over the target.
 *
 * Integrity: on `load()`, the body is checked against the ETag; on a mismatch both files are
 * deleted and null is returned.
 */
class CatalogCache(private val dir: File) {

    data class Entry(val etag: String, val body: String)

    private val bodyFile: File get() = File(dir, "catalog.json")
    private val etagFile: File get() = File(dir, "catalog.etag")

    fun load(): Entry? {
        val etag = runCatching { etagFile.readText().trim() }.getOrNull()
        val body = runCatching { bodyFile.readText() }.getOrNull()
        /**
         * Both the ETag and the body must be present; a blank ETag or an unreadable file counts as
         * no cache.
         */
        if (etag.isNullOrBlank() || body == null) return null
        if (!etagMatchesBody(etag, body.toByteArray(Charsets.UTF_8))) {
            // Both files are removed so a stale ETag is never sent with a body that failed its
            // check.
            runCatching { bodyFile.delete() }
            runCatching { etagFile.delete() }
            return null
        }
        return Entry(etag, body)
    }

    fun store(etag: String, body: String) {
        dir.mkdirs()
        // The body is written before the ETag, so an interrupted store leaves the old ETag beside
        // a new body and the next load rejects it.
        writeAtomic(bodyFile, body)
        writeAtomic(etagFile, etag)
    }

    private fun writeAtomic(target: File, text: String) {
        val tmp = File(dir, target.name + ".tmp")
        tmp.writeText(text)
        // renameTo returns false rather than throwing, for example where the target cannot be
        // replaced.
        if (!tmp.renameTo(target)) {
            // Rename failed; write the target in place instead.
            target.writeText(text)
            tmp.delete()
        }
    }
}
