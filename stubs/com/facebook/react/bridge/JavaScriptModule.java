// Stand-in for React Native's JavaScriptModule marker (React Native's JS engine is native code that
// cannot run on the JVM).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
