// Stand-in for Firebase Remote Config's settings (firebase-config is not served): the stand-in
// fetches from no server, so no setting changes anything. Only the members the app calls.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
