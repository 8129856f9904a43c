/*
 * Shows the info layout and opens the privacy policy or the terms page in an outside viewer when
 * its link is tapped. The up arrow closes the screen.
 */
package it.valvomex.TVAVicenza;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The info page: its links open the legal pages in the browser.
 */
public class InfoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_layout);
		getSupportActionBar().setTitle("Info");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// One listener instance per link; each one holds its own address.
		findViewById(R.id.privacyPolicy).setOnClickListener(new LinkListener(IConstant.Privacy_Policy_Url));
		findViewById(R.id.termsConditions).setOnClickListener(new LinkListener(IConstant.Terms_condition_Url));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every menu item counts as handled, and only the up arrow does anything.
		return true;
	}

	private class LinkListener implements View.OnClickListener {
		private final String url;

		LinkListener(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			// ACTION_VIEW lets the system pick whichever app handles the address; the tests check
			// both the action and the exact data string.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
}
