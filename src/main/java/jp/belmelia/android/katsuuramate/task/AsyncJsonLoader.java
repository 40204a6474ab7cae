/*
 * Runs one HTTP GET off the main thread, parses the response as JSON and relays each AsyncTask
 * lifecycle step to the AsyncCallback given at construction. The URL is the first execute
 * argument, and the parsed object, or null, reaches the callback's postExecute on the UI thread.
 */
package jp.belmelia.android.katsuuramate.task;

import android.content.Context;
import android.os.AsyncTask;

import jp.belmelia.android.katsuuramate.util.HttpUtility;

import org.json.JSONObject;

public class AsyncJsonLoader extends AsyncTask<String, Integer, JSONObject> {
    private final Context mContext;
    private AsyncCallback mAsyncCallback = null;

    /**
     * Hooks for the four lifecycle steps; the callback must be non-null, since every override
     * dereferences it.
     */
    public interface AsyncCallback {
        public void preExecute();
        public void progressUpdate(int progress);
        public void cancel();
        public void postExecute(final JSONObject jObj);
    }

    public AsyncJsonLoader(Context context, AsyncCallback callback) {
        mContext=context;
        this.mAsyncCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.mAsyncCallback.preExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Only the first progress value is passed on.
        this.mAsyncCallback.progressUpdate(progress[0]);
    }

    @Override
    protected void onPostExecute(final JSONObject jObj) {
        super.onPostExecute(jObj);
        this.mAsyncCallback.postExecute(jObj);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.mAsyncCallback.cancel();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        HttpUtility httpUtility;
        JSONObject jObj = null;
        // Any exception, including an authentication demand, is logged and leaves jObj null, so
        // postExecute then receives null.
        try {
            httpUtility = new HttpUtility(mContext);
            jObj = httpUtility.toJSONObject(httpUtility.httpGet(params[0]));
        } catch (HttpUtility.NeedAuthenticationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jObj;
    }


}
