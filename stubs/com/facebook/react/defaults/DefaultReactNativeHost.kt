// Stand-in for React Native's DefaultReactNativeHost (React Native's JS engine is native code that
// cannot run on the JVM): the host with the new-architecture and Hermes switches.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) : ReactNativeHost(application) {
  open val isNewArchEnabled: Boolean
    get() = false
  open val isHermesEnabled: Boolean?
    get() = null
}
