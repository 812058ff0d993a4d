/*
 * Reads a string as a base-31 number whose digit values are positions in DIGITS.
 */
package pro.caltalio.weather.helpers;

public class RadixDecoder {

	private static String DIGITS = "0123456789abcdefghijklmnopABCD#";

	public RadixDecoder() {
	}

	public static long decode(String s) {
		int RADIX = DIGITS.length();
		long result = 0L;

		// Example: "1a" gives 1*31 + 10 = 41; an empty string gives 0.
		for (char c : s.toCharArray()) {
			// shift over previous values in the string
			result = (result * RADIX) + DIGITS.indexOf(c);
		}
		return result;
	}
}
