// Stand-in for React Native's ReactApplication (React Native's JS engine is native code that
// cannot run on the JVM): the application hands its React host to the framework.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
