/*
 * The download screen for the next chapter. A single receiver is registered in onCreate and
 * removed in onDestroy. It forwards the package-scoped NextChapter.Download broadcast to BGService
 * as a start intent and shows progress broadcasts on the bar and as a percent. It finishes the
 * screen on a finished or error broadcast.
 */
package com.galtenor.open.platform;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtenor.open.BGService;
import com.galtenor.open.R;

/**
 * The download screen of the next chapter. LBMain starts it, then broadcasts
 * <package>.action.NextChapter.Download with the chapter's detail, which this screen hands to
 * BGService. It shows the download's progress and ends when the download has finished or failed.
 */
public class NextChapter extends Activity {
	private ProgressBar progressBar;
	private TextView progressText;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// endsWith matches the package-prefixed action registered in onCreate, for example
			// com.example.action.NextChapter.Download.
			if (action.endsWith(".action.NextChapter.Download")) {
				Intent service = new Intent(intent);
				// Dropping the action and naming the class turns the broadcast into an explicit
				// service intent that keeps every extra, including the detail BGService requires.
				service.setAction(null);
				service.setClass(NextChapter.this, BGService.class);
				startService(service);
			} else if (action.equals("com.galtenor.open.download.progress")) {
				int progress = intent.getIntExtra("progress", 0);
				progressBar.setProgress(progress);
				progressText.setText(progress + "%");
			} else {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.next_chapter);
		progressBar = (ProgressBar) findViewById(R.id.download_progress);
		progressText = (TextView) findViewById(R.id.download_text);
		IntentFilter filter = new IntentFilter(getPackageName() + ".action.NextChapter.Download");
		filter.addAction("com.galtenor.open.download.progress");
		filter.addAction("com.galtenor.open.download.finished");
		filter.addAction("com.galtenor.open.download.error");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so the receiver stops once the screen is gone.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
