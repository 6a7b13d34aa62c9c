// Stand-in for a crypto library's HMAC parameter types: the library is served, but under other
// names and with private constructors.
package mac

/**
 * The hash types, and the output variants named as OutputVariant's.
 */
enum class MacOption { SHA1, SHA224, SHA256, SHA384, SHA512, NO_PREFIX, PREFIX_ZERO, PREFIX_ONE }

data class MacParams(
    val keySize: Int,
    val tagSize: Int,
    val variant: MacOption,
    val hashType: MacOption,
)
