// Stand-in for Firebase's Timestamp (outside code no registry serves): the time the stand-in Firestore keeps.
package com.google.firebase;

import java.util.Date;

public final class Timestamp {

    private final long millis;

    public Timestamp(Date date) {
        millis = date.getTime();
    }

    public Date toDate() {
        return new Date(millis);
    }
}
