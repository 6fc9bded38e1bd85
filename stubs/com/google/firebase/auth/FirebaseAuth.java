// Stand-in for Firebase Auth (a sign-in service): the signed-in user's uid is the system property
// firebase.uid, "local-user" when unset; an empty value means signed out.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty("firebase.uid", "local-user");
        return uid.isEmpty() ? null : new FirebaseUser(uid);
    }
}
