/*
 * Builds a TextMessage from the subject, body, optional photo and arguments, and posts it on a
 * background thread. After a successful post it broadcasts the sent message's ids and leaves the
 * screen. Send options live in shared preferences, not in this fragment. They are cleared when the
 * screen is first created, set by the option screen, read back by getReservations and
 * updateOptionText, and cleared again after a successful send. Failed posts are reported through
 * showToast and leave the screen and input as they were.
 */
package jp.belmelia.android.katsuuramate.fragment.mbox;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.TabLayoutActivity;
import jp.belmelia.android.katsuuramate.activity.text.TextSendSettingActivity;
import jp.belmelia.android.katsuuramate.exception.InvalidParameterException;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.manager.MessageManager;
import jp.belmelia.android.katsuuramate.object.Message.TextMessage;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.MultiPartFile;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * テキストメッセージの作成・送信画面。
 * <p>
 * 引数: GROUP_ID, GROUP_UUID, MESSAGE_RECIPIENT_ALL(全員宛て) / MESSAGE_RECIPIENT, MESSAGE_RECIPIENT_NAME(宛先の
 * メンバー) / MESSAGE_REPLY_TO_ADMIN, from_group_name(管理者への返信), from_user_name(送信者名)、返信のときは
 * REPLY_ID, MESSAGE_SUBJECT, MESSAGE_BODY。
 * 公式グループの管理者は送信オプション(TextSendSettingActivity: 予約配信・返信の受付)を設定できる。
 * 送信は MessageManager.postTextMessage で行い、完了したら ACTION_MESSAGE_SENT を送って画面を閉じる。
 */
