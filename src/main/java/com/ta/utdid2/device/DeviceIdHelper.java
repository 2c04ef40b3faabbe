package com.ta.utdid2.device;

import android.content.Context;

import com.ta.utdid2.android.utils.StringUtils;

import java.util.zip.Adler32;

public final class DeviceIdHelper {
  final static byte version = 1;
  static final Object LOCK = new Object();
  private static DeviceInfo cachedDeviceInfo = null;
  
  static String token = "d6fc3a4a06adbde89223bvefedc24fecde188aaa9161";
  
  /**
   * The first call with a non-null context fills the cache for the life of the class; a null
   * context before that returns null and caches nothing, so a later call can still fill it.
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

  private static native DeviceInfo b(Context paramContext);

  // 设备信息各字段拼接后的 Adler32 校验和
  private static long computeChecksum(DeviceInfo deviceInfo){
    long checksum = 0L;
    if (null == deviceInfo) return 0L;
    // Fields are joined with no separator, so different field values that join to the same text
    // share a checksum; null fields format as "null".
    String s = String.format("%s%s%s%s%s", 
        new Object[] { deviceInfo.imei, deviceInfo.imsi, 
        	Long.valueOf(deviceInfo.createTimestamp), deviceInfo.deviceId, deviceInfo.utdid });
    if(StringUtils.isEmpty(s))
    	return 0L;
    
    Adler32 adler = new Adler32();
    adler.reset();
    // getBytes uses the platform default charset.
    adler.update(s.getBytes());
    checksum = adler.getValue();
    return checksum;
  }
}
