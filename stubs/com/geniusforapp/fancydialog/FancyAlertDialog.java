// Stand-in for the FancyAlertDialog library (not served here), keeping the obfuscated one-letter names the
// screens call: a dialog with an image on a coloured header, a title, a subtitle, a body and one button.
package com.geniusforapp.fancydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyAlertDialog {

    // Button listener
    public interface b_2 {
        void a(View view, Dialog dialog);
    }

    // Text gravity
    public enum d_2 {
        CENTER(Gravity.CENTER_HORIZONTAL);

        final int gravity;

        d_2(int gravity) {
            this.gravity = gravity;
        }
    }

    public static class Builder {

        private final Context context;
        private int backgroundColor = Color.LTGRAY, image, body, buttonColor = Color.DKGRAY;
        private String title = "", subtitle = "", buttonText = "OK";
        private d_2 titleGravity = d_2.CENTER, subtitleGravity = d_2.CENTER, bodyGravity = d_2.CENTER;
        private boolean cancelable = true;
        private b_2 listener;
        private Dialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        // Header background colour (a colour resource)
        public Builder b(int colorRes) {
            backgroundColor = context.getColor(colorRes);
            return this;
        }

        // Header image (a drawable resource)
        public Builder d(int drawableRes) {
            image = drawableRes;
            return this;
        }

        public Builder c(String text) {
            title = text;
            return this;
        }

        public Builder d(String text) {
            subtitle = text;
            return this;
        }

        // Body text (a string resource)
        public Builder e(int stringRes) {
            body = stringRes;
            return this;
        }

        public Builder a(String text) {
            buttonText = text;
            return this;
        }

        // Button colour (a colour resource)
        public Builder a(int colorRes) {
            buttonColor = context.getColor(colorRes);
            return this;
        }

        public Builder a(b_2 buttonListener) {
            listener = buttonListener;
            return this;
        }

        public Builder c(d_2 gravity) {
            titleGravity = gravity;
            return this;
        }

        public Builder a(d_2 gravity) {
            subtitleGravity = gravity;
            return this;
        }

        public Builder b(d_2 gravity) {
            bodyGravity = gravity;
            return this;
        }

        public Builder a(boolean isCancelable) {
            cancelable = isCancelable;
            return this;
        }

        // Builds the dialog
        public Builder C() {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(cancelable);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(Color.WHITE);
            ImageView header = new ImageView(context);
            header.setBackgroundColor(backgroundColor);
            header.setPadding(24, 24, 24, 24);
            if (image != 0) {
                header.setImageResource(image);
            }
            content.addView(header);
            content.addView(text(title, titleGravity, 20));
            content.addView(text(subtitle, subtitleGravity, 16));
            content.addView(text(body == 0 ? "" : context.getString(body), bodyGravity, 14));
            Button button = new Button(context);
            button.setText(buttonText);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(buttonColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.a(view, dialog);
                    }
                }
            });
            content.addView(button);
            dialog.setContentView(content);
            return this;
        }

        // Shows the built dialog
        public void D() {
            dialog.show();
        }

        private TextView text(String value, d_2 gravity, int size) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setTextColor(Color.BLACK);
            view.setTextSize(size);
            view.setGravity(gravity.gravity);
            view.setPadding(24, 12, 24, 12);
            return view;
        }
    }
}
