/*
 * Reports the device's network access point and proxy settings. Access point names come from the
 * active NetworkInfo through getApnName and are mapped to PROXYTYPE_ bit flags. Proxy host and
 * port come from the preferred-APN content provider on API 16 and below, and from
 * android.net.Proxy on later versions. needSetProxy combines the proxy type with hasProxy, and
 * getDefaultProxyHost relies on it to build an HttpHost for HTTP clients.
 */
package cn.uc.paysdk.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.uc.paysdk.common.CommonVars;

import org.apache.http.HttpHost;

/**
 * APN辅助类
 */
@SuppressWarnings("deprecation")
public class APNUtil {
	/**
	 * Content URI of the preferred APN row; getApn, getApnPort, getApnPortInt and getApnProxyIP
	 * read its first row on API 16 and below.
	 */
	private static Uri preferApnUri = Uri
			.parse("content://telephony/carriers/preferapn");
	private static final String apnColumn = "";

	/**
	 * 代理标示之一，0x00000001 即：APNUtil.PROXYTYPE_CMWAP
	 */
	public static final int PROXYTYPE_CMWAP = 0x00000001;

	/**
	 * 代理标示之一，0x00000002 即：APNUtil.PROXYTYPE_WIFI
	 */
	public static final int PROXYTYPE_WIFI = 0x00000002;

	/**
	 * 代理标示之一，0x00000004 即：APNUtil.PROXYTYPE_CMNET
	 */
	public static final int PROXYTYPE_CMNET = 0x00000004;

	/**
	 * 代理标示之一，0x00000008 即：APNUtil.PROXYTYPE_UNINET
	 */
	public static final int PROXYTYPE_UNINET = 0x00000008;

	/**
	 * 代理标示之一，0X00000010 即：APNUtil.PROXYTYPE_UNIWAP
	 */
	public static final int PROXYTYPE_UNIWAP = 0x00000010;

	/**
	 * 代理标示之一，0x00000020 即：APNUtil.PROXYTYPE_NET
	 */
	public static final int PROXYTYPE_NET = 0x00000020;

	/**
	 * 代理标示之一，0X00000040 即：APNUtil.PROXYTYPE_WAP
	 */
	public static final int PROXYTYPE_WAP = 0x00000040;

	/**
	 * 代理标示之一，0x00000080 即：APNUtil.PROXYTYPE_DEFAULT
	 */
	public static final int PROXYTYPE_DEFAULT = 0x00000080;

	/**
	 * 代理标示之一，0x00000100 即：APNUtil.PROXYTYPE_CTNET
	 */
	public static final int PROXYTYPE_CTNET = 0x00000100;

	/**
	 * 代理标示之一，0x00000200 即：APNUtil.PROXYTYPE_CTWAP
	 */
	public static final int PROXYTYPE_CTWAP = 0x00000200;

	/**
	 * 代理标示之一，0X00000400 即：APNUtil.PROXYTYPE_3GWAP
	 */
	public static final int PROXYTYPE_3GWAP = 0x00000400;
	/**
	 * 代理标示之一，0X00000800 即：APNUtil.PROXYTYPE_3GNET
	 */
	public static final int PROXYTYPE_3GNET = 0X00000800;

	/**
	 * 接入点，联通WAP
	 */
	public static final byte APNTYPE_UNIWAP = 5;
	/**
	 * 接入点，移动WAP
	 */
	public static final byte APNTYPE_CMWAP = 2;
	/**
	 * 接入点，电信WAP
	 */
	public static final byte APNTYPE_CTWAP = 9;
	/**
	 * 接入点，3G WAP
	 */
	public static final byte APNTYPE_WAP = 7;

	/**
	 * 接入点，联通NET
	 */
	public static final byte APNTYPE_UNINET = 4;
	/**
	 * 接入点，移动NET
	 */
	public static final byte APNTYPE_CMNET = 1;
	/**
	 * 接入点，电信NET
	 */
	public static final byte APNTYPE_CTNET = 8;
	/**
	 * 接入点，3G NET
	 */
	public static final byte APNTYPE_NET = 6;

	/**
	 * 接入点，wifi
	 */
	public static final byte APNTYPE_WIFI = 3;

	/**
	 * 接入点，未知
	 */
	public static final byte APNTYPE_NONE = 0;

	public static final String APN_NAME_UNIWAP = "uniwap";
	public static final String APN_NAME_CMWAP = "";
	public static final String APN_NAME_CTWAP = "ctwap";
	public static final String APN_NAME_WAP = "";
	public static final String APN_NAME_3GWAP = "";

