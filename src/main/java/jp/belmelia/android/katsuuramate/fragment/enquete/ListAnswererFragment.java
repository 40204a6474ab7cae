/*
 * Lists the users who answered one survey choice, with the choice's title in the navigation bar.
 * onActivityCreated starts loader 0 over the answerer-by-choice URI with the fragment's arguments.
 * Separately, it runs a one-off AsyncQueryHandler query for the choice title. The loaded cursor is
 * wrapped in a private CursorAdapter that shows each answerer's user_name in a single-line row.
 * Both queries take the choice id from the ENQUETE_CHOICE_ID argument.
 */
package jp.belmelia.android.katsuuramate.fragment.enquete;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class ListAnswererFragment extends BaseListFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ListAnswererFragment.class.getSimpleName();

    /**
     * Kept as a field so that the asynchronous title query can set the title once it returns.
     */
    private NavigationBar mNavigationBar;

    @Override
    public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enquete_answerer, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mNavigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar);
        mNavigationBar.showBackButton(this);

        this.getLoaderManager().restartLoader(0, this.getArguments(), this);

        // The title query runs independently of the loader, and whichever finishes first fills its
        // own part of the screen.
        showChoiceTitle(getChoiceId());
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.navigationBarBackIcon:
                popBackStack();
                break;
            case R.id.navigationBarLeftButton:
                popBackStack();
                break;
        }
    }

    private int getChoiceId() {
        Bundle bundle = this.getArguments();
        // Bundle.getInt returns 0 when ENQUETE_CHOICE_ID is absent, so a missing id queries choice
        // 0.
        return bundle.getInt("ENQUETE_CHOICE_ID");
    }

    private void showChoiceTitle(int choiceId) {
        String[] choicesQueryArg = new String[]{String.valueOf(choiceId)};
        new AsyncQueryHandler(this.getActivity().getContentResolver()){
            @Override
            protected void  onQueryComplete  (int token, Object cookie, Cursor cursor)
            {
                super.onQueryComplete(token, cookie, cursor);
                // A null cursor leaves nothing to read or close.
                if(cursor == null) return;

                // Only the first row's title is used; when no row matches, the title is left
                // unchanged.
                if(cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    mNavigationBar.setTitleText(title);
                }

                // The cursor passed to onQueryComplete belongs to this callback, so it is closed
                // here after reading.
                cursor.close();
            }
        }.startQuery(0, null, KatsuuraProvider.EnqueteChoice.CONTENTS_URI, null, "id = ?", choicesQueryArg, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle args) {
        // Only selection arguments are given, with no selection string, so how the choice id
        // filters rows is decided by the provider for this URI.
        String[] selectionArgs = new String[] {String.valueOf(args.getInt("ENQUETE_CHOICE_ID"))};
        return new CursorLoader(getActivity(), KatsuuraProvider.EnqueteAnswerer.CONTENTS_BY_CHOICE_URI,
                null,
                null,
                selectionArgs,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter listen for content changes on the
        // cursor it is given.
        setListAdapter(new EnqueteChoiceAnswererAdapter(getActivity() ,cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private class EnqueteChoiceAnswererAdapter extends CursorAdapter {


        /**
         * id stays -1 until bindView stores the bound row's id.
         */
        private class ViewHolder {
            public TextView textView;
            public Integer id;
            public ViewHolder() {
                id = -1;
            }
        }

        private LayoutInflater mLayoutInflater;
        private int mItemLayout;

        public EnqueteChoiceAnswererAdapter(Context context, Cursor cursor, int flags)
        {
            super(context, cursor, flags);
            mItemLayout = android.R.layout.simple_list_item_1;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {

            View view = mLayoutInflater.inflate(mItemLayout, null);

            ViewHolder holder = new ViewHolder();
            holder.textView = (TextView)view.findViewById(android.R.id.text1);
            // Both the fixed and the minimum height are set to 80 pixels, so every row has the
            // same height whatever its text.
            holder.textView.setHeight(80);
            holder.textView.setMinimumHeight(80);
            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ViewHolder holder = (ViewHolder)view.getTag();

            // Columns are looked up by name on every bind, so the cursor must include both id and
            // user_name.
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("user_name"));

            holder.id = id;
            holder.textView.setText(name);
        }
    }

}
