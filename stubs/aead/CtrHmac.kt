// Stand-in for a crypto library's AES-CTR-HMAC key types: the library is served, but under other
// names and with private constructors.
package aead

import bytes.ByteSequence
import keys.SecretKeyBytes

/**
 * What a key puts before its output: nothing, or a marker byte 0 or 1 and the key ID.
 */
enum class OutputVariant { NO_PREFIX, PREFIX_ZERO, PREFIX_ONE }

class CtrHmacParams(
    val aesKeySize: Int,
    val hmacKeySize: Int,
    val variant: OutputVariant,
)

class CtrHmacKey(
    val parameters: CtrHmacParams,
    val aesKeyBytes: SecretKeyBytes,
    val hmacKeyBytes: SecretKeyBytes,
    val outputPrefix: ByteSequence,
    val idRequirement: Int?,
)
