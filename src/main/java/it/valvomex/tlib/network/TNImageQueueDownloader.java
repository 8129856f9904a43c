/*
 * Downloads images for the download queue, turning each URL into a BitmapDrawable that is decoded
 * at a reduced sample size when a requested size is set, and can save each result as a PNG in the
 * app's cache directory. doDownload handles one queued URL: it fetches the URL once for the bounds
 * and again for the pixels, then passes the drawable to saveImageToCache. That method records each
 * saved file name in downloadList, which clearCache later uses to delete the files; finalize calls
 * clearCache.
 */
package it.valvomex.tlib.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import it.valvomex.tlib.graphics.TGImageUtils;
import it.valvomex.tlib.core.L;
import it.valvomex.tlib.core.TCUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class TNImageQueueDownloader extends TNQueueDownloader<Drawable> {
	public static final String TAG = "TCImageQueueDownloader";
	/**
	 * The names of the files saved in the cache directory, which clearCache() deletes.
	 */
	private ArrayList<String> downloadList = new ArrayList<String>(4);
	/**
	 * Sampling is used only when both requested sizes are above zero; otherwise the image is
	 * decoded at full size.
	 */
	private int reqWidth;
	private int reqHeight;
	/**
	 * When false nothing is written to the cache and clearCache does nothing.
	 */
	private boolean cache;
	
	public TNImageQueueDownloader(Activity context, int reqW, int reqH, boolean useCache) {
		super(context);

		reqHeight = reqH;
		reqWidth = reqW;
		cache = useCache;
	}
	
	public TNImageQueueDownloader(Activity context, int reqW, int reqH) {
		// Caching is on by default.
		this(context, reqW, reqH, true);
	}
	
	public void clearCache() {
		if(!cache) return;
		for(int i=0; i < downloadList.size(); i++) {
			// Files are found again by name in the cache directory; a name recorded twice is
			// simply deleted once and then not found.
			File f = new File(context.getCacheDir(), downloadList.get(i));
			f.delete();
		}
	}

	@Override
	public Drawable doDownload(String imageUrl) {
		BitmapDrawable resultImgDrawable = null;
		Bitmap resultImg = null;

		try {
			// The encoded string is what gets fetched, while the raw imageUrl names the cache file
			// and appears in error logs.
			String urlStr = TCUtils.encodeWhitespaces(imageUrl);
			final BitmapFactory.Options options = new BitmapFactory.Options();

			if((reqWidth > 0) && (reqHeight > 0)) {
				// First decode with inJustDecodeBounds=true to check dimensions
				options.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, no bitmap is built; only outWidth and outHeight are
				// filled in.
				try (InputStream in = (InputStream) new URL(urlStr).getContent()) {
					BitmapFactory.decodeStream(in, null, options);
				}

				// Calculate inSampleSize
				options.inSampleSize = TGImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);

			}

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			// Example: a 1600x1200 image with 400x300 requested is wider than tall, so
			// inSampleSize is round(1200/300) = 4 and a 400x300 bitmap is decoded.
			try (InputStream in = (InputStream) new URL(urlStr).getContent()) {
				resultImg = BitmapFactory.decodeStream(in, null, options);
			}

			Log.d(TAG, "inSampleSize " + options.inSampleSize);
			Log.d(TAG, "dimesioni richieste " + reqWidth + "x" + reqHeight);
			Log.d(TAG, "dimesioni bitmap " + options.outWidth + "x" + options.outHeight);
			resultImgDrawable = new BitmapDrawable(context.getResources(), resultImg);

			// The file name is the part after the last '/', e.g. "photo.jpg" from
			// ".../img/photo.jpg", so two URLs ending in the same name share one cache file.
			if(cache) saveImageToCache(imageUrl.substring(imageUrl.lastIndexOf("/") + 1), resultImgDrawable);

		} catch (MalformedURLException e) {
			L.e(TAG, "MalformedURLException " + imageUrl);
		} catch (IOException e) {
			L.e(TAG, "IOException " + imageUrl);
		} catch (OutOfMemoryError e) {
			L.e(TAG, "image too big: "+e.getMessage());
		}
		// Null after a malformed URL, an I/O error or running out of memory; the queue then
		// reports it to onDownloadSuccess with a null result, not as a failure.
		return resultImgDrawable;
	}

	public ArrayList<String> getDownloadList() {
		// A copy, so callers cannot change the list that clearCache works from.
		return new ArrayList<String>(downloadList);
	}
	public int getReqHeight() {
		return reqHeight;
	}
	public int getReqWidth() {
		return reqWidth;
	}
	public void setReqHeight(int reqHeight) {
		this.reqHeight = reqHeight;
	}
	public void setReqWidth(int reqWidth) {
		this.reqWidth = reqWidth;
	}

	private void saveImageToCache(String fileName, Drawable drawable) {
		File imageCacheFile = new File(context.getCacheDir(), fileName);
		try (FileOutputStream out = new FileOutputStream(imageCacheFile)) {
			((BitmapDrawable)drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 90, out);
			// The name is recorded only after the PNG has been written, so clearCache skips files
			// whose save failed.
			downloadList.add(fileName);
		} catch (Exception e) {
			e.printStackTrace();   
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// The superclass finalize runs first and cancels the download thread.
		clearCache();
	}
}
