/*
 * JNA binding to libsecret's synchronous calls that store, look up and clear a password, with
 * attributes passed as C varargs.
 */
package net.alvorix.academyapp.data

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

internal interface LibSecret : Library {
  fun secret_password_store_sync(
    schema: Pointer?, collection: String?, label: String, password: String,
    cancellable: Pointer?, error: PointerByReference?, vararg attributes: Any?,
  ): Boolean
  /**
   * Returns null when no stored secret matches the given attributes.
   */
  fun secret_password_lookup_sync(
    schema: Pointer?, cancellable: Pointer?, error: PointerByReference?, vararg attributes: Any?,
  ): String?
  fun secret_password_clear_sync(
    schema: Pointer?, cancellable: Pointer?, error: PointerByReference?, vararg attributes: Any?,
  ): Boolean
  /**
   * Builds the schema pointer the other calls take; its varargs are attribute name/type pairs
   * ended by null.
   */
  fun secret_schema_new(name: String, flags: Int, vararg attributes: Any?): Pointer
}
