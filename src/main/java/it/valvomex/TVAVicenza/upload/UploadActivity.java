/*
 * Lets the user pick a video through the system's content picker, then POSTs its bytes to the
 * upload address with the file's display name in the query. The picked Uri and name are kept on
 * the activity until Send is pressed. The transfer runs on a single background thread and reports
 * back on the main thread with a toast. Because the executor is a single thread, uploads started
 * one after another run in turn.
 */
package it.valvomex.TVAVicenza.upload;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.valvomex.TVAVicenza.R;
import it.valvomex.TVAVicenza.TVAVicenzaApp;
import it.valvomex.tlib.core.TCUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The user picks a video from the device and sends it to the channel.
 */
public class UploadActivity extends AppCompatActivity {
	/**
	 * Request code that onActivityResult checks to recognise the picker's answer.
	 */
	static final int PICK_VIDEO = 1;

	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Stays null until a pick succeeds, and send() refuses to run until then.
	 */
	private Uri video;
	private String videoName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_layout);
		getSupportActionBar().setTitle(getIntent().getStringExtra("label"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.pickVideoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				startActivityForResult(intent, PICK_VIDEO);
			}
		});
		findViewById(R.id.sendVideoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other requests, cancelled picks and answers that carry no Uri, so an earlier
		// pick stays in place.
		if (requestCode != PICK_VIDEO || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		video = data.getData();
		// The last path segment is the fallback name for providers that give no display name.
		videoName = video.getLastPathSegment();
		Cursor c = getContentResolver().query(video, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				videoName = c.getString(0);
			c.close();
		}
		((TextView) findViewById(R.id.videoNameView)).setText(videoName);
	}

	private void send() {
		if (video == null) {
			Toast.makeText(this, "Scegli prima un video", Toast.LENGTH_LONG).show();
			return;
		}
		// An indeterminate dialog that stays up until the upload thread posts its result.
		final ProgressDialog progress = ProgressDialog.show(this, "Attendere", "Invio in corso...", true);
		// Copied into a local, so picking another video during an upload does not change the file
		// being sent.
		final Uri sending = video;
		final String url = TVAVicenzaApp.TVA_UPLOAD_URL + "?name=" + TCUtils.encodeUrl(videoName);
		executorService.execute(() -> {
			boolean sent = upload(sending, url);
			// Posted to the main looper, because the dialog and the toast have to be touched on
			// the UI thread.
			mainHandler.post(() -> {
				progress.dismiss();
				Toast.makeText(this, sent ? "Video inviato" : "Invio non riuscito", Toast.LENGTH_LONG).show();
			});
		});
	}

	/**
	 * POSTs the video's bytes; true when the server took them.
	 */
	private boolean upload(Uri uri, String url) {
		HttpURLConnection conn = null;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Chunked mode sends the body without knowing its length first and without holding the
			// whole file in memory.
			conn.setChunkedStreamingMode(64 * 1024);
			conn.setRequestProperty("Content-Type", "video/*");
			try (OutputStream out = conn.getOutputStream()) {
				byte[] buffer = new byte[64 * 1024];
				// Copies up to 64 KiB per read until -1: a 150 KiB file goes out as 64, 64 and 22
				// KiB.
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
			}
			// Only 200 counts as sent; any other status, such as 201, is reported as a failure.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on success and failure alike; conn stays null if the stream could not be
			// opened.
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
