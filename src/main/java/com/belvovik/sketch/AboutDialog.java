/*
 * Shows a dialog titled about_title with the about_dialog layout, whose about_ok button dismisses
 * it.
 */
package com.belvovik.sketch;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

public class AboutDialog extends Dialog {
	private static final String MARKET_URL = "market://details?id=com.belvovik.sketch";
	
    public AboutDialog(Context context) {
        super(context);
        setTitle(R.string.about_title);
        setContentView(R.layout.about_dialog);

        // If the layout lacks about_ok, findViewById returns null and the next call throws.
        Button button = findViewById(R.id.about_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutDialog.this.dismiss();
            }
        });
    }
}
