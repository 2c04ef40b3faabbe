// The start: runs the app in its host, Robolectric, as a player launches it, and prints what it shows.
package com.galtenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.open.BGService;
import com.galtenor.open.KXQP;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The host's part: a mounted card, Wi-Fi, the update server stand-in serving chapter 2 (the
	 * app's own apk) and the bound BGService; then KXQP is launched and "Later" is pressed.
	 */
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		File chapters = Files.createTempDirectory("chapters").toFile();
		Files.copy(new File("target/app.apk").toPath(), new File(chapters, "2.apk").toPath());
		UpdateServer server = new UpdateServer(chapters);
		String url = server.start();
		app.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE).edit().putString("spareDomainOpen", url).commit();
		System.out.println("update server: " + url + " serving " + chapters);
		Intent bind = new Intent("com.galtenor.open.action.apkverchk").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BGService.class),
				Robolectric.buildService(BGService.class, bind).create().get().onBind(bind));

		KXQP kxqp = Robolectric.buildActivity(KXQP.class).setup().get();
		System.out.println("screen of KXQP:");
		print(kxqp.getWindow().getDecorView(), "  ");
		AlertDialog dialog = null;
		for (int i = 0; i < 200 && dialog == null && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		}
		if (dialog != null) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			if (shadowOf(dialog).getView() instanceof TextView)
				System.out.println("  box: " + ((TextView) shadowOf(dialog).getView()).getText());
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
				if (dialog.getButton(which).getVisibility() == View.VISIBLE)
					System.out.println("  button: " + dialog.getButton(which).getText());
			System.out.println("pressing " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		Intent started = shadowOf(app).getNextStartedActivity();
		System.out.println("started: " + (started == null ? "nothing" : started.getComponent().getClassName()));
		System.out.println("shell finishing: " + kxqp.isFinishing());
		server.stop();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		else if (view instanceof android.widget.ProgressBar)
			System.out.println(indent + "ProgressBar: " + ((android.widget.ProgressBar) view).getProgress());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
