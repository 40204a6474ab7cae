/*
 * Shows an official group's page from the fragment's arguments (name, profile, icon and banner
 * URLs, homepage URLs) and lets the user join the group. A CursorLoader looks up the group's id in
 * the local group provider. A matching row shows the joined button; no row shows the join button.
 * Joining runs joinGroup and then downloadGroup on a background thread, and on success restarts
 * the same loader so the new local row switches the buttons. The navigation bar's right button
 * opens an explanation page, and a helper fetches a bitmap over HTTP and decodes it on a 200
 * response.
 */
package jp.belmelia.android.katsuuramate.fragment.official;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.InputStream;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.UserAgentUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * All data comes from the arguments bundle: GROUP_ID drives the loader query and the join request,
 * and the string keys fill the page.
 */
public class OfficialGroupPageFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>{
    private final static String TAG = OfficialGroupPageFragment.class.getSimpleName();
    /**
     * One id serves initLoader, restartLoader and both loader callbacks, so every place must use
     * this same constant.
     */
    private static final int LOADER_ID_JOINED_GROUP = 18;

    /**
     * Shown only when the loader finds no local row for the group, and disabled while a join
     * request is running.
     */
    private Button mJoinButton;
    private Button mJoinedButton;

    /**
     * Created in onActivityCreated before showOfficialGroupInfo runs, because that method loads
     * the icon and banner through it.
     */
    private ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_official_group_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        // Every later step reads the arguments, so without them the fragment leaves at once.
        if(arguments == null) {
            popBackStack();
            return;
        }

        // イメージローダー初期化
        imageLoader = new ImageLoader(getActivity());

