// Stand-in for React Native's generated PackageList (autolinking runs in the Gradle/npm build,
// which this build has not): no library is autolinked here, so the list starts empty.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
