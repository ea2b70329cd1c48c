// Stand-in for React Native's ReactApplicationContext (React Native's JS engine is native code that
// cannot run on the JVM). It tracks the resumed host activity and, in place of the JS bridge,
// records every call made on a JavaScript module, in order, for the host to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {
    /** One entry per JavaScript module call: the method name followed by its arguments. */
    public final List<List<Object>> jsCalls = Collections.synchronizedList(new ArrayList<>());
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[]{moduleInterface}, (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    if (args != null) {
                        call.addAll(Arrays.asList(args));
                    }
                    jsCalls.add(call);
                    return null;
                }));
    }
}
