package net.alvorix.academyapp.data

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Local file backend: all preferences are stored in one JSON map, encrypted with AES-GCM.
 * The 32-byte key lives in store.key, restricted to the owner.
 *  - useDpapi = true: the encrypted blob is additionally protected by DPAPI.
 *  - useDpapi = false: the encrypted blob is stored as is.
 * On-disk layout: store.enc = Base64( [DPAPI]( iv[12] + ciphertext(+gcm tag) ) ).
 */
class EncryptedFileBackend(private val dir: File, private val useDpapi: Boolean) : KVBackend {

    private val dataFile = File(dir, "store.enc")
    private val keyFile = File(dir, "store.key")

    private fun key(): SecretKeySpec {
        dir.mkdirs()
        if (!keyFile.exists()) {
            val k = ByteArray(32).also { SecureRandom().nextBytes(it) }
            keyFile.writeText(Base64.getEncoder().encodeToString(k))
            runCatching {
                // Permissions are first cleared for everyone and then granted to the owner only.
                // Failures are ignored, so the key file may keep its default permissions.
                keyFile.setReadable(false, false); keyFile.setWritable(false, false)
                keyFile.setReadable(true, true); keyFile.setWritable(true, true)
            }
        }
        // If the key file is replaced or corrupt, decryption fails and loadMap returns an empty
        // store.
        return SecretKeySpec(Base64.getDecoder().decode(keyFile.readText().trim()), "AES")
    }

    @Synchronized
    private fun loadMap(): MutableMap<String, String> {
        // A missing file means an empty store, so the first put creates it.
        if (!dataFile.exists()) return mutableMapOf()
        return try {
            val blob = Base64.getDecoder().decode(dataFile.readText().trim())
            val plainBlob = if (useDpapi) WinDpapi.unprotect(blob) else blob
            // The first 12 bytes are the GCM IV written by saveMap; a blob shorter than 12 bytes
            // throws and is treated as unreadable.
            val iv = plainBlob.copyOfRange(0, 12)
            val ct = plainBlob.copyOfRange(12, plainBlob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            val json = JSONObject(String(cipher.doFinal(ct), Charsets.UTF_8))
            val out = mutableMapOf<String, String>()
            for (k in json.keys()) out[k] = json.getString(k)
            out
        } catch (e: Throwable) {
            // Any failure here gives an empty map, and the next put then overwrites the old file
            // with only that one key.
            mutableMapOf() // Unreadable store, start fresh rather than crash
        }
    }

    @Synchronized
    private fun saveMap(map: Map<String, String>) {
        dir.mkdirs()
        // A fresh random IV is made on every save, because reusing an IV with the same AES-GCM key
        // breaks GCM.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        val ct = cipher.doFinal(JSONObject(map).toString().toByteArray(Charsets.UTF_8))
        // Write to a temp file, then rename it over the store
        val tmp = File(dir, "store.enc.tmp")
        val plainBlob = iv + ct
        val blob = if (useDpapi) WinDpapi.protect(plainBlob) else plainBlob
        tmp.writeText(Base64.getEncoder().encodeToString(blob))
        runCatching { tmp.setReadable(false, false); tmp.setReadable(true, true); tmp.setWritable(false, false); tmp.setWritable(true, true) }
        // renameTo can fail when the target already exists on some platforms; the fallback copies
        // the text over and then deletes the temp file.
        if (!tmp.renameTo(dataFile)) { dataFile.writeText(tmp.readText()); tmp.delete() }
    }

    override fun get(key: String): String? = loadMap()[key]
    /**
     * Each put decrypts and re-encrypts the whole map. Put and remove hold the lock across the load
     * and the save, so two concurrent writes keep each other's keys.
     */
    @Synchronized
    override fun put(key: String, value: String) { val m = loadMap(); m[key] = value; saveMap(m) }
    @Synchronized
    override fun remove(key: String) { val m = loadMap(); if (m.remove(key) != null) saveMap(m) }
}
