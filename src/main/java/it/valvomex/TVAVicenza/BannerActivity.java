/*
 * Shows the banner drawable as one full-screen image, fitted inside the screen with its
 * proportions kept, and closes the screen when the image is tapped.
 */
package it.valvomex.TVAVicenza;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * The banner over the whole screen; a tap closes it.
 */
public class BannerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView banner = new ImageView(this);
		banner.setImageResource(R.drawable.banner);
		banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// This comes after finish() so that the closing uses a fade in place of the
				// default transition.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		setContentView(banner);
	}
}
