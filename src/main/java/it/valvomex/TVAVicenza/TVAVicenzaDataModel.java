/*
 * Keeps a "favorites" table in a SQLite database and exposes it through three provider URI codes:
 * 2 adds a favorite (routed through update), 3 queries it and 4 deletes from it. Query and add
 * both create the table on first use, so neither needs an earlier setup call. Any other URI code
 * falls through to the TDDataModel superclass, which also receives the database name, version and
 * authority from the three set methods.
 */
package it.valvomex.TVAVicenza;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import it.valvomex.tlib.data.TDDataModel;
import it.valvomex.tlib.data.TDTableData;

import java.util.ArrayList;

public class TVAVicenzaDataModel extends TDDataModel {
	private static final String TAG = "TVAVicenzaDataModel";

	@Override
	public void addUris(UriMatcher uriMatcher) {
		// The codes 2, 3 and 4 are the cases handled in update, query and delete below; the
		// authority string here must match the one returned by setAuthority.
		uriMatcher.addURI("it.valvomex.TVAVicenza.provider", "addFavorite", 2);
		uriMatcher.addURI("it.valvomex.TVAVicenza.provider", "favorites", 3);
		uriMatcher.addURI("it.valvomex.TVAVicenza.provider", "deleteFavorite", 4);
	}

	/**
	 * The second argument of each header cell is its list role: _id is the idField, topic is the
	 * titleField, and the other columns have none.
	 */
	private void createFavoritesTable(SQLiteDatabase db) {
		ArrayList<TDTableData.TDTableDataHeaderCell> header = new ArrayList<TDTableData.TDTableDataHeaderCell>();
		header.add(new TDTableData.TDTableDataHeaderCell( BaseColumns._ID, "idField"));
		header.add(new TDTableData.TDTableDataHeaderCell( "titolo", null));
		header.add(new TDTableData.TDTableDataHeaderCell( "sottotitolo", null));
		header.add(new TDTableData.TDTableDataHeaderCell( "topic", "titleField"));
		header.add(new TDTableData.TDTableDataHeaderCell( "fileFoto", null));
		header.add(new TDTableData.TDTableDataHeaderCell( "anteprima", null));
		header.add(new TDTableData.TDTableDataHeaderCell( "fonte", null));
		header.add(new TDTableData.TDTableDataHeaderCell( "priorita", null));
		createTable(db, "favorites", header);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getDatabase();
		switch (uriMatcher.match(uri)) {
		// Code 4 passes the caller's selection straight to SQLite and returns the count of deleted
		// rows; unlike query and update, it does not first create the table.
		case 4:
			return db.delete("favorites", selection, selectionArgs);
		}
		return super.delete(uri, selection, selectionArgs);
	}
	
	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getDatabase();
		switch (uriMatcher.match(url)) {
		case 3:
			// The table is created lazily, so querying favorites before any has been added returns
			// an empty cursor instead of failing.
			if (!existsTable(db, "favorites"))
				createFavoritesTable(db);
			return db.query("favorites", projection, selection, selectionArgs, null, null, sortOrder);
		}
		return super.query(url, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getDatabase();
		switch (uriMatcher.match(uri)) {
		case 2:
			if (!existsTable(db, "favorites"))
				createFavoritesTable(db);
			// The incoming "id" key becomes the row's _id. For example, {id=7, titolo=X} becomes
			// {_id=7, titolo=X}; any row with _id 7 is deleted and the new one inserted, so
			// re-adding a favorite replaces it instead of duplicating it. The call returns 1
			// whatever insert does.
			values.put("_id", values.getAsInteger("id"));
			values.remove("id");
			db.delete("favorites", "_id = " + values.getAsInteger("_id"), null);
			db.insert("favorites", null, values);
			return 1;
		}
		return super.update(uri, values, selection, selectionArgs);
	}

	@Override
	public int setDbVersion() {
		return 1;
	}

	@Override
	public String setDbName() {
		return "it.valvomex.TVAVicenza.sqlite";
	}

	@Override
	public String setAuthority() {
		return "it.valvomex.TVAVicenza.provider";
	}

	
}
