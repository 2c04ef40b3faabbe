/*
 * Streams a file through an MD5 MessageDigest in 8 KB chunks and returns the 16-byte digest as 32
 * lower-case hex characters, or null after logging a failure.
 */
package cn.uc.gamesdk.sa.util;

import cn.uc.gamesdk.sa.logs.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5 of a file as lower-case hex.
 */
public class Md5Utils {

	public static String computeMd5(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking with 0xff makes byte -1 format as "ff", not a sign-extended value, and
				// %02x pads 10 to "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException e) {
			Logger.log("Md5Utils", "computeMd5", "INNER", file.getPath(), e, 2);
		} catch (NoSuchAlgorithmException e) {
			Logger.log("Md5Utils", "computeMd5", "INNER", file.getPath(), e, 2);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
}
