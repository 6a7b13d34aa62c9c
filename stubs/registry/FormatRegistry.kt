// Stand-in for a crypto library's serialization registry types: the library is served, but under
// other names and with private constructors.
package registry

/**
 * The codec maps, empty unless given.
 */
class FormatRegistry(
    val keySerializers: Map<EncoderIndex, KeyEncoder> = emptyMap(),
    val keyParsers: Map<DecoderIndex, KeyDecoder> = emptyMap(),
    val parameterSerializers: Map<EncoderIndex, ParamsEncoder> = emptyMap(),
    val parameterParsers: Map<DecoderIndex, ParamsDecoder> = emptyMap(),
)

/**
 * A parser's index: the record class and the type id.
 */
data class DecoderIndex(
    val recordClass: Class<*>,
    val typeId: String,
)

/**
 * A serializer's index: the key or parameters class and the record class.
 */
data class EncoderIndex(
    val keyClass: Class<*>,
    val recordClass: Class<*>,
)

class KeyDecoder(
    val typeId: String,
)

class ParamsDecoder(
    val typeId: String,
)

class KeyEncoder(
    val keyClass: Class<*>,
)

class ParamsEncoder(
    val paramsClass: Class<*>,
)

class KeyRecord

class ParamsRecord
