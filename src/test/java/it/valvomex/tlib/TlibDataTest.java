/*
 * Exercises the tlib data layer against LocalServer and in memory. It covers parsing XML and JSON
 * tables, asynchronous delivery to listeners, table copies and cursors, the filtering adapter, the
 * byte and bitmap cache, and the lazy image adapter. It also covers the sitengine request builder,
 * the XML tree search, placemarks, and TDDataModel as a content provider. NEWS and JSON are the
 * fixtures most tests reuse. Most tests register their own paths on the shared server, so one
 * test's routes do not answer another's requests.
 */
package it.valvomex.tlib;

import static it.valvomex.stubs.PhoneHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.valvomex.stubs.PhoneHost;
import it.valvomex.tlib.data.Placemark;
import it.valvomex.tlib.data.PointPlacemark;
import it.valvomex.tlib.data.TDCache;
import it.valvomex.tlib.data.TDDataModel;
import it.valvomex.tlib.data.TDDataParser;
import it.valvomex.tlib.data.TDLazyAdapter;
import it.valvomex.tlib.data.TDSitengineService;
import it.valvomex.tlib.data.TDTableData;
import it.valvomex.tlib.data.TDTableDataSimpleAdapter;
import it.valvomex.tlib.data.TDXmlElement;
import it.valvomex.tlib.data.TDXmlParser;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class TlibDataTest {
	/**
	 * Two columns carry a typeInList and one has none, and the first row has an empty cell; a
	 * SimpleData value sits beside the table.
	 */
	private static final String NEWS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Data>\n"
			+ " <TableData datakey=\"news\">\n  <THeaderEl typeInList=\"idField\">id</THeaderEl>\n"
			+ "  <THeaderEl typeInList=\"titleField\">titolo</THeaderEl>\n  <THeaderEl>nota</THeaderEl>\n"
			+ "  <TRow><TRowEl>1</TRowEl><TRowEl>Primo</TRowEl><TRowEl></TRowEl></TRow>\n"
			+ "  <TRow><TRowEl>2</TRowEl><TRowEl>Secondo</TRowEl><TRowEl>nota due</TRowEl></TRow>\n </TableData>\n"
			+ " <SimpleData datakey=\"link\">http://stream.example/live</SimpleData>\n</Data>";
	/**
	 * Same table shape in JSON: header entries name columns, with an optional typeInList, and
	 * content holds rows of cells in header order.
	 */
	private static final String JSON = "{\"datakey\":\"videos\",\"header\":[{\"name\":\"titolo\",\"typeInList\":\"titleField\"},{\"name\":\"url\"}],"
			+ "\"content\":[[\"Uno\",\"http://v/1\"],[\"Due\",\"http://v/2\"]]}";

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Parses from a string, with no network, through the load overload that takes a pull parser.
	 */
	private static TDDataParser parse(String xml) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xml));
		return TDDataParser.load(parser);
	}

	@Test
	public void parserReadsTablesAndSimpleDataFromXml() throws Exception {
		// Served as text/xml, so the XML branch is taken.
		TDDataParser data = TDDataParser.load(LocalServer.route("/news.xml", "text/xml", NEWS), null, context);
		TDTableData news = data.getTableData("news");
		assertEquals(2, news.getRowCount());
		assertEquals("Secondo", news.getContent(1, "titolo"));
		assertEquals("nota due", news.getContent(1, "nota"));
		// The idField column counts among the title fields; nota, with no typeInList, is the only
		// detail field.
		assertEquals(List.of("id", "titolo"), news.getTitleFields());
		assertEquals(List.of("nota"), news.getDetailFields());
		assertEquals("http://stream.example/live", data.getSimpleDataContent("link"));
		// A simple-data key is not a table, so looking it up as one gives null.
		assertNull(data.getTableData("link"));
	}

	@Test
	public void emptyXmlCellIsEmpty() throws Exception {
		// An empty TRowEl must read back as "" rather than null.
		assertEquals("", parse(NEWS).getTableData("news").getContent(0, "nota"));
	}

	@Test
	public void parserChoosesJsonByContentTypeFollowsRedirectsAndRefusesHtml() throws Exception {
		String json = LocalServer.route("/videos.json", "application/json; charset=utf-8", JSON);
		// The JSON is reached only through a 302, and must still be parsed as JSON under an
		// application/json type that carries a charset suffix.
		TDTableData videos = TDDataParser.load(LocalServer.route("/moved", "redirect", json), null, context).getTableData("videos");
		assertEquals("http://v/2", videos.getContent(1, "url"));
		// Only titolo has a typeInList here, so url is not a title field.
		assertEquals(List.of("titolo"), videos.getTitleFields());
		// An HTML answer yields null rather than a parser.
		assertNull(TDDataParser.load(LocalServer.route("/login", "text/html", "<html>accedi</html>"), null, context));
	}

	@Test
	public void loadAsyncReportsDataOrError() throws Exception {
		List<Object> got = new ArrayList<>();
		TDDataParser.OnDataReceivedListener listener = new TDDataParser.OnDataReceivedListener() {
			public void receivedData(TDDataParser data) {
				got.add(data.getSimpleDataContent("link"));
			}

			public void errorDownloading() {
				got.add("error");
			}
		};
		// Each load is awaited before the next starts, so the list order matches the call order.
		TDDataParser.loadAsync(LocalServer.route("/async.xml", "text/xml", NEWS), null, context, listener);
		assertTrue(idleUntil(() -> got.size() == 1));
		// The appended suffix makes a path with no route, answered 404, which must reach
		// errorDownloading.
		TDDataParser.loadAsync(LocalServer.route("/async.xml", "text/xml", NEWS) + "-missing", null, context, listener);
		assertTrue(idleUntil(() -> got.size() == 2));
		// Truncated JSON served under a JSON type must also end in errorDownloading rather than an
		// exception.
		TDDataParser.loadAsync(LocalServer.route("/broken.json", "application/json", "{\"datakey\":"), null, context, listener);
		assertTrue(idleUntil(() -> got.size() == 3));
		assertEquals(List.of("http://stream.example/live", "error", "error"), got);
	}

	@Test
	public void tableDataCopiesReadsAndRefusesMissingTables() throws Exception {
		TDTableData news = parse(NEWS).getTableData("news");
		// Adding a row to the copy must leave the original at two rows, so the copy does not share
		// its row list.
		TDTableData copy = new TDTableData(news);
		copy.addRow();
		// addRowEl fills the row added last.
		copy.addRowEl("3");
		assertEquals(2, news.getRowCount());
		assertEquals(3, copy.getRowCount());
		// The cursor keeps table order, so its last row is "Secondo".
		Cursor c = news.getCursor();
		c.moveToLast();
		assertEquals("Secondo", c.getString(c.getColumnIndexOrThrow("titolo")));
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(NEWS));
		// Asking loadTable for a datakey the document lacks throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> TDTableData.loadTable(parser, "altro"));
	}

	/**
	 * Builds a table in code: titolo is the title column, descrizione a detail column, and three
	 * rows whose words exercise prefix matching.
	 */
	private static TDTableData colours() {
		TDTableData t = new TDTableData();
		t.addField("titolo", "titleField");
		t.addField("descrizione", null);
		String[][] rows = { { "Rosso fisso", "Rosa rossa" }, { "Verde", "Rosmarino" }, { "Blu", "Mare" } };
		for (String[] row : rows) {
			t.addRow();
			for (String cell : row)
				t.addRowEl(cell);
		}
		return t;
	}

	/**
	 * The filter reports its count through the FilterListener after a background pass; -1 means no
	 * answer yet, since a count cannot be negative.
	 */
	private static int filter(TDTableDataSimpleAdapter adapter, String prefix) throws Exception {
		int[] count = { -1 };
		adapter.getFilter().filter(prefix, n -> count[0] = n);
		assertTrue(idleUntil(() -> count[0] >= 0));
		return count[0];
	}

	@Test
	public void simpleAdapterBindsRowsAndFiltersByWordPrefix() throws Exception {
		TDTableDataSimpleAdapter adapter = new TDTableDataSimpleAdapter(context, colours(), android.R.layout.simple_list_item_2,
				new String[] { "titolo", "descrizione" }, new int[] { android.R.id.text1, android.R.id.text2 });
		View row = adapter.getView(1, null, null);
		assertEquals("Rosmarino", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		// "mar" keeps only the Blu row, where Mare starts with it; Rosmarino contains "mar" but
		// not at the start of a word.
		assertEquals(1, filter(adapter, "mar"));
		assertEquals("Blu", ((TextView) adapter.getView(0, null, null).findViewById(android.R.id.text1)).getText().toString());
		// An empty prefix restores all three rows.
		assertEquals(3, filter(adapter, ""));
	}

	@Test
	public void filteredRowsAreListedOnceAndCanBeFilteredAgain() throws Exception {
		TDTableDataSimpleAdapter adapter = new TDTableDataSimpleAdapter(context, colours(), android.R.layout.simple_list_item_2,
				new String[] { "titolo", "descrizione" }, new int[] { android.R.id.text1, android.R.id.text2 });
		// "ros" matches Rosso and Rosa in row 0 and Rosmarino in row 1; row 0 must be counted
		// once, giving 2.
		assertEquals(2, filter(adapter, "ros"));
		assertEquals("Verde", ((TextView) adapter.getView(1, null, null).findViewById(android.R.id.text1)).getText().toString());
		// A second filter on the already filtered adapter must still work, here keeping only
		// Verde.
		assertEquals(1, filter(adapter, "ver"));
	}

	@Test
	public void cacheKeepsDataInMemoryAndOnDisk() throws Exception {
		String url = LocalServer.route("/cache/a", "application/octet-stream", "dati");
		TDCache cache = new TDCache(context);
		// The first read downloads the bytes.
		assertArrayEquals("dati".getBytes(), (byte[]) cache.getObject(url));
		LocalServer.remove("/cache/a");
		// The route is gone and would answer 404, so this read must come from memory.
		assertArrayEquals("dati".getBytes(), (byte[]) cache.getObject(url));
		// A new cache, given the Uri form of the address, must find the bytes on disk.
		assertArrayEquals("dati".getBytes(), (byte[]) new TDCache(context).getObject(Uri.parse(url)));
		// The PNG travels as an ISO-8859-1 string so that LocalServer sends its bytes unchanged.
		String png = new String(Files.readAllBytes(Paths.get("stubs/images/placeholder.png")), "ISO-8859-1");
		String image = LocalServer.route("/cache/logo.png", "application/octet-stream", png);
		// Fetched first so the bitmap call below decodes cached bytes; a sample factor of 4 turns
		// 180 rows into the 45 asserted.
		cache.getObject(image);
		// The served 320×180 image, read from its own file and sampled down.
		assertEquals(45, cache.getObjectAsBitmap(image, 48, 48, null).getHeight());

		String other = LocalServer.route("/cache/b", "application/octet-stream", "altri");
		Object[] got = new Object[1];
		// With a callback, the call returns null at once and the result arrives later on the
		// listener.
		assertNull(cache.getObject(other, (result, key) -> got[0] = result));
		assertTrue(idleUntil(() -> got[0] != null));
		assertArrayEquals("altri".getBytes(), (byte[]) got[0]);

		// After clearing, a new cache has nothing for url, and the removed route offers no
		// download either, so null is expected.
		cache.clearPersistentCache();
		assertNull(new TDCache(context).getObject(url));
	}

	@Test
	public void lazyAdapterShowsTextAndThenTheImageDownloadedInTheBackground() throws Exception {
		// The adapter is given this list itself; rows added afterwards show once
		// notifyDataSetChanged is called.
		List<HashMap<String, String>> rows = new ArrayList<>();
		TDLazyAdapter adapter = new TDLazyAdapter(Robolectric.buildActivity(Activity.class).get(), rows,
				android.R.layout.activity_list_item, new String[] { "titolo", "foto" }, new int[] { android.R.id.text1, android.R.id.icon });
		// The second image points at loopback port 1, where nothing is expected to listen, so its
		// download fails while getView must still return a row.
		String[][] added = { { "TG Vicenza", PhoneHost.backend().url() + "/images/tg-vicenza.png" }, { "Spento", "http://127.0.0.1:1/no.png" } };
		for (String[] cells : added) {
			rows.add(new HashMap<>(Map.of("titolo", cells[0], "foto", cells[1])));
		}
		adapter.notifyDataSetChanged();
		boolean[] changed = { false };
		// Registered after the first notify, so only a change caused by the finished image
		// download sets the flag.
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changed[0] = true;
			}
		});
		View v = adapter.getView(0, null, null);
		assertEquals("TG Vicenza", ((TextView) v.findViewById(android.R.id.text1)).getText().toString());
		// Before the download, the icon holds a BitmapDrawable without a bitmap.
		assertNull(((BitmapDrawable) ((ImageView) v.findViewById(android.R.id.icon)).getDrawable()).getBitmap());
		assertTrue(adapter.getView(1, null, null) != null);
		assertTrue(idleUntil(() -> changed[0]));
		// Binding the same row view again must now show the downloaded bitmap.
		assertTrue(((BitmapDrawable) ((ImageView) adapter.getView(0, v, null).findViewById(android.R.id.icon)).getDrawable()).getBitmap() != null);
	}

	@Test
	public void sitengineServiceAsksItsMethodWithParameters() throws Exception {
		String url = LocalServer.route("/sitengine", "text/xml", NEWS);
		// The trailing "?" makes url a prefix to which the service appends its query.
		TDSitengineService service = new TDSitengineService(url + "?", "sitengine", "chiave");
		List<TDDataParser> got = new ArrayList<>();
		service.setOnDataReceivedListener(new TDDataParser.OnDataReceivedListener() {
			public void receivedData(TDDataParser data) {
				got.add(data);
			}

			public void errorDownloading() {
			}
		});
		service.setFormat("xml");
		// In asynchronous mode the call returns null and the data goes to the listener.
		assertNull(service.loopArticoli("cronaca nera", context));
		assertTrue(idleUntil(() -> got.size() == 1));
		assertEquals("Primo", got.get(0).getTableData("news").getContent(0, "titolo"));
		// The service name prefixes the method, the section is form-encoded with a space as "+",
		// and fmt carries the format; the key given to the constructor is absent from the query.
		assertEquals("method=sitengine.loopArticoli&sezione=cronaca+nera&fmt=xml", LocalServer.lastQuery);
	}

	@Test
	public void loopSezioneArticoliAsksTheServer() throws Exception {
		// Renames the table so its datakey matches the method name the service reads.
		String table = NEWS.replace("\"news\"", "\"loopSezioneArticoli\"");
		TDSitengineService service = new TDSitengineService(LocalServer.route("/sezioni", "text/xml", table), "sitengine", "chiave");
		// Synchronous mode makes each call return the table directly.
		service.setAsynchronous(false);
		assertEquals("Secondo", service.loopSezioneArticoli(5, context).getContent(1, "titolo"));
		// A numeric section is sent as idSezione and a text one as sezione; with no format set, no
		// fmt parameter appears.
		assertEquals("method=sitengine.loopSezioneArticoli&idSezione=5", LocalServer.lastQuery);
		assertEquals(2, service.loopSezioneArticoli("sport", context).getRowCount());
		assertEquals("method=sitengine.loopSezioneArticoli&sezione=sport", LocalServer.lastQuery);
	}

	@Test
	public void xmlParserBuildsTheTreeThatSearchElementWalks() throws Exception {
		String url = LocalServer.route("/feed.xml", "text/xml",
				"<rss version=\"2.0\"><channel><item><title>Primo</title></item><item><title>Secondo</title></item></channel></rss>");
		TDXmlParser parser = new TDXmlParser(url);
		assertTrue(parser.parse());
		TDXmlElement root = parser.getDocumentRoot();
		assertEquals("rss", root.getElementName());
		assertEquals("2.0", root.getAttributes().get("version"));
		// Path steps are dotted element names; "#2" picks the second item, counting from 1.
		assertEquals("Secondo", root.searchElement("rss.channel.item#2.title").getText());
		// An element's text joins its descendants' text, here both titles.
		assertEquals("PrimoSecondo", root.searchElement("rss.channel").getText());
		// The UTF-8 bytes of "Città" pass unchanged through LocalServer's ISO-8859-1 strings, so
		// the parser must decode them as UTF-8.
		String utf8 = new String("<p>Città</p>".getBytes("UTF-8"), "ISO-8859-1");
		TDXmlParser accented = new TDXmlParser(LocalServer.route("/citta.xml", "text/xml", utf8));
		assertTrue(accented.parse());
		assertEquals("Città", accented.getDocumentRoot().getText());
		// An index past the last item gives null.
		assertNull(root.searchElement("rss.channel.item#3"));
	}

	@Test
	public void placemarkFromLatitudeAndLongitude() {
		PointPlacemark p = new Placemark.Builder().createPlacemark("Vicenza", "centro", 45.5477, 11.5461);
		assertEquals(45.5477, p.getLatitude(), 0);
		assertEquals(11.5461, p.getLongitude(), 0);
		// One degree of latitude is 6371 km × π/180 ≈ 111195 m, so the distance is in metres on a
		// sphere of that radius, to within 1.
		assertEquals(111195, new PointPlacemark(45, 11).geographicDistance(new PointPlacemark(46, 11)), 1);
	}

	@Test
	public void placemarkFromKmlCoordinates() {
		// KML order is longitude, latitude, altitude, and surrounding whitespace is ignored.
		PointPlacemark p = (PointPlacemark) new Placemark.Builder().createPlacemark("Vicenza", "centro", "\n      11.5461,45.5477,0\n    ");
		assertEquals(45.5477, p.getLatitude(), 0);
		assertEquals("Vicenza", p.getName());
		// Two coordinate tuples form a line, not a point, so the builder returns null, and it does
		// the same for blank text.
		assertNull(new Placemark.Builder().createPlacemark("Linea", "", "11.5,45.5,0 11.6,45.6,0"));
		assertNull(new Placemark.Builder().createPlacemark("Vuoto", "", " \n "));
	}

	/** Starts the app's provider, as the phone starts it with the app, and serves a table for its URI. */
	private Uri servedTable(String table) throws Exception {
		// The cursor is closed at once; only the query's side effect matters.
		context.getContentResolver().query(Uri.parse("content://it.valvomex.TVAVicenza.provider/favorites"), null, null, null, null).close();
		Uri uri = Uri.parse("content://it.valvomex.TVAVicenza.provider/" + table);
		// Maps the provider URI to a route serving NEWS with its datakey renamed to the URI's last
		// segment.
		TDDataModel.putContentUrl(uri.toString(), LocalServer.route("/model/" + table, "text/xml", NEWS.replace("\"news\"", "\"" + table + "\"")));
		return uri;
	}

	@Test
	public void dataModelDownloadsAnUnknownTableOnItsFirstQuery() throws Exception {
		ContentResolver resolver = context.getContentResolver();
		Uri news = servedTable("news");
		// The first query downloads the table; sorting by titolo DESC puts "Secondo" first.
		Cursor c = resolver.query(news, null, null, null, "titolo DESC");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Secondo", c.getString(c.getColumnIndexOrThrow("titolo")));
		c.close();
		// With the route gone, the second query must be answered from the stored table.
		LocalServer.remove("/model/news");
		c = resolver.query(news, null, null, null, null);
		assertEquals(2, c.getCount());
		c.close();
		// A second table gets its own rows, not those of a URI that the app registers.
		Uri weather = servedTable("meteo");
		// The first query downloads meteo, and the second must still find its two rows.
		resolver.query(weather, null, null, null, null).close();
		c = resolver.query(weather, null, null, null, null);
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void dataModelUpdatesAfterAFailedUpdateAndKeepsATableWhoseReplacementFails() throws Exception {
		ContentResolver resolver = context.getContentResolver();
		Uri news = servedTable("news");
		resolver.query(news, null, null, null, null).close();
		ContentValues values = new ContentValues();
		values.put("_id", 1);
		values.put("titolo", 5);
		// An integer for the titolo column must throw ClassCastException, and the model must still
		// accept the valid update that follows.
		assertThrows(ClassCastException.class, () -> resolver.update(news, values, null, null));
		values.put("_id", 1);
		values.put("titolo", "Primo bis");
		// The valid update of row 1 must report one row changed.
		assertEquals(1, resolver.update(news, values, null, null));

		// The second row's id "tre" is not a number, so replacing the table with this one fails.
		TDTableData broken = new TDTableData();
		broken.addField("id", null);
		broken.addRow();
		broken.addRowEl("3");
		broken.addRow();
		broken.addRowEl("tre");
		// Reaches the provider object itself so updateTable can be called directly.
		TDDataModel model = (TDDataModel) resolver.acquireContentProviderClient(news).getLocalContentProvider();
		assertThrows(NumberFormatException.class, () -> model.updateTable("news", broken));
		// The edited row survives the failed replacement, so the old table was kept.
		Cursor c = resolver.query(news, null, "_id = 1", null, null);
		c.moveToFirst();
		assertEquals("Primo bis", c.getString(c.getColumnIndexOrThrow("titolo")));
		c.close();
	}
}
