/*
 * Robolectric tests of the live video screen run against the stub backend from PhoneHost. They
 * check that the stream path is built from the server address and the device model. They check
 * that a statistics post reaches the backend when the screen opens. They also check that a failing
 * stream lookup shows the Errore alert, and that the alert's Chiudi button closes the screen.
 * Background work is awaited with idleUntil, which waits until its condition holds and returns
 * that result.
 */
package it.valvomex.TVAVicenza;

import static it.valvomex.stubs.PhoneHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.VideoView;

import it.valvomex.stubs.BackendStub;
import it.valvomex.stubs.PhoneHost;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoActivityTest {
	private BackendStub backend;

	@Before
	public void pointAtBackend() throws Exception {
		backend = PhoneHost.backend();
	}

	@Test
	public void liveStreamOfTheServerPlaysInContentView() throws Exception {
		LiveVideoActivity live = Robolectric.buildActivity(LiveVideoActivity.class).setup().get();
		// The progress dialog is already showing when setup() returns, before any answer from the
		// backend.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		FrameLayout content = live.findViewById(R.id.contentView);
		// The player is added to contentView only after the backend answers.
		assertTrue(idleUntil(() -> content.getChildCount() == 1));
		VideoView player = (VideoView) content.getChildAt(0);
		// Spaces in the model become '+', so a model "A B" gives "...index.m3u8?device=A+B".
		assertEquals(backend.url() + "/live/tva/index.m3u8?device=" + Build.MODEL.replace(' ', '+'), shadowOf(player).getVideoPath());
	}

	@Test
	public void theVisitsStatisticsReachTheServer() throws Exception {
		// Counting first means posts left by earlier tests are not mistaken for this one.
		int before = backend.statistics.size();
		Robolectric.buildActivity(LiveVideoActivity.class).setup();
		assertTrue(idleUntil(() -> backend.statistics.size() > before));
		// Index before is the first post that arrived after this activity started.
		Map<String, String> received = backend.statistics.get(before);
		assertEquals("live", received.get("section"));
		assertEquals("android", received.get("platform"));
		assertEquals(Build.MODEL, received.get("model"));
		assertTrue(received.containsKey("screen") && received.containsKey("timestamp"));
	}

	@Test
	public void serverFailureShowsTheErrorAndChiudiCloses() throws Exception {
		// Points the stream lookup at a page the backend does not serve, so the request fails.
		TVAVicenzaApp.TVA_LINK_FLUSSO = backend.url() + "/missing.php";
		LiveVideoActivity live = Robolectric.buildActivity(LiveVideoActivity.class).setup().get();
		assertTrue(idleUntil(() -> "Errore".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the finish() queued by the button takes effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(live.isFinishing());
	}
}
