/*
 * STAND-IN: the phone. Robolectric hosts the app on this machine: the start command runs this
 * class, which starts the backend stand-in on loopback, launches MainActivity and prints what the
 * main screen shows. The tests share its helpers.
 */
package it.valvomex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import it.valvomex.TVAVicenza.MainActivity;
import it.valvomex.TVAVicenza.R;
import it.valvomex.TVAVicenza.TVAVicenzaApp;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
	private static BackendStub backend;

	/**
	 * The backend stand-in, started once, with the app's addresses pointed at it. Also starts
	 * Picasso's provider, which a phone starts with the app and Robolectric only on first use.
	 */
	public static synchronized BackendStub backend() throws IOException {
		if (backend == null)
			backend = new BackendStub(new File("stubs"));
		TVAVicenzaApp.setServer(backend.url());
		Robolectric.setupContentProvider(PicassoProvider.class, "it.valvomex.TVAVicenza.com.squareup.picasso");
		return backend;
	}

	/** Runs the main looper, as the phone would, until the condition holds or ten seconds pass. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	@Test
	public void start() throws Exception {
		System.out.println("Backend stand-in at " + backend().url());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView categories = main.findViewById(R.id.rvcategories);
		// Until the categories that came from the server are laid out on the screen.
		idleUntil(() -> categories.getAdapter().getItemCount() > 0 && categories.getChildCount() == categories.getAdapter().getItemCount());
		System.out.println("Opened over the main screen: " + shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
		System.out.println("Main screen, categories from the server:");
		for (int i = 0; i < categories.getChildCount(); i++)
			System.out.println("  " + ((TextView) categories.getChildAt(i)).getText());
		System.out.println("Buttons:");
		print(main.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v instanceof Button)
			System.out.println("  [" + ((Button) v).getText() + "]");
		else if (v instanceof ImageButton)
			System.out.println("  [" + v.getContentDescription() + "]");
		else if (v instanceof ViewGroup && !(v instanceof RecyclerView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
