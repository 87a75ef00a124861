/*
 * Holds one cloud key with its status and start and end times. Static checks read the key type and
 * active days from key text; instance methods give a masked key and dates as yyyy-MM-dd.
 */
package com.zenvonia.p2pComm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One cloud service key of a device; filled by P2PCloudReadKeyInfor.
 * Key text format: "TDDD-XXXX-XXXX-XXXX", T the key type 0..3 (7 days motion, 7 days all, 30 days
 * motion, 30 days all), DDD the active days 001..999, X any of 0-9 and A-Z. E.g. "2030-AB12-CD34-EF56".
 */
public class P2PDataCloudKeyInfor {
	public String Key;
	public int Status;		// 0 unused, 1 bound, 2 in use, 3 expired
	public long StartTmv;	// seconds since 1970
	public long EndTmv;

	public P2PDataCloudKeyInfor() {
		super();

		Key = "";
		Status = 0;
		StartTmv = 0;
		EndTmv = 0;
	}

	private static boolean isKeyFormatOK(String key) {
		// Besides the length, dashes must sit at 4, 9 and 14, the first four characters must be
		// digits, and the rest 0-9 or A-Z; lowercase letters fail.
		if (key == null || key.length() != 19)
			return false;
		for (int i = 0; i < 19; i++) {
			char c = key.charAt(i);
			if (i == 4 || i == 9 || i == 14) {
				if (c != '-')
					return false;
			} else if (i < 4) {
				if (c < '0' || c > '9')
					return false;
			} else if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z'))) {
				return false;
			}
		}
		// A first digit above 3 fails, so "4030-AB12-CD34-EF56" is rejected.
		return key.charAt(0) <= '3';
	}

	/**
	 * Key type 0..3, or -1 when the text is not a key.
	 */
	public static int getKeyType(String key) {
		return isKeyFormatOK(key) ? key.charAt(0) - '0' : -1;
	}

	/**
	 * Active days of the key, or -1 when the text is not a key.
	 */
	public static int getKeyActiveDays(String key) {
		// For "2030-AB12-CD34-EF56" the digits "030" parse to 30.
		return isKeyFormatOK(key) ? Integer.parseInt(key.substring(1, 4)) : -1;
	}

	/**
	 * The key with all but the first and last 4 characters hidden: "2030-****-****-EF56".
	 */
	public String GetKeyMaskShow() {
		StringBuilder sb = new StringBuilder(Key);
		// Masks from index 4 up to length-5 and keeps dashes; a key of 8 characters or fewer comes
		// back unchanged.
		for (int i = 4; i < sb.length() - 4; i++) {
			if (sb.charAt(i) != '-')
				sb.setCharAt(i, '*');
		}
		return sb.toString();
	}

	public String GetKeyStartTime() {
		// Seconds are multiplied by 1000 for Date and formatted in the default time zone, so the
		// day shown can differ between zones.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(StartTmv * 1000L));
	}

	public String GetKeyEndTime() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(EndTmv * 1000L));
	}
}
