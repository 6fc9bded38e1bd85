// Stand-in for Cloud Firestore (a database server that can't be had here): a small in-memory document
// store, one per process, seeded from stubs/firestore-seed.json.
package com.google.firebase.firestore;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    // "collection/document" -> fields
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            instance.seed();
        }
        return instance;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }

    private void seed() {
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("/firestore-seed.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject seed = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> paths = seed.keys(); paths.hasNext(); ) {
                String path = paths.next();
                JSONObject fields = seed.getJSONObject(path);
                Map<String, Object> data = new HashMap<>();
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, fields.get(key));
                }
                documents.put(path, stored(data));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read firestore-seed.json", e);
        }
    }

    // As Firestore keeps them: whole numbers as Long, the server-time marker as the write's time
    static Map<String, Object> stored(Map<String, Object> data) {
        com.google.firebase.Timestamp now = new com.google.firebase.Timestamp(new java.util.Date());
        Map<String, Object> fields = new HashMap<>();
        for (Map.Entry<String, Object> field : data.entrySet()) {
            Object value = field.getValue();
            // Only Integer, Short and Byte are widened here, so a Float stays a Float, unlike
            // Firestore, which reads fractional numbers back as Double.
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                value = ((Number) value).longValue();
            } else if (value instanceof FieldValue) {
                // The client's clock fills in the marker at write time here, whereas Firestore
                // sets it on the server.
                value = now;
            }
            fields.put(field.getKey(), value);
        }
        return fields;
    }
}
