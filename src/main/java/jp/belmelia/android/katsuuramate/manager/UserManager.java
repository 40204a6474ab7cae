/*
 * Runs account operations against the server API: checking login state, login and logout, mail
 * address checks, registration, profile fetch and update, withdrawal, and fetching QR code
 * registration data. Some methods go through the base class's httpGet and httpPost. isLoggedIn,
 * fetchMailAddressStatus, login and registerUser instead run their own DefaultHttpClient;
 * isLoggedIn, login and registerUser then pass its cookies to syncCookies. Replies share one
 * envelope: data is either the string OK or an object holding the payload or an errors array. The
 * message fields of that array are joined with newlines into an exception. User details are kept
 * in ResourceUtil and, in downloadUser, in the User table of KatsuuraProvider.
 */
package jp.belmelia.android.katsuuramate.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.exception.FetchUserException;
import jp.belmelia.android.katsuuramate.exception.LoginException;
import jp.belmelia.android.katsuuramate.exception.RegisterUserException;
import jp.belmelia.android.katsuuramate.exception.WithdrawHomeGroupException;
import jp.belmelia.android.katsuuramate.exception.WithdrawUserException;
import jp.belmelia.android.katsuuramate.object.User.UserBase;
import jp.belmelia.android.katsuuramate.object.User.UserBasic;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ制御クラス
 */
public class UserManager extends BaseManager {

	public static final String TAG = UserManager.class.getSimpleName();

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public UserManager(Context context) {
		super(context);
	}

	/**
	 * ログインしているかチェック
	 * 
	 * @return ログインしている場合はtrue
	 */
	public boolean isLoggedIn() {
		// Every failure, whether network, non-200 status or bad JSON, ends in the catch and leaves
		// ret false.
		boolean ret = false;
		try {
			StringBuffer urlBuff = new StringBuffer(getBaseURL());
			urlBuff.append(getContext().getString(R.string.api_path_is_login));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(getHttpGet(urlBuff.toString()));
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				String data = EntityUtils.toString(response.getEntity(),
						getContext().getString(R.string.api_encode));
				Log.i(TAG, "response:" + data);
				JSONObject jsonObject = toJSONObject(data);
				int isLogin = jsonObject.getJSONObject("data").getInt("login");

				// syncCookies is called only when the server reports login above zero, not for a
				// logged-out answer.
				if (isLogin > 0) {
					ret = true;
					// cookieの同期
					List<Cookie> cookies = httpClient.getCookieStore().getCookies();
					syncCookies(cookies);
				}
			}
		} catch (Exception e) {
			ret = false;
		}

