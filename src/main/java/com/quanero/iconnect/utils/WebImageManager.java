package com.quanero.iconnect.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;

/**
 * Loads images from http URLs on a background thread into ImageViews or view backgrounds. Each
 * image is cached in a file named by the MD5 of its URL under the app cache directory, and a
 * cached file younger than the cache duration (zero or less: any age) is used without fetching.
 */
public class WebImageManager {
	private static final String THIS_FILE = "WebImageManager";
	public static final int T_IMAGE_VIEW = 0;
	public static final int T_BACKGROUND = 1;

	private ImageQueue imageQueue = new ImageQueue();
	/**
	 * One loader thread serves every request. It starts on the first queued image and runs until
	 * interrupted.
	 */
	private Thread imageLoaderThread = new Thread(new ImageQueueManager());
	private Handler mUiHandler = new Handler(Looper.getMainLooper());
	private long cacheDuration;
	private File cacheDir;

	public WebImageManager(Context context, long _cacheDuration) {
		cacheDuration = _cacheDuration;
		cacheDir = context.getCacheDir();
		// The cache directory is created before any file is written there.
		if (!cacheDir.exists()) { cacheDir.mkdirs(); }
		// One below normal priority keeps image loading from competing with the UI thread.
		imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
	}

	// --------------------------------------------------------------------------------------------------
	public void displayImage(String url, ImageView view, int defaultDrawableId) {
		// The tag records the URL this view last asked for. A late download for an older URL is
		// then not shown.
		view.setTag(url);
		// The cached file is read and decoded on the calling thread.
		Bitmap xBitmap = getCacheBitmap(url);
		if (xBitmap != null) {
			view.setImageBitmap(xBitmap);
		} else {
			// The placeholder shows until the download arrives.
			view.setImageResource(defaultDrawableId);
			queueImage(T_IMAGE_VIEW, url, view);
		}
	}

	// --------------------------------------------------------------------------------------------------
	public void backgroundImage(String url, View view, int defaultDrawableId) {
		view.setTag(url);
		Bitmap xBitmap = getCacheBitmap(url);
		if (xBitmap != null) {
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), xBitmap));
		} else {
			view.setBackgroundResource(defaultDrawableId);
			queueImage(T_BACKGROUND, url, view);
		}
	}

	// --------------------------------------------------------------------------------------------------
	private void queueImage(int nType, String url, View view) {
		// This view might have been used for other images, so its older requests are dropped.
		imageQueue.Clean(view);
		ImageRef imageRef = new ImageRef(nType, url, view);
		// push and notifyAll hold the stack's lock, the same one the loader waits on.
		synchronized (imageQueue.imageRefs) {
			imageQueue.imageRefs.push(imageRef);
			imageQueue.imageRefs.notifyAll();
		}
		// Synchronised so two callers can't both see NEW and call start twice, which would throw.
		synchronized (imageLoaderThread) {
			if (imageLoaderThread.getState() == Thread.State.NEW) {
				imageLoaderThread.start();
			}
		}
	}

	// --------------------------------------------------------------------------------------------------
	private File getCacheFile(String url) {
		return new File(cacheDir, MD5.encodeMD5(url));
	}

	// The cached image while it is fresh, else null
	private Bitmap getCacheBitmap(String url) {
		if (url == null) return null;
		File xFile = getCacheFile(url);
		if (!xFile.exists()) return null;
		// A file aged exactly cacheDuration is stale. With a duration of 60000 ms, a file 60000 ms
		// old is fetched again.
		if (cacheDuration > 0 && (System.currentTimeMillis() - xFile.lastModified()) >= cacheDuration) return null;
		return BitmapFactory.decodeFile(xFile.getPath());
	}

	// Fetches the image and stores it in the cache; null when it can't be had
	private Bitmap getBitmap(String url) {
		Bitmap bitmap = null;
		File xFile = getCacheFile(url);
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			// 10 s each for connecting and for reading.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			InputStream iStream = urlConnection.getInputStream();
			FileOutputStream oStream = new FileOutputStream(xFile);
			byte[] buffer = new byte[8192];
			int nRead;
			while ((nRead = iStream.read(buffer)) > 0) {
				oStream.write(buffer, 0, nRead);
			}
			oStream.close();
			iStream.close();
			bitmap = BitmapFactory.decodeFile(xFile.getPath());
			// A file that doesn't decode is deleted, so it is never taken later as a cached image.
			if (bitmap == null) xFile.delete();
		} catch (Exception e) {
			Log.v(THIS_FILE, "Exception while downloading image:" + e.toString() + ":" + url);
			// Any failure removes the file, including a partly written one.
			xFile.delete();
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}
		return bitmap;
	}

	// --------------------------------------------------------------------------------------------------
	private class ImageQueue {
		/**
		 * Both the queue and the loader lock on this stack's own monitor.
		 */
		private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

		public void Clean(View view) {
			synchronized (imageRefs) {
				// The index only advances when nothing was removed, so adjacent matches are all
				// dropped.
				for (int i = 0; i < imageRefs.size();) {
					// Compared by identity: only requests for this same view object.
					if (imageRefs.get(i).mView == view) {
						imageRefs.remove(i);
					} else {
						++i;
					}
				}
			}
		}
	}

	// --------------------------------------------------------------------------------------------------
	private class ImageRef {
		public int mType;
		public String mUrl;
		public View mView;

		public ImageRef(int nType, String url, View view) {
			mType = nType;
			mUrl = url;
			mView = view;
		}
	}

	// --------------------------------------------------------------------------------------------------
	// Loads queued images in the background
	private class ImageQueueManager implements Runnable {
		public void run() {
			try {
				while (true) {
					ImageRef imageToLoad;
					synchronized (imageQueue.imageRefs) {
						// The loop guards against waking while the stack is still empty.
						while (imageQueue.imageRefs.size() == 0) {
							imageQueue.imageRefs.wait();
						}
						// pop takes the newest request first, so the views asked for last load
						// first.
						imageToLoad = imageQueue.imageRefs.pop();
					}
					// The download runs outside the lock, so new requests can be queued meanwhile.
					Bitmap bmp = getBitmap(imageToLoad.mUrl);
					// A failed load leaves the placeholder in place.
					if (bmp != null) {
						// Views are touched only on the main thread.
						mUiHandler.post(new BitmapDisplayer(bmp, imageToLoad));
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	// --------------------------------------------------------------------------------------------------
	// Shows a loaded bitmap on the UI thread, unless the view has moved on to another url
	private class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageRef mImageRef;

		public BitmapDisplayer(Bitmap loadedBitmap, ImageRef imageRef) {
			bitmap = loadedBitmap;
			mImageRef = imageRef;
		}

		public void run() {
			View xView = mImageRef.mView;
			// Skips a view whose tag has moved to another URL since the request was queued.
			if (mImageRef.mUrl.equals(xView.getTag())) {
				if (mImageRef.mType == T_IMAGE_VIEW) {
					((ImageView) xView).setImageBitmap(bitmap);
				} else {
					xView.setBackgroundDrawable(new BitmapDrawable(xView.getResources(), bitmap));
				}
			}
		}
	}
}
