/*
 * Checks VpnMethodHandler's format registration and its HMAC and AES-CTR-HMAC builders, with each
 * input placed in one of the handler's four fields. Registering fills the handler's own maps and
 * leaves the registry's keySerializers empty. The same object may be registered again, but a
 * different object under an index already taken is refused. The builders throw
 * GeneralSecurityException with the messages compared here.
 */
package vpn.bridge

import aead.CtrHmacParams
import aead.OutputVariant
import bytes.ByteSequence
import java.security.GeneralSecurityException
import keys.SecretKeyBytes
import mac.MacOption
import mac.MacParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import registry.DecoderIndex
import registry.EncoderIndex
import registry.FormatRegistry
import registry.KeyDecoder
import registry.KeyEncoder
import registry.KeyRecord
import registry.ParamsDecoder
import registry.ParamsEncoder
import registry.ParamsRecord

class KeysTest {
    /**
     * Asserts that build throws GeneralSecurityException with exactly this message.
     */
    private fun fails(
        message: String,
        build: () -> Any,
    ) = assertEquals(message, assertThrows(GeneralSecurityException::class.java) { build() }.message)

    @Test
    fun registryCopiesAndRefusesAnotherCodecUnderOneIndex() {
        val parser = KeyDecoder("type.aes")
        val registry = FormatRegistry(keyParsers = mapOf(DecoderIndex(KeyRecord::class.java, "type.aes") to parser))
        // The handler starts from the registry's parser, so registering that same parser object
        // again is accepted.
        val handler = VpnMethodHandler(registry)
        handler.registerParser(parser)
        handler.registerSerializer(KeyEncoder(String::class.java))
        handler.registerParamsParser(ParamsDecoder("type.aes"))
        val serializer = ParamsEncoder(Int::class.java)
        handler.registerParamsSerializer(serializer)
        // Registering the same serializer twice is accepted, and the map holds it once.
        handler.registerParamsSerializer(serializer)
        assertEquals(mapOf(EncoderIndex(Int::class.java, ParamsRecord::class.java) to serializer), handler.service)
        // owner and pendingResult each hold one entry after the registrations above.
        assertEquals(1, (handler.owner as Map<*, *>).size)
        assertEquals(1, (handler.pendingResult as Map<*, *>).size)
        assertEquals(emptyMap<Any, Any>(), registry.keySerializers)
        // A new KeyDecoder with the same type ID is a different object, so it counts as non-equal
        // and is refused.
        fails("Attempt to register non-equal parser for already existing object of type: DecoderIndex(recordClass=class registry.KeyRecord, typeId=type.aes)") {
            handler.registerParser(KeyDecoder("type.aes"))
        }
        assertThrows(GeneralSecurityException::class.java) { handler.registerSerializer(KeyEncoder(String::class.java)) }
        assertThrows(GeneralSecurityException::class.java) { handler.registerParamsParser(ParamsDecoder("type.aes")) }
        assertThrows(GeneralSecurityException::class.java) { handler.registerParamsSerializer(ParamsEncoder(Int::class.java)) }
    }

    /**
     * Key size, tag size, hash and variant go into owner, context, service and pendingResult;
     * variant defaults to NO_PREFIX.
     */
    private fun hmac(
        keySize: Int?,
        tagSize: Int?,
        hash: MacOption?,
        variant: MacOption? = MacOption.NO_PREFIX,
    ) = VpnMethodHandler().apply {
        owner = keySize
        context = tagSize
        service = hash
        pendingResult = variant
    }.buildHmacParameters()

    @Test
    fun hmacParametersKeepTheBounds() {
        assertEquals(MacParams(32, 64, MacOption.PREFIX_ONE, MacOption.SHA512), hmac(32, 64, MacOption.SHA512, MacOption.PREFIX_ONE))
        // SHA1 accepts a 20-byte tag.
        assertEquals(20, hmac(16, 20, MacOption.SHA1).tagSize)
        fails("variant is not set") { hmac(32, 16, MacOption.SHA256, null) }
        fails("Invalid key size in bytes 15; must be at least 16 bytes") { hmac(15, 16, MacOption.SHA256) }
        fails("Invalid tag size in bytes 9; must be at least 10 bytes") { hmac(16, 9, MacOption.SHA256) }
        // Keys need at least 16 bytes, tags at least 10, and SHA224 tags at most 28.
        fails("Invalid tag size in bytes 29; can be at most 28 bytes for SHA224") { hmac(16, 29, MacOption.SHA224) }
        // PREFIX_ZERO given as the hash is refused as an unknown hash type.
        fails("unknown hash type; must be SHA256, SHA384 or SHA512") { hmac(16, 16, MacOption.PREFIX_ZERO) }
    }

    /**
     * Params ask for aesKeySize AES bytes and 32 HMAC bytes against a 16-byte AES key and a
     * 32-byte HMAC key, with the ID in pendingResult.
     */
    private fun aesCtrHmac(
        variant: OutputVariant,
        id: Int?,
        aesKeySize: Int = 16,
    ) = VpnMethodHandler().apply {
        owner = CtrHmacParams(aesKeySize, 32, variant)
        context = SecretKeyBytes(ByteSequence.copyOf(ByteArray(16)))
        service = SecretKeyBytes(ByteSequence.copyOf(ByteArray(32)))
        pendingResult = id
    }.buildAesCtrHmacKey()

    @Test
    fun aesCtrHmacKeyCarriesItsPrefix() {
        val key = aesCtrHmac(OutputVariant.PREFIX_ZERO, 0x01020304)
        // PREFIX_ZERO puts marker 0 before the ID's four big-endian bytes: 0x01020304 gives
        // 0,1,2,3,4.
        assertArrayEquals(byteArrayOf(0, 1, 2, 3, 4), key.outputPrefix.data)
        assertEquals(0x01020304, key.idRequirement)
        assertEquals(32, key.hmacKeyBytes.bytes.data.size)
        // PREFIX_ONE uses marker 1: ID 7 gives 1,0,0,0,7.
        assertArrayEquals(byteArrayOf(1, 0, 0, 0, 7), aesCtrHmac(OutputVariant.PREFIX_ONE, 7).outputPrefix.data)
        val plain = aesCtrHmac(OutputVariant.NO_PREFIX, null)
        assertEquals(0, plain.outputPrefix.data.size)
        assertNull(plain.idRequirement)
        // Params asking for 32 AES bytes do not match the 16-byte AES key.
        fails("AES key size mismatch") { aesCtrHmac(OutputVariant.NO_PREFIX, null, 32) }
        // An ID is required exactly when the variant has a prefix.
        fails("Cannot create key without ID requirement with parameters with ID requirement") { aesCtrHmac(OutputVariant.PREFIX_ONE, null) }
        fails("Cannot create key with ID requirement with parameters without ID requirement") { aesCtrHmac(OutputVariant.NO_PREFIX, 7) }
    }
}
