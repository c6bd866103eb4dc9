/*
 * Shows contact avatars in views. A caller sets a cached or locally held photo, or a default
 * resource, at once, and when a fresh fetch is due it pushes a request onto a stack. The stack is
 * served by this instance's single background thread, which starts on the first queued request.
 * That thread fetches avatar bytes through the XMPP service, records each key's outcome in a
 * shared synchronized map and posts a displayer to the view's activity UI thread. A view's tag
 * holds the key it currently wants, so results for a view that has since been reused for another
 * key are dropped.
 */
package com.quanero.iconnect.xmpp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.xmpp.aidl.IXmppFacade;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class xmppImageManager {
    private static final String THIS_FILE = "xmppImageManager";
    /**
     * Per-key fetch state read by UI callers and written by the loader thread: the time of the
     * last failed fetch, or -1 once a fetch succeeded.
     */
    private Map<String, AvatarTime> imageMap = Collections.synchronizedMap(new HashMap<String, AvatarTime>());
    /**
     * Pending requests as a stack, so the most recently requested view is served first.
     */
    private ImageQueue imageQueue = new ImageQueue();
    /**
     * A Thread can be started only once, so queueImage starts it only while its state is still
     * NEW.
     */
    private Thread imageLoaderThread = new Thread(new ImageQueueManager());
    private long cacheDuration;
    private DateFormat mDateFormatter;
    /**
     * T_IMAGE_VIEW makes the displayer call setImageBitmap on an ImageView, and T_BACKGROUND sets
     * the view's background drawable.
     */
    public static final int T_IMAGE_VIEW = 0;
    public static final int T_BACKGROUND = 1;

    public xmppImageManager(final Context context, final long _cacheDuration) {
        // Make background thread low priority, to avoid affecting UI
        // performance
        cacheDuration = _cacheDuration;
        mDateFormatter = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    }

    // --------------------------------------------------------------------------------------------------
    public void displayImage(String url, ImageView view, int defaultDrawableId) {
        Bitmap xBitmap = null;
        boolean isCheck = false;
        boolean isCache = false;
        // A known key takes its decisions from its AvatarTime; an unknown key is fetched only
        // while connected and never counts as cached.
        if (imageMap.containsKey(url)) {
            isCheck = imageMap.get(url).isCheckAvatar();
            isCache = imageMap.get(url).isCacheAvatar();
        } else if (xAppMgr.isXmppConnected()) {
            isCheck = true;
        }
        // When a fetch is queued, nothing is read from the avatar cache here, so the contact photo
        // or the default shows until the loader's result replaces it, provided the tag still
        // matches.
        if (isCheck) {
            view.setTag(url);
            queueImage(T_IMAGE_VIEW, url, view, defaultDrawableId);
            Log.v(THIS_FILE, "queueImage:" + url);
        } else if (isCache) {
            // isCache holds only after an earlier successful fetch set the time to -1.
            xBitmap = xAppMgr.getAvatar(url, false);
        }
        if (xBitmap == null) {
            xBitmap = xAppMgr.getContactPhoto(url, false, null);
        }
        if (xBitmap != null) {
            view.setImageBitmap(xBitmap);
        } else {
            view.setImageResource(defaultDrawableId);
        }
    }

    // --------------------------------------------------------------------------------------------------
    public void backgroundImage(String url, View view, int defaultDrawableId) {
        Bitmap xBitmap = null;
        // Unlike displayImage, an unknown key is queued whether or not XMPP is connected, and the
        // avatar cache is not consulted, so the contact photo or the default is what gets set
        // right away.
        boolean isCheck = true;
        if (imageMap.containsKey(url)) {
            isCheck = imageMap.get(url).isCheckAvatar();
        }
        if (isCheck) {
            view.setTag(url);
            queueImage(T_BACKGROUND, url, view, defaultDrawableId);
        }
        if (xBitmap == null) {
            xBitmap = xAppMgr.getContactPhoto(url, false, null);
        }
        if (xBitmap != null) {
            view.setBackgroundDrawable(new BitmapDrawable(xBitmap));
        } else {
            view.setBackgroundResource(defaultDrawableId);
        }
    }

    // --------------------------------------------------------------------------------------------------
    private void queueImage(int nType, String url, View view, int defaultDrawableId) {
        // This ImageView might have been used for other images, so we clear
        // the queue of old tasks before starting.
        imageQueue.Clean(view);
        // Clean runs first so the stack holds at most one request per view, the newest.
        ImageRef imageRef = new ImageRef(nType, url, view, defaultDrawableId);
        // notifyAll needs the stack's monitor, and pushing under the same lock lets the loader's
        // size check and wait see the new entry.
        synchronized (imageQueue.imageRefs) {
            imageQueue.imageRefs.push(imageRef);
            imageQueue.imageRefs.notifyAll();
        }
        // Start thread if it's not started yet
        if (imageLoaderThread.getState() == Thread.State.NEW) {
            imageLoaderThread.start();
        }
    }

    // --------------------------------------------------------------------------------------------------
    private Bitmap getBitmap(final String cCode) {
        Bitmap bitmap = null;
        try {
            String avatarID = null;
            if (xAppMgr.isXmppConnected()) {
                if (cCode.equalsIgnoreCase("me")) {
                    if (xAppMgr.mWxUserID != null)
                        avatarID = xAppMgr.mWxUserID.replaceAll("[^0-9]", "");
                } else
                    avatarID = cCode.replaceAll("[^0-9]", "");
                IXmppFacade xXmppFacade = xAppMgr.getXmppService();
                if (avatarID != null && xXmppFacade != null) {
                    String userJID = avatarID + "@iconnect";
                    try {
                        final byte[] imageData = xXmppFacade.getUserAvatar(
                                avatarID, userJID);
                        if (imageData != null) {
                            bitmap = BitmapFactory.decodeByteArray(imageData,
                                    0, imageData.length);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (final Exception ex) {
            bitmap = null;
            ex.printStackTrace();
        }
        return bitmap;
    }

    // --------------------------------------------------------------------------------------------------
    private class AvatarTime {
        public long mLastAvatarTime = 0;

        /**
         * A fetch is due when none was made yet (0) or the last failure is older than ten minutes
         * (600000 ms), and only while connected. E.g. a failure at time t is retried only after t
         * + 600000; after a success (-1) none is due again.
         */
        public boolean isCheckAvatar() {
            long currentTime = System.currentTimeMillis();
            boolean checkAvatar = false;
            if ((mLastAvatarTime == 0)
                    || ((mLastAvatarTime > 0) && ((mLastAvatarTime + 10 * 60 * 1000) < currentTime))) {
                if (xAppMgr.isXmppConnected())
                    checkAvatar = true;
            }
            return checkAvatar;
        }

        public boolean isCacheAvatar() {
            return (mLastAvatarTime == -1);
        }

        public void setTime(long timeNow) {
            mLastAvatarTime = timeNow;
        }

    }

    // --------------------------------------------------------------------------------------------------
    private class ImageQueue {
        private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

        /**
         * The index advances only when nothing was removed, because remove shifts later items down
         * onto the same index.
         */
        public void Clean(View view) {
            synchronized (imageRefs) {
                for (int i = 0; i < imageRefs.size();) {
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
        public int defDrawableId;

        public ImageRef(int nType, String url, View view, int defaultDrawableId) {
            mType = nType;
            mUrl = url;
            mView = view;
            defDrawableId = defaultDrawableId;
        }
    }

    // --------------------------------------------------------------------------------------------------
    // Loads queued avatars in the background
    private class ImageQueueManager implements Runnable {
        /**
         * The thread blocks on the stack's monitor while it is empty and processes one request per
         * pass.
         */
        public synchronized void run() {
            try {
                while (true)
                // thread waits until there are images in the
                // queue to be retrieved
                {
                    // Size is read under the lock, so a view queued before the wait is not missed;
                    // the checks below cover a wake-up with nothing left to pop.
                    synchronized (imageQueue.imageRefs) {
                        // A single wait is enough, because the checks below handle a wake-up that
                        // finds nothing to pop.
                        if (imageQueue.imageRefs.size() == 0) {
                            imageQueue.imageRefs.wait();
                        }
                    }

                    // When we have images to be loaded
                    if (imageQueue.imageRefs.size() != 0) {
                        ImageRef imageToLoad;

                        synchronized (imageQueue.imageRefs) {
                            // Another size change may have emptied the stack since the unlocked
                            // check, so emptiness is tested again under the lock before pop.
                            if (imageQueue.imageRefs.isEmpty()) continue;
                            imageToLoad = imageQueue.imageRefs.pop();
                        }

                        // The fetch runs outside the lock so UI callers can keep queuing while it
                        // blocks.
                        Bitmap bmp = getBitmap(imageToLoad.mUrl);
                        String cCode = (String) imageToLoad.mView.getTag();
                        // If the view's tag changed while fetching, the view now wants another
                        // key, so neither the map nor the view is updated.
                        if (cCode != null && cCode.equals(imageToLoad.mUrl)) {
                            AvatarTime xTime;
                            if (imageMap.containsKey(imageToLoad.mUrl))
                                xTime = imageMap.get(imageToLoad.mUrl);
                            else {
                                xTime = new AvatarTime();
                                imageMap.put(imageToLoad.mUrl, xTime);
                            }

                            if (xTime != null) {

                                // A failure stores the current time, which starts the ten-minute
                                // back-off; a success stores -1, so later calls read the avatar
                                // cache instead of fetching.
                                if (bmp == null) {
                                    xTime.setTime(System.currentTimeMillis());
                                    Log.v(THIS_FILE, "MarkNo:" + imageToLoad.mUrl);
                                } else
                                    xTime.setTime(-1);
                            }
                            if (bmp != null) {
                                // Views may only be changed on the UI thread, so the bitmap is
                                // handed to the activity that owns the view.
                                BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
                                        imageToLoad.mType, bmp, imageToLoad.mUrl,
                                        imageToLoad.mView, imageToLoad.defDrawableId);
                                ((Activity) imageToLoad.mView.getContext())
                                        .runOnUiThread(bmpDisplayer);
                            }
                        }
                    }
                    // An interrupt ends the loop here, or through InterruptedException if it
                    // arrives during wait.
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    // --------------------------------------------------------------------------------------------------
    // Used to display bitmap in the UI thread
    private class BitmapDisplayer implements Runnable {
        int mType;
        Bitmap bitmap;
        int defDrawableId;
        String mCode;
        View mView;

        public BitmapDisplayer(int nType, Bitmap loadedBitmap, String cCode,
                               View targetView, int defaultDrawableId) {
            mType = nType;
            bitmap = loadedBitmap;
            mCode = cCode;
            mView = targetView;
            defDrawableId = defaultDrawableId;
        }

        public synchronized void run() {
            try {
                // Display bitmap
                String cCode = (String) mView.getTag();
                // The tag is checked again because the view may have been reassigned between
                // posting and running on the UI thread.
                if (cCode != null && cCode.equals(mCode)) {
                    if (mType == T_IMAGE_VIEW) {
                        ImageView imageView = (ImageView) mView;
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    } else {
                        if (bitmap != null) {
                            mView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
