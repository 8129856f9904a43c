package it.valvomex.TVAVicenza;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import it.valvomex.tlib.core.TCUtils;
import it.valvomex.tlib.data.TDTableData;
import it.valvomex.tlib.network.TNStatisticsFetcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The application: the server's addresses, the programme the user is looking at, and the helpers
 * that the screens share.
 */
public class TVAVicenzaApp extends Application {
	private static final String TAG = "TVAVicenzaApp";

	/**
	 * The server's address. The system property "tva.server" points the app at another server.
	 */
	public static final String SERVER = System.getProperty("tva.server", "https://www.broadcaster.example");

	public static String TVA_BASE_URL;
	public static String TVA_ENDPOINT;
	public static String TVA_HTTPS_CHCK;
	public static String TVA_LINK_FLUSSO;
	public static String TVA_STATISTICS_URL;
	public static String TVA_UPLOAD_URL;
	public static String IMAGE_BASE_URL;

	static {
		setServer(SERVER);
	}

	private static TDTableData currentProgramsCategory;
	private static int currentProgramsCategoryRowIndex;

	/**
	 * Builds every address of the app from the server's one.
	 */
	public static void setServer(String server) {
		TVA_BASE_URL = server;
		TVA_ENDPOINT = server + "/services.php";
		TVA_HTTPS_CHCK = server + "/https_check.php";
		TVA_LINK_FLUSSO = server + "/link_flusso.php";
		TVA_STATISTICS_URL = server + "/statistics.php";
		TVA_UPLOAD_URL = server + "/upload.php";
		IMAGE_BASE_URL = server + "/images/";
	}

	public static boolean isNetworkAvailable(Context context) {
		return TCUtils.hostReachability(context, null);
	}

	/**
	 * A shown, indeterminate progress dialog; the caller dismisses it.
	 */
	public static Dialog showProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setTitle("Attendere");
		dialog.setMessage("Download in corso...");
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Requests url; where HTTPS does not answer there, every address of the app goes over http for
	 * the rest of the run.
	 */
	public static void getProtocol(Context context, String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.getResponseCode();
			conn.disconnect();
		} catch (IOException e) {
			Log.d(TAG, "HTTPS does not answer, using http: " + e);
			setServer(TVA_BASE_URL.replaceFirst("^https://", "http://"));
		}
	}

	public static TDTableData getCurrentProgramsCategory() {
		return currentProgramsCategory;
	}

	public static void setCurrentProgramsCategory(TDTableData programs) {
		currentProgramsCategory = programs;
	}

	public static int getCurrentProgramsCategoryRowIndex() {
		return currentProgramsCategoryRowIndex;
	}

	public static void setCurrentProgramsCategoryRowIndex(int rowIndex) {
		currentProgramsCategoryRowIndex = rowIndex;
	}

	/**
	 * The date one month before today, as the server takes it (yyyy-MM-dd).
	 */
	public static String oneMonthAgoAsString() {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.MONTH, -1);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime());
	}

	/**
	 * Sends the device's statistics for this section of the app, in the background.
	 */
	public static void submitStatistics(Context context, final String section) {
		TNStatisticsFetcher fetcher = new TNStatisticsFetcher(context.getApplicationContext(), TVA_STATISTICS_URL);
		fetcher.fetch();
		fetcher.addStatistic("section", section);
		fetcher.sendAsync(new TNStatisticsFetcher.AsyncCompleteListener() {
			@Override
			public void onComplete(TNStatisticsFetcher statisticsFetcher, String sendingResults) {
				Log.d(TAG, "statistics " + section + ": " + sendingResults);
			}
		});
	}
}
