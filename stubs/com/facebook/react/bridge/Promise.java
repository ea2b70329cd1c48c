// Stand-in for React Native's Promise (React Native's JS engine is native code that cannot run on
// the JVM): the bridge hands one to each promise-returning native method.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
