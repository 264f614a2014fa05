/*
 * Drives the ZSM native module under Robolectric the way the React Native bridge would, going
 * through ZSMPackage, and checks how each promise settles. Each call gets a fresh HostPromise, and
 * that promise must record exactly one call. The resolved and assertRejected helpers then check
 * that call's outcome and its leading arguments. register builds an instance for a relying party
 * before it creates a credential, because any operation made before an instance exists is rejected
 * as not initialized. Events that the module emits through HostContext are compared as plain maps.
 */
package com.jaldetra.zsm.reactnative

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.jaldetra.zsm.host.HostContext
import com.jaldetra.zsm.host.HostPromise
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

// Credentials outlive each test in the host, so every test names a relying party of its own.
@RunWith(RobolectricTestRunner::class)
class ZSMNativeModuleTest {
  /**
   * JUnit makes a new test object for each test, so the event list starts empty in every test.
   */
  private val context = HostContext(RuntimeEnvironment.getApplication())
  /**
   * single() fails the test unless the package hands out exactly one module.
   */
  private val zsm = ZSMPackage().createNativeModules(context).single() as ZSMNativeModule

  /**
   * single() fails the test if the promise settles twice or never settles, so each helper below
   * also checks that the promise settles only once.
   */
  private fun settle(method: (Promise) -> Unit): Pair<String, List<Any?>> =
    HostPromise().also { method(it.promise) }.calls.single()

  private fun resolved(method: (Promise) -> Unit): ReadableMap {
    val (outcome, args) = settle(method)
    assertEquals("resolve", outcome)
    return args[0] as ReadableMap
  }

  /**
   * Only the code and the message are compared; the full argument list is returned so that a
   * caller can inspect the Throwable passed as the third argument.
   */
  private fun assertRejected(code: String, message: String, method: (Promise) -> Unit): List<Any?> {
    val (outcome, args) = settle(method)
    assertEquals("reject", outcome)
    assertEquals(listOf(code, message), args.take(2))
    return args
  }

  /**
   * The user's id and name are both the given user, and the challenge is "c-" plus that user.
   */
  private fun register(rpId: String, user: String): ReadableMap {
    resolved { zsm.createInstance(JavaOnlyMap.of("rpId", rpId), it) }
    return resolved { zsm.webauthn_create(JavaOnlyMap.of("challenge", "c-$user", "user", mapOf("id" to user, "name" to user)), it) }
  }

  /**
   * The URL-safe decoder matches the stub's encoder and also accepts the unpadded text that the
   * stub produces.
   */
  private fun decode(text: String) = Base64.getUrlDecoder().decode(text)

  @Test
  fun packageRegistersOneModuleNamedZSMAndNoViews() {
    assertEquals("ZSM", ZSMPackage().createNativeModules(context).single().name)
    assertTrue(ZSMPackage().createViewManagers(context).isEmpty())
  }

  // createInstance and configure differ only in the message of an instance error.
  private fun assertBuildsInstance(method: (ReadableMap, Promise) -> Unit, failure: String) {
    assertTrue(resolved { method(JavaOnlyMap.of("rpId", "instance.test"), it) }.getBoolean("success"))
    // An empty map fails while the config is read, because ZSMConfig calls getString("rpId"),
    // before any instance is attempted.
    assertRejected("zsm_config_error", "No value for rpId") { method(JavaOnlyMap(), it) }
    // A blank rpId gets past config parsing, but the instance callback then reports an error; the
    // rejection message is the prefix, a colon and the ZSMError message.
    assertRejected("zsm_instance_error", "$failure: rpId must not be blank") { method(JavaOnlyMap.of("rpId", " "), it) }
  }

  @Test
  fun createInstanceResolvesOrRejectsByCause() = assertBuildsInstance(zsm::createInstance, "Failed to create instance")

  @Test
  fun configureResolvesOrRejectsByCause() = assertBuildsInstance(zsm::configure, "Failed to configure")

