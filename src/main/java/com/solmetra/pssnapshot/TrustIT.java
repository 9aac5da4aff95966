/*
 * Each character becomes a code from 0 to 99: its value times two to the power of its position,
 * plus a key digit at every third position, taken modulo 100. The squared codes are summed into a
 * number whose digits that occur in the key are turned into letters.
 */
package com.solmetra.pssnapshot;

// Computes a checksum string from a source text, mixing in the digits of a fixed key.
public class TrustIT {
	protected static final String key = "3783";
	protected static final int skip = 3;
	
	protected static int GetEncodedChar(char nTheChar, int nIndexInString) {
		double ret = nTheChar * Math.pow(2, nIndexInString);
		if ((nIndexInString % skip) == 0) {
			double modifier = key.charAt(((nIndexInString / skip) % key.length())) - '0';
			ret = ret + modifier;
		}
		return (int)(ret % 100);
	}
	
	protected static int[] GetEncoded(String strSource) {
		char[] chars = strSource.toCharArray();
		int[] codes = new int[chars.length];
		for (int i = 0; i < chars.length; i++) {
			codes[i] = GetEncodedChar(chars[i], i);
		}
		return codes;
	}

	public static String CheckSum(String strSource) {
		StringBuilder sb = new StringBuilder();
		int nCheckSum = 0;
		for (int i : GetEncoded(strSource)) {
			nCheckSum += (i * i * Integer.parseInt(key)) % 1000000;
		}
		String s = String.valueOf(nCheckSum % 100000000);
		for (int i = 0; i < s.length(); i++) {
			if (-1 != key.indexOf(s.charAt(i))) {
				// For example, '7' at the second position gives 7*7*2 = 98, and 98 % 26 = 20, so
				// it becomes 'U'.
				sb.append((char)((((s.charAt(i) - '0') * (s.charAt(i) - '0') * (i+1)) % ('Z' - 'A' + 1)) + 'A'));
			} else {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}
}
