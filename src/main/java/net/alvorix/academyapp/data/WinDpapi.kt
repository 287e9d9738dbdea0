/*
 * Encrypts and decrypts byte arrays with the Windows data protection calls in crypt32, reached
 * through JNA. Both protect and unprotect copy the input into native memory wrapped in a DataBlob,
 * call the native function with flag 1, then copy the output blob into a JVM array and release its
 * native buffer. The native libraries load lazily, so nothing is loaded until the first call. A
 * false return from either native call becomes an IllegalStateException through check.
 */
package net.alvorix.academyapp.data

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference

/**
 * Minimal Windows DPAPI wrapper via JNA (crypt32.dll + kernel32.dll).
 * Encrypts/decrypts bytes bound to the current Windows user account — no key material
 * or password is needed, and the ciphertext is useless on any other machine/user.
 */
internal object WinDpapi {

    private interface Crypt32 : Library {
        fun CryptProtectData(
            dataIn: DataBlob, dataDescr: String?, optionalEntropy: Pointer?,
            reserved: Pointer?, promptStruct: Pointer?, flags: Int, dataOut: DataBlob,
        ): Boolean

        fun CryptUnprotectData(
            dataIn: DataBlob, dataDescr: PointerByReference?, optionalEntropy: Pointer?,
            reserved: Pointer?, promptStruct: Pointer?, flags: Int, dataOut: DataBlob,
        ): Boolean
    }

    private interface Kernel32 : Library {
        fun LocalFree(mem: Pointer?): Pointer?
    }

    /**
     * Field order must match the native struct, a 32-bit length followed by a pointer, because JNA
     * lays out fields in the order getFieldOrder returns.
     */
    class DataBlob : Structure() {
        @JvmField var cbData = 0
        @JvmField var pbData: Pointer? = null

        override fun getFieldOrder() = listOf("cbData", "pbData")
    }

    private val crypt32 by lazy { Native.load("crypt32", Crypt32::class.java) }
    private val kernel32 by lazy { Native.load("kernel32", Kernel32::class.java) }

    private fun blobOf(bytes: ByteArray): DataBlob {
        return DataBlob().apply {
            cbData = bytes.size
            pbData = Memory(bytes.size.toLong()).apply { write(0, bytes, 0, bytes.size) }
            // Pushes cbData and pbData into the native struct before it is handed to crypt32.
            write()
        }
    }

    private fun DataBlob.readAndFree(): ByteArray {
        // Pulls back the length and pointer the native call filled in. Without this both keep
        // their defaults and pbData!! throws.
        read()
        // The output buffer is allocated on the native side, so it is released with LocalFree only
        // after its bytes are copied out.
        return pbData!!.getByteArray(0, cbData).also { kernel32.LocalFree(pbData) }
    }

    // Flag 1 is CRYPTPROTECT_UI_FORBIDDEN: never show a UI prompt.
    fun protect(plain: ByteArray): ByteArray {
        val out = DataBlob()
        check(crypt32.CryptProtectData(blobOf(plain), null, null, null, null, 1, out)) { "CryptProtectData failed" }
        return out.readAndFree()
    }

    fun unprotect(data: ByteArray): ByteArray {
        val out = DataBlob()
        check(crypt32.CryptUnprotectData(blobOf(data), null, null, null, null, 1, out)) { "CryptUnprotectData failed" }
        return out.readAndFree()
    }
}
