/*
 * Keeps local survey (enquete) tables in step with a server API, and sends new surveys, answers
 * and deletions to it. Each download reads a JSON envelope whose payload sits under "data" and
 * writes every record into a KatsuuraProvider table. It then deletes local rows in the same scope
 * whose ids were absent from the response, so the tables mirror the latest server list. A full
 * survey fetch splits the object into its root row, its choices and its answers, and each answer
 * carries its own choice selections; the private insert helpers run in that order. A confirmed
 * server deletion is followed by removal of the matching local rows from all four tables.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.exception.GroupairErrorException;
import jp.belmelia.android.katsuuramate.exception.InvalidParameterException;
import jp.belmelia.android.katsuuramate.object.Enquete.Enquete;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.Utility;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network access goes through httpGet, httpPost and toJSONObject inherited from BaseManager, and
 * all storage goes through the context's ContentResolver.
 */
public class EnqueteManager extends BaseManager {
    public static final String TAG = "EnqueteManager";

    public EnqueteManager(Context context) {
        super(context);
    }

    /**
     * Refreshes the survey list for one group and returns true once rows are written and stale
     * rows pruned. An I/O or JSON failure is logged and returns false; rows already inserted
     * before a mid-loop failure stay, and the pruning delete does not run.
     */
    public boolean downloadEnqueteList(int groupId){
        try {
            String url = getBaseURL() + getContext().getString(R.string.api_path_enquete_list, groupId);
            String response = httpGet(url);
            Log.i(TAG,"0821:response:" +url+","+ response);
            JSONObject root = toJSONObject(response);
            JSONObject enquete_list = root.getJSONObject("data");
            JSONArray enquetes = enquete_list.getJSONArray("enquetes");

            List<String> ids = new ArrayList<String>();
            List<String> placeholders = new ArrayList<String>();

            for (int i = 0; i < enquetes.length(); i++) {
                JSONObject json = enquetes.getJSONObject(i);

                ContentValues values = new ContentValues();
                // Null or missing fields are left out of the ContentValues rather than written as
                // null, while the json column always receives the whole object text.
                String[] columns = {"id", "group_id", "to_group_id",
                        "deadline", "answered", "json"};
                for (String columnKey : columns) {
                    if (columnKey.equals("json")) {
                        values.put(columnKey, json.toString());
                        continue;
                    }
                    if(json.isNull(columnKey)){
                        continue;
                    }
                    values.put(columnKey, json.getString(columnKey));
                }

                // getString throws if "id" is missing, which aborts the whole refresh through the
                // JSONException handler.
                ids.add(json.getString("id"));
                placeholders.add("?");
                getContext().getContentResolver().insert(KatsuuraProvider.Enquete.CONTENTS_URI,values);
            }
            // remove other items
            StringBuilder where = new StringBuilder();
            where.append(String.format("%s=%d","to_group_id",groupId));
            // With ids 5 and 7 for group 3, the clause becomes "to_group_id=3 and id not in (?,?)"
            // with arguments ["5","7"]; the placeholders keep the id values out of the SQL text.
            if (placeholders.size() > 0) {
                where.append(" and id not in (");
                where.append(TextUtils.join(",", placeholders));
                where.append(")");
            }
            // With an empty response list, the clause is only the group condition and the argument
            // array is empty, so every cached survey for that group is deleted.
            getContext().getContentResolver().delete(KatsuuraProvider.Enquete.CONTENTS_URI, where.toString(), ids.toArray(new String[0]));
            // A single notification after all inserts and deletes lets observers reload once.
            getContext().getContentResolver().notifyChange(KatsuuraProvider.Enquete.CONTENTS_URI, null);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Load Error " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Parse Error " + e.getMessage());
        }
        return false;
    }

    /**
     * Unlike the list download, failures propagate to the caller, so the method either returns
     * true or throws.
     */
    public boolean downloadEnquete(int groupId,int enqueteId) throws IOException, JSONException, HttpUtility.NeedAuthenticationException {
        String url = Utility.getBaseUrl(getContext()) + String.format(getContext().getString(R.string.api_path_enquete_show),groupId,enqueteId);
        String response = httpGet(url);
            Log.i(TAG,"0821:response:" + url+","+response);
            JSONObject root = toJSONObject(response);
            JSONObject json = root.getJSONObject("data").getJSONObject("enquete");
        JSONArray choices = null;
        // Choices and answers are removed from the object before insertEnquete, so the stored json
        // column holds only the root fields.
        if(json.has("choices")){
            choices = json.getJSONArray("choices");
            json.remove("choices");
        }
        JSONArray answers = null;
        if(json.has("answers")){
            answers = json.getJSONArray("answers");
            json.remove("answers");
        }
        //1. insert enquete root data
        insertEnquete(json);
        //2. insert enquete_choice
        if(choices != null){
            // The caller's enqueteId, not a field of the response, scopes the choice pruning.
            insertEnqueteChoice(enqueteId, choices);
        }
        //3. insert enquete_answer and enquete_choice_answer
        if(answers != null) {
            insertAnswers(enqueteId, answers);
        }
        getContext().getContentResolver().notifyChange(KatsuuraProvider.Enquete.CONTENTS_URI, null);
        getContext().getContentResolver().notifyChange(KatsuuraProvider.EnqueteChoice.CONTENTS_URI, null);
        getContext().getContentResolver().notifyChange(KatsuuraProvider.EnqueteChoiceAnswer.CONTENTS_URI, null);
        return true;
    }

    /**
     * The survey row is matched by both group and id, but choice, answerer and choice-answer rows
     * are matched by enquete_id alone; removeEnquete calls this only after the server reports
     * success.
     */
    private void removeEnqueteData(int groupId, int enqueteId){
        {
            String where = String.format("%s=%d and %s=%d", "to_group_id",groupId,"id", enqueteId );
            getContext().getContentResolver().delete(KatsuuraProvider.Enquete.CONTENTS_URI, where, null);
        }
        {
            String where = String.format("%s=%d","enquete_id", enqueteId);
            getContext().getContentResolver().delete(KatsuuraProvider.EnqueteChoice.CONTENTS_URI, where, null);
        }
        {
            String where = String.format("%s=%d","enquete_id", enqueteId);
            getContext().getContentResolver().delete(KatsuuraProvider.EnqueteAnswerer.CONTENTS_URI, where, null);
        }
        {
            String where = String.format("%s=%d","enquete_id", enqueteId);
            getContext().getContentResolver().delete(KatsuuraProvider.EnqueteChoiceAnswer.CONTENTS_URI, where, null);
        }

    }

    /**
     * Unlike the list download, "answered" is not among the columns, so a detail fetch does not
     * set it.
     */
    private void insertEnquete(JSONObject json) throws JSONException {
        ContentValues values = new ContentValues();
        String[] columns = {"id", "group_id", "to_group_id",
                "deadline", "json"};
        for (String columnKey : columns) {
            if (columnKey.equals("json")) {
                values.put(columnKey, json.toString());
                continue;
            }
            if(json.isNull(columnKey)){
                continue;
            }
            values.put(columnKey, json.getString(columnKey));
        }
        getContext().getContentResolver().insert(KatsuuraProvider.Enquete.CONTENTS_URI,values);
    }

    /**
     * Uses the same insert-then-prune pattern scoped to one survey; an empty choices array deletes
     * all of that survey's choices.
     */
    private void insertEnqueteChoice(int enqueteId, JSONArray choices) throws JSONException {
        List<String> ids = new ArrayList<>();
        List<String> placeholders = new ArrayList<>();

        for (int i = 0; i < choices.length(); i++) {
            JSONObject json = choices.getJSONObject(i);

            ContentValues values = new ContentValues();
            String[] columns = {"id", "enquete_id", "title" };
            for (String columnKey : columns) {
                if(json.isNull(columnKey)){
                    continue;
                }
                values.put(columnKey, json.getString(columnKey));
            }
            getContext().getContentResolver().insert(KatsuuraProvider.EnqueteChoice.CONTENTS_URI,values);

            ids.add(json.getString("id"));
            placeholders.add("?");
        }
        // remove other items
        StringBuilder where = new StringBuilder();
        where.append(String.format("%s=%d","enquete_id", enqueteId));
        if (placeholders.size() > 0) {
            where.append(" and id not in (");
            where.append(TextUtils.join(",", placeholders));
            where.append(")");
        }
        getContext().getContentResolver().delete(KatsuuraProvider.EnqueteChoice.CONTENTS_URI, where.toString(), ids.toArray(new String[0]));
    }

    /**
     * Writes each answerer row, then its choice selections, and finally prunes answerers of this
     * survey that are no longer listed.
     */
    private void insertAnswers(int enqueteId, JSONArray answers) throws JSONException {
        List<String> ids = new ArrayList<>();
        List<String> placeholders = new ArrayList<>();

        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);

            ContentValues values = new ContentValues();
            String[] columns = {"id", "enquete_id", "user_id","user_name"};
            for (String columnKey : columns) {
                if(answer.isNull(columnKey)){
                    continue;
                }
                values.put(columnKey, answer.getString(columnKey));
            }
            getContext().getContentResolver().insert(KatsuuraProvider.EnqueteAnswerer.CONTENTS_URI, values);

            // "choice_answers" is required on every answer; getJSONArray throws when it is missing
            // and stops the remaining answers.
            JSONArray choiceAnswers = answer.getJSONArray("choice_answers");
            // The child call receives the answer's own enquete_id field rather than the enqueteId
            // parameter.
            insertChoiceAnswer(answer.getInt("enquete_id"), choiceAnswers);

            ids.add(answer.getString("id"));
            placeholders.add("?");
        }
        // remove other items
        StringBuilder where = new StringBuilder();
        where.append(String.format("%s=%d","enquete_id", enqueteId));
        if (placeholders.size() > 0) {
            where.append(" and id not in (");
            where.append(TextUtils.join(",", placeholders));
            where.append(")");
        }
        getContext().getContentResolver().delete(KatsuuraProvider.EnqueteAnswerer.CONTENTS_URI, where.toString(), ids.toArray(new String[0]));
    }

    /**
     * The enquete_id column is always taken from the parameter, never from the JSON entry, and
     * pruning is scoped to one answer id.
     */
    private void insertChoiceAnswer(int enqueueId, JSONArray choiceAnswers) throws JSONException {
        List<String> ids = new ArrayList<>();
        List<String> placeholders = new ArrayList<>();
        // The -1 sentinel stays when the array is empty, so the later delete then matches only
        // rows whose enquete_answer_id is -1.
        int answerId = -1;
        for (int i = 0; i < choiceAnswers.length(); i++) {
            JSONObject json = choiceAnswers.getJSONObject(i);
            ContentValues values = new ContentValues();
            String[] columns = {"id", "enquete_id", "enquete_answer_id", "enquete_choice_id"};
            for (String columnKey : columns) {
                if(columnKey.equals("enquete_id")){
                    values.put(columnKey, String.valueOf(enqueueId));
                }else{
                    if(json.isNull(columnKey)){
                        continue;
                    }
                    values.put(columnKey, json.getString(columnKey));
                }
            }
            getContext().getContentResolver().insert(KatsuuraProvider.EnqueteChoiceAnswer.CONTENTS_URI,values);

            ids.add(json.getString("id"));
            placeholders.add("?");
            // Only the first entry's enquete_answer_id is kept; later entries' values are not
            // checked.
            if(answerId < 0){
                answerId = json.getInt("enquete_answer_id");
            }
        }
        // remove other answer items
        StringBuilder where = new StringBuilder();
        where.append(String.format("%s=%d and %s=%d", "enquete_id", enqueueId,"enquete_answer_id", answerId));
        // For survey 9, answer 4 and entries 11 and 12, the clause is "enquete_id=9 and
        // enquete_answer_id=4 and id not in (?,?)".
        if (placeholders.size() > 0) {
            where.append(" and id not in (");
            where.append(TextUtils.join(",", placeholders));
            where.append(")");
        }
        getContext().getContentResolver().delete(KatsuuraProvider.EnqueteChoiceAnswer.CONTENTS_URI, where.toString(), ids.toArray(new String[0]));
    }


    /**
     * Asks the server to delete a survey through a GET request, then removes the local copy;
     * server refusals surface as GroupairErrorException.
     */
    public boolean removeEnquete(int groupId,int enqueteId) throws IOException, GroupairErrorException, HttpUtility.NeedAuthenticationException {
        String url = getBaseURL() + String.format(getContext().getString(R.string.api_path_enquete_delete), groupId, enqueteId);
        String response = this.httpGet(url);

        Log.i(TAG,"response:" +url+","+ response);
        StringBuilder message = new StringBuilder();
        {
            try {
                JSONObject root = toJSONObject(response);
                // Success is the string "ok" compared case-insensitively; any other value is
                // treated as an object holding an "errors" array of message objects.
                String data = root.getString("data");
                if(!data.toLowerCase().equals("ok")) {
                    JSONArray errors = root.getJSONObject("data").getJSONArray("errors");
                    for (int i = 0; i < errors.length(); i++) {
                        if (i != 0) {
                            message.append("\n");
                        }
                        JSONObject errorjson = errors.getJSONObject(i);
                        message.append(errorjson.getString("message"));
                    }
                    // This exception is not a JSONException, so it escapes the catch below with
                    // the server's newline-joined messages intact.
                    throw new GroupairErrorException(message.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any parsing problem, including a malformed errors structure, is reported with
                // the generic unknown-error text.
                throw new GroupairErrorException(getContext().getString(R.string.error_unknown));
            }
        }

        // Local rows are removed only after the server has confirmed the deletion.
        removeEnqueteData(groupId,enqueteId);
        return true;
    }

    public boolean postEnquete(Enquete enquete) throws HttpUtility.HttpPostException, InvalidParameterException, IOException, GroupairErrorException, JSONException {
        // Validation runs first and can throw InvalidParameterException before any network call.
        enquete.validateValues(getContext());

        String url = getBaseURL() + String.format(getContext().getString(R.string.api_path_enquete_new), enquete.groupId);

        String response = this.httpPost(url, enquete.getValuePairs());
        Log.i(TAG, "response:" + response);
        if (response != null) {
            JSONObject root = toJSONObject(response);
            JSONObject data = root.getJSONObject("data");
            // Error entries are read as plain strings, each followed by a newline, so the thrown
            // text ends with "\n".
            if (data.has("errors")) {
                JSONArray errors = data.getJSONArray("errors");
                if (errors != null) {
                    String errorText = "";
                    Log.d(TAG, "Errors = " + errors.toString(4));
                    for (int i = 0; i < errors.length(); i++) {
                        String error = errors.getString(i);
                        errorText += error + "\n";
                    }
                    throw new GroupairErrorException(errorText);
                }
                return false;
            }
        } else {
            // A null response is turned into the generic unknown-error exception.
            throw new GroupairErrorException(getContext().getString(R.string.error_unknown));
        }
        return true;
    }

    public boolean postAnswer(int groupId,int enqueteId, ArrayList<Integer> selectedChoiceIds) throws IOException, GroupairErrorException, JSONException {
        String url = getBaseURL() + String.format(getContext().getString(R.string.api_path_enquete_answer), groupId, enqueteId);
        List<NameValuePair> postData = new ArrayList<>();
        // A "body" field with a null value is always sent alongside the choices.
        postData.add(new BasicNameValuePair("body", null));
        // Each selected id becomes its own repeated field; [3,5] yields enquete_choice_ids=3 and
        // enquete_choice_ids=5.
        for (Integer choiceId : selectedChoiceIds) {
            postData.add(new BasicNameValuePair("enquete_choice_ids", String.valueOf(choiceId)));
        }
        try {
            final String response = this.httpPost(url, postData);

            Log.i(TAG, "0823:response:" + response);

            // The response is parsed directly, and "errors" is checked at the top level rather
            // than under "data".
            JSONObject root = new JSONObject(response);
            if (root.has("errors")) {
                JSONArray errors = root.getJSONArray("errors");
                StringBuilder message = new StringBuilder();
                for (int i = 0; i < errors.length(); i++) {
                    if (i != 0) {
                        message.append("\n");
                    }
                    JSONObject json = errors.getJSONObject(i);
                    message.append(json.getString("message"));
                }
                throw new GroupairErrorException(message.toString());
            } else {
                return true;
            }

        } catch (GroupairErrorException e) {
            // Server-reported errors are rethrown so the caller can show their messages.
            throw e;
        } catch (Exception e) {
            // Every other failure, such as I/O, a JSON error or a null response, is only printed,
            // and the method returns false.
            e.printStackTrace();
        }
        return false;
    }

}