		return ret;
	}

	/**
	 * ログアウト
	 * 
	 * @return 正常にログアウトした場合はtrue
	 */
	public boolean logout() {

		try {
			// Only an exception counts as failure; the body is not checked, so any completed
			// request returns true.
			httpGet(getBaseURL() + getContext().getString(R.string.api_path_logout));
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * メールアドレスの状態取得
	 * 
	 * @param email
	 * @return 100=>登録済み、900=>通信エラー。それ以外はサーバのチェック結果
	 */
	public int fetchMailAddressStatus(String email) {
		// Starts at 900 so every path that does not reach the server check returns the
		// communication error code.
		int ret = 900;
		try {

			StringBuffer urlBuff = new StringBuffer(getBaseURL());
			urlBuff.append(getContext().getString(R.string.api_path_mail_address_status));

			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpPost request = getHttpPost(urlBuff.toString());

			ArrayList<NameValuePair> pars = new ArrayList<NameValuePair>();
			pars.add(new BasicNameValuePair("mail", email));
			// The mail address is sent form-encoded in the charset named by the api_encode
			// resource.
			UrlEncodedFormEntity urlFormEntity = new UrlEncodedFormEntity(pars,
					getContext().getString(R.string.api_encode));
			request.setEntity(urlFormEntity);
			Log.d("setENtity", new UrlEncodedFormEntity(pars).toString());
			HttpResponse response = httpclient.execute(request);

			int status = response.getStatusLine().getStatusCode();
			String responseString = EntityUtils.toString(response.getEntity(),
					getContext().getString(R.string.api_encode));
			Log.i("responseString", responseString);
			if (status == HttpStatus.SC_OK) {
				JSONObject jsonObject = toJSONObject(responseString);
				// A membered value above zero wins and maps to 100. Otherwise the server's
				// validation number is returned unchanged; for example membered 0 and validation 3
				// returns 3.
				int validation = jsonObject.getJSONObject("data").getInt("membered");

				if (validation > 0) {
					// すでに登録済み
					ret = 100;
				} else {
					validation = jsonObject.getJSONObject("data").getInt("validation");
					ret = validation;
				}

			} else {
				// 通信エラー
				ret = 900;
			}
		} catch (Exception e) {
			// 通信エラー
			e.printStackTrace();
			ret = 900;
		}
		return ret;
	}

	/**
	 * ログイン
	 * 
	 * @param mailAddress
	 * @param password
	 * @return 正常にログインしたらtrue
	 * @throws LoginException
	 */
	public boolean login(String mailAddress, String password) throws LoginException {

		// Wraps the credentials in a UserBasic so both overloads send the same form built by
		// getLoginParams.
		UserBasic user = new UserBasic();
		user.setMailAddress(mailAddress);
		user.setPassword(password);
		return login(user);
	}

	/**
	 * ログイン
	 * 
	 * @param user
	 * @return 正常にログインした場合はtrue
	 * @throws LoginException
	 */
	public boolean login(UserBase user) throws LoginException {

		StringBuffer urlBuff = new StringBuffer(getBaseURL());
		urlBuff.append(getContext().getString(R.string.api_path_login));

		DefaultHttpClient httpClient = new DefaultHttpClient();

		ArrayList<NameValuePair> params = user.getLoginParams();

		HttpPost request = getHttpPost(urlBuff.toString());

		try {
			request.setEntity(new UrlEncodedFormEntity(params, getContext().getString(
					R.string.api_encode)));

			HttpResponse response = httpClient.execute(request);

			int status = response.getStatusLine().getStatusCode();

			String data = EntityUtils.toString(response.getEntity(),
					getContext().getString(R.string.api_encode));
			Log.i(TAG, "response:" + data);

			// Cookies are synced on any 200 response before the body is checked, so they are
			// passed on even when data carries errors.
			if (status == HttpStatus.SC_OK) {
				// cookies同期
				List<Cookie> cookies = httpClient.getCookieStore().getCookies();
				syncCookies(cookies);
			}

			JSONObject jsonObject = toJSONObject(data);

			String message = jsonObject.getString("data");
			// Success needs data to equal OK exactly. The user is then refreshed through
			// downloadUser, whose result is ignored, and an ACTION_AUTHENTICATE broadcast with
			// AUTH_ACTION 2 is sent.
			if ("OK".equals(message)) {
				// login success
				// ユーザ情報を取得
				downloadUser();

				// Authenticate
				Intent intent = new Intent();
				intent.setAction("ACTION_AUTHENTICATE");
				intent.putExtra("AUTH_ACTION", 2);
				getContext().sendBroadcast(intent);

				return true;
			} else {
				// Any other data is read as an object with an errors array; its messages, joined
				// with newlines, become the LoginException message.
				JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("errors");

				StringBuilder sbuf = new StringBuilder();
				for (int i = 0; i < jsonArray.length(); ++i) {
					if (i != 0) {
						sbuf.append("\n");
					}
					sbuf.append(jsonArray.getJSONObject(i).getString("message"));
				}

				String errorMessage = sbuf.toString();
				Log.i(TAG, errorMessage);
				throw new LoginException(errorMessage);
			}
		} catch (LoginException e) {
			// LoginException is rethrown so callers get the server's messages; every other
			// exception, including a malformed reply, becomes false.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 母体情報の取得
	 * 
	 * @return
	 * @throws HttpUtility.NeedAuthenticationException
	 * @throws FetchUserException
	 */
	public UserBase fetchUser() throws HttpUtility.NeedAuthenticationException, FetchUserException {
		// Reads the user show endpoint into a new UserBase and records the id, uuid, name and
		// group data in ResourceUtil; it writes nothing to the content provider.
		try {
			String url = getBaseURL() + getContext().getString(R.string.api_path_user_show);
			String responseData = httpGet(url);
			Log.i(TAG, "response" + responseData);
			JSONObject jsonObject = toJSONObject(responseData);
			jsonObject = jsonObject.getJSONObject("data");

			if (jsonObject.has("user")) {
				JSONObject userJson = jsonObject.getJSONObject("user");

				// ユーザを作成
				UserBase user = new UserBase();

				user.setUserId(userJson.getInt("id"));
				user.setMailAddress(userJson.getString("mail"));
				user.setName(userJson.getString("name"));
				user.setBirthYear(userJson.getInt("birth_year"));
				// When home_group_id is present and equals 2, both area ids are set to -1. In
				// every other case they are cast straight from the JSON to Integer, so a
				// non-integer value throws and the generic catch returns null.
				if (jsonObject.has("home_group_id")) {
					if (jsonObject.getInt("home_group_id") == 2) {
						user.setAreaId(-1);
						user.setWardAreaId(-1);
					} else {
						user.setAreaId((Integer) (userJson.get("area_id")));
						user.setWardAreaId((Integer) (userJson.get("ward_area_id")));
					}
				} else {
					user.setAreaId((Integer) (userJson.get("area_id")));
					user.setWardAreaId((Integer) (userJson.get("ward_area_id")));
				}
				// These four flags are true only when the field equals 1, and a missing key makes
				// getInt throw. The three read through JsonUtility.getInt count as true when the
				// value is above zero.
				user.setReceiveMail((userJson.getInt("recieve_mail") == 1));
				user.setEnablePushNotification((userJson.getInt("enable_push_notification") == 1));
				user.setMailNotifyImmediately((userJson.getInt("mail_notify_immediately") == 1));
				user.setAutoPlay((userJson.getInt("auto_play") == 1));
				user.setDisableCityNotification(JsonUtility.getInt(userJson,
						"disable_city_notification", 0) > 0);
				user.setDisableWardNotification(JsonUtility.getInt(userJson,
						"disable_ward_notification", 0) > 0);
				user.setReceiveScheduleMail(JsonUtility.getInt(userJson, "receive_schedule_mail", 0) > 0);

				ResourceUtil config = new ResourceUtil(getContext());
				config.setUserId(user.getUserId(), userJson.getString("uuid"));
				config.setName(user.getName());

				// 管理グループ
				if (jsonObject.has("admin_group_ids")) {

					// admin_group_ids and home_group_id are passed to ResourceUtil only when the
					// reply contains them.
					JSONArray array = jsonObject.getJSONArray("admin_group_ids");

					List<Integer> adminGroupIds = new ArrayList<Integer>();
					for (int i = 0; i < array.length(); ++i) {
						adminGroupIds.add(array.getInt(i));
					}
					config.setAdminGroupIds(adminGroupIds);
				}

				// ホームグループ
				if (jsonObject.has("home_group_id")) {
					int homeGroupId = jsonObject.getInt("home_group_id");
					config.setHomeGroupId(homeGroupId);
				}
				return user;
			} else if (jsonObject.has("errors")) {
				// Without a user object, the errors messages are joined into a FetchUserException;
				// when neither key is present, the localized generic error message is used.
				JSONArray jsonArray = jsonObject.getJSONArray("errors");

				StringBuilder sbuf = new StringBuilder();
				for (int i = 0; i < jsonArray.length(); ++i) {
					if (i != 0) {
						sbuf.append("\n");
					}
					sbuf.append(jsonArray.getJSONObject(i).getString("message"));
				}

				String errorMessage = sbuf.toString();
				throw new FetchUserException(errorMessage);
			} else {
				throw new FetchUserException(
						getContext().getString(R.string.error_message_other));
			}

		} catch (FetchUserException e) {
			// FetchUserException is rethrown; any other exception, such as IO, JSON or cast
			// errors, returns null.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * ユーザ情報の取得・保存
	 * 
	 * @return 正常に取得をした場合はtrue
	 */
	public boolean downloadUser() {
		// Fetches the same endpoint as fetchUser but stores the raw user JSON in the User table,
		// together with the same ResourceUtil values.
		try {
			// ユーザ情報取得
			StringBuffer urlBuff = new StringBuffer(getBaseURL());
			urlBuff.append(getContext().getString(R.string.api_path_user_show));
			String response = httpGet(urlBuff.toString());
			Log.i(TAG, "0820:" + response);

			// response json parse
			JSONObject jsonObject = toJSONObject(response);
			jsonObject = jsonObject.getJSONObject("data");

			JSONObject user = jsonObject.getJSONObject("user");

			ContentValues values = new ContentValues();

			// Only id gets its own column, and it is left out if null; json holds the whole user
			// object.
			String[] columns = new String[] { "id", "json" };
			for (String name : columns) {
				if (name.equals("json")) {
					values.put(name, user.toString());
				} else {
					if (!user.isNull(name)) {
						values.put(name, user.getString(name));
					}
				}
			}

			user.getInt("id");

			// This method takes ResourceUtil from getInstance, while fetchUser constructs a new
			// one; both write the same fields.
			ResourceUtil config = ResourceUtil.getInstance(getContext());
			config.setUserId(user.getInt("id"), user.getString("uuid"));
			config.setName(user.getString("name"));

			// 管理グループ
			if (jsonObject.has("admin_group_ids")) {

				JSONArray array = jsonObject.getJSONArray("admin_group_ids");

				List<Integer> adminGroupIds = new ArrayList<Integer>();
				for (int i = 0; i < array.length(); ++i) {
					adminGroupIds.add(array.getInt(i));
				}
				config.setAdminGroupIds(adminGroupIds);
			}

			// ホームグループ
			if (jsonObject.has("home_group_id")) {
				int homeGroupId = jsonObject.getInt("home_group_id");
				config.setHomeGroupId(homeGroupId);
			}

			// insert or replace
			getContext().getContentResolver().insert(KatsuuraProvider.User.CONTENTS_URI, values);

			getContext().getContentResolver().notifyChange(KatsuuraProvider.User.CONTENTS_URI, null);

			return true;
		} catch (IOException e) {
			Log.e(TAG, "Load Error " + e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, "JSON Parse Error " + e.getMessage());
		}

		// Only IOException and JSONException are caught here; other exceptions reach the caller.
		return false;
	}

	/**
	 * ユーザ登録
	 * 
	 * @return 登録が正常にできたらtrue
	 * @throws RegisterUserException
	 */
	public boolean registerUser(UserBase user) throws RegisterUserException {
		// Posts the form from toNameValuePairs. As in login, cookies are synced on any 200
		// response before the body is read.
		try {

			ArrayList<NameValuePair> params = user.toNameValuePairs();

			StringBuffer urlBuff = new StringBuffer(getBaseURL());
			urlBuff.append(getContext().getString(R.string.api_path_user_new));

			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpPost request = getHttpPost(urlBuff.toString());

			request.setEntity(new UrlEncodedFormEntity(params, getContext().getString(
					R.string.api_encode)));

			HttpResponse response = httpClient.execute(request);

			int status = response.getStatusLine().getStatusCode();

			String data = EntityUtils.toString(response.getEntity(),
					getContext().getString(R.string.api_encode));

			if (status == HttpStatus.SC_OK) {
				// cookies同期
				List<Cookie> cookies = httpClient.getCookieStore().getCookies();
				syncCookies(cookies);
			}

			JSONObject jsonObject = toJSONObject(data);

			String message = jsonObject.getString("data");
			// Only an exact OK counts as success; registration alone does not log in or download
			// the user here.
			if ("OK".equals(message)) {
				// 登録成功
				return true;
			} else {
				// エラー
				JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("errors");

				StringBuilder sbuf = new StringBuilder();
				for (int i = 0; i < jsonArray.length(); ++i) {
					if (i != 0) {
						sbuf.append("\n");
					}
					sbuf.append(jsonArray.getJSONObject(i).getString("message"));
				}

				String errorMessage = sbuf.toString();
				throw new RegisterUserException(errorMessage);
			}
		} catch (RegisterUserException e) {
			// RegisterUserException is rethrown with the server's messages; anything else becomes
			// false.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * ユーザ退会
	 * 
	 * @return 退会処理に正常にいったらtrue
	 */
	public boolean withdraw() {
		// Withdrawal takes two steps. A GET to the delete path returns a token under data, which
		// is then posted to the confirm path, and only an OK reply there returns true.
		String response;
		try {
			StringBuffer CertificateCode = new StringBuffer(getBaseURL());
			CertificateCode.append(getContext().getString(R.string.api_path_user_del));
			response = httpGet(CertificateCode.toString());
			JSONObject jsonObject = toJSONObject(response);
			JSONObject parent = jsonObject.getJSONObject("data");

			if(parent.has("token"))
			{
				String token = parent.getString("token");
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", token));
			
				response = httpPost(getBaseURL() + getContext().getString(R.string.api_path_user_del_confirm), params);
				jsonObject = toJSONObject(response);
				String message = jsonObject.getString("data");
	
				if ("OK".equals(message)) {
					return true;
				} else {
					return false;
				}
			}
			else if (parent.has("errors"))
			{
				JSONArray jsonArray = parent.getJSONArray("errors");

				StringBuilder sbuf = new StringBuilder();
				for (int i = 0; i < jsonArray.length(); ++i) {
					if (i != 0) {
						sbuf.append("\n");
					}
					sbuf.append(jsonArray.getJSONObject(i).getString("message"));
				}

				String errorMessage = sbuf.toString();
				// This WithdrawUserException is caught by the generic catch below, so the caller
				// also gets false here, with the messages only in the printed stack trace.
				throw new WithdrawUserException(errorMessage);
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Uses the same token handshake as withdraw, but for leaving the home group. Unlike withdraw,
	 * it also reads an errors array from the confirm reply.
	 */
	public boolean withdrawHomeGroup() {
		String response;
		try {
			response = httpGet(getBaseURL()
					+ getContext().getString(R.string.api_path_withdraw_home_group));
			Log.i(TAG, "response:" + response);
			JSONObject jsonObject = toJSONObject(response);
			JSONObject parent = jsonObject.getJSONObject("data");

			if (parent.has("token")) {
				String token = parent.getString("token");
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", token));

				response = httpPost(getBaseURL()
						+ getContext().getString(R.string.api_path_withdraw_home_group_confirm),
						params);
				Log.i(TAG, response);
				jsonObject = toJSONObject(response);
				String message = jsonObject.getString("data");

				if ("OK".equals(message)) {
					return true;
				} else {
					// A reply other than OK is read as an object; if it has no errors key, control
					// falls through to the final return false.
					jsonObject = jsonObject.getJSONObject("data");
					// エラー
					if (jsonObject.has("errors")) {
						JSONArray jsonArray = jsonObject.getJSONArray("errors");

						StringBuilder sbuf = new StringBuilder();
						for (int i = 0; i < jsonArray.length(); ++i) {
							if (i != 0) {
								sbuf.append("\n");
							}
							sbuf.append(jsonArray.getJSONObject(i).getString("message"));
						}

						String errorMessage = sbuf.toString();
						// Both WithdrawHomeGroupException throws land in the generic catch below,
						// so they end as false.
						throw new WithdrawHomeGroupException(errorMessage);
					}
				}
			} else if (parent.has("errors")) {
				JSONArray jsonArray = parent.getJSONArray("errors");

				StringBuilder sbuf = new StringBuilder();
				for (int i = 0; i < jsonArray.length(); ++i) {
					if (i != 0) {
						sbuf.append("\n");
					}
					sbuf.append(jsonArray.getJSONObject(i).getString("message"));
				}

				String errorMessage = sbuf.toString();
				throw new WithdrawHomeGroupException(errorMessage);
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Reached when the confirm reply is neither OK nor carries errors.
		return false;

	}

	/**
	 * Posts the user's fields to the edit path. A reply other than OK throws a plain Exception
	 * carrying the joined error messages. A malformed reply throws one with a fixed message, and
	 * exceptions from httpPost itself propagate unchanged.
	 */
	public boolean updateUser(UserBase user) throws Exception {
		ArrayList<NameValuePair> params = user.toNameValuePairs();
		String url = getBaseURL() + getContext().getString(R.string.api_path_user_edit);
		try {
			String response = httpPost(url, params);
			JSONObject jsonObject = toJSONObject(response);
			if ("OK".equals(jsonObject.getString("data"))) {
				return true;
			} else {
				JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("errors");
				StringBuilder error = new StringBuilder();
				for (int i = 0; i < jsonArray.length(); ++i) {
					if (i != 0) {
						error.append("\n");
					}
					error.append(jsonArray.getJSONObject(i).getString("message"));
				}
				Log.e(TAG, error.toString());
				throw new Exception(error.toString());
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw new Exception("エラーが発生しました");
		}
	}

	/**
	 * Formats t into the QR code register path. This endpoint puts error and message at the top
	 * level instead of under data, and the whole object is returned when error is 0; every failure
	 * is logged and rethrown.
	 */
	public JSONObject fetchQrcodeRegisterData(String t) throws Exception {
		String url = getBaseURL() + String.format(getContext().getString(R.string.api_path_qrcode_register), t);
		try {
			String response = httpGet(url);
			Log.i("qrcode", response);
			JSONObject jsonObject = toJSONObject(response);

			if (jsonObject.getInt("error") == 0) {
				return jsonObject;
			} else {
				throw new Exception(jsonObject.getString("message"));
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			throw e;
		}
	}
}
