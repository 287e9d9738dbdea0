package net.alvorix.academyapp.data

/**
 * Abstraction over the persisted app state: the session, the quick-unlock PIN and the device id.
 */
interface AppStore {
    /**
     * Expiry is in epoch seconds, not milliseconds.
     */
    fun saveSession(token: String, expiresAtEpochSec: Long)
    fun sessionToken(): String?
    fun sessionExpiresAt(): Long
    fun clearSession()

    fun deviceId(): String
    fun hasPin(): Boolean

    fun setPin(pin: String)
    /**
     * Callers should check hasPin first; checkPin alone does not show whether a PIN is set.
     */
    fun checkPin(pin: String): Boolean
    fun clearPin()
}
