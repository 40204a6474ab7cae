/*
 * Handles a received group invitation code in two network steps. The outer task shows a spinner,
 * fetches the invitation by appending the code to the invitation path, and on success asks the
 * user in a dialog whether to join; its fields keep the code and target group id for the second
 * step. Choosing yes runs the inner task, which calls the confirm path and, when the server
 * answers OK, shows a toast and broadcasts ACTION_GROUP_LIST_NEED_UPDATE. Both tasks share the
 * progressDialog field and the outer Context, so the inner task relies on the outer doInBackground
 * having finished.
 */
package jp.belmelia.android.katsuuramate.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupInvitationTask extends AsyncTask<String, Integer, Map<String, String>>  {

    /**
     * Instance field holding the runtime class name, used as the log tag by both tasks.
     */
    private String TAG = this.getClass().getName();
    private Context mContext;
    private ProgressDialog progressDialog;
    private String invitationCode;
    /**
     * Set by the outer doInBackground and returned by the inner task on success, so it must be
     * filled before the confirm task runs.
     */
    private String groupId;
    private GroupInvitationConfirmTask confirmTask;

    public GroupInvitationTask(Context context) {
        mContext = context;
    }
    
    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("読み込み中...");
        progressDialog.show();
    }
    
	@Override
	protected Map<String, String> doInBackground(String... params) {
        // Stored in a field because the dialog's positive button reuses it for the confirm
        // request.
        invitationCode = params[0];
	    HttpUtility httpUtility = new HttpUtility(mContext);
	    // The code is appended as is to the invitation path, with no encoding.
	    String url = Utility.getBaseUrl(mContext) + mContext.getString(R.string.api_path_invitation) + invitationCode;
	    
	    try {
            String response = httpUtility.httpGet(url);
            Log.i(TAG, "response:" + response);
            JSONObject jObject = httpUtility.toJSONObject(response);
            if(jObject != null) {
                // Expects data.invitation with group.name, user.name and params.target_group_id; a
                // missing key throws JSONException and the task returns null.
                JSONObject data = jObject.getJSONObject("data").getJSONObject("invitation");
                String groupName = data.getJSONObject("group").getString("name");
                String fromUserName = data.getJSONObject("user").getString("name");
                groupId = data.getJSONObject("params").getString("target_group_id");
                Map<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("groupName", groupName);
                hashMap.put("fromUserName", fromUserName);
                return hashMap;
            } else {
                Log.e(TAG, "invitation: jObject is null");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "HttpUtility has error = " + e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "JSON Parse error " + e.getMessage());
        } catch (HttpUtility.NeedAuthenticationException e) {
            e.printStackTrace();
        }
		// Caught failures and a null parse result return null, which onPostExecute handles
		// silently: the spinner closes and no dialog appears.
		return null;
	}
    
    @Override
    protected void onPostExecute(Map<String, String> result) {
        progressDialog.dismiss();
        if(result == null)  return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("招待を受け取りました");
        // The message inserts the inviter's name first and the group name second.
        alertDialog.setMessage(String.format(
                "%sさんがあなたに是非、%sに参加してほしいそうです！参加しますか？", 
                result.get("fromUserName"),
                result.get("groupName")));
        alertDialog.setPositiveButton("もちろん！",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmTask = new GroupInvitationConfirmTask();
                        confirmTask.execute(invitationCode);
                    }
                });
        // A null listener means declining just closes the dialog without any request.
        alertDialog.setNegativeButton("いいえ", null);
        alertDialog.setCancelable(true);
        alertDialog.create().show();
    }

    private class GroupInvitationConfirmTask extends AsyncTask<String, Integer, String> {
        
        @Override
        protected void onPreExecute() {
            // Reassigns the shared progressDialog field; the outer spinner was already dismissed
            // in onPostExecute by this point.
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("参加中...");
            progressDialog.show();
        }
        
        @Override
        protected String doInBackground(String... params) {
            String invitationCode = params[0];
            HttpUtility httpUtility = new HttpUtility(mContext);
            // Unlike the first request, the code is placed via String.format into the confirm
            // path's format string.
            String url = Utility.getBaseUrl(mContext) + String.format(
                    mContext.getString(R.string.api_path_invitation_confirm), 
                    invitationCode);
            
            try {
                String response = httpUtility.httpGet(url);
                Log.i(TAG, "response:" + response);
                JSONObject jObject = httpUtility.toJSONObject(response);
                if(jObject == null) {
                    Log.e(TAG, "invitation: jObject is null");
                } else {
                    String result = jObject.getString("data");
                    // Only a data value of exactly "OK" counts as joined. Anything else returns
                    // null, and onPostExecute tells the user that joining failed.
                    if(result.equals("OK")) {
                        return groupId;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "HttpUtility has error = " + e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "JSON Parse error " + e.getMessage());
            } catch (HttpUtility.NeedAuthenticationException e) {
                e.printStackTrace();
            }

            // Network, JSON and authentication failures also fall through to null.
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if(result == null) {
                Toast.makeText(mContext, "参加できませんでした", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(mContext, "参加しました", Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            // Receivers registered for ACTION_GROUP_LIST_NEED_UPDATE are told the group list
            // changed; the broadcast carries no extras and no group id.
            intent.setAction("ACTION_GROUP_LIST_NEED_UPDATE");
            mContext.sendBroadcast(intent);
        }

    }

}
