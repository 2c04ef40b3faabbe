/*
 * Gives each install a lasting device id string along with the ids it was built from.
 * getDeviceInfo returns a cached DeviceInfo after the first load. That load, b, reads the fields
 * kept in the "ta_utdid_device" preferences and keeps them only if their Adler32 checksum from
 * computeChecksum still matches. Otherwise it builds a new id and writes every field plus the
 * checksum back. getDeviceInfo holds the class monitor, and b also holds LOCK.
 */
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ta.utdid2.android.utils.StringUtils;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.zip.Adler32;

public final class DeviceIdHelper {
  final static byte version = 1;
  static final Object LOCK = new Object();
  private static DeviceInfo cachedDeviceInfo = null;
  
  static String token = "d6fc3a4a06adbde89223bvefedc24fecde188aaa9161";
  
  /**
   * With a null context and nothing cached, this returns null and caches nothing, so a later call
   * with a context still loads.
   */
  public static synchronized DeviceInfo getDeviceInfo(Context context) {
    DeviceInfo deviceInfo = null;
    if (cachedDeviceInfo != null) { // 非首次获取返回缓冲数据
      deviceInfo = cachedDeviceInfo;
    } else {
      if (context != null) {  // 首次获取时加载并缓存
        deviceInfo = b(context);
        cachedDeviceInfo = deviceInfo;
      }
    }
    return deviceInfo;
  }

  /**
   * Reads the stored device info and keeps it while its stored checksum matches; otherwise makes
   * a new one from the machine's ids, the time, a random number and version, and stores it.
   */
  private static DeviceInfo b(Context context) {
    synchronized (LOCK) {
      SharedPreferences prefs = context.getSharedPreferences("ta_utdid_device", Context.MODE_PRIVATE);
      DeviceInfo deviceInfo = new DeviceInfo();
      deviceInfo.imei = prefs.getString("imei", null);
      deviceInfo.imsi = prefs.getString("imsi", null);
      deviceInfo.createTimestamp = prefs.getLong("createTimestamp", 0L);
      deviceInfo.deviceId = prefs.getString("deviceId", null);
      deviceInfo.utdid = prefs.getString("utdid", null);
      // Any field changed in storage fails the match, so a new id replaces every stored field.
      if (!StringUtils.isEmpty(deviceInfo.utdid)
          && prefs.getLong("checksum", 0L) == computeChecksum(deviceInfo))
        return deviceInfo;

      deviceInfo = new DeviceInfo();
      // If the telephony lookup throws, for instance without permission, imei and imsi stay null
      // and the ids string below holds "null" for them.
      try {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceInfo.imei = tm.getDeviceId();
        deviceInfo.imsi = tm.getSubscriberId();
      } catch (Exception e) {
      }
      deviceInfo.deviceId = Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ANDROID_ID);
      deviceInfo.createTimestamp = System.currentTimeMillis();
      // time (seconds), random number, version, then a hash of the ids with the token
      ByteBuffer buffer = ByteBuffer.allocate(13);
      buffer.putInt((int) (deviceInfo.createTimestamp / 1000));
      // The random int makes a new id differ from the previous one even when the ids and the
      // second are the same.
      buffer.putInt(new Random().nextInt());
      buffer.put(version);
      String ids = String.format("%s%s%s%s", deviceInfo.imei, deviceInfo.imsi,
          deviceInfo.deviceId, token);
      buffer.putInt(ids.hashCode());
      // The 13 bytes encode to 20 Base64 characters (5 groups of 4, the last padded), and NO_WRAP
      // keeps out a trailing newline.
      deviceInfo.utdid = Base64.encodeToString(buffer.array(), Base64.NO_WRAP);

      // The checksum is taken after utdid is set, so it covers it; commit writes synchronously
      // before the id is returned.
      prefs.edit().putString("imei", deviceInfo.imei).putString("imsi", deviceInfo.imsi)
          .putLong("createTimestamp", deviceInfo.createTimestamp)
          .putString("deviceId", deviceInfo.deviceId).putString("utdid", deviceInfo.utdid)
          .putLong("checksum", computeChecksum(deviceInfo)).commit();
      return deviceInfo;
    }
  }

  // 设备信息各字段拼接后的 Adler32 校验和
  private static long computeChecksum(DeviceInfo deviceInfo){
    long checksum = 0L;
    if (null == deviceInfo) return 0L;
    // Nulls print as "null" and the timestamp as decimal digits, so a DeviceInfo read back from
    // storage gives the same string it was stored with.
    String s = String.format("%s%s%s%s%s", 
        deviceInfo.imei, deviceInfo.imsi, 
        	deviceInfo.createTimestamp, deviceInfo.deviceId, deviceInfo.utdid);
    if(StringUtils.isEmpty(s))
    	return 0L;
    
    Adler32 adler = new Adler32();
    adler.reset();
    adler.update(s.getBytes());
    checksum = adler.getValue();
    return checksum;
  }
}
