/*
 * Uploads a Group, taken from the "GROUP" Parcelable of the constructor Bundle, as a multipart
 * POST that creates a new group or edits an existing one. Non-null fields become UTF-8 text parts,
 * and a thumbnail, if set, is downsampled, written as PNG to the cache directory and attached as
 * the "image" part. The JSON reply yields either the group id or joined error messages, returned
 * in an AsyncResult; exceptions inside the request are stored there rather than thrown.
 */
package jp.belmelia.android.katsuuramate.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.object.Group;
import jp.belmelia.android.katsuuramate.util.GraphicUtil;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupAsyncTaskLoader extends
        BaseAsyncTaskLoader<AsyncResult<?>> {
    /* LOG TAG */
    private static final String TAG = CreateGroupAsyncTaskLoader.class
            .getSimpleName();

    private Group mGroup = null;

    public CreateGroupAsyncTaskLoader(Context context, Bundle bundle) {
        super(context);
        // The Bundle must carry a Group under "GROUP", since loadInBackground dereferences mGroup
        // before its try block.
        this.mGroup = (Group) bundle.getParcelable("GROUP");
    }

    @Override
    public AsyncResult<?> loadInBackground() {
        // 実行結果
        AsyncResult<Object> result = new AsyncResult<Object>();

        // URL
        String url = getBaseURL();
        // NEW_GROUP marks an unsaved group and selects the create path; any other id is formatted
        // into the edit path.
        if (mGroup.getGroupId() != Group.NEW_GROUP) {
            url += String.format(
                    getContext().getString(R.string.api_path_group_edit),
                    mGroup.getGroupId());
        } else {
            url += getContext().getString(R.string.api_path_group_new);
        }

        // HTTP
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost method = getHttpPost(url);

        try {
            // リクエストデータ生成
            MultipartEntity entity = new MultipartEntity();
            // Fields with null values are left out of the request entirely.
            for (NameValuePair name_value_pair : mGroup.toNameValuePairs()) {
                if (name_value_pair.getValue() != null) {
                    entity.addPart(name_value_pair.getName(),
                            new StringBody(name_value_pair.getValue(), Charset.forName("UTF-8")));
                }
            }
            // サムネイルがあるときだけアップロードデータに追加します．
            Uri thumbnailUri = mGroup.getThumbnailUri();
            if (thumbnailUri != null) {
               String thumbnail_path = Utility.getImagePath(getContext(),
                       thumbnailUri);
               // A URI that Utility.getImagePath cannot resolve to a path aborts the upload; the
               // outer catch stores the exception in the result.
               if (thumbnail_path == null) {
                   throw new Exception("サポートされていない画像です");
               }
               // ファイル情報
               File thumbnail_file = new File(thumbnail_path);

               // ダウンサンプリングします．
               Bitmap bitmap = GraphicUtil.openResizedBitmapFromContentProvider(
                       getContext(),
                       thumbnailUri,
                       640,
                       640);

               // 一時ファイルにPNGで保存してそれを添付する。
               File tempFile = new File(getContext().getCacheDir(),
                       thumbnail_file.getName());

               // The cache file reuses the original file's name, so uploading the same image again
               // overwrites the earlier temp copy.
               OutputStream outputStream = new FileOutputStream(tempFile);
               try {
                   try {
                       bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
                       outputStream.flush();
                   } catch (Exception e) {
                       // 保存に失敗しても添付は続行します．
                   } finally  {
                       // Recycling here frees the bitmap on every path; if close itself throws,
                       // the image part is not added and the outer catch rethrows.
                       bitmap.recycle();
                       outputStream.close();
                       FileBody fileBody = new FileBody(tempFile);
                       entity.addPart("image", fileBody);
                   }
               } catch (Exception e) {
                   e.printStackTrace();
                   // Rethrown so the outer catch records it as the result's exception.
                   throw e;
               }
            }
            method.setEntity(entity);

            // 実行
            HttpResponse httpResponse = client.execute(method);
            // 結果を解析
            JSONObject jObj = toJSONObject(EntityUtils.toString(
                    httpResponse.getEntity(), getContext().getString(R.string.api_encode)));
            // A reply whose data object lacks group_id is handled as a list of server errors.
            JSONObject data = jObj.getJSONObject("data");
            if (data.has("group_id")) {
                // 成功したグループのIDを設定
                result.setData(data.getInt("group_id"));
            } else {
                // エラー解析
                JSONArray errors = jObj.getJSONObject("data").getJSONArray(
                        "errors");
                StringBuilder message = new StringBuilder();
                // Messages are joined with newlines; e.g. errors [{message:"A"},{message:"B"}]
                // give "A\nB", and an empty array gives an empty message.
                for (int i = 0; i < errors.length(); i++) {
                    if (i != 0) {
                        message.append("\n");
                    }
                    message.append(errors.getJSONObject(i).getString("message"));
                }
                result.setException(new CreateGroupException(message.toString()));
            }
        } catch (Exception e) {
            // 例外設定
            Log.i(TAG, e.toString());
            // Network, JSON and file errors all end here, so the result carries either data or an
            // exception, never both.
            result.setException(e);
        }
        return result;
    }

    public class CreateGroupException extends Exception {
        public CreateGroupException(String message) {
            super(message);
        }
    }
}
