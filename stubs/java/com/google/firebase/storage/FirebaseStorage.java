/*
 * Stand-in for the Firebase Storage client, which no registry here serves: the files are kept in
 * one folder on disk, the system property firebase.storage.dir, or firebase-storage in the
 * temporary folder.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath())));
    }
}
