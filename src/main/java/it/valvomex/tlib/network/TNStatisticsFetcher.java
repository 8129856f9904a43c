/*
 * Collects device facts as name/value pairs and posts them as a form to a receiver URL through
 * TNRequestResponseHelper.postData. fetch() clears the list and refills it with platform,
 * language, model, OS release, screen size, dpi and a timestamp, while addStatistic appends extra
 * pairs, so those must be added after fetch() to be sent. send() posts the list and keeps the
 * reply in sendingResults; sendAsync does the same on an AsyncTask and gives the reply to a
 * listener on the UI thread.
 */
package it.valvomex.tlib.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TNStatisticsFetcher {
	private static final String TAG = "TNStatisticsFetcher";
	private String statisticReceiverUrl;
	/**
	 * fetch() and getFetchedStatistics() return this live list, so a caller's changes to it are
	 * sent too.
	 */
	private List<NameValuePair> fetchedStatistics = new ArrayList<NameValuePair>();
	/**
	 * Null until send() runs, and null again after a post that failed with an I/O error.
	 */
	private String sendingResults;
	private Context context;

	public interface AsyncCompleteListener {
		public void onComplete(TNStatisticsFetcher statisticsFetcher, String sendingResults);
	}

	public TNStatisticsFetcher(Context context, String statisticReceiverUrl) {
		this.context = context;
		this.statisticReceiverUrl = statisticReceiverUrl;
	}

	public void addStatistic(String name, String value) {
		fetchedStatistics.add(new BasicNameValuePair(name, value));
	}

	public List<NameValuePair> fetch() {
		// Clearing first drops any pairs added by earlier addStatistic calls.
		fetchedStatistics.clear();
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		fetchedStatistics.add(new BasicNameValuePair("platform", "android"));
		// A three-letter language code, e.g. "ita".
		fetchedStatistics.add(new BasicNameValuePair("language", Locale.getDefault().getISO3Language()));
		fetchedStatistics.add(new BasicNameValuePair("model", Build.MODEL));
		fetchedStatistics.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
		// Height first, then width, e.g. "1920 1080".
		fetchedStatistics.add(new BasicNameValuePair("screen", metrics.heightPixels + " " + metrics.widthPixels));
		fetchedStatistics.add(new BasicNameValuePair("dpi", metrics.xdpi + " " + metrics.ydpi));
		// Milliseconds divided by 1000 with integer division gives whole seconds, e.g. 1500 ms
		// becomes 1.
		fetchedStatistics.add(new BasicNameValuePair("timestamp", "" + (new Date()).getTime() / 1000));
		
		return fetchedStatistics;
	}

	public List<NameValuePair> getFetchedStatistics() {
		return fetchedStatistics;
	}

	public String getSendingResults() {
		return sendingResults;
	}

	public String getStatisticReceiverUrl() {
		return statisticReceiverUrl;
	}

	public String send() {
		if(fetchedStatistics == null) fetch();
		// Posts the list as it stands; the device facts are included only if fetch() ran earlier.
		sendingResults = TNRequestResponseHelper.postData(statisticReceiverUrl, fetchedStatistics);
		
		return sendingResults;
	}

	public void sendAsync(final AsyncCompleteListener completeListener) {
		AsyncTask<Void,Void,String> sendTask = new AsyncTask<Void, Void, String>() {
		    @Override
		    protected String doInBackground(Void... arg0) {
		    	// Runs off the UI thread, so sendingResults is written from the background thread.
		    	return send();
		    }
		    @Override
		    protected void onPostExecute(String result) {
		    	// Called on the UI thread with the reply, or null if the post failed.
		    	completeListener.onComplete(TNStatisticsFetcher.this, result);
		   }
		};
		// An AsyncTask runs only once, so each call builds a new task.
		sendTask.execute();
	}

	public void setStatisticReceiverUrl(String statisticReceiverUrl) {
		this.statisticReceiverUrl = statisticReceiverUrl;
	}
}
