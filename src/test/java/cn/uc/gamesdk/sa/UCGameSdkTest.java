/*
 * Robolectric tests of the game SDK's init, exec, lifecycle, exit and plugin proxy against the
 * bundled plugins. setUp clears PluginManager's singleton and UCGameSdk's statics and fakes pid 7,
 * so each test starts with nothing loaded. init() registers the recording listener under id 0 and
 * returns the first code it receives. The listener appends a code and then its data to answers, so
 * each answer fills an even index and the next odd one.
 */
package cn.uc.gamesdk.sa;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.uc.gamesdk.plugin.PluginManager;
import cn.uc.gamesdk.sa.activity.PluginProxy;
import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.gamesdk.sa.plugin.pay.Dispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UCGameSdkTest {
	private static final String PAY = "cn.uc.gamesdk.sa.plugin.pay";
	private final UCGameSdk sdk = UCGameSdk.defaultSdk();
	private final List<Object> answers = new ArrayList<Object>();
	private final UCCallbackListener<String> listener = new UCCallbackListener<String>() {
		public void callback(int code, String data) {
			answers.add(code);
			answers.add(data);
		}
	};
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Field instance = PluginManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		UCGameSdk.initialized = false;
		UCGameSdk.sdkCore = null;
		UCGameSdk.callbacks.clear();
		// The tamper test later switches the pid to 8 before retrying init.
		ShadowProcess.setPid(7);
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	private int init() {
		answers.clear();
		sdk.setCallback(0, listener);
		sdk.init(activity, new Bundle());
		// answers is cleared first, so index 0 is init's own code.
		return (Integer) answers.get(0);
	}

	private PluginManager pm() {
		return PluginManager.getInstance();
	}

	@Test
	public void initLoadsTheBundledPlugins() {
		assertEquals(0, init());
		assertTrue(UCGameSdk.initialized);
		assertEquals("cn.uc.gamesdk.sa.plugin.utils", pm().findPlugin(PAY).getDepends()[0]);
		assertSame(pm().findPlugin(PAY), pm().findPluginByClassName(PAY + ".PayActivity"));
		assertTrue(pm().getDispatcher("lifeCycle") instanceof Dispatcher);
		// The version name saved to the plugin prefs is expected to be 3.1.0.
		assertEquals("3.1.0", pm().getPrefs(activity).getString("cn.uc.gamesdk.version.name", null));
	}

	@Test
	public void execReachesThePluginThatServesTheAction() {
		init();
		Bundle args = new Bundle();
		args.putInt("amount", 6);
		answers.clear();
		assertTrue(sdk.exec("pay", args, listener));
		// With Dispatcher.paid false, the pay plugin answers -1 with "unpaid".
		assertEquals(Arrays.asList(-1, "unpaid"), answers);
		answers.clear();
		Dispatcher.paid = true;
		try {
			assertTrue(sdk.exec("pay", args, listener));
		} finally {
			// Reset in finally so the static flag cannot leak into other tests.
			Dispatcher.paid = false;
		}
		// A paid answer carries code 0 and the first order the pay dispatcher recorded.
		assertEquals(Arrays.asList(0, ((Dispatcher) pm().getDispatcher("pay")).orders.get(0)), answers);
		// No plugin serves "refund", so exec returns false and the peg dispatcher records a single
		// not-found event.
		assertFalse(sdk.exec("refund", args, listener));
		assertEquals(Arrays.asList("sg_app_payment_not_found"),
				((cn.uc.gamesdk.sa.plugin.init.Dispatcher) pm().getDispatcher("peg")).events);
	}

	@Test
	public void lifeCycleReachesPluginsOnlyAfterInit() {
		// Loads plugins through d() without init; lifeCycle calls made then are expected to leave
		// lifeState at -1.
		assertTrue(pm().d(activity.getApplicationContext()));
		sdk.lifeCycle(activity, ActivityLifeCycle.LIFE_ON_RESUME);
		assertEquals(-1, ((Dispatcher) pm().getDispatcher("lifeCycle")).lifeState);
		init();
		sdk.lifeCycle(activity, ActivityLifeCycle.LIFE_ON_PAUSE);
		assertEquals(ActivityLifeCycle.LIFE_ON_PAUSE.ordinal(),
				((Dispatcher) pm().getDispatcher("lifeCycle")).lifeState);
	}

	@Test
	public void exitUnplugsOnceAndAlwaysAnswersZero() {
		init();
		Dispatcher pay = (Dispatcher) pm().getDispatcher("pay");
		answers.clear();
		sdk.exit(listener);
		// A second exit is expected to answer 0 again, which shows up at index 2.
		sdk.exit(listener);
		assertTrue(pay.unplugged);
		assertTrue(pm().getAllPlugins().isEmpty());
		assertFalse(UCGameSdk.sdkCore.hasCurrent());
		assertEquals(0, answers.get(0));
		assertEquals(0, answers.get(2));
	}

	@Test
	public void proxyRunsThePluginActivity() {
		init();
		PluginProxy proxy = new PluginProxy(activity);
		proxy.loadPlugin(PAY + ".PayActivity");
		assertSame(pm().findPlugin(PAY).getClassLoader(), proxy.getClassLoader());
		// A null bundle is enough for the proxied PayActivity to show its "pay" view in the host's
		// content.
		proxy.onCreate(null);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertEquals("pay", ((TextView) content.getChildAt(0)).getText().toString());
		assertTrue(proxy.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tamperedPluginFailsTheMd5CheckUntilReleasedAgain() throws Exception {
		init();
		// Appending one byte changes the plugin file's MD5.
		FileOutputStream out = new FileOutputStream(new File(pm().findPlugin(PAY).getApkPath()), true);
		out.write(1);
		out.close();
		ShadowProcess.setPid(8);
		SharedPreferences prefs = pm().getPrefs(activity);
		// Each of the three failing inits should raise the stored failure count to 1, 2 and then
		// 3.
		for (int i = 1; i <= 3; i++) {
			assertEquals(-1, init());
			assertEquals(i, prefs.getInt(PluginManager.INIT_FAILED_TIMES_KEY, 0));
		}
		assertFalse(UCGameSdk.initialized);
		// The fourth init is expected to succeed and reset the failure count to 0.
		assertEquals(0, init());
		assertEquals(0, prefs.getInt(PluginManager.INIT_FAILED_TIMES_KEY, 0));
	}

	@Test
	public void initWithoutInitCallbackThrows() {
		// Both a null listener and a non-listener object must be rejected, and sdkCore must stay
		// null.
		for (Object callback : new Object[] { null, "callback" }) {
			sdk.setCallback(0, callback);
			try {
				sdk.init(activity, null);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		assertNull(UCGameSdk.sdkCore);
	}

	@Test
	public void dispatchersLeaveOutUtilsAndRoot() {
		init();
		// Four plugins are loaded, yet only the pay and peg plugins expose dispatchers.
		assertEquals(4, pm().getAllPlugins().size());
		List<IDispatcher> dispatchers = pm().getDispatchers();
		assertEquals(2, dispatchers.size());
		assertTrue(dispatchers.contains(pm().getDispatcher("pay")));
		assertTrue(dispatchers.contains(pm().getDispatcher("peg")));
	}
}
