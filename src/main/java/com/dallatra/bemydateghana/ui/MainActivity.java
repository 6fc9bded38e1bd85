/*
 * Builds its layout in code as a vertical LinearLayout holding one button per payment screen, and
 * each button starts its screen with an explicit Intent.
 */
package com.dallatra.bemydateghana.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dallatra.bemydateghana.tap2paypdtnActivityGhNew2;
import com.dallatra.bemydateghana.tap2paypdtnActivityVIPExtendGhNew2;
import com.dallatra.bemydateghana.tap2paypdtnActivityVIPGhNew2;

// The app's home screen: opens each payment screen
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons go in a fixed order (registration, VIP, VIP extension); StartApp clicks them
        // by index, so reordering them changes which screen each index opens.
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        addButton(buttons, "Pay registration fee", tap2paypdtnActivityGhNew2.class);
        addButton(buttons, "VIP subscription", tap2paypdtnActivityVIPGhNew2.class);
        addButton(buttons, "Extend VIP subscription", tap2paypdtnActivityVIPExtendGhNew2.class);
        setContentView(buttons);
    }

    /**
     * screen is final so that the anonymous listener can capture it.
     */
    private void addButton(LinearLayout buttons, String text, final Class<?> screen) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home screen is not finished here, so it stays under the payment screen it
                // opens.
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
        buttons.addView(button);
    }
}
