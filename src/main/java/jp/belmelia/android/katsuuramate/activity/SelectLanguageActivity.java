/*
 * Lets the user pick one of five display languages and saves the choice under the "language"
 * preference. Choosing Japanese opens MainActivity. Any other choice opens a press-release page in
 * WebViewActivity and, when a Firebase token is available, posts that token with the language from
 * a background task. Either way this activity finishes after starting the next screen.
 */
package jp.belmelia.android.katsuuramate.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;
import jp.belmelia.android.katsuuramate.manager.DeviceManager;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

public class SelectLanguageActivity extends GroupersActivity implements View.OnClickListener {

    String TAG = this.getClass().getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);

        Button button;
        button = (Button) findViewById(R.id.buttonJapanese);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.buttonEnglish);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.buttonSimplified);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.buttonTraditional);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.buttonKorean);
        button.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        // Japanese is the default and is kept if the clicked view matches none of the five
        // buttons.
        String type = getString(R.string.language_japanese);
        switch (view.getId()){
            case R.id.buttonJapanese:
                type = getString(R.string.language_japanese);
                break;
            case R.id.buttonEnglish:
                type = getString(R.string.language_english);
                break;
            case R.id.buttonSimplified:
                type = getString(R.string.language_simplified);
                break;
            case R.id.buttonTraditional:
                type = getString(R.string.language_traditional);
                break;
            case R.id.buttonKorean:
                type = getString(R.string.language_korean);
                break;
        }
        // The stored value is the same resource string that is compared below, put in the page
        // URL, and sent with the push token.
        ResourceUtil.getInstance(this).putPreferenceString("language", type);

        // Compared with the resource text, so Japanese is recognized by the same string that was
        // stored.
        if(type.equals(getString(R.string.language_japanese))) {
            showMainActivity();
        }
        else {
            // The press-release screen is started and finish() is requested before the token is
            // posted; the posting task holds its own DeviceManager and is not cancelled by
            // finish().
            showPressRelease(type);

            // プッシュ受信登録
            registerToken(type);
        }
    }

    private void showMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity to the front instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        finish();
    }

    private void showPressRelease(String language) {
        // The language string is inserted unencoded after "l=", so for base URL B and language L
        // the page is B/pr/first.php?l=L.
        String url = String.format("%s/pr/first.php?l=%s", getString(R.string.base_url), language);

        Intent intent = new Intent();
        intent.putExtra("URL", url);
        intent.putExtra("TITLE", "KATSUURA CITY");
        intent.setClass(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        finish();
    }

    private void registerToken(String type) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // With no token, or an empty one, nothing is posted from this screen.
        if (token != null && !token.isEmpty()) {
            Log.i(TAG, "SelectLanguageActivity token obtained");
            postToken(token, type);
        }
    }

    /**
     * Posts the push token together with the selected language to the server.
     */
    private void postToken(final String token, final String language) {
        final DeviceManager deviceManager = new DeviceManager(this);
        new AsyncTask<Void, Void, Void>() {
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... params) {
                // Both exception branches only print the stack trace, so a failed post is silent;
                // succeeded is never read.
                try {
                    deviceManager.postTokenWL(token, language);
                } catch (HttpUtility.HttpPostException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

}
