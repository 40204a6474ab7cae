package jp.belmelia.android.katsuuramate.task;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;

import jp.belmelia.android.katsuuramate.util.HttpUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HttpUtility per loader does the HTTP work and JSON parsing. Unlike BaseAsyncTaskLoader,
 * httpGet here can throw NeedAuthenticationException.
 */
public abstract class BaseAsyncTaskLoader2<D> extends AsyncTaskLoader<D> {
    private HttpUtility mHttpUtility;

    public BaseAsyncTaskLoader2(Context context) {
        super(context);
        mHttpUtility = new HttpUtility(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    public JSONObject toJSONObject(String json) throws JSONException {
        return mHttpUtility.toJSONObject(json);
    }
    
    protected String httpGet(String url) throws IOException, HttpUtility.NeedAuthenticationException {
    	return mHttpUtility.httpGet(url);
    }
}
