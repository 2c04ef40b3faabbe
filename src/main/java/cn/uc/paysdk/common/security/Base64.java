/*
 * Converts bytes to and from standard padded Base64 text. encode packs each 3-byte group into four
 * alphabet characters and pads a short last group with '='. decode runs decodeInto over a
 * ByteArrayOutputStream; decodeInto rebuilds bytes from the 6-bit indexes that charToIndex finds
 * and throws RuntimeException on malformed input.
 */
package cn.uc.paysdk.common.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64 {
	private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	/**
	 * Maps '=' to 0 so padding can pass through the index arithmetic, and returns -1 for any
	 * character outside the 64-letter alphabet.
	 */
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
			char c = data.charAt(k);
			// Once padding has started only '=' may follow, so text like "TQ=A" is rejected.
			if (endPadding && c != '=')
				throw new RuntimeException();

			indexA = charToIndex(c);

			if (indexA == -1)
				throw new RuntimeException();

			// The position inside each 4-character quad decides how the 6-bit values combine. For
			// example, "TWE=" gives T=19, W=22, E=4: it writes (19<<2)|(22>>4)=77 'M', then
			// (22<<4)|(4>>2)=353, of which write keeps the low byte 97 'a', and the '=' ends the
			// input.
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
					break;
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

	public static String encode(byte[] data) {
		// Capacity is four characters per started 3-byte group, e.g. 5 bytes give (5+2)/3*4 = 8.
		StringBuilder builder = new StringBuilder((data.length + 2) / 3 * 4);
		for (int k = 0; k < data.length; k += 3) {
			int b0 = data[k] & 0xFF;
			int b1 = k + 1 < data.length ? data[k + 1] & 0xFF : 0;
			int b2 = k + 2 < data.length ? data[k + 2] & 0xFF : 0;
			builder.append(alphabet[b0 >> 2]);
			builder.append(alphabet[((b0 & 0x03) << 4) | (b1 >> 4)]);
			builder.append(k + 1 < data.length ? alphabet[((b1 & 0x0F) << 2) | (b2 >> 6)] : '=');
			builder.append(k + 2 < data.length ? alphabet[b2 & 0x3F] : '=');
		}
		return builder.toString();
	}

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
