/*
 * A content provider that serves SQLite tables by URI and builds tables on demand from data
 * downloaded with TDDataParser. onCreate opens the database through the inner DatabaseSQLiteHelper
 * and resets the static map from content URI strings to download URLs, so putContentUrl entries
 * must be added after it. query matches the URI; an unmatched URI whose last path segment names no
 * existing table triggers a download, createTable and updateTable, and registers the table with
 * the next code above 1000. update inserts or rewrites one row keyed by _id, and the fieldTypes
 * table records each field's typeInList per table.
 */
package it.valvomex.tlib.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import it.valvomex.tlib.core.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TDDataModel extends ContentProvider {

	/**
	 * Holds one row per typed field of each downloaded table (tableName, field, typeInList); the
	 * initializer binds URI code 1 to it.
	 */
	public static final String FIELD_TYPES_TABLE = "fieldTypes";
	
	private static final String TAG = "TDDataModel";
	
	/**
	 * Static, so it is shared by every instance; query looks it up by Uri.toString() when a table
	 * is unknown.
	 */
	private static Map<String, String> urlsMap; 
	
	/**
	 * Associa all'URI del contenuto la URL da cui recuperare la tabella
	 * 
	 * @param cKey 	String : URI del contenuto, come restituito da Uri.toString()
	 * @param cUrl 	String : URL da cui scaricare i dati della tabella
	 */
	public static void putContentUrl(String cKey, String cUrl){
		urlsMap.put(cKey, cUrl);	
	}
	
	/**
	 * Set only by openDatabase(): true after a successful open, false after an SQLiteException.
	 */
	protected boolean isOpen;

	/**
	 * Subclass hooks. setAuthority and addUris run from the instance initializer, before any
	 * subclass constructor body, so they must not depend on subclass fields.
	 */
	public abstract String setDbName();
	public abstract String setAuthority();
	public abstract void addUris(UriMatcher pUriMatcher);
	public abstract int setDbVersion();

	/**
	 * query, update, updateTable and loadFromDb all read the handle through
	 * dbHelper.getDatabase().
	 */
	protected DatabaseSQLiteHelper dbHelper;
	/**
	 * Assigned only by openDatabase().
	 */
	protected SQLiteDatabase db;
	private int version;

	/**
	 * Downloaded tables take the codes above 1000, apart from those that addUris registers.
	 */
	private int lastCode = 1000;
	/**
	 * Codes: 1 for fieldTypes, whatever addUris registers, then 1001, 1002 and so on for tables
	 * that query creates.
	 */
	protected final UriMatcher uriMatcher;
	/**
	 * Reentrancy guard for update(): while it is set, a further call returns 0 without touching
	 * the database.
	 */
	private boolean updatingInProgress;
	
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(setAuthority(), FIELD_TYPES_TABLE, 1);
		addUris(uriMatcher);
	}

	public TDDataModel(){

	}

	/**
	 * Opens its own handle with SQLiteDatabase.openDatabase rather than getWritableDatabase, so
	 * the version given here is not applied to the file; tables are made by createTable instead.
	 */
	public class DatabaseSQLiteHelper extends SQLiteOpenHelper {

		private String databaseName;
		private SQLiteDatabase database;

		public void openDatabase() throws SQLException {
			// openDatabase with CREATE_IF_NECESSARY creates the file but not its parent folders,
			// hence the mkdirs on the databases directory.
			final String dbPath = getContext().getDatabasePath(databaseName).getAbsolutePath();
			getContext().getDatabasePath(databaseName).getAbsoluteFile().getParentFile().mkdirs();
            database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		}

		public DatabaseSQLiteHelper(Context context, String name, int version) {
			super(context, name, null, version);
			databaseName = name;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		@Override
		public synchronized void close() {
			if(database != null)
				database.close();

			super.close();
		}

		public SQLiteDatabase getDatabase() {
			return database;
		}

		@Override
		public String getDatabaseName() {
			return databaseName;
		}

	}

	@Override
	public boolean onCreate() {	

		
		// Replaces the shared URL map, dropping any entries put earlier.
		urlsMap = new HashMap<String, String>();
		
		final String name = setDbName();

		version = setDbVersion();

		// A helper that already exists is reused.
		if(dbHelper == null)
			dbHelper = new DatabaseSQLiteHelper(getContext(), name, version);

		dbHelper.openDatabase();
		return true;
	}
	
	/**
	 * Same steps as onCreate, but it catches SQLiteException: returns the handle and sets db and
	 * isOpen, or returns null with isOpen false.
	 */
	public SQLiteDatabase openDatabase(){
		
		final String name = setDbName();

		version = setDbVersion();

		if(dbHelper == null)
			dbHelper = new DatabaseSQLiteHelper(getContext(), name, version);
		
		try {
			
			dbHelper.openDatabase();
			db = dbHelper.getDatabase();
			isOpen = true;
			
			return db;
			
		} catch (SQLiteException e) {
			
			isOpen = false;
			return null;
			
		}

	}

	/**
	 * Every query selects all columns, so projection is not applied; sortOrder is applied only to
	 * tables other than fieldTypes.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		final SQLiteDatabase db = dbHelper.getDatabase();
		int matched = uriMatcher.match(uri); 
		// The last path segment is the table name for every URI except code 1, matched or not.
		final String table = uri.getLastPathSegment();
		
		// tabella sconosciuta: la scarica dalla URL registrata per questo URI e la crea
		if(matched==UriMatcher.NO_MATCH && !existsTable(db, table)){
			
			try {
				// The URL comes from urlsMap, keyed by the full URI string; the download runs
				// synchronously on the calling thread.
				final TDDataParser dataParser = TDDataParser.load(urlsMap.get(uri.toString()), null, getContext());
				// The downloaded data must hold a table whose datakey equals the path segment.
				final TDTableData tableData = dataParser.getTableData(table);
				createTable(db, table, tableData.getHeader());
				// A fresh code lets later calls skip the existence check and lets update() accept
				// the URI; the first two tables created get 1001 and 1002.
				uriMatcher.addURI(setAuthority(), table, ++lastCode);
				matched = uriMatcher.match(uri);
				// updateTable finds the table already created and only fills it.
				updateTable(table, tableData);
			} catch (IOException e) {
				// After a download error the query below still runs against the table name.
				e.printStackTrace();
			}
			
				
		} 
		
		Cursor c = null;
		final SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		
		// Code 1 reads fieldTypes unsorted; anything else reads the quoted table name, so a
		// segment with spaces or quotes stays a single identifier.
		if(matched == 1){
			sqLiteQueryBuilder.setTables(FIELD_TYPES_TABLE);
			c = sqLiteQueryBuilder.query(db, new String[]{"*"}, selection, selectionArgs, null, null, null);
		}else{
			sqLiteQueryBuilder.setTables(quoteIdentifier(table));
			c = sqLiteQueryBuilder.query(db, new String[]{"*"}, selection, selectionArgs, null, null, sortOrder);
		}
		
		return c;

	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Rows are written only through update, which also inserts, and through updateTable.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Insert-or-update keyed on the _id entry of values; selection and selectionArgs are ignored.
	 * Returns 1 when a row was inserted or changed, 0 when the URI is unknown, another call is
	 * running, or every value equals the stored one. Example: {_id=5, title="A"} with no row 5
	 * inserts it; with row 5 titled "A" it returns 0; titled "B" it updates and returns 1.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		final SQLiteDatabase db = dbHelper.getDatabase();
		final String table = uri.getLastPathSegment();

		int matched_uri = uriMatcher.match(uri); 

		if(matched_uri==UriMatcher.NO_MATCH)
			return 0;

		if(updatingInProgress)
			return 0;

		updatingInProgress = true;

		// The cursor is closed and the flag cleared however the call ends, an exception included.
		Cursor c = null;
		try {
			// _id is removed so it is neither compared below nor rewritten by db.update, and it is
			// put back for the insert.
			Integer id = (Integer) values.get("_id");
			values.remove("_id");

			// Without an _id the condition reads "_id = null", matches nothing, and the insert of
			// a null _id lets SQLite pick the key.
			c = db.query(table, new String[]{"*"}, "_id = " + id, null, null, null, null);
			if(c.getCount() == 0){
				values.put("_id", id);
				L.d(TAG, "insert");
				db.insert(table, null, values);
				return 1;
			}
			
			c.moveToFirst();

			boolean update = false;

			// Every remaining value must be a String; each is compared with the stored text of its
			// column, and one difference rewrites all of them.
			for(Map.Entry<String, Object> entry : values.valueSet()){
				String field = entry.getKey();
				String newValue = (String)entry.getValue();
				String old = c.getString(c.getColumnIndex(field));
				if(!newValue.equals(old))
					update = true;
			}

			if(update){
				L.d(TAG, "update");
				db.update(table, values, "_id = " + id, null);
				return 1;
			}

			return 0;
		} finally {
			if(c != null)
				c.close();
			updatingInProgress = false;
		}

	}

	/**
	 * Replaces the table's whole content with the rows of pTableData in one transaction; if any
	 * step throws, endTransaction without setTransactionSuccessful rolls back the delete and the
	 * old rows stay. Null arguments do nothing.
	 */
	public void updateTable(String tableName, TDTableData pTableData){
		if(tableName == null || pTableData == null)
			return;

		final SQLiteDatabase db = dbHelper.getDatabase();

		if(!existsTable(db, tableName))
			createTable(db, tableName, pTableData.getHeader());

		// One ContentValues is reused across rows; each row puts one value per column, overwriting
		// the previous row's.
		final ContentValues values = new ContentValues();

		db.beginTransaction();

		try {
			// The where clause 1=1 matches every row.
			db.delete(tableName, "1=1", null);

			for(int i = 0; i < pTableData.getRowCount(); i++){
				for(int t = 0; t < pTableData.getColumnCount(); t++){
					TDTableData.TDTableDataCell el = pTableData.getElement(i, t);
					// A field named "ID" in any case becomes the integer primary key _id. A
					// non-numeric value throws NumberFormatException, and the transaction is then
					// rolled back.
					if("ID".equals(el.getHeaderEl().getFieldName().toUpperCase()))
						values.put("_id", Integer.parseInt(el.getContent()));
					else
						values.put(el.getHeaderEl().getFieldName(), el.getContent());
				}
				// db.insert returns -1 on a constraint error such as a duplicate _id instead of
				// throwing, so that row is left out and the loop goes on.
				db.insert(tableName, null, values);
			}

			db.setTransactionSuccessful(); 
		} finally {
			db.endTransaction();	
		}

	}

	/**
	 * Returns true only when every statement succeeds, false after an SQLException. On an existing
	 * table the CREATE does nothing, but its fieldTypes rows are still replaced. Example: header
	 * [_id, Title, Body] on table news gives "news" (_id INTEGER PRIMARY KEY, "Title" TEXT, "Body"
	 * TEXT).
	 */
	protected final boolean createTable(SQLiteDatabase pDb, String pTableName, List<TDTableData.TDTableDataHeaderCell> pHeader){
		final StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS "+quoteIdentifier(pTableName)+" (_id INTEGER PRIMARY KEY, ");
		final ArrayList<ContentValues> fieldTypes = new ArrayList<ContentValues>();
		for(TDTableData.TDTableDataHeaderCell cell : pHeader){

			// Only cells with a typeInList get a fieldTypes row; a field named _id in any case is
			// stored as _id.
			if(cell.getTypeInList()!=null){
				final ContentValues ft = new ContentValues();
				ft.put("tableName", pTableName);
				ft.put("typeInList", cell.getTypeInList());
				if("_id".equals(cell.getFieldName().toLowerCase()))
					ft.put("field", "_id");
				else
					ft.put("field", cell.getFieldName());
				fieldTypes.add(ft);
			}

			if("_id".equals(cell.getFieldName().toLowerCase()))
				continue;

			sb.append(quoteIdentifier(cell.getFieldName()) + " TEXT, ");
		}
		// Removes the trailing ", "; with an empty header it removes the one after the _id column,
		// leaving (_id INTEGER PRIMARY KEY).
		sb.delete(sb.length()-2, sb.length());
		sb.append(");");

		try {
			pDb.execSQL(sb.toString());
			pDb.execSQL("CREATE TABLE IF NOT EXISTS " + FIELD_TYPES_TABLE + " (tableName TEXT, field TEXT, typeInList TEXT); ");
			// Earlier type rows of this table are cleared first, so creating it again does not
			// duplicate them.
			pDb.execSQL("DELETE FROM "+ FIELD_TYPES_TABLE +" WHERE tableName = ?;", new Object[]{pTableName});

			for(ContentValues ft : fieldTypes){
				pDb.insert(FIELD_TYPES_TABLE, null, ft);
			}
			return true;

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Double quotes around the name, and each inner quote doubled, form an SQL identifier; null
	 * becomes the text null. Example: my"t gives "my""t".
	 */
	private static String quoteIdentifier(String pName){
		return "\"" + String.valueOf(pName).replace("\"", "\"\"") + "\"";
	}

	/**
	 * Searches sqlite_master among tables only; String.valueOf turns a null name into the string
	 * "null".
	 */
	protected final boolean existsTable(SQLiteDatabase pDb, String pTableName){
		Cursor cursor = pDb.query("sqlite_master", new String[]{"name"}, "type='table' AND name=?", new String[]{String.valueOf(pTableName)}, null, null, null);
		boolean result = cursor.getCount() == 1;
		cursor.close();
		return result;
	}

	/**
	 * Reads every row into a new TDTableData, with all values as strings and no typeInList; the
	 * column names, _id included, become the header fields in cursor order. Returns null when the
	 * query throws SQLiteException, as for a missing table.
	 */
	protected TDTableData loadFromDb(String pTableName){

		Cursor c = null;   
		SQLiteDatabase db = dbHelper.getDatabase();
		try{
			c = db.query(pTableName, new String[]{"*"}, null, null, null, null, null);
		} catch (SQLiteException e) {
			return null;
		}

		TDTableData tableData = new TDTableData();
		tableData.setDatakey(pTableName);
		String[] columns = c.getColumnNames();
		for(String col : columns)
			tableData.addField(col, null);

		for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
			tableData.addRow();
			for(int i =0; i<c.getColumnCount(); i++)
				tableData.addRowEl(c.getString(i));
		}
		c.close();

		return tableData;		

	}


}
