/*
 * Shows a non-cancelable dialog naming the chapter's version. Download restarts BGService with its
 * saved pending intent plus confirmed=true. Either button finishes the activity.
 */
package com.galtenor.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks before a chapter is downloaded over mobile data. Confirmed, it hands the pending download
 * back to BGService; either way it ends.
 */
public class PromptActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The launching intent must carry the detail extra, whose version fills the message.
		final ChapterDetail detail = (ChapterDetail) getIntent().getSerializableExtra("detail");
		new AlertDialog.Builder(this)
			.setTitle(R.string.prompt_title)
			.setMessage(getString(R.string.prompt_data, detail.version))
			.setCancelable(false)
			.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Copies BGService.promptIntent, which BGService must have set beforehand;
					// confirmed=true makes onStartCommand download instead of prompting again.
					Intent intent = new Intent(BGService.promptIntent);
					intent.setClass(PromptActivity.this, BGService.class);
					intent.putExtra("confirmed", true);
					startService(intent);
					finish();
				}
			})
			.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
	}
}
