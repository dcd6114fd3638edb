/*
 * Shows the help text in a padded, scrollable TextView that is built in code rather than from a
 * layout, under the help title.
 */
package com.StarMicronics.StarSettings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Explains the rows of the settings screens.
 */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.help));

		TextView text = new TextView(this);
		text.setText(R.string.help_text);
		// setPadding takes pixels, so the gap is 24 pixels on every side whatever the screen
		// density.
		text.setPadding(24, 24, 24, 24);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
