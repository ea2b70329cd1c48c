// Stand-in for SoLoader (React Native's native libraries cannot load on the JVM): it records that
// the process initialised it and with which library mapping.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static volatile Object mapping;

    public static void init(Context context, Object soMapping) {
        mapping = soMapping;
    }
}
