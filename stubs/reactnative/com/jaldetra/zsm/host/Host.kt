// Stand-ins for what React Native's runtime hands a native module on a device. Its context reaches JS
// modules through a JS runtime; this one records each event that the module emits, taking a map only
// in native form as the bridge does. Its promise builds native maps for JS; this one records how it
// settles.
package com.jaldetra.zsm.host

import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy

class HostContext(base: Context) : ReactApplicationContext(base) {
  val events = mutableListOf<Pair<String, Any?>>()

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      if (method.name == "emit") events += args[0] as String to (args[1] as ReadableMap).toHashMap()
      null
    } as T
}

class HostPromise {
  // Each call as the method's name ("resolve" or "reject") and its arguments.
  val calls = mutableListOf<Pair<String, List<Any?>>>()

  val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    calls += method.name to args.toList()
    null
  } as Promise
}
