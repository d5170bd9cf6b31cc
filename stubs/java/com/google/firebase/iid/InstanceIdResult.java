// Stand-in for Firebase's instance id (com.google.firebase:firebase-iid; a real token needs
// Google's servers): the id and push token of this app install.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
