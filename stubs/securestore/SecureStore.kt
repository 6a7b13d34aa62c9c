// Stand-in for an encrypted-preferences library, whose builder's fields, read here, are private, and
// for the device keystore, which Robolectric lacks. The key is never generated in a keystore, and the
// values are stored plain: on a device they are encrypted with the key.
package securestore

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

/**
 * Describes the master key: a KeyGenParameterSpec, or a scheme (1 = AES-256-GCM) under the alias.
 */
class SecretKeyBuilder(
    context: Context,
) {
    var spec: KeyGenParameterSpec? = null
    var scheme = 0
    var alias = "vpn_master_key"
}

/**
 * The master key as its spec and alias.
 */
class SecretKeyHandle(
    val spec: KeyGenParameterSpec?,
    val alias: String?,
)

object KeyHandleFactory {
    /**
     * Uses the builder's spec, or for scheme 1 builds the AES-256-GCM spec of its alias.
     */
    fun build(builder: SecretKeyBuilder): SecretKeyHandle {
        val spec =
            builder.spec ?: if (builder.scheme == 1) {
                KeyGenParameterSpec
                    .Builder(builder.alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
            } else {
                null
            }
        return SecretKeyHandle(spec, builder.alias)
    }
}

object EncryptedPrefs {
    /**
     * The app's preferences file of that name.
     */
    fun create(
        context: Context,
        fileName: String,
        key: SecretKeyHandle,
    ): SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
}
