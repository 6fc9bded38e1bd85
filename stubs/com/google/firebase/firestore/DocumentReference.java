// Stand-in for Firestore's DocumentReference (see FirebaseFirestore): reads and writes the in-memory store;
// its tasks are real play-services Tasks, so listeners run on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        synchronized (store) {
            Map<String, Object> data = store.documents.get(path);
            return Tasks.forResult(new DocumentSnapshot(data == null ? null : new HashMap<>(data)));
        }
    }

    // Replaces the document
    public Task<Void> set(Map<String, Object> data) {
        synchronized (store) {
            store.documents.put(path, FirebaseFirestore.stored(data));
        }
        return Tasks.forResult(null);
    }

    // Merges into an existing document; fails as Firestore's NOT_FOUND on a missing one
    public Task<Void> update(Map<String, Object> data) {
        synchronized (store) {
            Map<String, Object> document = store.documents.get(path);
            if (document == null) {
                return Tasks.forException(new Exception("NOT_FOUND: No document to update: " + path));
            }
            document.putAll(FirebaseFirestore.stored(data));
        }
        return Tasks.forResult(null);
    }
}
