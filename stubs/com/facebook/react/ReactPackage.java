// Stand-in for React Native's ReactPackage (React Native's JS engine is native code that cannot
// run on the JVM): a package contributes native modules.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
