package net.alvorix.academyapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// GET /api/app/catalog with If-None-Match revalidation.
//
// A 304 (or no response at all) reuses the stored body when one exists;
// a 2xx with a JSON body stores the new body when the server sent an
// ETag; anything else becomes an ApiResult.Err carrying the server's
// message and reason when present.
internal class CatalogLoader(private val api: AcademyApi) {

    suspend fun anonymousCatalog(): ApiResult<Catalog> = withContext(Dispatchers.IO) {
        val cache = api.catalogCache
        val stored = cache?.load()
        // Only a stored entry gets an If-None-Match, so a first run always asks for a full body.
        val condHeaders = stored?.let { mapOf("If-None-Match" to it.etag) } ?: emptyMap()
        val raw = api.getRaw("/api/app/catalog", condHeaders)
        // No response at all maps to status 0, which catalogUseStored treats like a 304.
        val status = raw?.status ?: 0
        if (catalogUseStored(status, stored != null)) {
            // A stored body that fails to parse yields null here instead of throwing, so the fresh
            // response can still be used.
            val parsed = runCatching { api.parseCatalog(JSONObject(stored!!.body)) }.getOrNull()
            if (parsed != null) {
                return@withContext ApiResult.Ok(parsed, status)
            }
            // An unreadable stored body falls through to the response
            // handling below.
        }
        if (raw != null && raw.status in 200..299 && raw.json != null) {
            val etag = raw.etag
            // Without an ETag there is nothing to revalidate against later, so the body is not
            // stored. A failing store is ignored and the response is still returned.
            if (etag != null && cache != null) {
                runCatching { cache.store(etag, raw.text) }
            }
            return@withContext runCatching { ApiResult.Ok(api.parseCatalog(raw.json), raw.status) }
                .getOrElse {
                    // A body that fails to parse is reported as an error
                    // instead of crashing.
                    ApiResult.Err(raw.status, null, body = raw.json)
                }
        }
        val json = raw?.json
        // "message" wins over "error"; blank values count as absent, so the Err carries null.
        val message = json?.optString("message", "")?.takeIf { it.isNotBlank() }
            ?: json?.optString("error", "")?.takeIf { it.isNotBlank() }
        val reason = json?.optString("reason", "")?.takeIf { it.isNotBlank() }
        ApiResult.Err(status, message, reason, json)
    }
}
