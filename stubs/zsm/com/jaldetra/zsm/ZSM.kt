// Stand-in for the ZSM passkey SDK, which its maker ships and no registry serves: a small local
// WebAuthn authenticator with only the members that the React Native module calls. Credentials are
// EC P-256 key pairs made with java.security and kept for the life of the process.
package com.jaldetra.zsm

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class ZSMError(val message: String?, val code: Int?) {
  override fun toString(): String = "ZSMError(code=$code, message=$message)"
}

class ZSMConfig(json: JSONObject) {
  // Throws JSONException when the config names no relying party.
  val rpId: String = json.getString("rpId")
}

class ZSM private constructor(private val config: ZSMConfig) {

  private class Credential(val id: String, val rpId: String, val userId: String, val userName: String, val keys: KeyPair) {
    var signCount = 0
  }

  fun webauthnCreate(options: JSONObject, callback: (Any?, Map<String, Any>?, ZSMError?) -> Unit) {
    val user = options.optJSONObject("user") ?: JSONObject()
    val challenge = options.optString("challenge")
    val userId = user.optString("id")
    if (challenge.isEmpty() || userId.isEmpty()) {
      return callback(null, null, ZSMError("challenge and user.id are required", ERROR_BAD_OPTIONS))
    }
    val rpId = options.optJSONObject("rp")?.optString("id").orEmpty().ifEmpty { config.rpId }
    val generator = KeyPairGenerator.getInstance("EC")
    generator.initialize(ECGenParameterSpec("secp256r1"))
    val credential = Credential(base64url(ByteArray(16).also { SecureRandom().nextBytes(it) }), rpId, userId, user.optString("name"), generator.generateKeyPair())
    synchronized(credentials) { credentials += credential }

    val response = JSONObject()
      .put("clientDataJSON", base64url(clientData("webauthn.create", challenge)))
      .put("publicKey", base64url(credential.keys.public.encoded))
      .put("publicKeyAlgorithm", COSE_ES256)
      .put("transports", JSONArray().put("internal"))
    // credProps.rk tells the relying party that the credential is discoverable, as every one here is.
    val extensions = JSONObject().put("credProps", JSONObject().put("rk", true))
    val result = JSONObject().put("id", credential.id).put("type", "public-key").put("response", response)
      .put("clientExtensionResults", extensions)
    callback(result, mapOf("rpId" to rpId, "userId" to userId), null)
  }

  fun webauthnGet(options: JSONObject, callback: (Any?, Map<String, Any>?, ZSMError?) -> Unit) {
    val challenge = options.optString("challenge")
    if (challenge.isEmpty()) {
      return callback(null, null, ZSMError("challenge is required", ERROR_BAD_OPTIONS))
    }
    val rpId = config.rpId
    val allowed = options.optJSONArray("allowCredentials")?.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } }
    val credential = synchronized(credentials) { credentials.firstOrNull { it.rpId == rpId && (allowed == null || it.id in allowed) } }
      ?: return callback(null, null, ZSMError("no credential for $rpId", ERROR_NO_CREDENTIAL))

    val clientDataJSON = clientData("webauthn.get", challenge)
    val signer = Signature.getInstance("SHA256withECDSA")
    signer.initSign(credential.keys.private)
    signer.update(clientDataJSON)
    val signCount = synchronized(credential) { ++credential.signCount }

    val response = JSONObject()
      .put("clientDataJSON", base64url(clientDataJSON))
      .put("signature", base64url(signer.sign()))
      .put("userHandle", credential.userId)
    callback(JSONObject().put("id", credential.id).put("response", response), mapOf("rpId" to rpId, "signCount" to signCount), null)
  }

  fun webauthnRetrieve(callback: (Any?) -> Unit) {
    val list = JSONArray()
    synchronized(credentials) {
      credentials.filter { it.rpId == config.rpId }.forEach {
        list.put(JSONObject().put("id", it.id).put("userId", it.userId).put("userName", it.userName))
      }
    }
    callback(JSONObject().put("credentials", list))
  }

  private fun clientData(type: String, challenge: String): ByteArray =
    JSONObject().put("type", type).put("challenge", challenge).toString().toByteArray()

  private fun base64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  companion object {
    private const val ERROR_BAD_CONFIG = 1
    private const val ERROR_BAD_OPTIONS = 2
    private const val ERROR_NO_CREDENTIAL = 3
    private const val COSE_ES256 = -7

    // Shared by every instance, so that one made later by configure still finds earlier credentials.
    private val credentials = mutableListOf<Credential>()

    fun createInstance(context: Context, config: ZSMConfig, callback: (ZSM?, ZSMError?) -> Unit) {
      if (config.rpId.isBlank()) callback(null, ZSMError("rpId must not be blank", ERROR_BAD_CONFIG))
      else callback(ZSM(config), null)
    }
  }
}
