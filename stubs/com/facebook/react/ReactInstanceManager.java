// Stand-in for React Native's ReactInstanceManager (React Native's JS engine is native code that
// cannot run on the JVM): it keeps the packages the host lists, from which native modules are made.
package com.facebook.react;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactInstanceManager {
    private final List<ReactPackage> packages;

    public ReactInstanceManager(List<ReactPackage> packages) {
        this.packages = Collections.unmodifiableList(new ArrayList<>(packages));
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }
}
