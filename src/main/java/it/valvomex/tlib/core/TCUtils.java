package it.valvomex.tlib.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * String, URL, file and network helpers shared by the library.
 */
public class TCUtils {

	/**
	 * Spaces as %20, so an address with spaces can be opened.
	 */
	public static String encodeWhitespaces(String url) {
		return url.replace(" ", "%20");
	}

	/**
	 * URL-encodes one query part in UTF-8.
	 */
	public static String encodeUrl(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decodeUrl(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Splits on the literal delimiter, keeping empty pieces: "a=" gives "a" and "".
	 */
	public static String[] explode(String delimiter, String string) {
		return string.split(Pattern.quote(delimiter), -1);
	}

	public static String implode(String glue, String[] pieces) {
		return String.join(glue, pieces);
	}

	/**
	 * Deletes the folder with everything in it.
	 */
	public static boolean removeDirectory(File directory) {
		File[] children = directory.listFiles();
		if (children != null)
			for (File child : children)
				removeDirectory(child);
		return directory.delete();
	}

	/**
	 * True when the device has a connected network. The host is not looked up.
	 */
	public static boolean hostReachability(Context context, String host) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
