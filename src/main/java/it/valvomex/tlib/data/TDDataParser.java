/*
 * Turns XML or JSON into a map from datakey to TDData, either TDTableData or TDSimpleData, which
 * the getters read. The URL loaders fetch over HttpURLConnection, follow 301 and 302 by recursion,
 * and pick a parser from the Content-Type: HTML gives null, JSON goes to loadJson, and anything
 * else goes to the XML pull parser. loadAsync runs the same download on an AsyncTask after a
 * reachability check and reports to an OnDataReceivedListener on the main thread. Instances come
 * only from these static loaders through the private constructor.
 */
package it.valvomex.tlib.data;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import it.valvomex.tlib.core.TCUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Consente il parsing del contenuto XML in ingresso dal webservice
 *
 */
public class TDDataParser {
	
	private static final String TAG = "TDDataParser";

	private HashMap<String, TDData> dataMap;

	/**
	 * The resource parser is closed even when parsing throws.
	 */
	public static TDDataParser load(int resId, Context appContext) throws IllegalStateException{
		XmlResourceParser parser = appContext.getResources().getXml(resId);
		try {
			return load(parser);
		} finally {
			parser.close();
		}
	}

	// Metodo a cui passiamo la URL del webservice da cui dovremo ricevere il xml da parsare. 
	public static TDDataParser load(String url, String auth, Context appContext) throws IOException{
		// A malformed string throws MalformedURLException, which is an IOException.
		URL myUrl = new URL(url);
		Log.d(TAG, "load urlString " + url);
		return load(myUrl, auth, appContext);
	}

	public static TDDataParser load(URL myUrl, String auth, Context appContext)
			throws IOException {
		HttpURLConnection conn = null;
		InputStream is = null;

		try {
			conn = (HttpURLConnection) myUrl.openConnection();
			// The auth string goes verbatim into the Authorization header.
			conn.setRequestProperty("Authorization", auth);
			conn.setInstanceFollowRedirects(true);
			conn.connect();

			// Controllo se siamo stati reindirizzati
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "HTTP response code: " + responseCode);
			
			// HttpURLConnection does not follow redirects across protocols, for example http to
			// https, so 301 and 302 are followed by hand here. There is no limit on the number of
			// hops. The credential goes on only to the same host, and never from https to http.
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
				// Location must be an absolute URL, since new URL(newUrl) has no base to resolve
				// against.
				String newUrl = conn.getHeaderField("Location");
				Log.d(TAG, "Redirecting to: " + newUrl);
				conn.disconnect();
				URL next = new URL(newUrl);
				boolean sameOrigin = next.getHost().equalsIgnoreCase(myUrl.getHost())
						&& (next.getProtocol().equals(myUrl.getProtocol()) || next.getProtocol().equals("https"));
				return load(next, sameOrigin ? auth : null, appContext);
			}

			// Leggi lo stream dei dati
			is = conn.getInputStream();
			Log.d(TAG, "Data fetched successfully.");

			// Controlla il Content-Type
			String contentType = conn.getContentType();
			Log.d(TAG, "Content type: " + contentType);

			// An HTML body, such as a login or error page, is logged and yields null instead of an
			// exception.
			if (contentType != null && contentType.toLowerCase().contains("html")) {
				Log.e(TAG, "Received HTML content instead of XML/JSON: \n"
						+ readStreamToString(is));
				is.close();
				return null;
			}

			// JSON is detected by substring, so both application/json and text/json match; the
			// reader decodes in the default charset.
			if (contentType != null && contentType.toLowerCase().contains("json")) {
				TDDataParser dataParser = loadJson(new InputStreamReader(is), appContext);
				is.close();
				Log.d(TAG, "Loaded JSON data." +dataParser);
				return dataParser;
			}