        NavigationBar navigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar);
        navigationBar.setRightButtonText(getString(R.string.word_description));
        navigationBar.setRightButtonOnClickListener(this);
        navigationBar.showBackButton(this);
        
        // The query result decides which of the join and joined buttons appears, as worked out in
        // onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID_JOINED_GROUP, arguments, this);

        mJoinButton = (Button) getView().findViewById(R.id.joinGroupButton);
        mJoinedButton = (Button) getView().findViewById(R.id.joinedGroupButton);

        showOfficialGroupInfo();
    }

    @Override
    public void onClick(View v) {
        // The join button reaches this switch only after onLoadFinished attaches this listener to
        // it.
        switch(v.getId()) {
            case R.id.joinGroupButton:
                joinOfficialGroup();
                break;
            case R.id.navigationBarBackIcon:
            case R.id.navigationBarLeftButton:
                popBackStack();
                break;
            case R.id.navigationBarRightButton:
                // 公式グループの説明画面へ
                showWebViewActivity(getString(R.string.uri_path_what_is_official), getString(R.string.what_is_official_group));
                break;
        }
    }

    private void joinOfficialGroup() {

        showLoadingToast();
        // The button is disabled so a second tap cannot start a duplicate request, and it is
        // re-enabled only on failure.
        mJoinButton.setEnabled(false);

        Bundle arguments = getArguments();
        // If GROUP_ID is absent, getInt yields 0.
        final int groupId = arguments.getInt("GROUP_ID");

        final GroupManager groupManager = new GroupManager(getActivity());

        new AsyncTask<Void, Void, Void>() {
            // Written on the background thread and read in onPostExecute, which AsyncTask runs
            // after doInBackground finishes.
            boolean succeeded = false;
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    succeeded = groupManager.joinGroup(groupId);
                    // グループの情報をダウンロード
                    if (succeeded) {
                        // The group data is downloaded only after the join succeeds, so the local
                        // provider then holds the row the loader queries for.
                        groupManager.downloadGroup(groupId);
                    }
                }
                catch (HttpUtility.NeedAuthenticationException e) {
                    // 認証エラー
                    hideLoadingDialog();
                    // On an authentication failure, an ACTION_AUTHENTICATE broadcast goes out with
                    // an AUTH_ACTION extra. succeeded stays false, so onPostExecute still shows
                    // the unknown-error toast and re-enables the button.
                    Intent intent = new Intent();
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    getActivity().sendBroadcast(intent);

                    e.printStackTrace();
                }
                catch (Exception e) {
                    // If joinGroup throws, succeeded stays false. If downloadGroup throws after a
                    // successful join, succeeded is already true and the success path still runs.
                    hideLoadingDialog();
                    showToast(R.string.error_network_connectivity);
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideLoadingToast();
                // The loading toast is hidden first, so it is dismissed even when the fragment was
                // detached during the request and the rest is skipped.
                if(!isAdded()) {
                    return;
                }
                if(succeeded) {
                    // On success the loader is restarted instead of the buttons being toggled
                    // here, so the layout follows the row that downloadGroup stored. The join
                    // button stays disabled.
                    showToast(getString(R.string.str_joined_group));

                    // レイアウトを更新するため
                    getLoaderManager().restartLoader(LOADER_ID_JOINED_GROUP, getArguments(), OfficialGroupPageFragment.this);
                }
                else {
                    showToast(R.string.error_unknown);
                    mJoinButton.setEnabled(true);
                }
            }
        }.execute();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_JOINED_GROUP:
                // グループID
                int groupId = args.getInt("GROUP_ID");
                String [] projection = {"id"};
                String selections = "id = ? ";
                String [] selection_args = {String.valueOf(groupId)};
                return new CursorLoader(getActivity(), KatsuuraProvider.Group.CONTENT_URI, projection, selections, selection_args, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // A count above zero shows the joined state, and zero shows the join button. A null cursor
        // or a missing view leaves the buttons as the layout defines them.
        hideLoadingDialog();
        switch (loader.getId()) {
            case LOADER_ID_JOINED_GROUP:
                // データが取れていなければ参加ボタンを表示する
                Cursor cursor = (Cursor) data;
                if (cursor != null && getView() != null) {

                    if (cursor.getCount() > 0) {
                        showJoinedGroupButton();
                    }
                    else {
                        // 未参加として参加ボタンを表示させる
                        mJoinButton.setVisibility(View.VISIBLE);
                        mJoinedButton.setVisibility(View.GONE);

                        // This is the only place the join button gets its listener, so it does
                        // nothing until the query has come back empty.
                        mJoinButton.setOnClickListener(this);
                    }
                }
                break;
        }
    }
    @Override
    public void onLoaderReset(Loader loader) {
        hideLoadingDialog();
    }

    /**
     * Fills the page from the arguments, and only when both the view and the activity exist.
     */
    private void showOfficialGroupInfo() {
        // 画面表示
        if(getView() != null && getActivity() != null) {
            ImageView groupThumbnailImageView = (ImageView) getView().findViewById(R.id.groupThumbnailImageView);
            ImageView officialGroupImageView = (ImageView) getView().findViewById(R.id.officialGroupImageView);

            TextView groupHeader1TextView = (TextView) getView().findViewById(R.id.groupHeader1TextView);
            TextView groupHeader3TextView = (TextView) getView().findViewById(R.id.groupHeader3TextView);
            TextView groupProfileTextView = (TextView) getView().findViewById(R.id.groupProfileTextView);

            Bundle arguments = getArguments();

            // A missing key gives null, which leaves the view without text.
            groupHeader1TextView.setText(arguments.getString("name"));
            groupProfileTextView.setText(arguments.getString("profile"));

            Log.i(TAG, arguments.getString("name"));
            Log.i(TAG, arguments.getString("profile"));

            // The third header line is hidden on this page in every case.
            groupHeader3TextView.setVisibility(View.GONE);

            String icon_url = arguments.getString("icon_url");
            String banner_url = arguments.getString("banner_url");

            Log.i(TAG, icon_url);
            Log.i(TAG, banner_url);

            // A null or empty URL skips loading, so the layout's own image stays in place.
            if(icon_url != null && !icon_url.isEmpty()) {
                imageLoader.DisplayImage(icon_url, groupThumbnailImageView);
            }

            if(banner_url != null && !banner_url.isEmpty()) {
                imageLoader.DisplayImage(banner_url, officialGroupImageView);
            }

            // 公式ホームページのURL
            String url = null;
            String url_pc = arguments.getString("url_pc");
            String url_sp = arguments.getString("url_sp");

            // The smartphone URL wins over the PC URL. For example, url_sp "" with url_pc set
            // gives url_pc. If both are empty, the homepage button gets no listener and is left as
            // the layout defines it.
            if(url_sp != null && url_sp.length() > 0) {
                url = url_sp;
            }
            else if(url_pc != null && url_pc.length() > 0) {
                url = url_pc;
            }

            final String groupName = arguments.getString("name");
            Button showGroupHomepageButton = (Button)getView().findViewById(R.id.buttonBrowseSite);

            if(showGroupHomepageButton != null && url != null && url.length() > 0) {

                // Copied into a variable that is not reassigned so the inner listeners can capture
                // it.
                String url_str = url;
                showGroupHomepageButton.setEnabled(true);
                showGroupHomepageButton.setVisibility(View.VISIBLE);
                showGroupHomepageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation with the group name before leaving the app. "はい"
                        // opens the URL in a browser through ACTION_VIEW, and "キャンセル" only
                        // dismisses the dialog.
                        new AlertDialog.Builder(getActivity()).setTitle("確認").setMessage(String.format("【%s】の公式ホームページをブラウザで開きます。よろしいですか？", groupName)).setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse(url_str);
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                getActivity().startActivity(it);
                            }
                        }).setNegativeButton("キャンセル", null).show();
                    }
                });
            }
        }
    }

    /**
     * 参加中ボタンに切り替えて表示を行う
     */
    private void showJoinedGroupButton() {
        // 参加済みとして表示させる
        mJoinButton.setVisibility(View.GONE);
        mJoinedButton.setVisibility(View.VISIBLE);
    }

    /**
     * 指定したImageViewのグループバナーを設定する
     */
    private void setGroupBanner(final String url, final ImageView imageView) {

        // The fetch runs on a background thread, and the bitmap is set on the main thread only
        // while the fragment is still added. A failed fetch sets null, which clears the image.
        new AsyncTask<Void, Void, Void>() {
            Bitmap b;
            @Override
            protected Void doInBackground(Void... params) {
                b = getBitmap(url);
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                if(isAdded()) {
                    imageView.setImageBitmap(b);
                }
            }
        }.execute();
    }

    /**
     * URLより画像を取得
     */
    private Bitmap getBitmap(String path) {

        // Stays null unless the status is exactly 200 and the body decodes. Any Throwable also
        // returns null.
        Bitmap bitmap = null;
        try {
            final ResourceUtil resourceUtil = new ResourceUtil(getActivity());
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(path);


            // ユーザーエージェントを設定
            httpGet.setHeader("User-Agent", UserAgentUtil.getApplicationUserAgentString(getActivity()));
            // The session cookie is read from an encrypted preference, with null as the default.
            httpGet.setHeader("Cookie", resourceUtil.getPreferenceStringCrypted("Cookie", null));
            // AJAXコール判別用のヘッダー
            httpGet.setHeader("X-Requested-With", "XMLHttpRequest");

            HttpResponse httpResponse = httpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            if(statusCode == 200) {

                HttpEntity httpEntity = httpResponse.getEntity();
                // The whole body is buffered in memory before decoding. decodeStream returns null
                // for data it cannot decode.
                BufferedHttpEntity buffer = new BufferedHttpEntity(httpEntity);
                InputStream is = buffer.getContent();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
            return null;
        }

        return bitmap;
    }
}
