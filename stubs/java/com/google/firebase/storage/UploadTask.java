/* Stand-in for the Firebase Storage client (see FirebaseStorage): an upload and its listeners. */
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class UploadTask {

    private final Task<Void> task;

    UploadTask(Task<Void> task) {
        this.task = task;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(result -> listener.onSuccess(new TaskSnapshot()));
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    /**
     * Carries nothing, unlike Firebase's TaskSnapshot, which reports bytes and metadata.
     */
    public class TaskSnapshot {
    }
}
