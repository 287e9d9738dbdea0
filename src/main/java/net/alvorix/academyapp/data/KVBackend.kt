package net.alvorix.academyapp.data

/**
 * Private at top level, so this interface is visible only inside this file.
 */
private interface KVBackend {
  fun get(key: String): String?
  fun put(key: String, value: String)
  fun remove(key: String)
}
