// Stand-in for Firestore's CollectionReference (see FirebaseFirestore).
package com.google.firebase.firestore;

public class CollectionReference {

    private final FirebaseFirestore store;
    private final String name;

    CollectionReference(FirebaseFirestore store, String name) {
        this.store = store;
        this.name = name;
    }

    /**
     * The id is joined without any check, unlike Firestore, which rejects a null path.
     */
    public DocumentReference document(String id) {
        return new DocumentReference(store, name + "/" + id);
    }
}
