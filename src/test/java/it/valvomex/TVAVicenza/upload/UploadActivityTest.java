package it.valvomex.TVAVicenza.upload;

import static it.valvomex.stubs.PhoneHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import it.valvomex.TVAVicenza.R;
import it.valvomex.TVAVicenza.TVAVicenzaApp;
import it.valvomex.stubs.BackendStub;
import it.valvomex.stubs.PhoneHost;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
	/**
	 * getBytes() uses the platform charset, but the same array is served and compared, so the
	 * charset does not affect the check.
	 */
	private static final byte[] VIDEO = "a small video, byte for byte".getBytes();
	private BackendStub backend;
	private UploadActivity upload;

	@Before
	public void open() throws Exception {
		backend = PhoneHost.backend();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class).putExtra("label", "Carica video");
		upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
	}

	private void pick(String name) {
		Uri video = Uri.parse("content://media/external/video/" + name);
		// Robolectric's content resolver answers this URI with the stream; a ByteArrayInputStream
		// is consumed as it is read, so each pick registers a new one.
		shadowOf(upload.getContentResolver()).registerInputStream(video, new ByteArrayInputStream(VIDEO));
		upload.findViewById(R.id.pickVideoButton).performClick();
		Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("video/*", picker.getType());
		// Delivers the result as if the picker had returned the URI; the screen must then show the
		// last path segment as the video's name.
		shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));
		assertEquals(name, ((TextView) upload.findViewById(R.id.videoNameView)).getText().toString());
	}

	@Test
	public void pickedVideoReachesTheServer() throws Exception {
		assertEquals("Carica video", upload.getSupportActionBar().getTitle());
		pick("gita.mp4");
		upload.findViewById(R.id.sendVideoButton).performClick();
		assertTrue(idleUntil(() -> "Video inviato".equals(ShadowToast.getTextOfLatestToast())));
		assertArrayEquals(VIDEO, backend.uploads.get("gita.mp4"));
	}

	@Test
	public void sendingWithoutAVideoAsksForOne() {
		// Compared by count rather than emptiness, so uploads the stub already holds do not
		// matter.
		int before = backend.uploads.size();
		upload.findViewById(R.id.sendVideoButton).performClick();
		assertEquals("Scegli prima un video", ShadowToast.getTextOfLatestToast());
		assertEquals(before, backend.uploads.size());
	}

	@Test
	public void serverErrorSaysItDidNotArrive() throws Exception {
		pick("rifiutato.mp4");
		// The static upload URL is pointed at a path the backend is expected to reject.
		TVAVicenzaApp.TVA_UPLOAD_URL = backend.url() + "/missing.php";
		upload.findViewById(R.id.sendVideoButton).performClick();
		assertTrue(idleUntil(() -> "Invio non riuscito".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(!backend.uploads.containsKey("rifiutato.mp4"));
	}
}
