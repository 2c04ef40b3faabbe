/*
 * Plain holder of device identifiers and a creation timestamp, all unset by default.
 */
package com.ta.utdid2.device;

public class DeviceInfo {
  String imei = null;
  String imsi = null;
  long createTimestamp = 0L;
  String deviceId = null;
  String utdid = null;
}
