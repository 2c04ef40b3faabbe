/*
 * Loads the SDK's key configuration from a packaged asset. load skips a 16-byte header and a
 * 2-byte short, then decrypts the remaining bytes with the client M9 key. It passes the resulting
 * text to the native loadKeys, which reports keys through LoadCallback.
 */
package cn.uc.paysdk.common.utils;

import android.content.Context;

import cn.uc.paysdk.common.security.Base64;
import cn.uc.paysdk.common.security.SecurityUtil;

import java.io.DataInputStream;
import java.io.InputStream;

public class PayConfigUtil {
	private static final String assetPath = "UCPaySDK/pay.png";

	/**
	 * Base64 text is turned into a string and passed to decodeM9; any failure becomes a
	 * RuntimeException without the original cause.
	 */
	private static String decodeConfig(String encrypted) {
		try {
			encrypted = new String(Base64.decode(encrypted));
			return SecurityUtil.decodeM9(encrypted);
		} catch (Exception e) {
			throw new RuntimeException("");
		}
	}

	private static final String emptyValue = "";
	private static final String defaultValue = "";

	private static native boolean loadKeys(String data, LoadCallback callback);

	public static boolean load(Context context, LoadCallback loadCallback)
			throws Exception {
		InputStream input = context.getAssets().open(assetPath);
		DataInputStream din = new DataInputStream(input);
		byte[] fakeHeader = new byte[16];
		int read = din.read(fakeHeader);
		String fakeHeaderStr = new String(fakeHeader, 0, read);
		int fakeVersion = din.readShort();
		// available() is read only after the header and the short have been consumed, so the array
		// holds just the encrypted body; a short read aborts with a RuntimeException.
		int needLength = din.available();
		byte[] data = new byte[needLength];
		int realLength = din.read(data);
		if (realLength != needLength) {
			throw new RuntimeException("读取密钥文件失败->" + assetPath + "  加密数据长度错误!");
		}
		String configStr = SecurityUtil.decryptM9ByClientKey(data);
		return loadKeys(configStr, loadCallback);
	}

	public interface LoadCallback {
		void onPrivateKeyLoaded(String privateKey);

		void onPublicKeyLoaded(String publicKeyLoaded);
	}
}
