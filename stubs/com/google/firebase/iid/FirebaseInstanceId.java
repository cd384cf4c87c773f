// Stand-in for Firebase Instance ID (a Google cloud service): getInstance and getInstanceId.
// The id is made once per install and kept in the app's preferences; the token is made from it.
// The Task is the real one from play-services-tasks, completed at once.
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            // The real library learns the application at start-up; so does this one.
            Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.iid", 0);
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).commit();
            }
            final String installId = id;
            return Tasks.forResult(new InstanceIdResult() {
                public String getId() { return installId; }
                public String getToken() { return "token-" + installId; }
            });
        }
        catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
