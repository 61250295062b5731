// Stand-in for the FCM client (see README): Google's servers can't be reached here, so it issues a
// random registration token itself, once, and gives the same one after.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    /**
     * This stub needs no FirebaseApp, unlike Firebase, whose getInstance throws
     * IllegalStateException when the default app isn't initialized.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        Task<String> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            task.setResult(token);
        });
        return task;
    }
}