public class ComposeTextMessageFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = ComposeTextMessageFragment.class.getSimpleName();

	/**
	 * These request codes let onActivityResult tell the option screen's result apart from the
	 * photo picker's.
	 */
	private static final int REQUEST_SEND_OPTION = 1;
	private static final int REQUEST_SELECT_PHOTO = 2;

	private EditText mSubjectEditText;
	private EditText mBodyEditText;
	private Button mSelectPhotoButton;
	private TextView mOptionTextView;

	/** 添付する写真(なければ null) */
	private MultiPartFile mSelectedPhoto = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_compose_text_message, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without arguments the recipient, group and reply data are unknown, so the screen closes.
		Bundle args = getArguments();
		if (args == null) {
			popBackStack();
			return;
		}

		NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
		navigationBar.setTitleText("テキストメッセージ");
		navigationBar.showCancelButton(this);
		navigationBar.setRightButtonText("送信");
		navigationBar.setRightButtonOnClickListener(this);

		((TextView) getView().findViewById(R.id.recipientTextView)).setText("宛先：" + getRecipientText());

		mSubjectEditText = (EditText) getView().findViewById(R.id.subjectEditText);
		mBodyEditText = (EditText) getView().findViewById(R.id.bodyEditText);
		mSelectPhotoButton = (Button) getView().findViewById(R.id.selectPhotoButton);
		mSelectPhotoButton.setOnClickListener(this);
		mOptionTextView = (TextView) getView().findViewById(R.id.optionTextView);

		// Only a first creation fills the fields and clears the options. After recreation the
		// EditTexts restore their own text, and options already chosen are kept.
		if (savedInstanceState == null) {
			// 返信の件名・引用本文
			mSubjectEditText.setText(args.getString("MESSAGE_SUBJECT", ""));
			mBodyEditText.setText(args.getString("MESSAGE_BODY", ""));
			// 新しいメッセージなので、前回の送信オプションを消す
			ResourceUtil res = ResourceUtil.getInstance(getActivity());
			res.removePreference("RESERVED");
			res.removePreference("RESERVATIONS");
			res.removePreference("TMP_RESERVED");
			res.removePreference("TMP_RESERVATIONS");
			res.removePreference("TMP_RESERVATION_DATETIME");
			res.removePreference("MESSAGE_ALLOW_REPLY");
		}
		// Re-shows a photo picked earlier when the view is rebuilt on the same fragment instance.
		if (mSelectedPhoto != null) {
			mSelectPhotoButton.setText(mSelectedPhoto.getFileName());
		}

		// 送信オプションは公式グループの管理者だけ(音声メッセージと同じ)
		View optionButton = getView().findViewById(R.id.optionButton);
		// A reply to the administrator never offers options, even to an official-group
		// administrator. When the options are hidden, send reads the preferences' defaults.
		if (GroupUtil.isOfficialGroupAdmin(getGroupId()) && !args.getBoolean("MESSAGE_REPLY_TO_ADMIN")) {
			optionButton.setOnClickListener(this);
			updateOptionText();
		} else {
			optionButton.setVisibility(View.GONE);
			mOptionTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.navigationBarBackIcon:
			case R.id.navigationBarLeftButton:
				popBackStack();
				break;
			case R.id.navigationBarRightButton:
				send();
				break;
			case R.id.optionButton: {
				// 送信オプション画面は件名を設定から読む
				ResourceUtil.getInstance(getActivity()).putPreferenceString("MESSAGE_SUBJECT",
						mSubjectEditText.getText().toString());
				// The option screen's outcome is read back in onActivityResult.
				startActivityForResult(new Intent(getActivity(), TextSendSettingActivity.class), REQUEST_SEND_OPTION);
				break;
			}
			case R.id.selectPhotoButton: {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_SELECT_PHOTO);
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SEND_OPTION) {
			// The options screen ends with different result codes; its choices are in preferences.
			updateOptionText();
		} else if (requestCode == REQUEST_SELECT_PHOTO && resultCode == Activity.RESULT_OK
				&& data != null && data.getData() != null) {
			// The picked photo is marked for resizing, with 640 as the width setting, and replaces
			// any earlier pick.
			mSelectedPhoto = MultiPartFile.attachment(getActivity(), data.getData());
			mSelectedPhoto.setResizeImage(true);
			mSelectedPhoto.setResizeWidth(640);
			mSelectPhotoButton.setText(mSelectedPhoto.getFileName());
		}
	}

	/**
	 * 予約日時(RESERVATIONS の空でない値)。予約しない場合は空のリスト
	 */
	private ArrayList<String> getReservations() {
		ArrayList<String> deliveries = new ArrayList<String>();
		ResourceUtil res = ResourceUtil.getInstance(getActivity());
		// Without the RESERVED flag, any stored reservation dates are ignored.
		if (!res.getPreferenceBoolean("RESERVED", false)) {
			return deliveries;
		}
		JSONArray array = res.getPreferenceJsonArray("RESERVATIONS");
		// Null and empty entries are skipped. For example, an array of three entries, one of them
		// empty, yields a list of two dates.
		for (int i = 0; array != null && i < array.length(); i++) {
			String datetime = array.optString(i, "");
			if (!array.isNull(i) && datetime.length() > 0) {
				deliveries.add(datetime);
			}
		}
		return deliveries;
	}

	private void updateOptionText() {
		int count = getReservations().size();
		boolean allowReply = ResourceUtil.getInstance(getActivity()).getPreferenceBoolean("MESSAGE_ALLOW_REPLY", false);
		// Example: two reservations with replies allowed read "予約2件 / 返信を受付ける"; with none the text
		// starts with "今すぐ配信".
		mOptionTextView.setText((count > 0 ? "予約" + count + "件" : "今すぐ配信") + " / "
				+ (allowReply ? "返信を受付ける" : "返信を受付けない"));
	}

	private String getRecipientText() {
		Bundle args = getArguments();
		// The flag order matters: all members wins over reply-to-administrator, which wins over
		// the name list. A missing name list shows an empty recipient.
		if (args.getBoolean("MESSAGE_RECIPIENT_ALL")) {
			return "全員";
		}
		if (args.getBoolean("MESSAGE_REPLY_TO_ADMIN")) {
			return "管理者";
		}
		ArrayList<String> names = args.getStringArrayList("MESSAGE_RECIPIENT_NAME");
		return names != null ? TextUtils.join("、", names) : "";
	}

	private int getGroupId() {
		return getArguments().getInt("GROUP_ID");
	}

	/**
	 * 入力からメッセージを作って送信する
	 */
	private void send() {
		// The subject is sent trimmed, while the body keeps its whitespace and is trimmed only for
		// the emptiness check.
		final String subject = mSubjectEditText.getText().toString().trim();
		String body = mBodyEditText.getText().toString();
		if (subject.length() == 0) {
			Toast.makeText(getActivity(), "件名を入力してください", Toast.LENGTH_LONG).show();
			return;
		}
		if (body.trim().length() == 0) {
			Toast.makeText(getActivity(), "本文を入力してください", Toast.LENGTH_LONG).show();
			return;
		}

		Bundle args = getArguments();
		final int groupId = getGroupId();
		// Null when the group is not stored locally. It is only a fallback for the uuid and for
		// the administrator sender name.
		GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), groupId);
		ResourceUtil res = ResourceUtil.getInstance(getActivity());
		boolean recipientAll = args.getBoolean("MESSAGE_RECIPIENT_ALL");
		boolean replyToAdmin = args.getBoolean("MESSAGE_REPLY_TO_ADMIN");

		final TextMessage message = new TextMessage();
		message.setGroupId(groupId);
		String groupUuid = args.getString("GROUP_UUID");
		// The uuid from the arguments wins; the stored group's uuid is used only when the argument
		// is missing.
		if (groupUuid == null && groupBean != null) {
			groupUuid = groupBean.uuid;
		}
		message.setGroupUuid(groupUuid);
		message.setSubject(subject);
		message.setBody(body);
		message.setReplyId(args.getInt("REPLY_ID"));
		message.setReplyToAdmin(replyToAdmin);
		message.setSendAllMember(recipientAll);
		// Member ids are sent only to selected members. For all members or for the administrator,
		// the two flags define the recipients.
		if (!recipientAll && !replyToAdmin) {
			message.setRecipientUserIds(args.getIntegerArrayList("MESSAGE_RECIPIENT"));
		}
		// 送信者名: 指定がなければ、全員宛ての管理者は「グループ名 管理者」、それ以外は自分の名前
		String fromUserName = args.getString("from_user_name");
		if (fromUserName == null) {
			if (recipientAll && groupBean != null && GroupUtil.isOfficialGroupAdmin(groupId)) {
				fromUserName = groupBean.name + " 管理者";
			} else {
				fromUserName = res.getName();
			}
		}
		message.setFromName(fromUserName);
		message.setAllowReply(res.getPreferenceBoolean("MESSAGE_ALLOW_REPLY", false));
		ArrayList<String> deliveries = getReservations();
		final boolean reserved = deliveries.size() > 0;
		message.setReserved(reserved);
		// Reservation dates are joined with commas. Example: two dates give a two-part string and
		// multi "1"; no dates give an empty list, not reserved and multi "0".
		message.setDeliveryDatetimes(StringUtil.joinString(deliveries, ","));
		message.setMulti(reserved ? "1" : "0");
		message.setAttachment(mSelectedPhoto);

		final MessageManager messageManager = new MessageManager(getActivity());
		// onPostExecute hides the dialog whatever the outcome.
		showLoadingDialog();
		new AsyncTask<Void, Void, TextMessage>() {
			@Override
			protected TextMessage doInBackground(Void... params) {
				try {
					// A null result from the post shows the generic error, and the null return
					// keeps the screen open.
					TextMessage sent = messageManager.postTextMessage(message);
					if (sent != null) {
						// 送信BOXを更新しておく
						try {
							// A failed outbox refresh is only printed; the send still counts as
							// done.
							messageManager.downloadOutboxMessageList(groupId);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						showToast(R.string.error_message_other);
					}
					return sent;
				} catch (HttpUtility.HttpPostException e) {
					showToast(getErrorMessage(e.getResponseString()));
				} catch (HttpUtility.NeedAuthenticationException e) {
					// Sends an ACTION_AUTHENTICATE broadcast with AUTH_ACTION 3 in place of a
					// toast.
					Intent intent = new Intent();
					intent.setAction("ACTION_AUTHENTICATE");
					intent.putExtra("AUTH_ACTION", 3);
					getActivity().sendBroadcast(intent);
					e.printStackTrace();
				} catch (InvalidParameterException e) {
					Log.e(TAG, "invalid parameter: " + e.getMessage());
					showToast(R.string.error_message_other);
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.error_network_connectivity);
				}
				// Each failure path ends here with null, so onPostExecute skips onSent and the
				// user's input stays on screen.
				return null;
			}

			@Override
			protected void onPostExecute(TextMessage sent) {
				hideLoadingDialog();
				if (sent != null) {
					onSent(sent, reserved);
				}
			}
		}.execute();
	}

	/**
	 * サーバのエラー応答 {"data":{"errors":[{"message":...}]}} のメッセージ
	 */
	private String getErrorMessage(String response) {
		try {
			// Example: {"data":{"errors":[{"message":"A"},{"message":"B"}]}} gives "A\nB". A
			// response that is not JSON, or that lacks one of these keys, yields the generic
			// message instead.
			JSONArray errors = new JSONObject(response).getJSONObject("data").getJSONArray("errors");
			StringBuilder message = new StringBuilder();
			for (int i = 0; i < errors.length(); i++) {
				if (i != 0) {
					message.append("\n");
				}
				message.append(errors.getJSONObject(i).getString("message"));
			}
			return message.toString();
		} catch (JSONException e) {
			Log.i(TAG, "response: " + response);
			return getString(R.string.error_message_other);
		}
	}

	/**
	 * 送信完了: 送信オプションを消し、ACTION_MESSAGE_SENT を送って画面を閉じる
	 */
	private void onSent(TextMessage sent, boolean reserved) {
		Activity activity = getActivity();
		// If the post finishes after the fragment has left its activity, nothing more happens: no
		// toast, no broadcast, no close, and the option preferences are kept.
		if (activity == null) {
			return;
		}
		Toast.makeText(activity, reserved ? "配信予約設定が完了しました。" : "送信しました。", Toast.LENGTH_LONG).show();

		ResourceUtil res = ResourceUtil.getInstance(activity);
		res.removePreference("RESERVED");
		res.removePreference("RESERVATIONS");
		res.removePreference("TMP_RESERVED");
		res.removePreference("TMP_RESERVATIONS");
		res.removePreference("TMP_RESERVATION_DATETIME");
		res.removePreference("MESSAGE_ALLOW_REPLY");
		// The subject key is cleared too, because the option button stores the subject there for
		// the option screen.
		res.removePreference("MESSAGE_SUBJECT");

		Intent intent = new Intent();
		intent.setAction("ACTION_MESSAGE_SENT");
		intent.putExtra("GROUP_ID", getGroupId());
		String groupUuid = getArguments().getString("GROUP_UUID");
		// Same rule as in send: the argument uuid first, then the stored group's uuid only when
		// the argument is missing.
		GroupBean groupBean = groupUuid == null ? DatabaseUtil.getGroupBean(activity, getGroupId()) : null;
		if (groupBean != null) {
			groupUuid = groupBean.uuid;
		}
		intent.putExtra("GROUP_UUID", groupUuid);
		intent.putExtra("MESSAGE_ID", sent.getMessageId());
		intent.putExtra("MESSAGE_UUID", sent.getMessageUuid());
		activity.sendBroadcast(intent);

		// Inside a TabLayoutActivity only this fragment is popped. In any other host the activity
		// returns RESULT_OK and finishes.
		if (activity instanceof TabLayoutActivity) {
			popBackStack();
		} else {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}
}