	public static final String APN_NAME_UNINET = "uninet";

	public static final String APN_NAME_CMNET = "cmnet";
	public static final String APN_NAME_CTNET = "ctnet";
	public static final String APN_NAME_3GNET = "";
	public static final String APN_NAME_NET = "net";
	public static final String APN_NAME_WIFI = "wifi";
	public static final String APN_NAME_NONE = "none";

	// 获取当前所用端口
	public static final String APN_PROP_PORT = "port";
	// 获取当前所用代理服务器
	public static final String APN_PROP_PROXY = "proxy";

	public static final String APN_PROP_APN = "";

	/**
	 * 根据网络接入点名称从Context中获取对应的代理类型
	 * 
	 * @return 合法代理标示之一， 代理标示为PROXYTYPE_UNINET、PROXYTYPE_UNIWAP、PROXYTYPE_CMNET、
	 *         PROXYTYPE_CMWAP， 、PROXYTYPE_CTNET、PROXYTYPE_CTWAP、PROXYTYPE_3GNET、
	 *         PROXYTYPE_3GWAP、PROXYTYPE_NET、PROXYTYPE_WIFI、 PROXYTYPE_NET时，返回当前的代理类型
	 *         否则返回PROXYTYPE_DEFAULT
	 */
	public static int getMProxyType(Context context) {
		int ret;
		// getApnName never returns null here, so no null check is needed. Lowercasing makes e.g.
		// "CMNET" match "cmnet" and yield PROXYTYPE_CMNET (4); names are compared in this order
		// and the first match wins.
		String apn = APNUtil.getApnName(context).toLowerCase();
		if (APNUtil.APN_NAME_UNINET.equals(apn))
			ret = APNUtil.PROXYTYPE_UNINET;
		else if (APNUtil.APN_NAME_UNIWAP.equals(apn))
			ret = APNUtil.PROXYTYPE_UNIWAP;
		else if (APNUtil.APN_NAME_CMWAP.equals(apn)) {
			ret = APNUtil.PROXYTYPE_CMWAP;
		} else if (APNUtil.APN_NAME_CMNET.equals(apn)) {
			ret = APNUtil.PROXYTYPE_CMNET;
		} else if (APNUtil.APN_NAME_CTNET.equals(apn)) {
			ret = APNUtil.PROXYTYPE_CTNET;
		} else if (APNUtil.APN_NAME_CTWAP.equals(apn)) {
			ret = APNUtil.PROXYTYPE_CTWAP;
		} else if (APNUtil.APN_NAME_3GNET.equals(apn)) {
			ret = APNUtil.PROXYTYPE_3GNET;
		} else if (APNUtil.APN_NAME_3GWAP.equals(apn)) {
			ret = APNUtil.PROXYTYPE_3GWAP;
		} else if (APNUtil.APN_NAME_NET.equals(apn)) {
			ret = APNUtil.PROXYTYPE_NET;
		} else if (APNUtil.APN_NAME_WIFI.equals(apn)) {
			ret = APNUtil.PROXYTYPE_WIFI;
		} else {
			// Anything unrecognised, including "none" when there is no connection, falls back to
			// PROXYTYPE_DEFAULT (0x80).
			ret = APNUtil.PROXYTYPE_DEFAULT;
		}
		if (!CommonVars.release) {
			Log.d("ApnUtil", "ret:" + ret);
		}
		return ret;
	}

