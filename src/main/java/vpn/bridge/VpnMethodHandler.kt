/*
 * Bridges channel method calls to the Android VPN service, and also holds several builders and
 * registries. handleMethodCall dispatches on the method name and validates arguments. It answers
 * each call through the CallResult it receives, either at once or, for ping, from a launched
 * coroutine. The class keeps four untyped fields, owner, context, service and pendingResult, and
 * every other method casts them to the type it expects. An instance therefore only works with the
 * methods whose types match what was stored in those fields.
 */
package vpn.bridge

import aead.CtrHmacKey
import aead.CtrHmacParams
import aead.OutputVariant
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import bytes.ByteSequence
import channel.CallHandler
import channel.ChannelMessenger
import channel.MessageListener
import channel.PayloadCodec
import channel.ReplyAdapter
import channel.ReplyCallback
import com.boringvpn.app.MainActivity
import com.boringvpn.app.vpn.XrayVpnService
import dispatch.ChannelCall
import java.io.Serializable
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.MessageDigest
import keys.SecretKeyBytes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import mac.MacOption
import mac.MacParams
import monitor.PingTask
import monitor.VpnStatus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import queue.WorkQueue
import registry.DecoderIndex
import registry.EncoderIndex
import registry.FormatRegistry
import registry.KeyDecoder
import registry.KeyEncoder
import registry.KeyRecord
import registry.ParamsDecoder
import registry.ParamsEncoder
import registry.ParamsRecord
import reply.CallResult
import securestore.EncryptedPrefs
import securestore.KeyHandleFactory
import securestore.SecretKeyBuilder
import securestore.SecretKeyHandle

/**
 * With the no-argument constructor all four fields start null, so each must be assigned before any
 * method that casts it to a non-null type.
 */
class VpnMethodHandler : CallHandler {
    /**
     * In handleMethodCall these hold the activity, the Android Context, the CoroutineScope for
     * pings and the pending permission reply; other methods read them as different types, as noted
     * on each.
     */
    var owner: Any? = null
    var context: Any? = null
    var service: Any? = null
    var pendingResult: Any? = null

    companion object {
        /**
         * Volatile so a value written by one thread is seen by readers on other threads without
         * extra locking.
         */
        @Volatile
        var instance: VpnMethodHandler? = null
    }

    constructor() {}

    @Throws(JSONException::class)
    fun toJsonObject(map: Map<*, *>): JSONObject {
        val json = JSONObject()
        for ((key, value) in map) {
            // Entries with non-String keys are dropped, since JSON object names must be strings;
            // for example {1: "a", "b": 2} becomes {"b":2}.
            val stringKey = key as? String ?: continue
            json.put(stringKey, toJsonValue(value))
        }
        return json
    }

    @Throws(JSONException::class)
    fun toJsonValue(value: Any?): Any {
        // Recurses through nested maps, lists and object arrays; any other value, such as a
        // number, string or boolean, is handed to the JSON container unchanged.
        return when (value) {
            // Null maps to JSONObject.NULL so the key or slot is kept; putting a raw null into a
            // JSONObject would remove the entry instead.
            null -> JSONObject.NULL
            is Map<*, *> -> toJsonObject(value)
            is List<*> -> {
                val arr = JSONArray()
                for (item in value) arr.put(toJsonValue(item))
                arr
            }
            is Array<*> -> {
                val arr = JSONArray()
                for (item in value.asList()) arr.put(toJsonValue(item))
                arr
            }
            else -> value
        }
    }

