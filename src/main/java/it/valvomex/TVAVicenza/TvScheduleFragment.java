/*
 * Lists the TV schedule for one channel and day, both taken from the fragment arguments. Each
 * onStart builds the schedule URL and runs a one-shot task that downloads it on a worker thread
 * and posts the result to the main thread. There the "tvSchedule" table fills a list of title,
 * description and time rows that cannot be tapped. The loaded table is kept in a static field that
 * getTable exposes. A static flag limits failures to one error dialog per start.
 */
package it.valvomex.TVAVicenza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import it.valvomex.tlib.core.TCUtils;
import it.valvomex.tlib.data.TDDataParser;
import it.valvomex.tlib.data.TDTableData;
import it.valvomex.tlib.data.TDTableDataSimpleAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TvScheduleFragment extends ListFragment {
	private static final String TAG = "TvScheduleListActivity";
	/**
	 * This field is shared by every instance, so getTable returns the table from whichever
	 * fragment loaded last, or null before any load succeeds.
	 */
	private static TDTableData tvPrograms;
	/**
	 * The flag is static, so after one failure no other instance shows a second dialog until an
	 * onStart resets it.
	 */
	private static boolean errorShown;
	private String channel;
	private int day;
	private static String datakey = "tvSchedule";
	
	public static TDTableData getTable() {
		return tvPrograms;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onStart() {
		super.onStart();
		errorShown = false;
		Bundle b = getArguments();
		// getArguments() must be non-null. The values go into the URL unencoded; for example,
		// channel "1" and day 0 give "...?method=jsonMapper.getTvSchedule&channel=1&day=0".
		channel = b.getString("channel");
		day = b.getInt("day");
		
		String url = TVAVicenzaApp.TVA_ENDPOINT
				+ "?method=jsonMapper.getTvSchedule&channel="+ channel +"&day=" + day;
		
		// The download runs on every start, so returning to the fragment fetches the schedule
		// again.
		new TvScheduleListActivityBgTask(this).execute(url);
	}

	private class TvScheduleListActivityBgTask {

		private static final String HOST = "media-host.example";
		private final ExecutorService executorService = Executors.newSingleThreadExecutor();
		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		/**
		 * The weak reference is read only by the error dialog's button.
		 */
		private WeakReference<TvScheduleFragment> fragment;

		public TvScheduleListActivityBgTask(TvScheduleFragment a) {
			fragment = new WeakReference<TvScheduleFragment>(a);
		}

		/**
		 * This method always returns null, so callers get no handle on the work.
		 */
		public AsyncTask<Void, Void, TDDataParser> execute(final String url) {
			executorService.execute(() -> {
				// Esegue il background task
				TDDataParser res = doInBackground(url);

				// Eseguo il post-execute sul thread principale
				mainHandler.post(() -> onPostExecute(res));
			});
			// The thread ends once this one download is done.
			executorService.shutdown();

			return null;
		}

		protected TDDataParser doInBackground(final String... tableDatas) {
			String tableData = tableDatas[0];

			// getActivity() is null once the fragment is detached while the work runs.
			if (getActivity() == null || !TCUtils.hostReachability(getActivity(), HOST))
				return null;

			try {

				return TDDataParser.load(tableData, "9645d134d7a55c94f23ad33a3dc5b2", getActivity());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(TDDataParser res) {
			if (res == null) {
				// A fragment that has left its activity shows no error.
				if (!errorShown && getActivity() != null) {
					AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
					a.setCancelable(true);
					a.setTitle("Errore");
					a.setMessage("Non è stato possibile trovare i dati. Assicurarsi di essere connessi ad internet.");
					a.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The button closes the host activity, reached through the weak
							// reference.
							fragment.get().getActivity().finish();
						}
					});
					a.show();
					errorShown = true;
				}
				return;
			}
			tvPrograms = res.getTableData(datakey);

			// The keys pair by position with the views: titolo to titleView, descrizione to
			// subtitleView, ora to timeView.
			String[] titles = { "titolo", "descrizione", "ora" };
			int[] elements = { R.id.titleView, R.id.subtitleView, R.id.timeView };
			
			if (getActivity() == null)
				return;

			final TDTableDataSimpleAdapter adapter = new TDTableDataSimpleAdapter(
					getActivity(), tvPrograms,
					R.layout.tv_schedule_cell_layout,
					titles, elements) {
				@Override
				public boolean isEnabled(int position) {
					return false;
				}
			};
			
			try {
				// A failure here is printed and not rethrown, leaving the list as it was.
				setListAdapter(adapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The scroll listener is attached only while the fragment still has a view.
			if (getView() != null)
				getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Every onScroll callback, which fires repeatedly during a scroll, asks the
					// adapter to rebind the visible rows.
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
