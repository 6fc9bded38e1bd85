// Stand-in for the OneSignal push service: keeps the tags it was sent.
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {

    private static final JSONObject TAGS = new JSONObject();

    public static synchronized void sendTags(JSONObject tags) {
        try {
            for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Empty values are kept here, whereas OneSignal deletes tags sent empty.
                TAGS.put(key, tags.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized JSONObject getTags() {
        return TAGS;
    }
}
