// Does React Native's part for the ZSM module, as a JS app would call it, with Robolectric as the
// Android host, and prints each promise's outcome and each event. Start it with:
//   mvn -q test -Dtest=ZSMExample
package com.jaldetra.zsm.example

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.jaldetra.zsm.host.HostContext
import com.jaldetra.zsm.host.HostPromise
import com.jaldetra.zsm.reactnative.ZSMNativeModule
import com.jaldetra.zsm.reactnative.ZSMPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZSMExample {
  @Test
  fun run() {
    val context = HostContext(RuntimeEnvironment.getApplication())
    val zsm = ZSMPackage().createNativeModules(context).single() as ZSMNativeModule

    fun call(what: String, method: (Promise) -> Unit) {
      val host = HostPromise()
      method(host.promise)
      host.calls.forEach { (outcome, args) -> println("$what -> $outcome $args") }
    }

    call("createInstance") { zsm.createInstance(JavaOnlyMap.of("rpId", "example.com"), it) }
    for (user in listOf("alice", "bob")) {
      val options = JavaOnlyMap.of("challenge", "create-$user", "user", mapOf("id" to "id-$user", "name" to user))
      call("webauthn_create $user") { zsm.webauthn_create(options, it) }
    }
    call("webauthn_create without a challenge") { zsm.webauthn_create(JavaOnlyMap.of("user", mapOf("id" to "id-carol")), it) }
    call("webauthn_get") { zsm.webauthn_get(JavaOnlyMap.of("challenge", "sign-in"), it) }
    call("webauthn_retrieve") { zsm.webauthn_retrieve("alice", it) }

    zsm.logToReactNative("info", "example done")
    context.events.forEach { (name, data) -> println("event $name -> $data") }
    println("getVersionString -> ${zsm.getVersionString()}")
  }
}
