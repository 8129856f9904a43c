/*
 * Robolectric tests of the home screen and the helpers it uses, run against the stub backend. They
 * cover the banner launch, categories loaded from the server and the intent a category tap sends,
 * and the intent each guide and menu button starts. They also cover the alert shown without a
 * network and the https-to-http fallback of TVAVicenzaApp. The last test covers the banner closing
 * on a tap and the info links' ACTION_VIEW intents. Started activities are read one at a time
 * through getNextStartedActivity.
 */
package it.valvomex.TVAVicenza;

import static it.valvomex.stubs.PhoneHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.valvomex.TVAVicenza.upload.UploadActivity;
import it.valvomex.stubs.BackendStub;
import it.valvomex.stubs.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private BackendStub backend;

	@Before
	public void pointAtBackend() throws Exception {
		backend = PhoneHost.backend();
	}

	@Test
	public void categoriesComeFromServerAndOpenTheirProgrammes() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(main);
		// The banner is the first activity the home screen starts.
		assertEquals(BannerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		RecyclerView list = main.findViewById(R.id.rvcategories);
		// Waits for the three categories from the backend, both in the adapter and as laid-out
		// rows.
		assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3));
		// Each row's root view is the TextView that holds the category name.
		assertEquals("Telegiornali", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Cultura e territorio", ((TextView) list.getChildAt(2)).getText().toString());

		// Position 1 is the "Sport" category, whose id is "sport".
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent programs = shadow.getNextStartedActivity();
		assertEquals(TvProgramsListActivity.class.getName(), programs.getComponent().getClassName());
		// The programmes address is TVA_ENDPOINT with the category id in the query.
		assertEquals(backend.url() + "/services.php?method=jsonMapper.getTvPrograms&category=sport", programs.getStringExtra("dataUrl"));
		assertEquals("sport", programs.getStringExtra("category"));
		assertEquals("Sport", programs.getStringExtra("label"));
	}

	@Test
	public void controlsOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(main);
		// Consumes the banner intent so the next read is the guide's.
		shadow.getNextStartedActivity();
		int[] guides = { R.id.rlGuidaTV, R.id.scheduleTVAVicenza, R.id.scheduleTerraVeneta, R.id.scheduleTVASport, R.id.scheduleTVAPiuUno, R.id.scheduleTVANews };
		// null for scheduleTVAVicenza: that button sends no channel, and the guide falls back to
		// "T".
		String[] channels = { "T", null, "V", "S", "E", "N" };
		for (int i = 0; i < guides.length; i++) {
			main.findViewById(guides[i]).performClick();
			Intent guide = shadow.getNextStartedActivity();
			assertEquals(TvSchedulePagerActivity.class.getName(), guide.getComponent().getClassName());
			assertEquals(channels[i], guide.getStringExtra("channel"));
		}
		int[] buttons = { R.id.favorites, R.id.liveButton, R.id.uploadButton, R.id.infoButton };
		Class<?>[] screens = { FavoritesListActivity.class, LiveVideoActivity.class, UploadActivity.class, InfoActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void withoutNetworkTheErrorAlertClosesTheScreen() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, hostReachability returns false, so the screen shows its error
		// instead of loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Errore", shadowOf(alert).getTitle().toString());
		// The alert alone does not close the screen; only its button does.
		assertFalse(main.isFinishing());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutHttpsTheAddressesFallBackToHttp() {
		String http = backend.url();
		// The stub speaks plain http, so the https address fails and getProtocol rewrites every
		// address to http.
		TVAVicenzaApp.setServer(http.replace("http://", "https://"));
		TVAVicenzaApp.getProtocol(RuntimeEnvironment.getApplication(), TVAVicenzaApp.TVA_HTTPS_CHCK);
		assertEquals(http + "/services.php", TVAVicenzaApp.TVA_ENDPOINT);
		assertEquals(http + "/link_flusso.php", TVAVicenzaApp.TVA_LINK_FLUSSO);

		// A second check on the http address answers, so the addresses stay as they are.
		TVAVicenzaApp.getProtocol(RuntimeEnvironment.getApplication(), TVAVicenzaApp.TVA_HTTPS_CHCK);
		assertEquals(http + "/services.php", TVAVicenzaApp.TVA_ENDPOINT);
	}

	@Test
	public void bannerClosesWhenTappedAndInfoLinksOpenTheBrowser() {
		BannerActivity banner = Robolectric.buildActivity(BannerActivity.class).setup().get();
		((ViewGroup) banner.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(banner.isFinishing());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		info.findViewById(R.id.privacyPolicy).performClick();
		Intent view = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(IConstant.Privacy_Policy_Url, view.getDataString());
		info.findViewById(R.id.termsConditions).performClick();
		assertEquals(IConstant.Terms_condition_Url, shadowOf(info).getNextStartedActivity().getDataString());
		// The two link taps started exactly two activities.
		assertNull(shadowOf(info).getNextStartedActivity());
	}
}
