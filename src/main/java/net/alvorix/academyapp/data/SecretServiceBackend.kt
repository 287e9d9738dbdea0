/*
 * Reads, stores and deletes string values in the desktop keyring through libsecret's synchronous
 * password calls, tagging each item with a fixed application attribute plus the caller's key. The
 * library and schema are loaded once at object initialisation, and `available` probes the service
 * on first access. Every operation is wrapped in runCatching, so failures surface only as a null
 * from get.
 */
package net.alvorix.academyapp.data

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/** Linux: libsecret (Secret Service), loaded through JNA.
 *  available=false when the library or the service can't be reached. */
internal object SecretServiceBackend : KVBackend {
    /**
     * Null when libsecret cannot be loaded, which leaves schema null and available false.
     */
    private val lib: LibSecret? = runCatching { Native.load("secret-1", LibSecret::class.java) }.getOrNull()
    private val schema: Pointer? = runCatching {
        // Flags 0 (none); attribute name/type pairs (0 = string), NULL-terminated.
        lib?.secret_schema_new(
            "net.alvorix.academy.desktop.password",
            0,
            *arrayOf<Any?>("application", 0, "key", 0, null),
        )
    }.getOrNull()

    @JvmStatic
    val available: Boolean by lazy {
        lib != null && schema != null && runCatching {
            val err = PointerByReference()
            // A missing probe item only yields a null result; err is set only when the service
            // call itself fails.
            lib!!.secret_password_lookup_sync(schema, null, err, *arrayOf<Any?>("application", "net.alvorix.academy.desktop", "key", "__probe__", null))
            err.value == null // no error => service reachable
        }.getOrDefault(false)
    }

    override fun get(key: String): String? = runCatching {
        // With no error pointer, a missing item and a service failure both come back as null.
        lib!!.secret_password_lookup_sync(schema, null, null, *arrayOf<Any?>("application", "net.alvorix.academy.desktop", "key", key, null))
    }.getOrNull()

    override fun put(key: String, value: String) {
        runCatching {
            // Storing with matching attributes replaces any existing item, so put also updates a
            // key.
            lib!!.secret_password_store_sync(schema, null, "Sentinel Academy: $key", value, null, null, *arrayOf<Any?>("application", "net.alvorix.academy.desktop", "key", key, null))
        }
    }

    override fun remove(key: String) {
        runCatching {
            lib!!.secret_password_clear_sync(schema, null, null, *arrayOf<Any?>("application", "net.alvorix.academy.desktop", "key", key, null))
        }
    }
}
