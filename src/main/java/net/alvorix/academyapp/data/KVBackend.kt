package net.alvorix.academyapp.data

/**
 * A key-value store of strings, behind DesktopStore.
 */
interface KVBackend {
  fun get(key: String): String?
  fun put(key: String, value: String)
  fun remove(key: String)
}
