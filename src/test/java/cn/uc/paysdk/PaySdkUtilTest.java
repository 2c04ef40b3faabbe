/*
 * Robolectric tests of pay SDK helpers: the proxy type and host read from the active network, the
 * APK install intent, and Base64 checked against the JDK encoder.
 */
package cn.uc.paysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import cn.uc.paysdk.common.security.Base64;
import cn.uc.paysdk.common.utils.APNUtil;
import cn.uc.paysdk.common.utils.PackageUtil;
import java.io.File;
import java.util.Arrays;
import org.apache.http.HttpHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PaySdkUtilTest {
  @Test
  public void proxyTypeAndHostOnWifiAndMobile() {
    Application app = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService("connectivity");
    // The system proxy properties give the mobile case a host to return; they are cleared in
    // finally so other tests never see them.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "8080");
    try {
      shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
          ConnectivityManager.TYPE_WIFI, 0, true, true));
      assertEquals(APNUtil.PROXYTYPE_WIFI, APNUtil.getMProxyType(app));
      // On Wi-Fi, no proxy host is expected, even with the properties set.
      assertNull(APNUtil.getDefaultProxyHost(app));
      NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
          ConnectivityManager.TYPE_MOBILE, 0, true, true);
      // The extra info carries the APN name that decides the mobile proxy type.
      mobile.setExtraInfo("CMNET");
      shadowOf(cm).setActiveNetworkInfo(mobile);
      assertEquals(APNUtil.PROXYTYPE_CMNET, APNUtil.getMProxyType(app));
      assertEquals(new HttpHost("127.0.0.1", 8080), APNUtil.getDefaultProxyHost(app));
      // With no active network, the APN name is expected to be APN_NAME_NONE.
      shadowOf(cm).setActiveNetworkInfo(null);
      assertEquals(APNUtil.APN_NAME_NONE, APNUtil.getApnName(app));
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
  }

  @Test
  public void installOpensInstallerOnlyForTheGivenVersion() {
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    String apk = activity.getApplicationInfo().sourceDir; // versionCode 1
    // Version 2 does not match the APK's version 1, so no installer is started.
    PackageUtil.installAPK(activity, apk, 2);
    assertNull(shadowOf(activity).getNextStartedActivity());
    PackageUtil.installAPK(activity, apk, 1);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.fromFile(new File(apk)), intent.getData());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    // The two-argument overload is expected to start an activity even for a path that does not
    // exist.
    PackageUtil.installAPK(activity, "/no/such.apk");
    assertNotNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void base64RoundTripAtEachLength() {
    byte[] bytes = { (byte) 0xFB, (byte) 0xEF, 0x3E, (byte) 0x80, 0x01 };
    // Lengths 0 to 5 cover empty input and each remainder of length mod 3, so every padding case
    // is compared with the JDK encoder and round-tripped.
    for (int n = 0; n <= bytes.length; n++) {
      byte[] data = Arrays.copyOf(bytes, n);
      String text = Base64.encode(data);
      assertEquals(java.util.Base64.getEncoder().encodeToString(data), text);
      assertArrayEquals(data, Base64.decode(text));
    }
  }
}
