package it.valvomex.tlib.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import it.valvomex.tlib.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class TGImageUtils {
	private static final String TAG = "TGImageUtils";

	/**
	 * Calcola un valore per il sampling
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Zero or negative reqWidth/reqHeight give a division by zero in float (Infinity), which
		// Math.round clamps to Integer.MAX_VALUE.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * Decodifica un bitmap da file, scalato in base alle dimensioni richieste
	 */
	public synchronized static Bitmap decodeSampledBitmapFromFile(String path,int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call only fills outWidth/outHeight and returns no
		// bitmap.
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Decodifica un bitmap da URL, scalato in base alle dimensioni richieste
	 * @throws IOException 
	 * @throws MalformedURLException 
	 */
	public static Bitmap decodeSampledBitmapFromUrl(String urlStr,int reqWidth, int reqHeight) throws MalformedURLException, IOException {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		URL url = new URL(urlStr);
		// The URL is opened twice, once for the bounds and once for the pixels, so the image is
		// downloaded twice.
		try (InputStream in = url.openStream()) {
			BitmapFactory.decodeStream(in, null, options);
		}

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		try (InputStream in = url.openStream()) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	public static BitmapDrawable draw1pxStroke(BitmapDrawable source, int color, Resources res) throws MalformedURLException, IOException {
		if (res == null) return null;
		// A null source yields the library's "empty" drawable instead of null; a null res yields
		// null.
		if(source == null) return new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.empty));
        // Copies into a mutable bitmap because setPixel fails on an immutable one; the source
        // bitmap is left unchanged.
        Bitmap bitmap = source.getBitmap().copy(source.getBitmap().getConfig(), true);

        for (int i = 0; i < bitmap.getWidth(); ++i) {
			bitmap.setPixel(i, 0, color);
			// Top and left edges get the given color, bottom and right edges always white.
			bitmap.setPixel(i, bitmap.getHeight()-1, Color.WHITE);
		}
		for (int i = 0; i < bitmap.getHeight(); ++i) {
			bitmap.setPixel(0, i, color);
			bitmap.setPixel(bitmap.getWidth() - 1, i, Color.WHITE);
		}
    
		return new BitmapDrawable(res, bitmap);
	}
	
   /**
    * genera una drawble da un URL
	 * @throws IOException 
	 * @throws MalformedURLException 
    */
    public static Drawable drawableFromUrl(String url, String src_name) throws MalformedURLException, IOException {
        URL aURL = new URL(url);
        try (InputStream is = (InputStream) aURL.getContent()) {
            return Drawable.createFromStream(is, src_name);
        }
    }
    
    /**
	 * Dissolvenza dell'immagine da trasparente
	 */
	public static void fadeInImageBitmap(Context context, ImageView imageView, Drawable transparentImage, Drawable image) {
		// Do a fade-in of the image from transparent
		TransitionDrawable resultImgDrawable = new TransitionDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), image});

		imageView.setBackground(transparentImage);
		imageView.setImageDrawable(resultImgDrawable);
		resultImgDrawable.startTransition(2000);
	}
	
	/**
	 * Unbind drawables from views.
	 * 
	 * @param view Root view of layout.
	 */
	public static void unbindDrawables(View view) {
		if(view instanceof ImageView) {
			ImageView v = (ImageView) view;
			if(v.getDrawable() != null) {
				// Clearing the callback detaches the drawable from the view so it no longer keeps
				// the view alive.
				v.getDrawable().setCallback(null);
				v.setImageDrawable(null);
			}
		}
		if(view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView does not support removeAllViews, so its children are neither recursed into
		// nor removed.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup vg = (ViewGroup) view;
			for(int i=0; i<vg.getChildCount(); i++) {
				unbindDrawables(vg.getChildAt(i));
			}
			vg.removeAllViews();
		}
	}

}
