/*
 * Shows a grid of TV programmes for one category, taken from the intent's datakey, label, dataUrl
 * and forceDownload extras. onCreate opens a progress dialog and starts a one-shot background
 * task. When forced, the task downloads the data; otherwise it reuses the parser left in a static
 * field by an earlier load. Back on the main thread, the task drops VIMEO rows that have no
 * id_video2, maps header list roles to cell views and sets the grid adapter. A tap stores the
 * table and row index in TVAVicenzaApp and opens TvShowActivity for that programme.
 */
package it.valvomex.TVAVicenza;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import it.valvomex.imagecache.ImageFetcher;
import it.valvomex.tlib.core.TCUtils;
import it.valvomex.tlib.data.TDDataParser;
import it.valvomex.tlib.data.TDTableData;
import it.valvomex.tlib.data.TDTableDataSimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TvProgramsListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "TvProgramsListActivity";
	private ImageFetcher mImageFetcher;
	/**
	 * These fields are static, so they outlive the activity instance: a later launch without
	 * forceDownload reuses tvProgramsTableData from the last successful load.
	 */
	private static TDTableData tvPrograms;
	private static String datakey;
	private String tvProgramsData;
	protected static TDDataParser tvProgramsTableData;
	private ProgressDialog progress;

	private static boolean forceDownload;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_programs_layout);
		datakey = getIntent().getStringExtra("datakey");
		String title = getIntent().getStringExtra("label");
		tvProgramsData = getIntent().getStringExtra("dataUrl");
		forceDownload = getIntent().getBooleanExtra("forceDownload", false);
		// getIntent() returns the same intent when the activity is recreated, so removing the flag
		// makes a recreation reuse the cached data instead of downloading again.
		getIntent().removeExtra("forceDownload");

		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setTitle("Attendere");
		progress.setMessage("Download in corso...");
		// "Annulla" only finishes the activity; the background download keeps running, and
		// onPostExecute still runs when it ends.
		progress.setButton(DialogInterface.BUTTON_POSITIVE, "Annulla", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		progress.show();

		GridView gv = (GridView) findViewById(R.id.grid);

		setColumns(getResources().getConfiguration());

		gv.setOnItemClickListener(this);
		// The grid has no adapter until onPostExecute sets one, so it stays empty while the
		// progress dialog is shown.
		new tvProgramsListActivityBgTask().execute(tvProgramsData);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item id, not the position, is used as the row index into tvPrograms, both
		// here and for TvShowActivity.
		TVAVicenzaApp.setCurrentProgramsCategory(tvPrograms);
		TVAVicenzaApp.setCurrentProgramsCategoryRowIndex((int) id);
		Intent i = new Intent(this, TvShowActivity.class);

		String fromDate = TVAVicenzaApp.oneMonthAgoAsString();

		String programId = tvPrograms.getElement((int) id, "id").getContent();
		String title = tvPrograms.getElement((int) id, "sottotitolo").getContent();
		String program = tvPrograms.getElement((int) id, "titolo").getContent();

		// A subtitle made only of whitespace is sent as an empty string.
		if (title.trim().isEmpty())
			title = "";

		// The "program" extra carries the row's sottotitolo and the "title" extra carries its
		// titolo.
		i.putExtra("programId", programId);
		i.putExtra("program", title);
		i.putExtra("title", program);
		i.putExtra("fromDate", fromDate);
		// The next screen is always told to download fresh data.
		i.putExtra("forceDownload", true);
		startActivity(i);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mImageFetcher != null) {
			mImageFetcher.setExitTasksEarly(false);
		}
	}

	/**
	 * Each instance owns a single-thread executor and handles exactly one download.
	 */
	public class tvProgramsListActivityBgTask {

		private static final String HOST = "media-host.example";
		private final ExecutorService executorService = Executors.newSingleThreadExecutor();
		private final Handler mainHandler = new Handler(Looper.getMainLooper());

		public void execute(final String url) {
			// After shutdown the queued job still runs but no new work is accepted, so calling
			// execute a second time on the same instance throws RejectedExecutionException.
			executorService.execute(() -> {
				// Esegue il background task
				TDDataParser res = doInBackground(url);

				// Eseguo il post-execute sul thread principale
				mainHandler.post(() -> onPostExecute(res));
			});
			// The thread ends once this one download is done.
			executorService.shutdown();
		}

		protected TDDataParser doInBackground(final String... tableDatas) {
			String tableData = tableDatas[0];

			// Without forceDownload there is no network check; the static parser is returned as it
			// is, and it is null if nothing has loaded yet.
			if (forceDownload) {
				// If the host cannot be reached, the task returns null at once without trying the
				// load.
				if (!TCUtils.hostReachability(TvProgramsListActivity.this, HOST)) {
					return null;
				}

				try {
					return TDDataParser.load(tableData, "9645d134d7a55c94f23ad33a3dc5b2", TvProgramsListActivity.this);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;

			} else
				return tvProgramsTableData;
		}

		protected void onPostExecute(TDDataParser res) {
			if (progress != null)
				progress.dismiss();

			// A null result, from no network, an IOException or an empty cache, shows an error
			// whose button closes the activity; a screen already closed, from "Annulla", shows none.
			if (res == null) {
				if (isFinishing() || isDestroyed())
					return;
				AlertDialog.Builder a = new AlertDialog.Builder(TvProgramsListActivity.this);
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
			tvProgramsTableData = res;
			// datakey selects which table inside the parsed data fills the grid.
			tvPrograms = tvProgramsTableData.getTableData(datakey);


			Log.d("TvProgramsAct", "onPostExecute tvPrograms111:: " + tvPrograms.getData().size());

			try {
				ArrayList<String> videoSources = new ArrayList<>();

				// Only VIMEO rows with an empty id_video2 are removed; other sources are kept even
				// when id_video2 is empty. For example, with rows [A (VIMEO, empty), B], i=0
				// removes A, i-- sets i to -1, and the loop increment brings it back to 0, so B is
				// checked next.
				for (int i = 0; i < tvPrograms.getData().size(); i++) {

					Log.e("TvProgramsAct", "onPostExecute  for tvPrograms.getElement(i, \"id_video2\").getContent() " + tvPrograms.getElement(i, "id_video2").getContent());

					String videoId2 = tvPrograms.getElement(i, "id_video2").getContent();

					Log.e("TvProgramsAct", "1 videoId2 " + videoId2);
					Log.e("TvProgramsAct", "videoId2.length() " + videoId2.length());

					String videoSource = tvPrograms.getElement(i, "videosource").getContent();
					if (TextUtils.equals(videoSource, "VIMEO")) {
						Log.d("TvProgramsAct", "2 videoId2:  " + videoId2);
						if (TextUtils.isEmpty(videoId2) || videoId2.equals("") || videoId2.equals(null)) {
							Log.d("TvProgramsAct", "3 videoId2:  " + videoId2);
							tvPrograms.getData().remove(i);
							i--; // Poiché rimuovendo un elemento, la lista si accorcia, decrementiamo l'indice
						}
						Log.d("TvProgramsAct", "4 videoId2.length()   " + videoId2.length());
					}
					Log.d("TvProgramsAct", "5 videoId2.length()   " + videoId2.length());
				}

			} catch (Exception e) {
				Log.d("TvProgramsAct", "onPostExecute Exception " + e.toString());
			}

			Log.d("TvProgramsAct", "onPostExecute tvPrograms1234:: " + tvPrograms.getData().size());

			ArrayList<TDTableData.TDTableDataHeaderCell> header = tvPrograms.getHeader();

			String[] titles = tvPrograms.getTitleFields().toArray(new String[0]);
			// elements is filled in header order and lines up by position with titles. Each header
			// cell with a non-null list type takes the next slot, so the count of such cells must
			// not exceed titles.length. A type other than titleField or imageField leaves 0 in its
			// slot.
			int[] elements = new int[titles.length];
			int index = 0;
			for (int i = 0; i < header.size(); i++) {
				String typeInList = header.get(i).getTypeInList();
				if (typeInList != null) {
					if ("titleField".equals(typeInList))
						elements[index] = R.id.programTitleView;
					if ("imageField".equals(typeInList))
						elements[index] = R.id.programImageView;
					index = index + 1;
				}
			}

			final TDTableDataSimpleAdapter adapter = new TDTableDataSimpleAdapter(
					TvProgramsListActivity.this, tvPrograms,
					R.layout.tv_programs_cell_layout,
					titles, elements);


			adapter.setViewBinder(new TDTableDataSimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View v, Object o, String value) {
					// Image cells first show the refresh drawable, centred, and then switch to the
					// loaded picture.
					if (v.getId() == R.id.programImageView) {
						final ImageView imgView = (ImageView) v;

						// Set a placeholder while the card art is loaded
						imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_refresh));
						imgView.setAdjustViewBounds(true);
						imgView.setScaleType(ImageView.ScaleType.CENTER);


						// Load desired card art
						final String imgFile = TCUtils.encodeWhitespaces(value).trim();
						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... voids) {
								// No I/O happens here: the background step only prefixes the base
								// URL to the encoded file name, and Picasso does the download.
								return TVAVicenzaApp.IMAGE_BASE_URL + imgFile;
							}

							@Override
							protected void onPostExecute(String imageURL) {
								Log.d("**imagePath", "" + imageURL);
								imgView.setAdjustViewBounds(true);
								// FIT_CENTER replaces the CENTER used for the placeholder, so the
								// real picture scales to the cell.
								imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
								Picasso.get().load(imageURL).into(imgView);
							}
						}.execute();
						return false;
					}
					return false;
				}
			});

			GridView gv = (GridView) findViewById(R.id.grid);
			// From API 35, the grid's top padding is set to the theme's action bar height so the
			// first row is not drawn under the bar; if the attribute does not resolve, the top
			// padding becomes 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
				int paddingTop = 0;

				// Prova a recuperare l'altezza dell'ActionBar
				TypedValue tv = new TypedValue();
				if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
					paddingTop = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
				}

				gv.setPadding(gv.getPaddingLeft(), paddingTop, gv.getPaddingRight(), gv.getPaddingBottom());
			}
			gv.setAdapter(adapter);


		}
	}

	/**
	 * Column counts are 4 for xlarge landscape, 2 for xlarge portrait, 3 for other landscape
	 * screens and 2 for other portrait screens. An orientation that is neither leaves the grid's
	 * current count. Only onCreate calls this method.
	 */
	private void setColumns(Configuration conf) {
		GridView gv = (GridView) findViewById(R.id.grid);

		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE && (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			gv.setNumColumns(4);
		} else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT && 
				(conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			gv.setNumColumns(2);
		} else if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE && 
				(conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			gv.setNumColumns(3);
		} else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT && 
				(conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			gv.setNumColumns(2);
		}
	}


}
