// Stand-in for React Native's merged native-library mapping (its libraries are native code that
// cannot load on the JVM): the mapping object handed to SoLoader.init.
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
