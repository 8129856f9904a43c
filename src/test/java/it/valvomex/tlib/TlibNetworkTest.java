/*
 * Tests the tlib network and image helpers under Robolectric, so Android classes run on the JVM.
 * Requests go to a local server route, and one request goes to a closed port. The queue test waits
 * by running the main looper through idleUntil, because results reach the delegate on the UI
 * thread. The image tests check the cache directory, both through explicit clearing and through
 * garbage collection.
 */
package it.valvomex.tlib;

import static it.valvomex.stubs.PhoneHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import it.valvomex.tlib.graphics.TGImageUtils;
import it.valvomex.tlib.network.TNImageQueueDownloader;
import it.valvomex.tlib.network.TNQueueDownloader;
import it.valvomex.tlib.network.TNRequestResponseHelper;
import it.valvomex.tlib.network.TNStatisticsFetcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TlibNetworkTest {

	@Test
	public void queryStringsRoundTripAndRequestsGoOut() throws Exception {
		HashMap<String, String> params = new HashMap<>();
		// The value holds '&' and '=', and the next one holds a space, so the round trip only
		// passes if toQueryString escapes them and fromQueryString reverses that.
		params.put("q", "a&b=c");
		params.put("citta", "Vicenza centro");
		assertEquals(params, TNRequestResponseHelper.fromQueryString(TNRequestResponseHelper.toQueryString(params)));
		// Spaces around the key, the '=' and the ';' are trimmed, and a key followed by an empty
		// value maps to "" rather than being dropped.
		assertEquals("UTF-8", TNRequestResponseHelper.fromHeaderParameters(" charset = UTF-8 ; q=").get("charset"));
		assertEquals("", TNRequestResponseHelper.fromHeaderParameters(" charset = UTF-8 ; q=").get("q"));

		String echo = LocalServer.route("/echo", "echo", "");
		// The expected reply carries the method, the query x=1 and the header value chiave, and
		// ends with an empty part because a GET sends no body.
		assertEquals("GET x=1 chiave ", TNRequestResponseHelper.getData(echo + "?x=1", List.of(new BasicNameValuePair("Authorization", "chiave"))));
		List<NameValuePair> form = List.of(new BasicNameValuePair("nome", "TVA Vicenza"));
		// The form field is sent URL-encoded in the body, with the space as '+'. The two nulls
		// show that no query and no header went with this request.
		assertEquals("POST null null nome=TVA+Vicenza", TNRequestResponseHelper.postData(echo, form));
		// Nothing listens on port 1 of loopback, so the connection fails, and getData must return
		// null instead of throwing.
		assertEquals(null, TNRequestResponseHelper.getData("http://127.0.0.1:1/chiuso"));
	}

	@Test
	public void statisticsFetcherSendsTheDevicesFieldsAndThoseAddedAfterFetch() throws Exception {
		TNStatisticsFetcher fetcher = new TNStatisticsFetcher(RuntimeEnvironment.getApplication(), LocalServer.route("/stats", "echo", ""));
		fetcher.addStatistic("persa", "1");
		// "persa" was added before fetch() and must not appear in what is sent, so fetch()
		// replaces earlier statistics with the device's fields. Only fields added after it are
		// sent.
		fetcher.fetch();
		fetcher.addStatistic("section", "prova");
		String sent = fetcher.send();
		assertTrue(sent, sent.startsWith("POST null null platform=android&"));
		assertTrue(sent, sent.contains("&section=prova") && sent.contains("&screen=") && !sent.contains("persa"));
	}

	private static Activity activity() {
		// A fully created and resumed Activity, which the downloaders need as their context.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void queueDownloaderReportsEachResultUnderItsOwnUrl() throws Exception {
		TNQueueDownloader<String> downloader = new TNQueueDownloader<String>(activity()) {
			@Override
			public String doDownload(String url) throws IOException {
				// This key fails on purpose, so the failure path goes through onDownloadFailed
				// with the exception's message.
				if (url.equals("rotto"))
					throw new IOException("non trovato");
				return "file " + url;
			}
		};
		// Synchronized because the delegate appends while the test thread reads.
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		downloader.setDelegate(new TNQueueDownloader.TNQueueDownloaderDelegate<String>() {
			public void onDownloadSuccess(String key, String result) {
				got.add(key + "=" + result);
			}

			public void onDownloadFailed(String key, Exception e) {
				got.add(key + "!" + e.getMessage());
			}
		});
		downloader.appendDownload("a");
		downloader.appendDownload("b");
		downloader.appendDownload("rotto");
		// All three end on the queue's thread before the UI thread takes their results.
		Thread.sleep(500);
		// Runs the main looper until all three callbacks have fired, or until ten seconds have
		// passed.
		assertTrue(idleUntil(() -> got.size() == 3));
		// An exact list, so the results must arrive in the order the downloads were appended, each
		// under its own key.
		assertEquals(List.of("a=file a", "b=file b", "rotto!non trovato"), got);
		downloader.cancel();
	}

	@Test
	public void imageQueueDownloaderCachesAndClearsItsFiles() throws Exception {
		byte[] png = Files.readAllBytes(new File("stubs/images/placeholder.png").toPath());
		// ISO-8859-1 maps every byte to one char, so the PNG's bytes pass through the String
		// unchanged.
		String url = LocalServer.route("/img/logo.png", "application/octet-stream", new String(png, StandardCharsets.ISO_8859_1));
		Activity activity = activity();
		TNImageQueueDownloader downloader = new TNImageQueueDownloader(activity, 64, 64);
		// Called directly, so the download runs on the test thread without the queue.
		Drawable image = downloader.doDownload(url);
		assertNotNull(image);
		// The cache file takes the last segment of the URL's path as its name.
		File cached = new File(activity.getCacheDir(), "logo.png");
		assertTrue(cached.exists());
		assertEquals(List.of("logo.png"), downloader.getDownloadList());
		downloader.clearCache();
		assertFalse(cached.exists());
		downloader.cancel();

		// One dropped without cancel() is collected and deletes its files.
		new TNImageQueueDownloader(activity, 64, 64).doDownload(url);
		assertTrue(cached.exists());
		// Up to 100 rounds of 20 ms each, which is about two seconds, for the dropped downloader
		// to be collected and its files deleted.
		for (int i = 0; i < 100 && cached.exists(); i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertFalse(cached.exists());
	}

	@Test
	public void imageUtilsSampleLargeImagesAndStrokeAnEmptyOne() throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 400;
		options.outHeight = 300;
		// A 400×300 image asked at 100×100 must give 3. Asking for its own size gives 1, meaning
		// no sampling.
		assertEquals(3, TGImageUtils.calculateInSampleSize(options, 100, 100));
		assertEquals(1, TGImageUtils.calculateInSampleSize(options, 400, 300));
		// Even with no bitmap and a 0 argument, the result still wraps a bitmap.
		assertNotNull(TGImageUtils.draw1pxStroke(null, 0, RuntimeEnvironment.getApplication().getResources()).getBitmap());
	}
}
