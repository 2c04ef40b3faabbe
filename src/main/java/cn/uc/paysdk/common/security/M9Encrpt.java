package cn.uc.paysdk.common.security;

/**
 * The M9 cipher hides the pay keys and config: it is not part of this project, so nothing is
 * decoded or encoded here.
 */
public class M9Encrpt {
	public static void m9Decode(byte[] data, int[] keys) {
		throw new UnsupportedOperationException();
	}

	public static byte[] m9Encode(int type, byte[] data, int[] keys) {
		throw new UnsupportedOperationException();
	}
}