	/**
	 * 获取取当前Apn
	 * 
	 * @param c
	 * @return
	 */
	public static String getApn(Context c) {
		String apn = null;
		// On API 17 and above the provider is not queried and null is returned.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			Cursor mCursor = c.getContentResolver().query(preferApnUri, null,
					null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
				// isAfterLast is true when moveToFirst found no row, so an empty cursor leaves the
				// result null.
				if (!mCursor.isAfterLast())
					apn = mCursor.getString(mCursor.getColumnIndex(apnColumn));
				if (mCursor != null) {
					mCursor.close();
				}
			}
		}
		return apn;
	}

	/**
	 * 获取当前网络的接入点名称：wifi时为APN_NAME_WIFI，无网络时为APN_NAME_NONE
	 */
	public static String getApnName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null)
			return APN_NAME_NONE;
		// Wi-Fi is recognised by type, so its extra info is ignored; a mobile network with no
		// extra info is reported as APN_NAME_NONE.
		if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
			return APN_NAME_WIFI;
		String apn = netInfo.getExtraInfo();
		return apn != null ? apn : APN_NAME_NONE;
	}

	/**
	 * 获取Apn默认端口，Android 4.2以上通过Proxy获取
	 * 
	 * @param context
	 *            外部调用者上下文
	 * @return
	 */
	public static String getApnPort(Context context) {
		String port = null;
		// Same API split as getApnProxyIP: API 16 and below read the provider's port column, later
		// versions ask android.net.Proxy.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			Cursor cursor = context.getContentResolver().query(preferApnUri,
					null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast())
					port = cursor.getString(cursor
							.getColumnIndex(APN_PROP_PORT));
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			int nPort = Proxy.getDefaultPort();
			// Non-positive ports, such as -1 when no proxy is configured, leave the result null.
			if (nPort > 0)
				port = String.valueOf(nPort);
		}
		return port;
	}

	/**
	 * 获取Apn默认端口，Android 4.2以上通过Proxy获取
	 * 
	 * @param context
	 *            外部调用者上下文
	 * @return
	 */
	public static int getApnPortInt(Context context) {
		int port;
		// Returns -1 when the provider gives no cursor or no row; on API 17 and above the value of
		// Proxy.getDefaultPort is returned unfiltered.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			Cursor cursor = context.getContentResolver().query(preferApnUri,
					null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast())
					port = cursor.getInt(cursor
							.getColumnIndex(APN_PROP_PORT));
				else
					port = -1;
				if (cursor != null) {
					cursor.close();
				}
			} else
				port = -1;
		} else {
			port = Proxy.getDefaultPort();
		}
		return port;
	}

	/**
	 * 获取当前Apn的代理服务器IP
	 * 
	 * @param c
	 * @return
	 */
	public static String getApnProxyIP(Context c) {
		String proxy = null;
		// JELLY_BEAN_MR1 is API 17, the complement of the JELLY_BEAN check used by the other
		// lookups, so each API level reads exactly one source.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			proxy = android.net.Proxy.getDefaultHost();
		else {
			Cursor mCursor = c.getContentResolver().query(preferApnUri, null,
					null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
				if (!mCursor.isAfterLast())
					proxy = mCursor.getString(mCursor
							.getColumnIndex(APN_PROP_PROXY));
				if (mCursor != null) {
					mCursor.close();
				}
			}
		}
		return proxy;
	}

	/**
	 * 获取默认代理
	 * 
	 * @param context
	 * @return
	 */
	public static HttpHost getDefaultProxyHost(Context context) {
		HttpHost proxy = null;
		// A proxy is only returned when needSetProxy holds, and a null host yields null even if a
		// port is set.
		if (needSetProxy(context)) {
			String host = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			if (null != host) {
				proxy = new HttpHost(host, port);
			}
		}
		return proxy;
	}

	/**
	 * 获取当前网络类型
	 * 
	 * @param context
	 *            外部调用者上下文
	 * @return 网络类型
	 */
	public static String getNetWorkName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network this reports "MOBILE", whereas getApnName reports "none" in the
		// same case.
		return netInfo != null ? netInfo.getTypeName() : "MOBILE";
	}

	public static boolean hasProxy(Context c) {
		String proxy = getApnProxyIP(c);
		boolean hasProxyIPEnabled;
		// Both null and an empty string count as no proxy.
		if (proxy != null && proxy.length() > 0) {
			if (!CommonVars.release)
				Log.d("hasProxy", "当前网络接入点需要代理:" + proxy);
			hasProxyIPEnabled = true;
		} else
			hasProxyIPEnabled = false;
		return hasProxyIPEnabled;
	}

	public static boolean isActiveNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// isAvailable only says a connection is possible; isNetworkAvailable is stricter and
		// requires the CONNECTED state.
		return info != null ? info.isAvailable() : false;
	}

	/**
	 * 执行联网操作前，首先检测网网络连接是否可用
	 * 
	 * @param context
	 *            外部调用者上下文
	 * @return true--可用 false--不可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean netstate = false;
		// A null context is accepted here and reported as no network.
		if (context == null)
			return netstate;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
				if (activeNetInfo != null
						&& activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
					netstate = true;
				}
			} else {
				netstate = false;
			}

		} catch (Exception e) {
			netstate = false;
			e.printStackTrace();
		}
		return netstate;
	}

	public static boolean needSetProxy(Context context) {
		// Equivalent to "not Wi-Fi and hasProxy". On mobile data with a proxy host set it is true;
		// on Wi-Fi it is false even when a proxy host is set, and hasProxy is then not evaluated.
		return !(getMProxyType(context) == PROXYTYPE_WIFI || !hasProxy(context));
	}

}
