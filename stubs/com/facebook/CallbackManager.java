// Stand-in for the Facebook SDK's CallbackManager (a sign-in service, not rebuilt here): the
// manager the application creates once for the SDK's activity results.
package com.facebook;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
