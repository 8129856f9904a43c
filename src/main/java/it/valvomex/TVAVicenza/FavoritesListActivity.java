/*
 * Lists the saved programmes from the app's content provider, with title and subtitle, sorted by
 * title. The cursor is loaded again in every onResume, so the list reflects changes made on other
 * screens. A tap opens TvShowActivity for that row and forces a fresh download. A long press
 * deletes the row by its _id and loads the list again.
 */
package it.valvomex.TVAVicenza;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The programmes the user saved: a tap opens one, a long press removes it.
 */
public class FavoritesListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Query address for every saved programme; the projection and selection are left null.
	 */
	static final Uri FAVORITES = Uri.parse("content://it.valvomex.TVAVicenza.provider/favorites");
	static final Uri DELETE_FAVORITE = Uri.parse("content://it.valvomex.TVAVicenza.provider/deleteFavorite");

	private SimpleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		setContentView(list);
		getSupportActionBar().setTitle(getIntent().getStringExtra("label"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The cursor starts as null and is supplied in onResume; flags 0 means the adapter does
		// not requery by itself.
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] { "titolo", "sottotitolo" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// changeCursor closes the cursor it replaces, so reloading here on each return does not
		// leave old cursors open.
		adapter.changeCursor(getContentResolver().query(FAVORITES, null, null, null, "titolo"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the last cursor once the screen is gone.
		adapter.changeCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = adapter.getCursor();
		// Moves the shared cursor to the tapped row so the column reads below come from that
		// programme.
		c.moveToPosition(position);
		// Already saved: the programme's page opens without the add action.
		TVAVicenzaApp.setCurrentProgramsCategory(null);
		Intent i = new Intent(this, TvShowActivity.class);
		// The id comes from the cursor's _id column, which SimpleCursorAdapter needs; it is used
		// as the server's programme id.
		i.putExtra("programId", String.valueOf(id));
		i.putExtra("title", c.getString(c.getColumnIndexOrThrow("titolo")));
		i.putExtra("program", c.getString(c.getColumnIndexOrThrow("sottotitolo")));
		i.putExtra("fromDate", TVAVicenzaApp.oneMonthAgoAsString());
		// The flag makes TvShowActivity download the videos instead of reusing the videos it kept
		// from a previous programme.
		i.putExtra("forceDownload", true);
		startActivity(i);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Removes one row by _id, then queries again so the list shows the row gone.
		getContentResolver().delete(DELETE_FAVORITE, "_id = ?", new String[] { String.valueOf(id) });
		adapter.changeCursor(getContentResolver().query(FAVORITES, null, null, null, "titolo"));
		// Returning true consumes the long press, so the tap handler does not also run.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
