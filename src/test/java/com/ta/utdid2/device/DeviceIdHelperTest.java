/*
 * Tests DeviceIdHelper's static cache and stored id. Before each test, clearCache empties
 * cachedDeviceInfo through reflection. A null context finds nothing while the cache is empty, and
 * returns the cached object once it is filled. After the cache is cleared, the utdid and creation
 * time are read back from storage. A wrong stored checksum forces a new utdid.
 */
package com.ta.utdid2.device;

import static org.junit.Assert.*;

import android.app.Application;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdHelperTest {
  @Before
  public void clearCache() throws Exception {
    Field cached = DeviceIdHelper.class.getDeclaredField("cachedDeviceInfo");
    cached.setAccessible(true);
    cached.set(null, null);
  }

  @Test
  public void keptAcrossCallsAndRebuiltOnWrongChecksum() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    assertNull(DeviceIdHelper.getDeviceInfo(null));
    DeviceInfo first = DeviceIdHelper.getDeviceInfo(app);
    assertNotNull(first.utdid);
    assertSame(first, DeviceIdHelper.getDeviceInfo(null));
    clearCache();
    DeviceInfo stored = DeviceIdHelper.getDeviceInfo(app);
    assertEquals(first.utdid, stored.utdid);
    assertEquals(first.createTimestamp, stored.createTimestamp);
    // The checksum in ta_utdid_device is overwritten with 1, so the stored id no longer matches it
    // and a new one is built.
    app.getSharedPreferences("ta_utdid_device", 0).edit().putLong("checksum", 1L).commit();
    clearCache();
    assertNotEquals(first.utdid, DeviceIdHelper.getDeviceInfo(app).utdid);
  }
}
