// Stand-in for React Native's DeviceEventManagerModule (React Native's JS engine is native code
// that cannot run on the JVM): the JavaScript event emitter interface.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
