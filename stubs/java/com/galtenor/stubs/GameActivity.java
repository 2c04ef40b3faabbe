// Stands in for the game's own main activity, which is outside this project.
package com.galtenor.stubs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("The game (a stand-in)");
		setContentView(text);
	}
}
