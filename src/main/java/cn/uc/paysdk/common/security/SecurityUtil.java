/*
 * Groups the SDK's cryptographic helpers: native encrypt and decrypt, M9Encrpt-based encoding with
 * key tables turned into ints by decodeKeys, MD5 hex digests of strings and streams, and request
 * signing. The M9 decoding helpers share one layout rule: after m9Decode, the first 8 and last 2
 * bytes are dropped and only the middle becomes the string. sign joins account, order and token
 * with sorted native-flattened parameters before hashing them with md5.
 */
package cn.uc.paysdk.common.security;

import android.text.TextUtils;
import android.util.Log;

import cn.uc.paysdk.common.CommonVars;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityUtil {
	private static final String logTag = "SecurityUtil";

	private static final String emptyString = "";

	private static final String[] serverKeys = new String[] { emptyString,
			emptyString, emptyString, emptyString, emptyString, emptyString,
			emptyString, emptyString, emptyString, emptyString, emptyString,
			emptyString, emptyString, emptyString, emptyString, emptyString };
	private static final String[] clientKeys = new String[] { emptyString,
			emptyString, emptyString, emptyString, emptyString, emptyString,
			emptyString, emptyString, emptyString, emptyString, emptyString,
			emptyString, emptyString, emptyString, emptyString, emptyString };

	public static native String decrypt(String data, String key);

	/**
	 * Each key is decrypted natively, wrapped as "AAAA"+text+"==" and Base64-decoded. The three
	 * zero bytes from "AAAA" make bytesToInt return only the first decoded byte of the text, 0 to
	 * 255. The total length must be a multiple of four, e.g. two decrypted characters.
	 */
	private static int[] decodeKeys(String[] keys) {
		int[] values = new int[keys.length];
		int i = 0;
		for (String key : keys) {
			values[i] = (bytesToInt(Base64.decode("AAAA" + decrypt(key + "", "")
					+ "==")));
			i++;
		}
		return values;
	}

	/**
	 * Big-endian read of the first four bytes, e.g. {0,0,1,2} gives 258; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int bytesToInt(byte[] array) {
		int n = 0;
		for (int i = 0; i < 4; i++) {
			int value = array[i];
			n <<= 8;
			n |= value & 0x000000FF;
		}
		return n;
	}

	public static String decodeM9(String encryted) {
		String result = encryted;
		try {
			// ISO-8859-1 maps each char 0-255 to one byte, the inverse of the conversion in
			// encodeM9, so the encoded bytes come back unchanged.
			byte[] byteArray = encryted.getBytes("ISO-8859-1");
			M9Encrpt.m9Decode(byteArray, new int[] {});
			// Drops 8 leading and 2 trailing bytes, e.g. 30 bytes leave 20 starting at offset 8.
			// Input under 10 bytes makes the length negative; that exception is caught and the
			// input string is returned as is.
			result = new String(byteArray, 8, byteArray.length - 10, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static native String encrypt(String data, String key);

	public static byte[] encryptM9(String data) {
		return M9Encrpt.m9Encode(5, data.getBytes(), decodeKeys(clientKeys));
	}

	private static String toHex(byte[] array) {
		final char[] digits = "0123456789abcdef".toCharArray();
		int len = array.length;
		char[] buffer = new char[len * 2];
		for (int i = 0; i < len; i++) {
			// b keeps the byte's sign, but masking after the shift still selects the right nibble,
			// e.g. 0xAB becomes "ab".
			int b = array[i];
			// 得到高四位，和0xf做与运算，去掉高四位的1，得到0-15的数字，在自行转换成十六进制的数字
			buffer[2 * i] = digits[b >>> 4 & 0x0f];
			// 得到低四位，和0xf做与运算，得到0-15的数字
			buffer[2 * i + 1] = digits[b & 0x0f];
		}
		return new String(buffer);
	}

	public static native String md5File(String data);

	private static native List<String> flattenParams(Map<String, String> params);

	public static boolean isM9Encrpt(String encryed) {
		boolean isM9Encrpt = false;
		if (!TextUtils.isEmpty(encryed) && encryed.startsWith(emptyString))
			isM9Encrpt = true;
		return isM9Encrpt;
	}

	public static String md5(String str) {
		String md5Result;
		try {
			MessageDigest messageDigest = MessageDigest
					.getInstance(emptyString);
			StringBuilder builder = new StringBuilder();

			messageDigest.reset();
			messageDigest.update(str.getBytes());

			byte[] resultByteArray = messageDigest.digest();

			builder.setLength(0);
			for (int i = 0; i < resultByteArray.length; i++) {
				int intValue = resultByteArray[i] & 0xff;
				// Single-digit values get a leading zero so each byte is always two hex
				// characters, e.g. 0x0a gives "0a" rather than "a".
				if (intValue < 0x10)
					builder.append('0');
				builder.append(Integer.toHexString(intValue));
			}
			md5Result = builder.toString();
		} catch (NoSuchAlgorithmException e) {
			md5Result = emptyString;
			if (!CommonVars.release)
				Log.w(logTag, e.toString());
		}
		return md5Result;
	}

	public static String md5(InputStream inputStream) {

		try {
			MessageDigest messageDigest = MessageDigest
					.getInstance(emptyString);

			byte[] bs = new byte[1024];
			int read;
			// The loop ends at end of stream (-1). The stream is left open for the caller, and any
			// failure makes the method return null.
			while ((read = inputStream.read(bs)) > 0) {
				messageDigest.update(bs, 0, read);
			}
			return toHex(messageDigest.digest());
		} catch (Exception e) {

		}

		return null;
	}

	public static String sign(String accountId, String orderId, String token,
			HashMap<String, String> paramsMap) {
		List<String> params = flattenParams(paramsMap);
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(accountId);
		strBuilder.append(orderId);
		strBuilder.append(token);
		// Sorting makes the signature independent of the map's iteration order.
		Collections.sort(params);
		for (String string : params) {
			strBuilder.append(string);
		}

		return md5(strBuilder.toString());
	}

	public static String decryptM9ByClientKey(byte[] encrypted) {
		M9Encrpt.m9Decode(encrypted, decodeKeys(clientKeys));
		// Unlike decodeM9, this uses the platform default charset for the middle bytes.
		return new String(encrypted, 8, encrypted.length - 10);
	}

	public static String decryptM9ByServerKey(byte[] encrypted) {
		M9Encrpt.m9Decode(encrypted, decodeKeys(serverKeys));
		String decryptedStr = new String(encrypted, 8, encrypted.length - 10);
		return decryptedStr;
	}
	
	public static String encodeM9(String data) {
        String encryptedStr = data;
        try {
            byte[] encrypted = M9Encrpt.m9Encode(5, data.getBytes(),
                    new int[] {});
            // Stored as ISO-8859-1 so decodeM9 can recover the exact bytes; on any exception the
            // plain input is returned.
            encryptedStr = new String(encrypted, "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedStr;
    }
}
