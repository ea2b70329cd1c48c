// Stand-in for React Native's ReactNativeHost (React Native's JS engine is native code that cannot
// run on the JVM): it builds the instance manager from the packages the application lists; the
// JS bundle name and developer support setting have no JS engine to go to here.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(getPackages());
        }
        return reactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();
}
