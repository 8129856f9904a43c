/*
 * Drives the programme screens through Robolectric against the BackendStub that PhoneHost
 * supplies. A category's grid is opened with a forced download, and a tap on a grid item yields
 * the intent that is replayed to build the programme screen. That screen's list then leads to a
 * view intent for a video. The favourites tests go through the content resolver, so rows saved
 * from one activity are read back in another within the same test. The categories "tg", "sport"
 * and "nessuna" must produce the titles, counts and errors asserted here.
 */
package it.valvomex.TVAVicenza;

import static it.valvomex.stubs.PhoneHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.valvomex.stubs.BackendStub;
import it.valvomex.stubs.PhoneHost;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgrammesTest {
	/**
	 * Kept so the played video's address can be checked against the stub's own base URL.
	 */
	private BackendStub backend;

	@Before
	public void pointAtBackend() throws Exception {
		// Obtained before each test, before any activity starts a download.
		backend = PhoneHost.backend();
	}

	/**
	 * Builds the list activity for a category with the extras it reads: the table key, a
	 * jsonMapper.getTvPrograms URL for the category, the category again as label, and a forced
	 * download.
	 */
	private TvProgramsListActivity openCategory(String category) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvProgramsListActivity.class)
				.putExtra("datakey", "tvPrograms")
				.putExtra("dataUrl", TVAVicenzaApp.TVA_ENDPOINT + "?method=jsonMapper.getTvPrograms&category=" + category)
				.putExtra("label", category).putExtra("forceDownload", true);
		// setup() runs the activity through create, start and resume, but the list data comes
		// later, so callers still poll with idleUntil before reading the grid.
		return Robolectric.buildActivity(TvProgramsListActivity.class, intent).setup().get();
	}

	/**
	 * Inflates a fresh row for the position, with no recycled view, and reads the text of one
	 * child by id.
	 */
	private static String text(ListAdapter adapter, int position, ViewGroup parent, int id) {
		return ((TextView) adapter.getView(position, null, parent).findViewById(id)).getText().toString();
	}

	/** Opens the programme at position in the category's grid, as a tap does. */
	private TvShowActivity openProgramme(TvProgramsListActivity programs, int position) throws Exception {
		GridView grid = programs.findViewById(R.id.grid);
		// The tests treat an adapter on the grid as the sign that the programme list has loaded.
		assertTrue(idleUntil(() -> grid.getAdapter() != null));
		// A null view is enough for the item click listener, which works from position and id; the
		// activity is expected to start the programme screen in response.
		grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
		// Robolectric records started activities instead of launching them, so the recorded intent
		// is replayed by hand to build the programme screen.
		Intent show = shadowOf(programs).getNextStartedActivity();
		return Robolectric.buildActivity(TvShowActivity.class, show).setup().get();
	}

	/**
	 * The "tg" category must yield exactly two programmes in this order, with a loaded image on
	 * the first row.
	 */
	@Test
	public void categoryGridShowsProgrammesWithoutVimeoRowsThatHaveNoVideo() throws Exception {
		GridView grid = openCategory("tg").findViewById(R.id.grid);
		assertTrue(idleUntil(() -> grid.getAdapter() != null));
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("TG Vicenza", text(grid.getAdapter(), 0, grid, R.id.programTitleView));
		assertEquals("TG Veneto", text(grid.getAdapter(), 1, grid, R.id.programTitleView));
		// A newly inflated row starts its own image load, and the wait below polls that row's
		// image view.
		ImageView image = grid.getAdapter().getView(0, null, grid).findViewById(R.id.programImageView);
		// Picasso clears the view while it downloads, so the drawable is null for a while.
		assertTrue(idleUntil(() -> image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")));
	}

	/**
	 * The action bar must carry the tapped programme's title and subtitle, and the second video
	 * row must open as ACTION_VIEW on an mp4 under the backend's URL.
	 */
	@Test
	public void programmeLeadsToItsVideosSinceAMonthAgoAndPlaysOne() throws Exception {
		TvProgramsListActivity programs = openCategory("tg");
		TvShowActivity show = openProgramme(programs, 0);
		assertEquals("TG Vicenza", show.getSupportActionBar().getTitle());
		assertEquals("Edizione delle 19:30", show.getSupportActionBar().getSubtitle());
		// The video list has no id of its own: it is the first child of android.R.id.content.
		ListView videos = (ListView) ((ViewGroup) show.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(idleUntil(() -> videos.getAdapter() != null));
		assertEquals(2, videos.getAdapter().getCount());
		assertEquals("TG Vicenza di oggi", text(videos.getAdapter(), 0, videos, android.R.id.text1));

		// Position 1 and id 1 select the second row; its play intent must carry that row's mp4
		// address as data.
		videos.performItemClick(null, 1, 1);
		Intent play = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(backend.url() + "/video/tg-vicenza-1.mp4", play.getDataString());
	}

	/**
	 * The second "tg" programme must pass its "program" extra as an empty string, so
	 * getStringExtra returns "" rather than null.
	 */
	@Test
	public void blankSubtitleIsSentEmpty() throws Exception {
		TvShowActivity show = openProgramme(openCategory("tg"), 1);
		assertEquals("", show.getIntent().getStringExtra("program"));
	}

	/**
	 * Menu item 1 is clicked twice, yet the provider must hold one row afterwards, so adding the
	 * same programme again does not duplicate it.
	 */
	@Test
	public void favouritesAreAddedOnceListedRemovedAndOpened() throws Exception {
		TvShowActivity show = openProgramme(openCategory("sport"), 0);
		shadowOf(show).clickMenuItem(1);
		shadowOf(show).clickMenuItem(1);
		Cursor saved = show.getContentResolver().query(FavoritesListActivity.FAVORITES, null, null, null, null);
		assertEquals(1, saved.getCount());
		saved.close();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavoritesListActivity.class).putExtra("label", "I miei Preferiti");
		FavoritesListActivity favorites = Robolectric.buildActivity(FavoritesListActivity.class, intent).setup().get();
		assertEquals("I miei Preferiti", favorites.getSupportActionBar().getTitle());
		// As on the programme screen, the list is the first child of the content view.
		ListView list = (ListView) ((ViewGroup) favorites.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Diretta Stadio", text(list.getAdapter(), 0, list, android.R.id.text1));

		// Tapping the favourite must reopen the programme screen with "201" as programId.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		Intent open = shadowOf(favorites).getNextStartedActivity();
		assertEquals(TvShowActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("201", open.getStringExtra("programId"));

		// The long-click listener is called directly; it must remove the favourite, and the
		// adapter must show zero rows without the test requerying.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * Uses the content resolver alone: an update on ADD_FAVORITE stores the row, and delete must
	 * return how many rows it removed, 1 and then 0 for the same id.
	 */
	@Test
	public void deletingAFavouriteAnswersTheRowsRemoved() {
		ContentValues values = new ContentValues();
		values.put("id", "7");
		values.put("titolo", "Prova");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The value put under "id" is later matched by "_id = ?", so the provider is expected to
		// store it as the row id.
		resolver.update(TvShowActivity.ADD_FAVORITE, values, null, null);
		assertEquals(1, resolver.delete(FavoritesListActivity.DELETE_FAVORITE, "_id = ?", new String[] { "7" }));
		assertEquals(0, resolver.delete(FavoritesListActivity.DELETE_FAVORITE, "_id = ?", new String[] { "7" }));
	}

	@Test
	public void serverErrorGivesTheErrorDialog() throws Exception {
		// The "nessuna" category must end in the "Errore" dialog, whose positive button finishes
		// the activity.
		TvProgramsListActivity programs = openCategory("nessuna");
		assertTrue(idleUntil(() -> "Errore".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// isFinishing turns true only after queued main-thread work runs, so the looper is idled
		// before the assertion.
		idleUntil(programs::isFinishing);
		assertTrue(programs.isFinishing());

		// Closed from "Annulla" while a server that never answers holds the download, which then
		// fails: no error.
		TvProgramsListActivity cancelled;
		// A socket bound with backlog 1 that is never accepted takes the connection but never
		// answers, so the download stays pending.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The finished activity's intent is reused with the silent server as dataUrl; the
			// other extras stay as they were.
			Intent intent = programs.getIntent().putExtra("forceDownload", true)
					.putExtra("dataUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/services.php");
			// Only create() runs; the dialog shown then is the waiting one, and its positive
			// button closes the activity while the download is still pending.
			cancelled = Robolectric.buildActivity(TvProgramsListActivity.class, intent).create().get();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Closing the socket at the end of the try block makes the pending download fail; the
		// sleep gives the background thread time for that before the main looper delivers the
		// outcome.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
		// The latest dialog is still the "Attendere" one, so the failure after cancelling raised
		// no "Errore" dialog.
		assertEquals("Attendere", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}
}
