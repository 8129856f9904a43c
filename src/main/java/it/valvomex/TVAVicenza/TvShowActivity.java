/*
 * Shows one programme's videos since fromDate, downloaded in the background while a cancellable
 * progress dialog is up. When forceDownload is off, the screen reuses the parsed result kept in a
 * static field from the last successful load. A tap on a row opens that video's url in an outside
 * player. The favourites action appears only while a programme list is current in TVAVicenzaApp.
 * It copies that list's current row into the content provider.
 */
package it.valvomex.TVAVicenza;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.valvomex.tlib.core.TCUtils;
import it.valvomex.tlib.data.TDDataParser;
import it.valvomex.tlib.data.TDTableData;
import it.valvomex.tlib.data.TDTableDataSimpleAdapter;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A programme's page: its videos since fromDate; a tap plays one. Its action saves the programme
 * among the favourites.
 */
public class TvShowActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	static final Uri ADD_FAVORITE = Uri.parse("content://it.valvomex.TVAVicenza.provider/addFavorite");
	/**
	 * Columns copied from the current category row into the favourites provider.
	 */
	private static final String[] FAVORITE_FIELDS = { "id", "titolo", "sottotitolo", "topic", "fileFoto", "anteprima", "fonte", "priorita" };
	private static final int ADD_FAVORITE_ITEM = 1;

	/**
	 * Like TvProgramsListActivity's, kept for a later opening without forceDownload.
	 */
	protected static TDDataParser videosData;
	/**
	 * Static so the background task reads the value this onCreate set.
	 */
	private static boolean forceDownload;
	private TDTableData videos;
	private ListView list;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		setContentView(list);
		list.setOnItemClickListener(this);

		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		getSupportActionBar().setSubtitle(getIntent().getStringExtra("program"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		forceDownload = getIntent().getBooleanExtra("forceDownload", false);
		// Removing the extra means that if the activity is created again from the same intent, it
		// reuses videosData instead of downloading again.
		getIntent().removeExtra("forceDownload");

		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setTitle("Attendere");
		progress.setMessage("Download in corso...");
		// Cancelling only closes the screen; the download still completes and its result is then
		// dropped.
		progress.setButton(DialogInterface.BUTTON_POSITIVE, "Annulla", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		progress.show();

		// Both values are URL-encoded, so a programme id such as "a b" is sent as "a+b".
		new VideosBgTask().execute(TVAVicenzaApp.TVA_ENDPOINT + "?method=jsonMapper.getVideos&program="
				+ TCUtils.encodeUrl(getIntent().getStringExtra("programId"))
				+ "&fromDate=" + TCUtils.encodeUrl(getIntent().getStringExtra("fromDate")));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on videos having been set by a successful load before any row exists to tap.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videos.getContent(position, "url"))));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// FavoritesListActivity clears the current category before it opens this screen, so a
		// programme reached from the favourites gets no add action.
		if (TVAVicenzaApp.getCurrentProgramsCategory() != null)
			menu.add(Menu.NONE, ADD_FAVORITE_ITEM, Menu.NONE, "Aggiungi ai preferiti").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == ADD_FAVORITE_ITEM) {
			addToFavorites();
		}
		return true;
	}

	/**
	 * Saves the current programme's row; the provider keeps one row for each id.
	 */
	private void addToFavorites() {
		TDTableData programs = TVAVicenzaApp.getCurrentProgramsCategory();
		int row = TVAVicenzaApp.getCurrentProgramsCategoryRowIndex();
		ContentValues values = new ContentValues();
		for (String field : FAVORITE_FIELDS)
			values.put(field, programs.getContent(row, field));
		// Goes through update instead of insert; the provider receives every field from
		// FAVORITE_FIELDS.
		getContentResolver().update(ADD_FAVORITE, values, null, null);
		Toast.makeText(this, "Aggiunto ai preferiti", Toast.LENGTH_SHORT).show();
	}

	private class VideosBgTask {
		/**
		 * A fresh single-thread executor and a main-looper Handler per task: the work runs off the
		 * UI thread and the result comes back onto it.
		 */
		private final ExecutorService executorService = Executors.newSingleThreadExecutor();
		private final Handler mainHandler = new Handler(Looper.getMainLooper());

		public void execute(final String url) {
			executorService.execute(() -> {
				TDDataParser res = doInBackground(url);
				mainHandler.post(() -> onPostExecute(res));
			});
			// shutdown() still lets the job already submitted run, then lets the thread end.
			executorService.shutdown();
		}

		protected TDDataParser doInBackground(String url) {
			if (!forceDownload)
				return videosData;
			try {
				return TDDataParser.load(url, "9645d134d7a55c94f23ad33a3dc5b2", TvShowActivity.this);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(TDDataParser res) {
			// Dismissed first, so the dialog is closed whether the load worked or not.
			progress.dismiss();
			if (res == null || res.getTableData("videos") == null) {
				// If the user already left, through Annulla or back, there is no window left to
				// show the alert on, so the task stops here.
				if (isFinishing() || isDestroyed())
					return;
				AlertDialog.Builder a = new AlertDialog.Builder(TvShowActivity.this);
				a.setCancelable(true);
				a.setTitle("Errore");
				a.setMessage("Non è stato possibile trovare i dati. Assicurarsi di essere connessi ad internet.");
				a.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				a.show();
				return;
			}
			// Kept for a later opening of this screen without forceDownload.
			videosData = res;
			videos = res.getTableData("videos");
			// Each row shows the video's titolo with its data column below it.
			list.setAdapter(new TDTableDataSimpleAdapter(TvShowActivity.this, videos, android.R.layout.simple_list_item_2,
					new String[] { "titolo", "data" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		}
	}
}
