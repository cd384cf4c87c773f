// Stand-in for Firebase Instance ID's result (a Google cloud service): the install's id and its
// cloud-messaging token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();
    String getToken();
}
