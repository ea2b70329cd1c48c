// Stand-in for React Native's NativeModule (React Native's JS engine is native code that cannot
// run on the JVM): a module JavaScript reaches by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
