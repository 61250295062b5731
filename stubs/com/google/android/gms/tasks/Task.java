// Stand-in for the FCM client (see README): a result that comes later. Its listeners are called on
// the main thread, where the stand-in completes it.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        mainHandler.post(() -> {
            if (complete) {
                listener.onComplete(this);
            } else {
                listeners.add(listener);
            }
        });
        return this;
    }

    // Called on the main thread by the stand-in client.
    public void setResult(TResult value) {
        result = value;
        complete = true;
        for (OnCompleteListener<TResult> listener : listeners) {
            listener.onComplete(this);
        }
        listeners.clear();
    }

    public boolean isSuccessful() {
        return complete;
    }

    public TResult getResult() {
        // Before completion this stub returns null, unlike the Play services Task, which throws
        // IllegalStateException.
        return result;
    }

    // The stand-in client never fails a task.
    public Exception getException() {
        return null;
    }
}
