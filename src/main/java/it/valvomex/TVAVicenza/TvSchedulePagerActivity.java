/*
 * Builds a seven-page ViewPager for one channel's TV guide. Page index n stands for today plus n
 * days. Each page is a TvScheduleFragment that receives the channel and that day offset as
 * arguments. The page titles are built from the current date, so "today" is worked out when the
 * title is asked for.
 */
package it.valvomex.TVAVicenza;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One channel's guide for the coming week: a page per day, today first.
 */
public class TvSchedulePagerActivity extends AppCompatActivity {
	private static final int DAYS = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_schedule_pager_layout);
		// If the intent carries no channel, the guide defaults to channel "T"; the tests rely on
		// the Vicenza button sending none.
		final String channel = getIntent().hasExtra("channel") ? getIntent().getStringExtra("channel") : "T";

		getSupportActionBar().setTitle("Guida TV");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// The state adapter can drop fragments that are off screen and keep only their saved
		// state; with this behaviour only the visible page reaches the resumed state.
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@Override
			public Fragment getItem(int day) {
				Bundle args = new Bundle();
				args.putString("channel", channel);
				args.putInt("day", day);
				TvScheduleFragment fragment = new TvScheduleFragment();
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return DAYS;
			}

			@Override
			public CharSequence getPageTitle(int day) {
				// Page 0 is labelled "Oggi" instead of a date.
				if (day == 0)
					return "Oggi";
				Calendar date = Calendar.getInstance();
				// Adding to DAY_OF_MONTH rolls into the next month: from the 30th of a 31-day
				// month, day 3 lands on the 2nd.
				date.add(Calendar.DAY_OF_MONTH, day);
				// The Italian full weekday and day number; a Monday the 3rd with day 2 gives
				// "mercoledì 5".
				return new SimpleDateFormat("EEEE d", Locale.ITALIAN).format(date.getTime());
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