  @Test
  fun operationsBeforeAnyInstanceRejectNotInitialized() {
    val message = "ZSM instance is not initialized"
    // Even empty options give the not-initialized rejection rather than an operation error.
    assertRejected("zsm_not_initialized", message) { zsm.webauthn_create(JavaOnlyMap(), it) }
    assertRejected("zsm_not_initialized", message) { zsm.webauthn_get(JavaOnlyMap(), it) }
    assertRejected("zsm_not_initialized", message) { zsm.webauthn_retrieve("anyone", it) }
  }

  @Test
  fun webauthnCreateResolvesTheCredentialOrRejectsTheZSMError() {
    val created = register("register.test", "alice")
    val result = created.getMap("result")!!
    val response = result.getMap("response")!!
    assertEquals("public-key", result.getString("type"))
    assertEquals(-7, response.getInt("publicKeyAlgorithm"))
    assertEquals("internal", response.getArray("transports")!!.getString(0))
    assertTrue(result.getMap("clientExtensionResults")!!.getMap("credProps")!!.getBoolean("rk"))
    // No rp is named in the options, so the rpId in the metadata comes from the instance's config.
    assertEquals(JavaOnlyMap.of("rpId", "register.test", "userId", "alice"), created.getMap("metadata"))

    val args = assertRejected("zsm_operation_error", "challenge and user.id are required") {
      zsm.webauthn_create(JavaOnlyMap.of("user", mapOf("id" to "bob")), it)
    }
    // Code 2 is the stub's bad-options code; the Throwable's message is ZSMError's toString.
    assertEquals("ZSMError(code=2, message=challenge and user.id are required)", (args[2] as Throwable).message)
  }

  @Test
  fun webauthnGetSignsWithTheRegisteredKey() {
    val created = register("sign.test", "carol")
    // A second credential under the same relying party; the allowCredentials id selects carol's
    // credential.
    register("sign.test", "dave")
    val id = created.getMap("result")!!.getString("id")
    val signedIn = resolved {
      zsm.webauthn_get(JavaOnlyMap.of("challenge", "sign-in", "allowCredentials", listOf(mapOf("id" to id))), it)
    }
    val response = signedIn.getMap("result")!!.getMap("response")!!
    val clientData = decode(response.getString("clientDataJSON")!!)
    // The publicKey field holds the X.509-encoded EC public key, so X509EncodedKeySpec can rebuild
    // it.
    val publicKey = KeyFactory.getInstance("EC")
      .generatePublic(X509EncodedKeySpec(decode(created.getMap("result")!!.getMap("response")!!.getString("publicKey")!!)))
    // The signature covers the raw clientDataJSON bytes directly.
    val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(publicKey); update(clientData) }

    assertTrue(verifier.verify(decode(response.getString("signature")!!)))
    assertEquals("sign-in", JSONObject(String(clientData)).getString("challenge"))
    assertEquals("carol", response.getString("userHandle"))
    // A new credential's count starts at 0, so the first sign-in yields 1.
    assertEquals(1, signedIn.getMap("metadata")!!.getInt("signCount"))
  }

  @Test
  fun webauthnRetrieveListsStoredCredentialsWithNullMetadata() {
    // retrieve.test is used by no other test, so exactly one credential is expected.
    val id = register("retrieve.test", "erin").getMap("result")!!.getString("id")
    val retrieved = resolved { zsm.webauthn_retrieve("erin", it) }
    val credentials = retrieved.getMap("result")!!.getArray("credentials")!!
    assertEquals(JavaOnlyMap.of("id", id, "userId", "erin", "userName", "erin"), credentials.getMap(0))
    assertEquals(1, credentials.size())
    // hasKey together with isNull tells a metadata key that is present but null apart from a
    // missing one.
    assertTrue(retrieved.hasKey("metadata") && retrieved.isNull("metadata"))
  }

  @Test
  fun logToReactNativeEmitsAZSMEvent() {
    zsm.logToReactNative("warn", "low battery")
    // HostContext stores the event data as a HashMap, which is why a plain Kotlin map compares
    // equal here.
    assertEquals(listOf("ZSM" to mapOf("level" to "warn", "message" to "low battery")), context.events)
  }

  @Test
  fun getVersionStringReturnsTheVersion() {
    assertEquals("2.2.42", zsm.getVersionString())
  }
}
