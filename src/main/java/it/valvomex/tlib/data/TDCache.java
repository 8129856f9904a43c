package it.valvomex.tlib.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import it.valvomex.tlib.core.L;
import it.valvomex.tlib.core.TCUtils;
import it.valvomex.tlib.graphics.TGImageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Data cache / persistence.
 * 
 * Contains data as arrays of bytes (if possible).
 * Everything is downloaded and saved in the internal cache dir.
 */
public class TDCache {	
	
	private static final String TAG = "TDCache";

	/**
	 * Interface definition for callbacks invoked when an asynchronous
	 * operation is completed.
	 */
	public interface AsyncCompleteListener {

		/**
		 * Notify the completion of the task
		 * @param result the result of the operation
		 * @param key the key which identifies the data
		 */
		void onComplete(Object result, String key);
	}

	/**
	 * A downloader that fetches url contents.
	 */
	public class DownloaderTask {

		private String key;
		private Object result;
		private AsyncCompleteListener asyncCompleteListener;

		// Executor to run downloads
		private final ExecutorService executorService = Executors.newSingleThreadExecutor();
		// Handler to take the Result off the background thread
		private final Handler mainHandler = new Handler(Looper.getMainLooper());

		public DownloaderTask(AsyncCompleteListener asyncCompleteListener) {
			this.asyncCompleteListener = asyncCompleteListener;
		}

		/**
		 * Downloads the given url in background and delivers the result on the main thread
		 */
		public AsyncTask<Void, Void, TDDataParser> execute(String url) {
			executorService.execute(() -> {
				Object result = doInBackground(url);
				mainHandler.post(() -> onPostExecute(result));
			});
			// The thread ends once this one download is done.
			executorService.shutdown();

			// Always returns null. Callers get the data only through the listener or getResult.
			return null;
		}

		public Object getResult() {
			return result;
		}

		protected Object doInBackground(String... args) {
			byte[] data = null;
			try {
				key = args[0];
				URL url = new URL(key);
				try (InputStream is = (InputStream) url.getContent()) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					byte[] buffer = new byte[512]; // this is a buffer
					int readCounter;
					while((readCounter = is.read(buffer)) != -1){
						// Adds to the enclosing cache's counter from the background thread without
						// holding the cache's lock.
						cacheSize += readCounter;
						output.write(buffer, 0, readCounter);
					}
					data = output.toByteArray();
					output.close();
				}
			} catch (IOException e) {}

			return data;
		}