    override fun handleMethodCall(
        methodCall: ChannelCall,
        result: CallResult,
    ) {
        // Each branch answers through result on its normal path, except measurePing, which hands
        // result to PingTask, and requestPermission, which may keep it in pendingResult.
        when (methodCall.method as String?) {
            "start" -> {
                val config = methodCall.argument("xray_config") as Map<*, *>?
                val serverName = methodCall.argument("server_name") as String?
                if (config == null || serverName == null) {
                    result.error("INVALID_ARGS", "Missing xray_config or server_name", null)
                    return
                }
                val ctx = context as Context
                // VpnService.prepare returns a consent Intent while the user has not approved this
                // app, so start refuses rather than launching the service; requestPermission is
                // the call that shows the dialog.
                val prepareIntent = VpnService.prepare(ctx)
                if (prepareIntent != null) {
                    result.error("NO_PERMISSION", "VPN permission not granted", null)
                    return
                }
                // The config map becomes a JSON string so it can travel as an Intent extra; any
                // serialization error is reported as BAD_CONFIG and nothing is started.
                val configJson =
                    try {
                        toJsonObject(config).toString()
                    } catch (e: Throwable) {
                        result.error("BAD_CONFIG", "Failed to serialize xray_config: ${e.message}", null)
                        return
                    }
                val intent = Intent(ctx, XrayVpnService::class.java)
                intent.action = "com.acmetunnel.app.action.START"
                intent.putExtra("xray_config", configJson)
                intent.putExtra("server_name", serverName)
                // From Android O a background app must use startForegroundService, which obliges
                // the service to call startForeground soon after; older versions use plain
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(ctx, intent)
                } else {
                    ctx.startService(intent)
                }
                // Success means only that the start intent was sent, not that the tunnel is up.
                result.success(null)
            }
            "measurePing" -> {
                val host = methodCall.argument("host") as String?
                if (host == null) {
                    result.error("INVALID_ARGS", "Missing host", null)
                    return
                }
                // Port defaults to 443 when absent. The ping runs in the service's coroutine scope
                // and this branch returns without answering; PingTask receives result to reply.
                val port = (methodCall.argument("port") as Int?) ?: 443
                (service as CoroutineScope).launch(
                    block = PingTask(result, host, port),
                )
            }
            "getHwid" -> {
                val ctx = context as Context
                val masterKeyBuilder = SecretKeyBuilder(ctx)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && masterKeyBuilder.spec != null) {
                    throw IllegalArgumentException("KeyScheme set after setting a KeyGenParamSpec")
                }
                // Scheme 1 is set only after the check above, which throws if a key spec was
                // already set on the builder.
                masterKeyBuilder.scheme = 1
                val masterKey =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        KeyHandleFactory.build(
                            masterKeyBuilder,
                        )
                    } else {
                        SecretKeyHandle(null, masterKeyBuilder.alias)
                    }
                // The hwid lives in encrypted preferences under this master key, so it is computed
                // on the first call and read back afterwards.
                val prefs = EncryptedPrefs.create(ctx, "vpn_secure_prefs", masterKey)
                var hwid = prefs.getString("hwid", null)
                if (hwid == null) {
                    // First 32 hex chars of SHA-256(ANDROID_ID + package name), cached in the encrypted prefs.
                    hwid =
                        run {
                            // If ANDROID_ID is unavailable the literal "unknown" is used, so all
                            // such devices running this package get the same hwid.
                            val base = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
                            val raw = base + ctx.packageName
                            val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
                            // Each digest byte becomes two lowercase hex digits, 64 characters in
                            // all; take(32) keeps the first 16 bytes, so a digest starting 0x0a,
                            // 0xff yields "0aff...".
                            bytes.joinToString("") { "%02x".format(it) }.take(32)
                        }
                    // apply writes in the background; the computed value is returned right away.
                    prefs.edit().putString("hwid", hwid).apply()
                }
                result.success(hwid)
            }
            "stop" -> {
                val ctx = context as Context
                val intent = Intent(ctx, XrayVpnService::class.java)
                intent.action = "com.acmetunnel.app.action.STOP"
                // On O and later startService throws when the app is in the background; any
                // failure falls back to stopService so the service is still told to end.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        ctx.startService(intent)
                    } catch (e: Throwable) {
                        ctx.stopService(Intent(ctx, XrayVpnService::class.java))
                    }
                } else {
                    ctx.startService(intent)
                }
                // Success is reported once the stop request is issued, without waiting for the
                // service to stop.
                result.success(null)
            }
            "isRunning" -> {
                // Reads the shared VpnStatus flag; the service itself is not contacted.
                result.success(VpnStatus.isRunning)
            }
            "requestPermission" -> {
                val ctx = context as Context
                val prepareIntent = VpnService.prepare(ctx)
                // A null prepare intent means consent is already granted, so the call answers true
                // without showing anything.
                if (prepareIntent == null) {
                    result.success(true)
                    return
                }
                // The consent dialog must be launched from an Activity, so a null owner fails the
                // call with NO_ACTIVITY.
                val activity = owner as MainActivity?
                if (activity == null) {
                    result.error("NO_ACTIVITY", "Activity not available for VPN consent", null)
                    return
                }
                // Any earlier request still waiting is answered false before being replaced, so at
                // most one CallResult is held and none is dropped unanswered.
                val existing = pendingResult as CallResult?
                existing?.success(false)
                pendingResult = result
                // This call's reply is deferred: it stays in pendingResult and is not answered
                // here.
                activity.startActivityForResult(prepareIntent, 1001)
            }
            else -> {
                // Unknown method names get an explicit notImplemented reply.
                result.notImplemented()
            }
        }
    }

    /**
     * Copies each registry map into a new HashMap, so registrations here leave the registry
     * unchanged: owner holds key serializers, context key parsers, service parameter serializers
     * and pendingResult parameter parsers.
     */
    constructor(registry: FormatRegistry) {
        owner = HashMap(registry.keySerializers)
        context = HashMap(registry.keyParsers)
        service = HashMap(registry.parameterSerializers)
        pendingResult = HashMap(registry.parameterParsers)
    }

    @Throws(GeneralSecurityException::class)
    fun registerParser(parser: KeyDecoder) {
        // Parsers are indexed by record class plus the parser's typeId, so two parsers with the
        // same typeId collide.
        val parserId = DecoderIndex(KeyRecord::class.java, parser.typeId)
        val existing = context as HashMap<Any, Any>
        if (existing.containsKey(parserId)) {
            val existingParser = existing[parserId] as KeyDecoder
            // Registering an equal parser again does nothing; a different one under the same index
            // throws. Equality is checked both ways so an asymmetric equals on either object
            // cannot let a mismatch through.
            if (existingParser != parser || parser != existingParser) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal parser for already existing object of type: $parserId",
                )
            }
        } else {
            existing.put(parserId, parser)
        }
    }

    @Throws(GeneralSecurityException::class)
    fun registerSerializer(serializer: KeyEncoder) {
        // Serializers are indexed by the key class they accept and the KeyRecord output type;
        // duplicates follow the same rule as registerParser.
        val serializerId = EncoderIndex(serializer.keyClass, KeyRecord::class.java)
        val existing = owner as HashMap<Any, Any>
        if (existing.containsKey(serializerId)) {
            val existingSerializer = existing[serializerId] as KeyEncoder
            if (existingSerializer != serializer || serializer != existingSerializer) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal serializer for already existing object of type: $serializerId",
                )
            }
        } else {
            existing.put(serializerId, serializer)
        }
    }

    @Throws(GeneralSecurityException::class)
    fun registerParamsParser(parser: ParamsDecoder) {
        // Uses pendingResult, the parameter-parser map, with the same index shape and duplicate
        // rule as registerParser, but for ParamsRecord.
        val parserId = DecoderIndex(ParamsRecord::class.java, parser.typeId)
        val existing = pendingResult as HashMap<Any, Any>
        if (existing.containsKey(parserId)) {
            val existingParser = existing[parserId] as ParamsDecoder
            if (existingParser != parser || parser != existingParser) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal parser for already existing object of type: $parserId",
                )
            }
        } else {
            existing.put(parserId, parser)
        }
    }

    @Throws(GeneralSecurityException::class)
    fun registerParamsSerializer(serializer: ParamsEncoder) {
        // Uses service, the parameter-serializer map; an equal serializer already present is left
        // in place, a different one throws.
        val serializerId = EncoderIndex(serializer.paramsClass, ParamsRecord::class.java)
        val existing = service as HashMap<Any, Any>
        if (existing.containsKey(serializerId)) {
            val existingSerializer = existing[serializerId] as ParamsEncoder
            if (existingSerializer != serializer || serializer != existingSerializer) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal serializer for already existing object of type: $serializerId",
                )
            }
        } else {
            existing.put(serializerId, serializer)
        }
    }

    // Runs resolveAndDeliver at most once; the second check under the lock guards against concurrent callers.
    suspend fun runSuspendedTask() {
        // Here context is a CompletableDeferred and owner a Mutex; this first check skips locking
        // once the work has finished.
        if (!(context as CompletableDeferred<Unit>).isCompleted) {
            val mutex = owner as Mutex
            mutex.lock()
            try {
                if (!(context as CompletableDeferred<Unit>).isCompleted) {
                    resolveAndDeliver()
                    (context as CompletableDeferred<Unit>).complete(Unit)
                }
            } finally {
                // Unlocking in finally releases the mutex even if resolveAndDeliver throws; the
                // deferred then stays incomplete and a later call runs the work again.
                mutex.unlock()
            }
        }
    }

    @Throws(GeneralSecurityException::class)
    fun buildHmacParameters(): MacParams {
        // Here the four fields hold key size, tag size, hash type and variant; any missing one
        // fails before range checks.
        val keySizeBytes = owner as Int? ?: throw GeneralSecurityException("key size is not set")
        val tagSizeBytes = context as Int? ?: throw GeneralSecurityException("tag size is not set")
        val hashType = service as MacOption? ?: throw GeneralSecurityException("hash type is not set")
        val variant = pendingResult as MacOption? ?: throw GeneralSecurityException("variant is not set")
        // Key size must be at least 16 bytes and tag size at least 10; no upper bound applies to
        // the key size.
        if (keySizeBytes < 16) {
            throw InvalidAlgorithmParameterException(String.format("Invalid key size in bytes %d; must be at least 16 bytes", keySizeBytes))
        }
        if (tagSizeBytes < 10) {
            throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; must be at least 10 bytes", tagSizeBytes))
        }
        // The tag may not exceed the hash's output length: 20, 28, 32, 48 or 64 bytes for SHA1
        // through SHA512. For example SHA256 passes with a 32-byte tag and throws with 33.
        if (hashType == MacOption.SHA1) {
            if (tagSizeBytes > 20) {
                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSizeBytes))
            }
        } else if (hashType == MacOption.SHA224) {
            if (tagSizeBytes > 28) {
                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSizeBytes))
            }
        } else if (hashType == MacOption.SHA256) {
            if (tagSizeBytes > 32) {
                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSizeBytes))
            }
        } else if (hashType == MacOption.SHA384) {
            if (tagSizeBytes > 48) {
                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSizeBytes))
            }
        } else if (hashType == MacOption.SHA512) {
            if (tagSizeBytes > 64) {
                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSizeBytes))
            }
        } else {
            throw GeneralSecurityException("unknown hash type; must be SHA256, SHA384 or SHA512")
        }
        // MacParams takes variant before hashType, the reverse of the order the fields are read
        // above.
        return MacParams(keySizeBytes, tagSizeBytes, variant, hashType)
    }

    @Throws(GeneralSecurityException::class)
    fun buildAesCtrHmacKey(): CtrHmacKey {
        // Here owner holds the parameters, context and service the AES and HMAC key bytes, and
        // pendingResult the optional Int ID.
        val template = owner as CtrHmacParams? ?: throw GeneralSecurityException("Cannot build without parameters")
        val aesKeyBytes = context as SecretKeyBytes? ?: throw GeneralSecurityException("Cannot build without key material")
        val hmacKeyBytes = service as SecretKeyBytes? ?: throw GeneralSecurityException("Cannot build without key material")
        // Each key's length must equal the size the parameters declare; a 32-byte aesKeySize with
        // 16 bytes of key material throws.
        if (template.aesKeySize != aesKeyBytes.bytes.data.size) {
            throw GeneralSecurityException("AES key size mismatch")
        }
        if (template.hmacKeySize != hmacKeyBytes.bytes.data.size) {
            throw GeneralSecurityException("HMAC key size mismatch")
        }
        // An ID must be present exactly when the variant adds an output prefix; these two checks
        // reject either mismatch.
        if (template.variant != OutputVariant.NO_PREFIX && (pendingResult as Int?) == null) {
            throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
        }
        if (template.variant == OutputVariant.NO_PREFIX && (pendingResult as Int?) != null) {
            throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
        }
        // NO_PREFIX gives an empty prefix. The prefixed variants give 5 bytes, a marker byte of 0
        // or 1 then the ID as a big-endian int, so ID 0x01020304 with PREFIX_ONE yields 01 01 02
        // 03 04.
        val outputPrefixBytes =
            when {
                template.variant == OutputVariant.NO_PREFIX -> ByteSequence.copyOf(ByteArray(0))
                template.variant == OutputVariant.PREFIX_ZERO -> ByteSequence.copyOf(ByteBuffer.allocate(5).put(0.toByte()).putInt(pendingResult as Int).array())
                template.variant == OutputVariant.PREFIX_ONE -> ByteSequence.copyOf(ByteBuffer.allocate(5).put(1.toByte()).putInt(pendingResult as Int).array())
                else -> {
                    throw IllegalStateException("Unknown AesCtrHmacAeadParameters.Variant: ${template.variant}")
                }
            }
        return CtrHmacKey(template, aesKeyBytes, hmacKeyBytes, outputPrefixBytes, pendingResult as Int?)
    }

    /**
     * Here service may hold a list and pendingResult a StateStore; the state read below replaces
     * the store's cache.
     */
    suspend fun resolveAndDeliver() {
        val channels = service as List<*>?
        val state = pendingResult as StateStore
        // With a null or empty list the state is read directly; otherwise the read runs under the
        // coordinator's lock through LockedRead, which receives this handler.
        if (channels == null || channels.isEmpty()) {
            state.cache.update(StateStore.readState(state, false))
        } else {
            state.cache.update(state.coordinator().runLocked(LockedRead(state, this)))
        }
    }

    /**
     * Here owner is a ChannelMessenger, context the channel name and pendingResult an optional
     * WorkQueue. A null callback passes null as the handler.
     */
    fun setMessageListener(callback: MessageListener?) {
        val name = context as String?
        val messenger = owner as ChannelMessenger
        val taskQueue = pendingResult as WorkQueue?
        if (taskQueue != null) {
            // With a WorkQueue the handler is registered through setQueuedHandler along with the
            // queue; otherwise through setHandler.
            messenger.setQueuedHandler(
                name,
                if (callback != null) ChannelCall(this, callback, 10, false) else null,
                taskQueue,
            )
        } else {
            messenger.setHandler(
                name,
                if (callback != null) ChannelCall(this, callback, 10, false) else null,
            )
        }
    }

    /**
     * Encodes message with the PayloadCodec in service and sends it on the channel named by
     * context; without a callback no ReplyAdapter is built and null is passed instead.
     */
    fun sendMessage(
        message: Serializable?,
        callback: ReplyCallback?,
    ) {
        (owner as ChannelMessenger).send(
            context as String?,
            (service as PayloadCodec).encode(message),
            if (callback == null) null else ReplyAdapter(0, this, callback),
        )
    }
}
