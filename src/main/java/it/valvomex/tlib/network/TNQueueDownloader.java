/*
 * Runs downloads one at a time on a dedicated looper thread and reports each result to a delegate
 * on the activity's UI thread. The constructor starts DownloadThread and blocks on the shared lock
 * until that thread has created its handler; appendDownload then posts a message carrying the URL
 * to the handler, whose handleMessage calls the subclass's doDownload and posts onDownloadSuccess
 * or onDownloadFailed through runOnUiThread. cancel drops pending messages and asks the looper to
 * quit.
 */
package it.valvomex.tlib.network;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class TNQueueDownloader<V> {
	public static final String TAG = "TCQueueDownloader";
	private DownloadThread<V> downloadThread;
	protected TNQueueDownloaderDelegate<V> delegate;
	/**
	 * Used to run delegate callbacks on the UI thread.
	 */
	protected Activity context;
	/**
	 * Shared with DownloadThread: the constructor waits on it and the thread notifies it once its
	 * handler exists.
	 */
	protected Object lock = new Object();

	public interface TNQueueDownloaderDelegate<V> {
		public void onDownloadSuccess(String key, V result);
		public void onDownloadFailed(String key, Exception e);
	}

	public TNQueueDownloader(Activity context) {
		this(context, null);
	}

	public TNQueueDownloader(Activity context, TNQueueDownloaderDelegate<V> delegate) {
		this.context = context;
		setDelegate(delegate);

		// Attende che il thread abbia creato il proprio handler
		synchronized (lock) {
			downloadThread = new DownloadThread<V>(this);
			try {
				downloadThread.start();
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void appendDownload(String url) {
		Message message;
		Bundle messageData;

		messageData = new Bundle();
		messageData.putString("url", url);

		// The message's what stays 0, which is the value cancel() removes.
		message = Message.obtain(downloadThread.getHandler());
		message.setData(messageData);

		// Messages are handled in order, one at a time, on the download thread.
		downloadThread.getHandler().sendMessage(message);
	}

	/**
	 * Rimuove i download in coda e ferma il thread di download
	 */
	public void cancel() {
		// Removes every queued download that has not started yet.
		downloadThread.getHandler().removeMessages(0);
		// The quit is posted after the removal, so a download already running finishes first.
		downloadThread.requestStop();
	}

	/**
	 * Called on the download thread; an exception thrown here reaches the delegate's
	 * onDownloadFailed.
	 */
	public abstract V doDownload(String url) throws IOException;

	public TNQueueDownloaderDelegate<V> getDelegate() {
		return delegate;
	}

	public void setDelegate(TNQueueDownloaderDelegate<V> delegate) {
		this.delegate = delegate;
	}

	/**
	 * A downloader dropped without cancel() stops its thread when it is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		cancel();
	}

	private static class DownloadImageHandler<V> extends Handler {
		private static final String TAG = "DownloadImageHandler";
		private WeakReference<TNQueueDownloader<V>> weakOuter;

		public DownloadImageHandler(TNQueueDownloader<V> outer) {
			weakOuter = new WeakReference<TNQueueDownloader<V>>(outer);
		}

		@Override
		public void handleMessage(Message message) {
			final String url = message.getData().getString("url");
			// Each download's own result, so the UI thread reports it under its own URL.
			final V downloaded;

			try {
				// Runs on the download thread and blocks the next queued URL until it returns.
				downloaded = weakOuter.get().doDownload(url);
			} catch (final Exception e) {
					// The delegate is read when the runnable runs on the UI thread, so a delegate
					// cleared in between gets no call.
					weakOuter.get().context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(weakOuter.get().delegate != null) {
								weakOuter.get().delegate.onDownloadFailed(url, e);
							}
						}
					});
					return;
			}

			weakOuter.get().context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(weakOuter.get().delegate != null) {
						weakOuter.get().delegate.onDownloadSuccess(url, downloaded);
					}
				}
			});
		}
	}

	/**
	 * Holds its downloader weakly, as the handler does, so that the running thread does not keep
	 * the downloader from being collected.
	 */
	private static class DownloadThread<V> extends Thread {
		private DownloadImageHandler<V> handler;
		private final Object lock;
		private final WeakReference<TNQueueDownloader<V>> weakOuter;

		public DownloadThread(TNQueueDownloader<V> outer) {
			lock = outer.lock;
			weakOuter = new WeakReference<TNQueueDownloader<V>>(outer);
		}

		public synchronized DownloadImageHandler<V> getHandler() {
			return handler;
		}

		/**
		 * Quitting through a posted runnable lets Looper.myLooper() run on the download thread,
		 * where it returns that thread's looper.
		 */
		public synchronized void requestStop(){
			handler.post(new Runnable() {
				@Override
				public void run() {
					Looper.myLooper().quit();
				}
			});
		}

		@Override
		public void run() {
			try {
				// The looper must exist before the handler is created, because the handler binds
				// to the current thread's looper.
				Looper.prepare();

				synchronized (lock) {
					handler = new DownloadImageHandler<V>(weakOuter.get());
					// Wakes the constructor waiting on the same lock.
					lock.notifyAll();
				}

				// Blocks here handling messages until the looper quits.
				Looper.loop();
			} catch (Throwable t) {
				// Any error that escapes the loop ends the thread with a log entry.
				Log.e(TAG, "DownloadThread halted due to an error", t);
			}
		}
	}
}
