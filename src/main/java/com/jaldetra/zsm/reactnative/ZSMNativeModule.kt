/*
 * Exposes a native credential library to React Native JavaScript as the module "ZSM", converting
 * between bridge maps and JSON in both directions. JavaScript first calls createInstance or
 * configure, which builds a ZSMConfig from the passed map and stores the resulting instance in a
 * volatile field. The webauthn_* methods read that field and reject with "zsm_not_initialized" if
 * it is still null. Otherwise they pass JSON options to the instance, and its callback results
 * come back through handleCallback. handleCallback settles the promise with a "result" and
 * "metadata" map, or rejects it.
 */
package com.jaldetra.zsm.reactnative

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.jaldetra.zsm.ZSM
import com.jaldetra.zsm.ZSMConfig
import com.jaldetra.zsm.ZSMError
import org.json.JSONArray
import org.json.JSONObject

/**
 * The module name comes from the companion constant, so the annotation and getName always agree.
 */
@ReactModule(name = ZSMNativeModule.NAME)
class ZSMNativeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  /**
   * Written from the library's creation callback and read by the bridge methods, so it is marked
   * volatile to make the newest instance visible across threads.
   */
  @Volatile
  private var zsmInstance: ZSM? = null

  /**
   * Settles the promise exactly once: it rejects with code "zsm_operation_error" when error is
   * set, and otherwise resolves with { result, metadata }.
   */
  private fun handleCallback(promise: Promise, result: Any?, metadata: Map<String, Any>?, error: ZSMError?) {
    if (error != null) {
      val errorMap = Arguments.createMap()

      errorMap.putString("message", error.message ?: "Unknown error")
      errorMap.putInt("code", error.code ?: -1)
      errorMap.putString("details", error.toString())

      promise.reject("zsm_operation_error", error.message, Throwable(error.toString()))
    } else {
      val resultMap = Arguments.createMap()

      // A result that is not a JSONObject, including null, becomes an empty map rather than
      // failing.
      val jsonObject = result as? JSONObject ?: JSONObject()
      resultMap.putMap("result", convertJsonToWritableMap(jsonObject))

      // With null metadata, the "metadata" key is put with a null value instead of being omitted.
      val metadataMap = metadata?.let { convertMapToWritableMap(it) }
      resultMap.putMap("metadata", metadataMap)

      promise.resolve(resultMap)
    }
  }

  /**
   * Recursively copies a JSONObject into a bridge map. Numbers held as Long, and JSONObject.NULL,
   * fall to the else branch and become strings, for example JSONObject.NULL becomes "null".
   */
  private fun convertJsonToWritableMap(json: JSONObject?): WritableMap {
    val map = Arguments.createMap()

    json?.keys()?.forEach { key ->
      val value = json.get(key)
      when (value) {
        is JSONObject -> map.putMap(key, convertJsonToWritableMap(value))
        is JSONArray -> map.putArray(key, convertJsonToWritableArray(value))
        is Boolean -> map.putBoolean(key, value)
        is Int -> map.putInt(key, value)
        is Double -> map.putDouble(key, value)
        is String -> map.putString(key, value)
        else -> map.putString(key, value.toString())
      }
    }
    return map
  }

  /**
   * Mirrors convertJsonToWritableMap for arrays, keeping element order by index.
   */
  private fun convertJsonToWritableArray(jsonArray: JSONArray?): WritableArray {
    val array = Arguments.createArray()
    jsonArray?.let {
      for (i in 0 until it.length()) {
        val value = it.get(i)
        when (value) {
          is JSONObject -> array.pushMap(convertJsonToWritableMap(value))
          is JSONArray -> array.pushArray(convertJsonToWritableArray(value))
          is Boolean -> array.pushBoolean(value)
          is Int -> array.pushInt(value)
          is Double -> array.pushDouble(value)
          is String -> array.pushString(value)
          else -> array.pushString(value.toString())
        }
      }
    }
    return array
  }


  @ReactMethod
  fun createInstance(config: ReadableMap, promise: Promise) {
    try {
      // Conversion or the ZSMConfig constructor may throw synchronously, and that case is reported
      // as "zsm_config_error" rather than through the callback.
      val jsonConfig = convertReadableMapToJson(config)
      val zsmConfig = ZSMConfig(jsonConfig)

      ZSM.createInstance(reactApplicationContext, zsmConfig) { instance, error ->
        if (error != null) {
          promise.reject("zsm_instance_error", "Failed to create instance: ${error.message}")
        } else {
          // A success replaces any previously stored instance, so later webauthn_* calls use the
          // newest one.
          zsmInstance = instance
          val response = Arguments.createMap()
          response.putBoolean("success", true)
          promise.resolve(response)
        }
      }
    } catch (e: Exception) {
      promise.reject("zsm_config_error", e.message)
    }
  }

  @ReactMethod
  fun configure(config: ReadableMap, promise: Promise) {
    try {
      val jsonConfig = convertReadableMapToJson(config)
      val zsmConfig = ZSMConfig(jsonConfig)

      // Follows the same path as createInstance, so a call here also replaces the stored instance
      // on success.
      ZSM.createInstance(reactApplicationContext, zsmConfig) { instance, error ->
        if (error != null) {
          promise.reject("zsm_instance_error", "Failed to configure: ${error.message}")
        } else {
          zsmInstance = instance
          val response = Arguments.createMap()
          response.putBoolean("success", true)
          promise.resolve(response)
        }
      }
    } catch (e: Exception) {
      promise.reject("zsm_config_error", e.message)
    }
  }

  @ReactMethod
  fun webauthn_create(options: ReadableMap, promise: Promise) {
    // Reads the volatile field once into a local, so the null check and the call below use the
    // same instance even if configure swaps it concurrently.
    val instance = zsmInstance
    if (instance == null) {
      promise.reject("zsm_not_initialized", "ZSM instance is not initialized")
      return
    }

    try {
      val optionsJson = convertReadableMapToJson(options)

      // Failures the library reports through the callback reach handleCallback. Only exceptions
      // thrown before the callback runs end up in the catch below.
      instance.webauthnCreate(optionsJson) { result, metadata, error ->
        handleCallback(promise, result, metadata, error)
      }
    } catch (e: Exception) {
      promise.reject("webauthn_create_error", e.message)
    }
  }

  @ReactMethod
  fun webauthn_get(options: ReadableMap, promise: Promise) {
    val instance = zsmInstance
    if (instance == null) {
      promise.reject("zsm_not_initialized", "ZSM instance is not initialized")
      return
    }

    try {
      val optionsJson = convertReadableMapToJson(options)

      instance.webauthnGet(optionsJson) { result, metadata, error ->
        handleCallback(promise, result, metadata, error)
      }
    } catch (e: Exception) {
      promise.reject("webauthn_get_error", e.message)
    }
  }

  @ReactMethod
  fun webauthn_retrieve(userIdentifier: String, promise: Promise) {
    val instance = zsmInstance
    if (instance == null) {
      promise.reject("zsm_not_initialized", "ZSM instance is not initialized")
      return
    }

    try {
      // The callback supplies only a result, so handleCallback is always given null metadata and
      // null error here and therefore resolves.
      instance.webauthnRetrieve { result ->
        handleCallback(promise, result, null, null)
      }
    } catch (e: Exception) {
      promise.reject("webauthn_retrieve_error", e.message)
    }
  }

  /**
   * toHashMap yields nested HashMaps and Lists, which the JSONObject constructor wraps into nested
   * JSON values.
   */
  private fun convertReadableMapToJson(map: ReadableMap): JSONObject {
    val hashMap = map.toHashMap()
    return JSONObject(hashMap)
  }

  /**
   * Emits a device event named "ZSM" carrying level and message. JavaScript receives it only if it
   * has subscribed to that event name.
   */
  @ReactMethod
  fun logToReactNative(level: String, message: String) {
    val logMap = Arguments.createMap()
    logMap.putString("level", level)
    logMap.putString("message", message)
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("ZSM", logMap)
  }


  /**
   * Entries whose key is not a String are skipped entirely.
   */
  private fun convertMapToWritableMap(map: Map<*, *>?): WritableMap {
    val writableMap = Arguments.createMap()

    map?.forEach { (key, value) ->
      if (key is String) {
        when (value) {
          is Map<*, *> -> writableMap.putMap(key, convertMapToWritableMap(value))
          is List<*> -> writableMap.putArray(key, convertListToWritableArray(value))
          is Boolean -> writableMap.putBoolean(key, value)
          is Int -> writableMap.putInt(key, value)
          is Double -> writableMap.putDouble(key, value)
          is String -> writableMap.putString(key, value)
          // A null value is sent as the string "null", not as a bridge null.
          null -> writableMap.putString(key, "null")
          else -> writableMap.putString(key, value.toString())
        }
      }
    }
    return writableMap
  }

  private fun convertListToWritableArray(list: List<*>?): WritableArray {
    val writableArray = Arguments.createArray()

    list?.forEach { item ->
      when (item) {
        is Map<*, *> -> writableArray.pushMap(convertMapToWritableMap(item))
        is List<*> -> writableArray.pushArray(convertListToWritableArray(item))
        is Boolean -> writableArray.pushBoolean(item)
        is Int -> writableArray.pushInt(item)
        is Double -> writableArray.pushDouble(item)
        is String -> writableArray.pushString(item)
        null -> writableArray.pushString("null")
        else -> writableArray.pushString(item.toString())
      }
    }
    return writableArray
  }

  /**
   * Runs synchronously on the JavaScript thread and returns the value directly, not through a
   * promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getVersionString(): String {
    return generated.ZSM_VERSION
  }

  companion object {
    const val NAME = "ZSM"
  }
}
