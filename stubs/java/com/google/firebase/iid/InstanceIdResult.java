/*
 * Stand-in for Firebase's InstanceIdResult: no Firebase server is reached here.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
