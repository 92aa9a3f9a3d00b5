// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, not served by Maven Central):
// only the members the app calls. There is no Firebase server here: the instance id and the token
// this installation is reached by are made on the device and kept in its preferences.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
