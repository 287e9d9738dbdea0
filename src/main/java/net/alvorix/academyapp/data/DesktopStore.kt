/*
 * Persists session, device id, PIN and preference values for the desktop app through one key-value
 * backend, picked once by operating system name when the store is built. Each method maps its
 * value onto fixed string keys and converts it to and from a string. The companion flag records
 * whether the chosen backend counts as OS key storage.
 */
package net.alvorix.academyapp.data

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Desktop [AppStore] persistence:
 *  - **Windows:** an AES-GCM-encrypted file in %APPDATA%\SentinelAcademy\store.enc, with the
 *    encrypted blob additionally protected by DPAPI.
 *  - **Other systems:** the Secret-Service backend when available; otherwise an
 *    encrypted-file store with an owner-only key file.
 */
class DesktopStore : AppStore {

    /**
     * The flag is written here, so it reflects the most recently constructed DesktopStore.
     */
    private val backend: KVBackend = run {
        val os = System.getProperty("os.name").lowercase()
        when {
            os.contains("win") -> { osKeyStorageActive = true; EncryptedFileBackend(configDir(), useDpapi = true) }
            SecretServiceBackend.available -> { osKeyStorageActive = true; SecretServiceBackend }
            else -> { osKeyStorageActive = false; EncryptedFileBackend(configDir(), useDpapi = false) }
        }
    }

    override fun saveSession(token: String, expiresAtEpochSec: Long) {
        backend.put("session_token", token)
        backend.put("session_expires_at", expiresAtEpochSec.toString())
    }
    /**
     * A blank stored token reads as null, the same as a missing one.
     */
    override fun sessionToken(): String? = backend.get("session_token")?.takeIf { it.isNotBlank() }
    /**
     * A missing or non-numeric expiry yields 0.
     */
    override fun sessionExpiresAt(): Long = backend.get("session_expires_at")?.toLongOrNull() ?: 0L
    override fun clearSession() { backend.remove("session_token"); backend.remove("session_expires_at") }

    override fun deviceId(): String {
        // A stored id is reused only if it is 32 characters long; otherwise 16 random bytes are
        // hex-encoded into a new 32-character id, for example byte 0x0a becomes "0a".
        backend.get("device_id")?.let { if (it.length == 32) return it }
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val id = bytes.joinToString("") { "%02x".format(it) }
        backend.put("device_id", id)
        return id
    }

    /**
     * Both salt and hash must be present, since checkPin needs each.
     */
    override fun hasPin(): Boolean = backend.get("pin_hash") != null && backend.get("pin_salt") != null
    override fun setPin(pin: String) {
        // A fresh salt on every call means the same PIN stores a different hash each time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        backend.put("pin_salt", Base64.getEncoder().encodeToString(salt))
        backend.put("pin_hash", Base64.getEncoder().encodeToString(hashPin(salt, pin)))
    }
    override fun checkPin(pin: String): Boolean {
        // A missing or undecodable salt or hash makes the check fail rather than throw.
        val salt = backend.get("pin_salt")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: return false
        val expected = backend.get("pin_hash")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: return false
        return MessageDigest.isEqual(expected, hashPin(salt, pin))
    }
    override fun clearPin() { backend.remove("pin_hash"); backend.remove("pin_salt") }

    /**
     * The "pref:" prefix keeps preference keys apart from session, device and PIN keys.
     */
    fun pref(key: String): String? = backend.get("pref:$key")
    fun setPref(key: String, value: String) { backend.put("pref:$key", value) }

    companion object {
        /** True when secrets (PIN/session/device id) are stored in the OS secure store. */
        @Volatile
        var osKeyStorageActive: Boolean = false
            private set

        /**
         * The hash is SHA-256 over the salt bytes followed by the PIN's UTF-8 bytes.
         */
        private fun hashPin(salt: ByteArray, pin: String): ByteArray =
            MessageDigest.getInstance("SHA-256").run { update(salt); digest(pin.toByteArray()) }

        fun configDir(): File {
            val os = System.getProperty("os.name").lowercase()
            return if (os.contains("win")) {
                val base = System.getenv("APPDATA") ?: System.getProperty("user.home")
                File(base, "SentinelAcademy")
            } else {
                // A blank XDG_CONFIG_HOME is treated as unset and falls back to ~/.config.
                val xdg = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
                    ?: (System.getProperty("user.home") + "/.config")
                File(xdg, "SentinelAcademy")
            }
        }
    }
}