		protected void onPostExecute(Object result) {
			this.result = result;

			// On failure the listener is never called.
			if (null == result) return;

			persist(result, key);
			if (asyncCompleteListener != null) asyncCompleteListener.onComplete(result, key);
		}
	}
	/**
	 * the buffer size used for I/O operations
	 */
	public static final int IO_BUFFER_SIZE = 8 * 1024;

	public Context context;

	private LinkedHashMap<String, Object> cache;

	private long cacheSize = 0;
	private long cacheSizeLimit = 2*1024*1024; 

	private HashMap<String, String> persistentMap;

	/**
	 * Create a data cache
	 * @param context the application context
	 */
	public TDCache(Context context) {
		this.context = context;

		cache = new LinkedHashMap<String, Object>();

		// init persistent map
		File persistentFile = new File(this.context.getCacheDir(), "persistentMap");

		if(persistentFile.exists()) {
			// deserialize persistent map
			Object savedObject = readObjectFromFile(persistentFile);
			// A file of a different type leaves persistentMap null, and the check below replaces
			// it.
			if(savedObject instanceof HashMap<?, ?>) {
				persistentMap = (HashMap<String, String>) savedObject;
			}
		} else {
			persistentMap = new HashMap<String, String>();
		}
		// unreadable persistent map file: start with an empty map
		if (persistentMap == null) {
			persistentMap = new HashMap<String, String>();
		}
	}

	/**
	 * Clear memory cache
	 */
	public void clearMemoryCache() {
		cache.clear();
		cacheSize = 0;
	}

	/**
	 * Clear all persistent data
	 */
	public void clearPersistentCache() {
		clearMemoryCache();
		persistentMap.clear();
		TCUtils.removeDirectory(context.getCacheDir());
	}

	public long getCacheSize() {
		return cacheSize;
	}

	public long getCacheSizeLimit() {
		return cacheSizeLimit;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Get the object identified by key.
	 * <p>
	 * If the object with key is not available locally, it is downloaded synchronously.
	 * Local persistent data is stored in {@link Context}.getCacheDir
	 * @param key
	 * @return object 
	 * @throws IOException 
	 */
	public Object getObject(String key) throws IOException {
		return getObject(key, null);
	}

	/**
	 * Get the object identified by key.
	 * <p>
	 * If the object with key is not available locally and a listener is given, null is returned
	 * and the listener will be notified when the download completes.
	 * Local persistent data is stored in {@link Context}.getCacheDir
	 * @param key
	 * @param asyncCompleteListener listener notified when the background download completes, or null
	 * @return object 
	 * @throws IOException 
	 */
	public synchronized Object getObject(String key, AsyncCompleteListener asyncCompleteListener) throws IOException {
		// The whole memory cache is dropped at once when the limit is reached; it does not evict
		// entry by entry.
		if (cacheSize >= cacheSizeLimit) clearMemoryCache();
		// Try to get data from memory first
		if(cache.containsKey(key)) {
			return cache.get(key);
		}

		Object result = null;
		File cacheDir = context.getCacheDir();
		if(persistentMap.containsKey(key)) {
			File cachedFile = new File(cacheDir, persistentMap.get(key));
			// Counts the file's on-disk size against the memory limit, whether or not the read
			// succeeds.
			cacheSize += cachedFile.length();
			result = readObjectFromFile(cachedFile);
		}

		if (null == result) {
			if (null == asyncCompleteListener) {
				result = loadData(key);
			} else {
				DownloaderTask task = new DownloaderTask(asyncCompleteListener);
				task.execute(key);
				// An asynchronous miss returns null at once; the data arrives through the
				// listener.
				return null;
			}
		} else {
			// Even a hit from disk is written again under a new random file name, so each disk hit
			// adds another file and the old one stays.
			persist(result, key);
		}

		return result;
	}

	/**
	 * Get the object identified by an url.
	 * <p>
	 * Local persistent data is stored in {@link Context}.getCacheDir
	 * @param url
	 * @return an instance of object
	 * @throws IOException 
	 */
	public Object getObject(Uri url) throws IOException {
		return getObject(url, null);
	}

	/**
	 * Get the object identified by an url.
	 * <p>
	 * Local persistent data is stored in {@link Context}.getCacheDir
	 * @param url
	 * @return an instance of object
	 * @throws IOException 
	 */
	public Object getObject(Uri url, AsyncCompleteListener asyncCompleteListener) throws IOException {
		return getObject(url.toString(), asyncCompleteListener);
	}

	public Bitmap getObjectAsBitmap(final String key, final int reqWidth, final int reqHeight, final AsyncCompleteListener async) {
		if (null == async) {
			File bitmapFile = getBitmap(context, key);
			if (bitmapFile == null) return null;

			return TGImageUtils.decodeSampledBitmapFromFile(bitmapFile.toString(), reqWidth, reqHeight);
		}

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				File bitmapFile = getBitmap(context, key);
				if (bitmapFile == null) return null;

				return TGImageUtils.decodeSampledBitmapFromFile(bitmapFile.toString(), reqWidth, reqHeight);
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				async.onComplete(result, key);
			};
		}.execute();

		return null;
	}

	public Drawable getObjectAsDrawable(String key) {
		return getObjectAsDrawable(key, null);
	}

	public Drawable getObjectAsDrawable(String key, AsyncCompleteListener asyncListener) {

		Object data;
		try {
			data = getObject(key, asyncListener);
		}
		catch (IOException e) {
			return null;
		}
		if (null == data) return null;

		// Assumes the cached object is a byte array; any other cached type throws
		// ClassCastException.
		ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) data);
		Drawable d = Drawable.createFromStream(bais, key);
		try {
			bais.close();
		} catch (IOException e) {e.printStackTrace(); return null;}

		return d;
	}

	/**
	 * Remove the given object from memory. This will not delete any local persistent data.
	 * @param key
	 */
	public void removeObjectFromMemoryCache(String key) {
		cache.remove(key);
	}

	/**
	 * @param cacheSizeLimit the maximum size of memory cache in bytes 
	 */
	public void setCacheSizeLimit(long cacheSizeLimit) {
		this.cacheSizeLimit = cacheSizeLimit;
	}

	//---------------------------------------------- privates ----------------------------------------------

	private File getBitmap(Context context, String key) {

		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;

		File cacheDir = context.getCacheDir();
		// The random salt gives each new download its own file name, so the same key can land in a
		// different file each time.
		String salt = new Random().nextInt(1000000) + "";
		String persistentFileName = md5String((key + salt).getBytes());

		// check if there's a persistent file; raw image files are kept under their own key, apart
		// from the serialized objects that getObject saves for the same URL
		final String bitmapKey = "bitmap:" + key;
		synchronized (this) {
			if (persistentMap.containsKey(bitmapKey)) {
				L.d(TAG, "downloadBitmap - found in fs - " + key);
				return new File(cacheDir, persistentMap.get(bitmapKey));
			}
		}

		File persistentFile = new File(cacheDir, persistentFileName);
		L.d(TAG, "downloadBitmap - downloading - " + key);

		try {
			URL url = new URL(key);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
			out = new BufferedOutputStream(new FileOutputStream(persistentFile), IO_BUFFER_SIZE);

			for (int b; (b = in.read()) != -1;) {
				out.write(b);
			}

			// This map change is not serialized here, so it is lost on restart unless a later
			// persist call writes the map.
			synchronized (this) {
				persistentMap.put(bitmapKey, persistentFileName);
			}

			return persistentFile;
		} catch (final IOException e) {
			L.e(TAG, "Error in downloadBitmap - " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					L.e(TAG, "Error in downloadBitmap - " + e);
				}
			}
		}
		return null;
	}

	private byte[] loadData(String key) {
		byte[] data = null;

		try {
			URL url = new URL(key);
			try (InputStream is = (InputStream) url.getContent()) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buffer = new byte[512]; // this is a buffer
				int readCounter;
				while((readCounter = is.read(buffer)) != -1) {
					output.write(buffer, 0, readCounter);
				}

				data = output.toByteArray();
				output.close();
			}
		} catch (IOException e) {
			return null;
		}

		if (null == data) return null;

		// persist data
		persist(data, key);

		return data;
	}

	private String md5String(byte[] toCalculateDigest) {
		MessageDigest mdigest;
		try {
			mdigest = MessageDigest.getInstance("MD5");

			//Resets the computation
			mdigest.reset();

			mdigest.update(toCalculateDigest);

			//md5 computed. Length is always 16.
			byte[] digestResult = mdigest.digest();

			//convert digestResult to Hexadecimal 
			StringBuffer sb = new StringBuffer();
			for (byte b : digestResult) {
				// Bytes below 0x10 give a single hex digit, so the name can be shorter than 32
				// characters.
				sb.append(Integer.toHexString(b & 0xff));
			}

			return sb.toString();

		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	private synchronized void persist(Object result, String key) {
		// Only logs, then carries on and writes a null object and caches it under the key.
		if(null == result) {
			Log.e(TAG, "unable to persist null data");
		}

		// write data to file
		String salt = new Random().nextInt(1000000) + "";
		String persistentFileName = md5String((key + salt).getBytes());

		File cacheDir = context.getCacheDir();
		// The map is updated and saved only after the data file is written, so a saved map never
		// names a file whose write failed.
		if(writeObjectToFile(result, new File(cacheDir, persistentFileName))) {
			// update persistent map
			persistentMap.put(key, persistentFileName);
			// serialize persistent map
			persistCache();
		}

		// put in cache
		cache.put(key, result);			
	}

	private void persistCache() {
		// Rewrites the whole key-to-file map on every persist.
		writeObjectToFile(persistentMap, new File(context.getCacheDir(), "persistentMap"));
	}

	private Object readObjectFromFile(File file) {
		if(!file.exists()) {
			return null;
		}
		Object object = null;
		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			ObjectInputStream inputStream = new ObjectInputStream(fileInputStream);
			object = inputStream.readObject();
			inputStream.close();
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
		return object;
	}

	private boolean writeObjectToFile(Object object, File file) {		
		L.d(TAG, "persistentFileName " + file);
		try (FileOutputStream fout = new FileOutputStream(file)) {
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			oos.writeObject(object);
			oos.close();
			L.d(TAG, "persisted");
		} catch (IOException e) {
			return false;
		}

		return true;
	}

}
