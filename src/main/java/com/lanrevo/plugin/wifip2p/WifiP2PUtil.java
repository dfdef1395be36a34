/*
 * Shared helpers for the Wi-Fi P2P code: debug-gated logging, lowercase hex encoding, streaming
 * MD5 of a file, file equality by size then MD5, and a readable label for a WifiP2pDevice status
 * code. getFileMD5String builds on toHex, and isSameFile builds on getFileMD5String.
 */
package com.lanrevo.plugin.wifip2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WifiP2PUtil {

	/**
	 * Writes to logcat only while WifiP2P.IsDebug is set, so callers need not check the flag
	 * themselves.
	 */
	public static void Log(String tag, String message) {
		if (WifiP2P.IsDebug) {
			Log.d(tag, message);
		}
	}

	final private static char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * Each byte becomes two digits, high nibble first, so the output is twice the input length;
	 * for example -1 masks to 255 and gives "ff", and 10 gives "0a".
	 */
	public static String toHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >> 4 & 0x0F];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Feeds the file through the digest in 4096-byte chunks and returns 32 lowercase hex
	 * characters; an IOException or a missing MD5 provider is printed and yields null.
	 */
	public static String getFileMD5String(File file) {
		String value = null;

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");

			try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
				byte[] buffer = new byte[4096];
				int length;
				while ((length = is.read(buffer, 0, buffer.length)) > 0) {
					digest.update(buffer, 0, length);
				}
			}
			byte[] bytes = digest.digest();
			value = WifiP2PUtil.toHex(bytes);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Sizes are compared first so files of different length skip hashing; a null hash for the
	 * first file makes the result false.
	 */
	public static boolean isSameFile(String path1, String path2) {
		boolean ret = false;

		File f1 = new File(path1);
		File f2 = new File(path2);

		if (f1.length() == f2.length()) {

			String m1 = getFileMD5String(f1);
			String m2 = getFileMD5String(f2);

			if (m1 != null && m1.equals(m2)) {
				ret = true;
			}
		}

		return ret;
	}

	public static String getDeviceStatus(int deviceStatus) {
		switch (deviceStatus) {
		case WifiP2pDevice.AVAILABLE:
			return "Available";
		case WifiP2pDevice.INVITED:
			return "Invited";
		case WifiP2pDevice.CONNECTED:
			return "Connected";
		case WifiP2pDevice.FAILED:
			return "Failed";
		case WifiP2pDevice.UNAVAILABLE:
			return "Unavailable";
		default:
			return "Unknown";

		}
	}

}
