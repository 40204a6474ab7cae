/*
 * Keeps the local board table behind KatsuuraProvider.Board in step with the server. Each call
 * sends one request through the BaseManager helpers or HttpUtility and reads the response's "data"
 * member. The download methods insert every returned board as a row and then delete the local rows
 * in the same scope whose ids were not returned. Every successful change ends with notifyChange on
 * the board URI so that observers reload.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.exception.GroupairErrorException;
import jp.belmelia.android.katsuuramate.exception.InvalidParameterException;
import jp.belmelia.android.katsuuramate.object.Board.Board;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.MultiPartFile;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardManager  extends BaseManager {
    public static final String TAG = "BoardManager";

    public BoardManager(Context context){
        super(context);
    }

    /**
     * Fetches the top-level boards of a group and mirrors them locally, returning true on success
     * and false after logging an IO or JSON error; notifyChange runs only on success.
     */
    public boolean downloadBoardList(int groupId) {
        String url = getBaseURL() + getContext().getString(R.string.api_path_board_list, groupId);

        try {
            String result = httpGet(url);
            JSONObject json = toJSONObject(result);

            JSONArray jsonBoards = json.getJSONObject("data").getJSONArray("boards");

            ArrayList<String> array = new ArrayList<String>();
            ArrayList<String> remove_params = new ArrayList<String>();

            for(int i=0; i<jsonBoards.length(); i++ ){
                JSONObject jsonBoard = jsonBoards.getJSONObject(i);
                ContentValues cv = new ContentValues();
                // Each board becomes one row: listed fields are copied as strings, and the whole
                // object is stored as text under "json".
                String [] targets = new String[]{"id", "group_id", "to_group_id", "reply_id", "to_group_id", "created", "last_replied", "json"};
                for (String target : targets) {
                    if(target.equals("json")){
                        cv.put(target, jsonBoard.toString());
                    }
                    else if(jsonBoard.isNull(target) == false) {
                        // A null field is left out of the row, except reply_id, which is stored as
                        // 0 so that top-level boards match the reply_id=0 filter below.
                        cv.put(target, jsonBoard.getString(target));
                    } else{
                        //reply_idの場合0
                        if(target.equals("reply_id")) cv.put(target, 0);
                    }
                }
                getContext().getContentResolver().insert(KatsuuraProvider.Board.CONTENTS_URI, cv);

                //削除用
                array.add(jsonBoard.getString("id"));
                remove_params.add("?");
            }

            StringBuilder whereBuilder = new StringBuilder();
            // Only top-level boards of this group are candidates for removal; replies are handled
            // by downloadBoard.
            whereBuilder.append(String.format("%s=%d and %s=0", "to_group_id", groupId, "reply_id"));
            // With an empty list the clause stays "to_group_id=G and reply_id=0", so every
            // top-level board of the group is deleted. For example, ids 5 and 7 in group 3 give
            // "to_group_id=3 and reply_id=0 and id not in (?,?)" with arguments ["5","7"].
            if(remove_params.size() > 0){
                //idのリストがあれば、それ以外を削除対象条件に追加
                whereBuilder.append(" and id not in (");
                whereBuilder.append(TextUtils.join(",", remove_params));
                whereBuilder.append(")");
            }

            getContext().getContentResolver().delete(KatsuuraProvider.Board.CONTENTS_URI,
                    whereBuilder.toString(),
                    array.toArray(new String[]{}));
            getContext().getContentResolver().notifyChange(KatsuuraProvider.Board.CONTENTS_URI, null);

            return true;

        } catch (IOException e) {
            Log.e(TAG, "Load Error " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Parse Error " + e.getMessage());
        }
        return false;
    }

    /**
     * Fetches one board and its replies, storing the parent row and then syncing the reply rows
     * whose reply_id equals boardId.
     */
    public boolean downloadBoard(int groupId, int boardId) throws HttpUtility.NeedAuthenticationException {
        String url = getBaseURL() + String.format(getContext().getString(R.string.api_path_board_show),
                groupId, boardId);

        String result;
        try {
            result = httpGet(url);
            Log.i(TAG, "response:" + url + "," + result);
            JSONObject json = toJSONObject(result);
            // The response must contain data.parent_board and data.boards, or a JSONException ends
            // the call with false.
            json = json.getJSONObject("data");

            // 親投稿の情報を取得したものを登録
            JSONObject jsonBoard = json.getJSONObject("parent_board");

            ContentValues cv = new ContentValues();
            String[] targets = new String[]{"id", "group_id", "to_group_id", "reply_id", "created", "last_replied", "json"};
            for (String target : targets) {
                if (target.equals("json")){
                    cv.put(target, jsonBoard.toString());
                } else if (jsonBoard.isNull(target) == false) {
                    cv.put(target, jsonBoard.getString(target));
                } else {
                    // As in downloadBoardList, a parent with no reply_id is stored as a top-level
                    // row with reply_id 0.
                    if (target.equals("reply_id")) cv.put(target, 0);
                }
            }
            getContext().getContentResolver().insert(KatsuuraProvider.Board.CONTENTS_URI, cv);

            ArrayList<String> array = new ArrayList<String>();
            ArrayList<String> remove_params = new ArrayList<String>();

            JSONArray jsonBoards = json.getJSONArray("boards");
            for (int i = 0; i < jsonBoards.length(); i++) {
                jsonBoard = jsonBoards.getJSONObject(i);

                cv = new ContentValues();
                targets = new String[]{"id", "group_id", "to_group_id", "reply_id", "created", "last_replied", "json"};
                // Unlike the parent row, a reply with a null reply_id is stored without that
                // column.
                for (String target : targets) {
                    if (target.equals("json")){
                        cv.put(target, jsonBoard.toString());
                    } else if (jsonBoard.isNull(target) == false) {
                        cv.put(target, jsonBoard.getString(target));
                    }
                }
                getContext().getContentResolver().insert(KatsuuraProvider.Board.CONTENTS_URI, cv);

                array.add(jsonBoard.getString("id"));
                remove_params.add("?");
            }

            /*
                DBのリプライ本体がJSON側に無ければ削除とする
             */
            StringBuilder whereBuilder = new StringBuilder();
            // Replies under boardId that the server no longer lists are removed. If the server
            // lists none, every local reply to boardId is removed.
            whereBuilder.append(String.format("%s=%d", "reply_id", boardId));
            if (remove_params.size() > 0) {
                //idのリストがあれば、それ以外を削除対象条件に追加
                whereBuilder.append(" and id not in (");
                whereBuilder.append(TextUtils.join(",", remove_params));
                whereBuilder.append(")");
            }

            getContext().getContentResolver().delete(KatsuuraProvider.Board.CONTENTS_URI,
                    whereBuilder.toString(),
                    array.toArray(new String[]{}));
            getContext().getContentResolver().notifyChange(KatsuuraProvider.Board.CONTENTS_URI, null);
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Asks the server to delete a board and, on an "ok" answer, deletes the local row by id.
     * Server errors are rethrown as one Throwable.
     */
    public boolean removeBoard(int group_id, int board_id) throws Throwable {

        String url = getBaseURL() + String.format(
                getContext().getString(R.string.api_path_board_delete), group_id, board_id);
        String result = httpGet(url);
        Log.i(TAG, "response:" + url + "," + result);

        JSONObject json = toJSONObject(result);

        // A data value of "ok" in any letter case counts as success. Any other data value leads to
        // the error branch, which expects data to be an object holding an errors array.
        if(json.getString("data").toLowerCase().equals("ok")) {
            String [] wheres = new String [] {String.valueOf(board_id)};
            getContext().getContentResolver().delete(KatsuuraProvider.Board.CONTENTS_URI,
                    "id=?", wheres);
            getContext().getContentResolver().notifyChange(KatsuuraProvider.Board.CONTENTS_URI, null);

            return true;
        }else{
            JSONArray jsErrors = json.getJSONObject("data").getJSONArray("errors");
            StringBuilder sb = new StringBuilder();
            for(int j=0; j<jsErrors.length(); j++){
                // Messages are joined with a newline between them and none after the last one.
                if(j!=0) sb.append("\n");
                JSONObject je = jsErrors.getJSONObject(j);
                sb.append(je.getString("message"));
            }
            throw new Throwable(sb.toString());
        }
    }

    /**
     * Posts a new board, with an optional image, and throws on invalid input or on server-reported
     * errors. No local row is written; observers are only notified.
     */
    public boolean postBoard(Board b) throws HttpUtility.HttpPostException, InvalidParameterException, IOException, JSONException, GroupairErrorException {
        // validateValues returning true means the input is invalid, so it is rejected before any
        // request is made.
        if(b.validateValues()){
            throw new InvalidParameterException(getContext().getString(R.string.error_invalid_input));
        }

        // A dedicated HttpUtility is used because the attachment has to be registered on the same
        // instance that performs the post.
        HttpUtility h = new HttpUtility(getContext());

        if(b.getAttachment()!=null){
            MultiPartFile attachment = b.getAttachment();
            // The image is flagged for resizing to a width of 640 before upload.
            attachment.setResizeImage(true);
            attachment.setResizeWidth(640);
            h.addFile(b.getAttachment());
        }
        String url = Utility.getBaseUrl(getContext()) +
                String.format(getContext().getString(R.string.api_path_board_new), b.groupId);
        String result = h.httpPost(url, b.getValuePairs());

        Log.i(TAG, "response:" + result);
        JSONObject json = h.toJSONObject(result);
        json = json.getJSONObject("data");
        // An errors member that is present and non-null is treated as failure, and each entry is
        // appended with a trailing newline into the exception message.
        if(json.has("errors") && json.isNull("errors")==false){
            JSONArray jarray = json.getJSONArray("errors");
            if(jarray!=null){
                String errmsg = "";
                for(int i = 0; i < jarray.length();i++){
                    errmsg += jarray.getString(i) + "\n";
                }
                throw new GroupairErrorException(errmsg);
            }
        }
        getContext().getContentResolver().notifyChange(KatsuuraProvider.Board.CONTENTS_URI, null);

        return true;
    }
}
