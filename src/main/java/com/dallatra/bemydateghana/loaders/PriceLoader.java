/*
 * load() only starts the Firestore read; the preferences are written later, inside the completion
 * listener, so code reading prices right after load() may still see old values or none.
 */
package com.dallatra.bemydateghana.loaders;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Map;

// Keeps the fields of the price document payments/constants in the app's SharedPreferences
public class PriceLoader {

    private static final String PREFS_NAME = "prices";

    private final Context context;

    public PriceLoader(Context context) {
        // The application context is kept because the listener can run after the calling screen
        // has gone.
        this.context = context.getApplicationContext();
    }

    public void load() {
        FirebaseFirestore.getInstance().collection("payments").document("constants").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // A failed read or a missing document leaves the stored prices as they
                        // were.
                        if (task.isSuccessful() && task.getResult().exists()) {
                            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                            for (Map.Entry<String, Object> field : task.getResult().getData().entrySet()) {
                                // Every value is stored as text, e.g. a Long 20 becomes "20" and a
                                // Double 2.5 becomes "2.5"; keys that are absent from the document
                                // are kept.
                                editor.putString(field.getKey(), String.valueOf(field.getValue()));
                            }
                            editor.apply();
                        }
                    }
                });
    }
}
