package cn.uc.paysdk.common.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64 {
	private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	private static int charToIndex(char c) {
		if (c == '=') {
			return 0;
		}
		for (int k = 0; k < 64; k++)
			if (alphabet[k] == c)
				return k;
		return -1;
	}

	private static void decodeInto(String data, OutputStream out)
			throws IOException {
		int indexA; // In alphabet lookup
		int prevSix;
		boolean leftover; // Is there an incomplete byte?
		boolean endPadding = false;

		prevSix = 0;
		leftover = false;

		int el = data.length();

		if (el % 4 != 0)
			throw new RuntimeException();

		for (int k = 0; k < el; k++) {
			if (endPadding)
				throw new RuntimeException();

			char c = data.charAt(k);
			indexA = charToIndex(c);

			if (indexA == -1)
				throw new RuntimeException();

			switch (k % 4) {
			case 0:
				leftover = true;
				prevSix = indexA;
				break;
			case 1:
				leftover = false;
				out.write((prevSix << 2) | (indexA >> 4));
				prevSix = indexA;
				break;
			case 2:
				leftover = true;
				if (c == '=') {
					endPadding = true;
				}
				out.write((prevSix << 4) | (indexA >> 2));
				prevSix = indexA;
				break;
			case 3:
				leftover = false;
				if (c == '=') {
					endPadding = true;
					break;
				}
				out.write((prevSix << 6) | indexA);
			}
		}

		if (leftover) {
			out.write(prevSix);
		}
	}

	public static native String encode(byte[] data);

	public static byte[] decode(String data) {
		byte[] buf;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			decodeInto(data, out);
		} catch (IOException e) {
			throw new RuntimeException();
		}

		buf = out.toByteArray();
		try {
			out.close();
		} catch (IOException e) {
			System.err.println("Error while decoding BASE64: " + e.toString());
		}
		return buf;
	}
}
