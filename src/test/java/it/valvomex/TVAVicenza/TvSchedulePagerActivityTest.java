/*
 * Opens the channel guide for a channel code and checks its pager of day pages, each a
 * TvScheduleFragment whose list adapter appears once that day's data arrives. Channel "S" must
 * list programmes on the first two days. Channel "X" has no data, which must raise exactly one
 * error dialog. A day page removed before its load fails must raise none and must not crash.
 */
package it.valvomex.TVAVicenza;

import static it.valvomex.stubs.PhoneHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import it.valvomex.stubs.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TvSchedulePagerActivityTest {

	@Before
	public void pointAtBackend() throws Exception {
		// Called only for its side effect, before the guide downloads; the returned stub is not
		// needed here.
		PhoneHost.backend();
	}

	private static TvSchedulePagerActivity open(String channel) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvSchedulePagerActivity.class).putExtra("channel", channel);
		return Robolectric.buildActivity(TvSchedulePagerActivity.class, intent).setup().get();
	}

	private static ListAdapter dayList(TvSchedulePagerActivity guide, int day) throws Exception {
		// A one-slot array lets the lambda hand back the fragment it finds. Each poll rescans the
		// fragment manager, so a page added later, or one whose adapter is set later, is still
		// found; if several match, the last one wins.
		TvScheduleFragment[] page = new TvScheduleFragment[1];
		assertTrue(idleUntil(() -> {
			for (Fragment f : guide.getSupportFragmentManager().getFragments())
				if (f.getArguments().getInt("day") == day && ((TvScheduleFragment) f).getListAdapter() != null)
					page[0] = (TvScheduleFragment) f;
			return page[0] != null;
		}));
		return page[0].getListAdapter();
	}

	/**
	 * Inflates a new row with no parent and reads one child's text.
	 */
	private static String cell(ListAdapter list, int position, int id) {
		return ((TextView) list.getView(position, null, null).findViewById(id)).getText().toString();
	}

	@Test
	public void channelGuideListsEachDaysProgrammes() throws Exception {
		TvSchedulePagerActivity guide = open("S");
		ViewPager pager = guide.findViewById(R.id.pager);
		// The pager must cover seven days, and page 0 must carry the "Oggi" title.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals("Oggi", pager.getAdapter().getPageTitle(0));

		ListAdapter today = dayList(guide, 0);
		assertEquals(1, today.getCount());
		assertEquals("Diretta Stadio", cell(today, 0, R.id.titleView));
		assertEquals("21:00", cell(today, 0, R.id.timeView));
		assertEquals("Il calcio vicentino", cell(today, 0, R.id.subtitleView));

		// Page 1 is the next day, and its first row must be that day's programme rather than
		// today's.
		pager.setCurrentItem(1);
		ListAdapter tomorrow = dayList(guide, 1);
		assertEquals("Basket Time", cell(tomorrow, 0, R.id.titleView));
	}

	@Test
	public void withoutDataTheErrorShowsOnce() throws Exception {
		open("X");
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// The sleep and idle let any late second failure post its dialog before counting, so a
		// duplicate error would show up in the count.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		int errors = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "Errore".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				errors++;
		assertEquals(1, errors);

		// A day's page closed before its data fail to come shows no error, and does not crash.
		int shown = ShadowDialog.getShownDialogs().size();
		// A bare FragmentActivity hosts the page, so it can be added and removed without the
		// pager; with no "day" argument, getInt reads 0.
		FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
		TvScheduleFragment page = new TvScheduleFragment();
		Bundle arguments = new Bundle();
		arguments.putString("channel", "X");
		page.setArguments(arguments);
		// Added and then removed at once with commitNow, so the page is gone while its load for
		// channel "X" is still pending.
		fragments.beginTransaction().add(page, "oggi").commitNow();
		fragments.beginTransaction().remove(page).commitNow();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// The count of shown dialogs must be unchanged after the page has gone.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
