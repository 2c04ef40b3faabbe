/*
 * Robolectric tests for GameUtil and VersionManager: build and channel info, free space, the game
 * folder with and without external storage, the conveying marker, saved shell version and running
 * game, and disabling receivers. setUp nulls both singletons and GameUtil's cached build infos by
 * reflection, then re-inits, so no test sees state left by another.
 */
package com.galtenor.open;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameUtilTest {
  private Application app;
  private GameUtil gu;
  private VersionManager vm;

  @Before
  public void setUp() throws Exception {
    for (String name : new String[] { "instance", "buildInfos" }) {
      Field field = GameUtil.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
    Field field = VersionManager.class.getDeclaredField("instance");
    field.setAccessible(true);
    field.set(null, null);
    app = RuntimeEnvironment.getApplication();
    gu = GameUtil.getInstance();
    gu.init(app);
    vm = VersionManager.getInstance();
  }

  @Test
  public void buildInfoAndChannelInfo() throws Exception {
    // These expectations match the default Robolectric app's version name 1.0 and code 1.
    assertEquals("1.0", GameUtil.getVerName(app));
    assertEquals("1", GameUtil.getVerCode(app));
    assertEquals(1, GameUtil.getCompVer(app));
    assertEquals("1", gu.getCurrentMainVersion());
    // No channel is saved until saveChannelInfo, after which it reads back as "12".
    assertNull(gu.readChannelInfo());
    gu.saveChannelInfo();
    assertEquals("12", gu.readChannelInfo());
    // Builds a zip with a META-INF/cychannel entry holding "abc" and points sourceDir at it; the
    // real path is restored in finally.
    File zip = File.createTempFile("chan", ".apk");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    out.putNextEntry(new ZipEntry("META-INF/cychannel"));
    out.write("abc".getBytes());
    out.close();
    String apk = app.getApplicationInfo().sourceDir;
    app.getApplicationInfo().sourceDir = zip.getPath();
    try {
      // The channel is expected to join the saved "12" with the entry's "abc".
      assertEquals("12abc", gu.getChannelInfo());
    } finally {
      app.getApplicationInfo().sourceDir = apk;
    }
  }

  @Test
  public void freeSpaceOfMissingFilesFolder() {
    // The file does not exist, yet free space is expected to be positive for both the File and the
    // String overloads.
    File missing = new File(app.getCacheDir(), "none.apk");
    assertTrue(GameUtil.freeSpace(missing) > 0);
    assertTrue(GameUtil.freeSpace(missing.getPath()) > 0);
  }

  @Test
  public void gameDirWithAndWithoutCard() {
    assertEquals("/data/data/com.galtenor.open/", vm.getGameDir());
    // Once the card is mounted, the game folder moves to a hidden folder named after the package
    // on external storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    assertEquals(Environment.getExternalStorageDirectory() + "/.com.galtenor.open/", vm.getGameDir());
  }

  @Test
  public void conveyingMarker() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    assertFalse(vm.conveyingExists());
    // ensureConveyingFile is private, so it is invoked by reflection to create the marker.
    Method ensure = VersionManager.class.getDeclaredMethod("ensureConveyingFile");
    ensure.setAccessible(true);
    ensure.invoke(vm);
    assertTrue(vm.conveyingExists());
    vm.deleteConveying();
    assertFalse(vm.conveyingExists());
  }

  @Test
  public void blankShellVersionIgnoredAndNullGameIdNeverRunning() {
    gu.saveShellVersion("2");
    // A null or blank shell version is ignored, so the stored value stays "2".
    gu.saveShellVersion(null);
    gu.saveShellVersion(" ");
    assertEquals("2", app.getSharedPreferences("excl_lb_shell", 0).getString("currentShellVersion", null));
    assertFalse(vm.isGameRunning(null));
    app.getSharedPreferences("excl_lb_gameInfo", 0).edit().putString("runningGameId", "g").commit();
    assertTrue(vm.isGameRunning("g"));
    // A null game id is never running, even after a running id has been stored.
    assertFalse(vm.isGameRunning(null));
  }

  @Test
  public void receiversWithOwnPrefixKept() {
    PackageManager pm = app.getPackageManager();
    ComponentName own = new ComponentName(app, "com.galtenor.open.R1");
    ComponentName other = new ComponentName(app, "org.other.R2");
    for (ComponentName c : new ComponentName[] { own, other }) {
      ActivityInfo receiver = new ActivityInfo();
      receiver.packageName = c.getPackageName();
      receiver.name = c.getClassName();
      shadowOf(pm).addOrUpdateReceiver(receiver);
      pm.setComponentEnabledSetting(c, COMPONENT_ENABLED_STATE_ENABLED, 0);
    }
    // The receiver under the app's own prefix is expected to stay enabled, while the other goes
    // back to the default state.
    GameUtil.disableReceivers(app);
    assertEquals(COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(own));
    assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(other));
  }
}