			// Crea un parser XML
			XmlPullParser parser;
			// Factory or input errors become an IOException, which the outer handler logs and
			// rethrows.
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				parser = factory.newPullParser();
				parser.setInput(new InputStreamReader(is));
			} catch (XmlPullParserException e) {
				Log.e(TAG, "XML Pull Parser exception: " + e.getMessage());
				throw new IOException(e.getLocalizedMessage());
			}

			// load(XmlPullParser) returns null on malformed XML, and that null is passed on.
			TDDataParser dataParser = load(parser);
			is.close();
			Log.d(TAG, "Loaded XML data.");
			return dataParser;

		} catch (IOException e) {
			Log.e(TAG, "Error fetching data: " + e.getMessage());
			throw e;
		} finally {
			// Runs on every path, the redirect return included, where conn was already
			// disconnected.
			if (is != null) {
				is.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads the rest of the stream line by line, ending each line with a newline.
	 */
	private static String readStreamToString(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Returns null on a parse error. The text inside a THeaderEl, TRowEl or SimpleData tag is its
	 * value; an empty tag gives "". A TRow before any TableData uses the key
	 * "", finds no entry and throws a NullPointerException.
	 */
	public static TDDataParser load(XmlPullParser myParser) throws IllegalStateException {
		// The expected shape: TableData and SimpleData elements carry a datakey attribute; inside
		// a TableData, THeaderEl elements name the columns and TRow elements hold TRowEl cells. A
		// repeated datakey keeps the last element.
		HashMap<String, TDData> dataMap = new HashMap<String, TDData>();
		// Tracks the latest TableData or SimpleData; the THeaderEl, TRow and TRowEl that follow
		// attach to it.
		String datakey = "";
		String fieldName = "";
		// Kept from the last THeaderEl start tag until the next one replaces it.
		String typeInList = null;

		int event;
		try {
			//seguo la struttura padre->figlio->....
			myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			event = myParser.getEventType();


			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event){

				case XmlPullParser.START_TAG:
					fieldName = "";
					if("TableData".equals(myParser.getName())){
						TDTableData data = new TDTableData();
						// A missing datakey attribute gives null, and null becomes the map key.
						datakey = myParser.getAttributeValue(myParser.getNamespace(), "datakey");
						data.setDatakey(datakey);
						dataMap.put(datakey, data);
					}
					else if("SimpleData".equals(myParser.getName())){
						TDSimpleData data = new TDSimpleData();
						datakey = myParser.getAttributeValue(myParser.getNamespace(), "datakey");
						data.setDatakey(datakey);
						dataMap.put(datakey, data);
					}
					else if("THeaderEl".equals(myParser.getName()))
						typeInList = myParser.getAttributeValue(myParser.getNamespace(), "typeInList");
					else if("TRow".equals(myParser.getName()))
						((TDTableData)dataMap.get(datakey)).addRow();
					break;
				case XmlPullParser.TEXT :
					// Each TEXT event replaces fieldName, so the value read at an end tag is the
					// text just before it.
					fieldName=myParser.getText();
					break;
				case XmlPullParser.END_TAG:
					if("THeaderEl".equals(myParser.getName()))
						((TDTableData)dataMap.get(datakey)).addField(fieldName, typeInList);
					else if("TRowEl".equals(myParser.getName()))
						((TDTableData)dataMap.get(datakey)).addRowEl(fieldName);
					else if("SimpleData".equals(myParser.getName()))
						((TDSimpleData)dataMap.get(datakey)).setContent(fieldName);
					break;
				}
				event = myParser.next();
			}

		} catch (XmlPullParserException | IOException e) {
			return null;
		}

		return new TDDataParser(dataMap);

	}

	/**
	 * A bad string throws here, before any task starts.
	 */
	public static void loadAsync(String url, String auth, Context appContext, OnDataReceivedListener callback) throws MalformedURLException{
		URL myUrl = new URL(url);
		loadAsync(myUrl, auth, appContext, callback);
	}

	public static void loadAsync(URL myUrl, String auth, Context appContext, OnDataReceivedListener callback){
		// Parameters travel as an Object array in the order URL, auth, context, listener, which
		// doInBackground casts back by position.
		new DownloadDataParserBgTask().execute(myUrl, auth, appContext, callback);
	}

	/**
	 * One of the two methods is called per task, on the main thread, from onPostExecute.
	 */
	public static interface OnDataReceivedListener {
		public void receivedData(TDDataParser pDataParser);
		public void errorDownloading();
	}

	private static class DownloadDataParserBgTask extends AsyncTask<Object, Void, TDDataParser>{

		private OnDataReceivedListener dataListener;
		private Context appContext;
		/**
		 * The reachability check probes this fixed host, whatever the URL.
		 */
		private static final String HOST = "www.broadcaster.example"; 
		@Override
		protected TDDataParser doInBackground(Object... params) {

			URL url = (URL) params[0];
			String auth = (String) params[1];	
			appContext = (Context) params[2];
			dataListener = (OnDataReceivedListener) params[3];

			// An unreachable host gives null, so the listener's errorDownloading runs.
			if(!TCUtils.hostReachability(appContext,HOST))
				return null;

			// Malformed JSON or an XML of another shape throws a runtime exception; it is reported
			// as a download error too.
			try {
				return load(url, auth, appContext);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				return null;
			}

		}

		@Override
		protected void onPostExecute(TDDataParser result) {

			// null stands for an unreachable host, HTML content, an XML parse error or a caught
			// exception.
			if(result == null){
				dataListener.errorDownloading();
				return;
			}
			dataListener.receivedData(result);
		}

	}



	/**
	 * Gson target: header is a list of objects with name and typeInList keys, content a list of
	 * rows of strings. Example: {"datakey":"t","header":[{"name":"a"}],"content":[["1"]]} gives
	 * table t with field a and one row "1".
	 */
	public static class JsonTable{		
		List<HashMap<String, String>> header;
		List<List<String>> content;
		String datakey;
	}

	/**
	 * Builds one TDTableData from the JSON; a SimpleData entry cannot come from this path.
	 */
	public static TDDataParser loadJson(Reader pInputReader, Context appContext) {
		final Gson gson = new Gson();

		final JsonTable jsonData = gson.fromJson(pInputReader, JsonTable.class);

		Log.d("TDDataParser ", "jsonData  "+jsonData);

		TDTableData data = new TDTableData();

		HashMap<String, TDData> dataMap = new HashMap<String, TDData>();

		String datakey = jsonData.datakey;
		data.setDatakey(datakey);
		dataMap.put(datakey, data);

		for(HashMap<String, String> header : jsonData.header)
			data.addField(header.get("name"), header.get("typeInList"));

		for(List<String> row : jsonData.content){
			data.addRow();
			for(String el : row)
				data.addRowEl(el);
		}			

		Log.d("TDDataParser ", "jsonData dataMap  "+dataMap);

		return new TDDataParser(dataMap);

	}


	private TDDataParser(HashMap<String, TDData> dataMap){

		this.dataMap = dataMap;

	}

	
	/**
	 * Returns the map's own key view rather than a copy.
	 */
	public Set<String> getAllDataKeys(){
		return dataMap.keySet();
	}
	
	public TDData getData(String dataKey){
		return dataMap.get(dataKey);
	}

	public TDSimpleData getSimpleData(String dataKey){
		TDData data = getData(dataKey);
		if(data instanceof TDSimpleData)
			return (TDSimpleData) data;
		return null;
	}

	/**
	 * The key must name SimpleData; otherwise getSimpleData returns null and this call throws
	 * NullPointerException.
	 */
	public String getSimpleDataContent(String dataKey){

		TDSimpleData simpleData = getSimpleData(dataKey);
		return simpleData.getContent();

	}

	/**
	 * null when the key is missing or names SimpleData.
	 */
	public TDTableData getTableData(String dataKey){
		TDData data = getData(dataKey);
		if(data instanceof TDTableData)
			return (TDTableData) data;
		return null;
	}

}
