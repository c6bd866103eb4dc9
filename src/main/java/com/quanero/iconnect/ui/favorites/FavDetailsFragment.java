/*
 * Shows one contact's name, photo and phone numbers, and lets the user dial a number from its row.
 * On each resume, updateData refreshes the views and loader 0 is restarted. onCreateLoader reads
 * the contact id and name from the fragment arguments, sets the action bar title and builds a
 * FavDetailLoader, which queries the phone rows off the main thread. onLoadFinished hands that
 * cursor to the shared FavDetailAdapter and refreshes the views again. The adapter stores each
 * row's number in view tags, which the click listeners read when dialing.
 */
package com.quanero.iconnect.ui.favorites;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.contacts.ContactsWrapper;
import com.quanero.iconnect.utils.contacts.xContactMgr;

public class FavDetailsFragment extends SherlockFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private final static String THIS_FILE = "FavDetailsFragment";

    // Parent view...
    private OnQuitListener quitListener;

    /**
     * Stores the host's callback; the fragment keeps only this one reference, so a later call
     * replaces it.
     */
    public void setOnQuitListener(OnQuitListener l) {
        quitListener = l;
    }

    // UI Adapter Binder
    private FavDetailAdapter mAdapter;

    /**
     * Argument keys; onCreateLoader reads the id and name with getLong and getString, so a missing
     * id comes back as 0 and a missing name as null.
     */
    public final static String EXTRA_CONTACT_ID = "CONTACT_ID";
    public final static String EXTRA_CONTACT_INFO = "CONTACT_INFO";
    public final static String EXTRA_CONTACT_NAME = "CONTACT_NAME";

    // ContactId & Name
    private long mContactId;
    private String mContactName;


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs before the loader is created, so on the first resume mContactName is still
        // null and mContactId is still the field default 0.
        updateData();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fav_detail, container, false);
    }

    /**
     * Safe to call before the view exists: it returns early, and each widget lookup is
     * null-checked, so a layout without one of them is tolerated.
     */
    public void updateData() {
        View mainView = getView();
        if (mainView == null) {
            return;
        }

        // title
        TextView text = (TextView) mainView.findViewById(R.id.name);
        if (text != null)
            text.setText(mContactName);

        // List
        ListView listView = (ListView) mainView.findViewById(R.id.listView);
        if (listView != null)
            attachAdapter(listView);

        // Photo
        ImageView photoView = (ImageView) mainView.findViewById(R.id.contact_photo);
        if (photoView != null)
            if (mContactId >= 0)
                xContactMgr.updatePhoto(mContactId, photoView);
    }

    /**
     * The adapter is created once with no cursor and reused, so repeated updateData calls keep the
     * cursor already swapped into it.
     */
    private void attachAdapter(ListView listView) {
        if (mAdapter == null) {
            mAdapter = new FavDetailAdapter(this, null);
        }
        listView.setAdapter(mAdapter);
    }

    /**
     * Caches the last delivered cursor so a restart can redeliver it without querying again, and
     * closes cursors that will not be delivered.
     */
    public static class FavDetailLoader extends AsyncTaskLoader<Cursor> {
        private Cursor currentResult;

        public long mContactId = -1;

        public FavDetailLoader(Context context, long contactId) {
            super(context);
            this.mContactId = contactId;

        }

        @Override
        public Cursor loadInBackground() {
            Cursor xCursor = null;

            try {
                // Any exception is caught and logged, so a failed query yields a null cursor and
                // an empty list rather than a crash.
                xCursor = ContactsWrapper.getInstance().getPhoneByContactID(getContext(), mContactId, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return xCursor;
        }

        public void deliverResult(Cursor c) {
            // After a reset the cached cursor is no longer shown, so it is closed before being
            // replaced.
            if (isReset() && (currentResult != null)) {
                onReleaseResources(currentResult);
            }
            currentResult = c;

            // While stopped the result is only cached; onStartLoading delivers it later.
            if (isStarted()) {
                super.deliverResult(c);
            }
        }

        protected void onStartLoading() {
            // Reuses the cached cursor unless a content change was flagged; otherwise, or on first
            // start, it runs a fresh query.
            if (currentResult != null && !takeContentChanged()) {
                deliverResult(currentResult);
            } else {
                forceLoad();
            }
        }

        protected void onStopLoading() {
            cancelLoad();
        }

        public void onCanceled(Cursor c) {
            super.onCanceled(c);
            // A cursor from a cancelled load never reaches the adapter, so it is closed here.
            onReleaseResources(c);
        }

        protected void onReset() {
            super.onReset();
            onStopLoading();
            // Closes and drops the cache so the next start always queries again.
            if (currentResult != null) {
                onReleaseResources(currentResult);
                currentResult = null;
            }
        }

        protected void onReleaseResources(Cursor c) {
            if (c != null) {
                c.close();
            }
        }
    }

    //
    // Loader
    //
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        mContactId = getArguments().getLong(EXTRA_CONTACT_ID);
        mContactName = getArguments().getString(EXTRA_CONTACT_NAME);

        // Label
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(mContactName);

        // The loader gets the activity as its context and a copy of the id, so later changes to
        // mContactId do not affect a running load.
        return new FavDetailLoader(getActivity(), mContactId);
    }

    private boolean placeCall(Cursor c) {
        return false;
    }


    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        changeCursor(data);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null empties the list once the loader's data is gone.
        changeCursor(null);
    }

    public void changeCursor(Cursor c) {
        if (mAdapter != null) {
            mAdapter.changeCursor(c);
        }
        // Refreshes the title and photo too, since mContactId and mContactName may have been set
        // by onCreateLoader after the last refresh.
        updateData();
    }

    /**
     * Click on a item
     */
    public synchronized void onListItemClick(ListView l, View v, int position, long id) {

        if (mAdapter != null) {
            // getItem returns the adapter's cursor moved to the clicked row.
            placeCall((Cursor) mAdapter.getItem(position));
        }
    }

    private final View.OnClickListener mPrimaryActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String toCall = (String) view.getTag();


            if (TextUtils.isEmpty(toCall)) {
                return;
            }


        }
    };


    private final View.OnClickListener mSecondaryActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The number comes from the tag that bindView copied onto the secondary icon.
            String toCall = (String) view.getTag();
            xAppMgr.doCallout(getActivity(), toCall);
        }
    };


    public static interface OnQuitListener {
        public void onShowCallLog(long[] contactIds);

        public void onQuit();
    }

    public static class FavDetailAdapter extends ResourceCursorAdapter {

        private final FavDetailsFragment fragment;
        public FavDetailAdapter(FavDetailsFragment aFragment, Cursor c) {
            // Flag 0 turns off auto-requery; new data arrives only through changeCursor.
            super(aFragment.getActivity(), R.layout.fav_detail_list_item, c, 0);

            fragment = aFragment;

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Columns are looked up by the Phone.NUMBER and Phone.TYPE names, so the query cursor
            // must include both.
            String value = cursor
                    .getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            int nPhoneType = cursor
                    .getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            // Converts the numeric phone type into its localized label, passing an empty string as
            // the custom label.
            String typeLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                    nPhoneType, "");


            TextView tv = (TextView) view.findViewById(R.id.number);

            TextView subName = (TextView) view.findViewById(R.id.call_type);

            // Store phone number of the entry (will be used when selecting an action)
            view.setTag(value);

            // Display
            tv.setText(value);
            subName.setText(typeLabel);

            // Actions
            view.setOnClickListener(fragment.mPrimaryActionListener);
            View v = view.findViewById(R.id.secondary_action_icon);
            // Copies the number onto the icon so its own click handler can read it without the
            // parent row.
            v.setTag(view.getTag());
            v.setOnClickListener(fragment.mSecondaryActionListener);
        }

    }

}
