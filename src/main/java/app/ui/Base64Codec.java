/*
 * Encodes and decodes Base64 on byte arrays, using the standard 64-character alphabet and '='
 * padding. Both directions read the static lookup tables that cinitclone fills, and the static
 * initializer runs cinitclone once.
 */
package app.ui;

/**
 * The tables are built at class load. After clears, encode and decode fail until cinitclone
 * runs again.
 */
public final class Base64Codec {

	private static byte[] ENCODE_TABLE;
	private static byte[] DECODE_TABLE;

	private Base64Codec() {
	}

	public static byte[] encode(byte[] data) {
		// Output has four characters for each started group of three input bytes; 4 input bytes
		// give len 2 and an 8-byte result.
		int len = (data.length + 2) / 3;
		byte[] out = new byte[len << 2];
		int in = 0;
		int pos = 0;

		// encode each group of three bytes
		for (int i = 0; i < len; i++) {
			int triplet = 0;
			for (int j = 0; j < 3; j++) {
				int b = in < data.length ? data[in++] : 0;
				// The shift is (2 - j) * 8 because subtraction binds tighter than <<, so the first
				// byte lands in bits 16-23; zero bytes fill the group past the end of input.
				triplet |= (b & 0xff) << (2 - j << 3);
			}
			for (int j = 0; j < 4; j++) {
				out[pos++] = ENCODE_TABLE[triplet >> (3 - j) * 6 & 0x3f];
			}
		}

		// add padding if necessary
		int padding = data.length % 3 == 0 ? 0 : 3 - data.length % 3;
		// For 4 input bytes, 4 % 3 is 1, so padding is 2 and the last two output bytes, encoded
		// from zero filler, become '='.
		for (int i = 0; i < padding; i++) {
			out[out.length - (i + 1)] = '=';
		}

		return out;
	}

	public static byte[] decode(byte[] data) {
		// determine the number of padding characters
		int padding = 0;
		for (int i = 1; i <= 2; i++) {
			// Only the last two bytes are checked, so at most two '=' are counted.
			padding += data[data.length - i] == '=' ? 1 : 0;
		}

		int len = data.length / 4;
		byte[] out = new byte[len * 3 - padding];
		int in = 0;
		int pos = 0;

		for (int i = 0; i < len; i++) {
			int triplet = 0;
			for (int j = 0; j < 4; j++) {
				// '=' is absent from the alphabet and maps to 0 here, so padding adds zero bits.
				triplet |= DECODE_TABLE[data[in++]] << (3 - j) * 6;
			}
			for (int j = 0; j < 3; j++) {
				out[pos++] = (byte) (triplet >> (2 - j << 3));
				// This ends the final group early: for "QQ==" out holds one byte, so only the top
				// byte of the triplet is written.
				if (pos == out.length) {
					break;
				}
			}
		}

		return out;
	}

	public static void cinitclone() {
		ENCODE_TABLE = new byte[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
			'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b',
			'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r',
			's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', '+', '/' };

		// decode table
		DECODE_TABLE = new byte[128];
		// Each index is stored as a byte, and all 64 fit.
		for (byte i = 0; i < ENCODE_TABLE.length; i++) {
			DECODE_TABLE[ENCODE_TABLE[i]] = i;
		}
	}

	public static void clears() {
		ENCODE_TABLE = null;
		DECODE_TABLE = null;
	}

	static {
		Static.regClass(28);
		cinitclone();
	}
}
