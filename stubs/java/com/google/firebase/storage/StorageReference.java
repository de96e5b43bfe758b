/*
 * Stand-in for the Firebase Storage client (see FirebaseStorage): a file in the folder. Each piece of
 * work is done in a later turn of the main Looper, which completes its task there, as a read from the
 * network finishes after the caller has gone on.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(run(() -> {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return null;
        }));
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(run(() -> {
            file.getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        }));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        return run(() -> {
            // Failures here are plain IOExceptions, where the Firebase client fails with
            // StorageException.
            if (file.length() > maxDownloadSizeBytes) {
                throw new IOException("larger than " + maxDownloadSizeBytes + " bytes: " + file);
            }
            return Files.readAllBytes(existing().toPath());
        });
    }

    public Task<Uri> getDownloadUrl() {
        // Gives a file Uri, not the https download URL that Firebase returns.
        return run(() -> Uri.fromFile(existing()));
    }

    public Task<Void> delete() {
        return run(() -> {
            Files.delete(existing().toPath());
            return null;
        });
    }

    private File existing() throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException("no such object: " + file);
        }
        return file;
    }

    private static <T> Task<T> run(Callable<T> work) {
        TaskCompletionSource<T> done = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                done.setResult(work.call());
            } catch (Exception e) {
                done.setException(e);
            }
        });
        return done.getTask();
    }
}
