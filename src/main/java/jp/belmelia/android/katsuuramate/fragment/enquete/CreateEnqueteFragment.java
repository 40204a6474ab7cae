/*
 * Builds a survey-creation screen for one group. onActivityCreated wires the title, body,
 * deadline, multiple-select and submit controls, plus a choice list whose header row adds new
 * choices. Each field is edited in a dialog fragment that reports back through onFinishDialog,
 * keyed by the TAG_* strings. Each accepted value is kept in a view tag or in mChoices. submit
 * later reads those tags and mChoices, builds an Enquete, posts it and reloads the group's list on
 * a background task, then closes the activity on success.
 */
package jp.belmelia.android.katsuuramate.fragment.enquete;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.exception.GroupairErrorException;
import jp.belmelia.android.katsuuramate.exception.InvalidParameterException;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.BaseDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.DateTimePickerDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.EditTextDialogFragment;
import jp.belmelia.android.katsuuramate.manager.EnqueteManager;
import jp.belmelia.android.katsuuramate.object.Enquete.Enquete;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.StringUtil;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONException;
import org.json.JSONObject;

// アンケート作成フラグメント
public class CreateEnqueteFragment extends BaseListFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		BaseDialogFragment.OnFinishDialogListener {

	private static final String TAG = CreateEnqueteFragment.class.getSimpleName();

	/**
	 * These tags are passed to the edit dialogs and matched in onFinishDialog to decide which
	 * field the returned value fills.
	 */
	private static final String TAG_TITLE = "TITLE";
	private static final String TAG_BODY = "BODY";
	private static final String TAG_DEADLINE = "DEADLINE";
	private static final String TAG_CHOICE = "CHOICE";
	/**
	 * The fields are month, day, weekday label, hour and minute; each number is zero-padded to two
	 * digits.
	 */
	private static String dateFormat = "%02d月%02d日(%s) %02d:%02d";
	/**
	 * The group the survey is created for, read from the GROUP_ID argument; it is used for the
	 * post, the list reload and the admin-name check.
	 */
	private int _groupId;
	private NavigationBar mNavigationBar;
	private Button mTitleButton;
	private Button mBodyButton;
	/**
	 * Backing list of choice texts. The adapter edits this same list, and submit hands it to the
	 * Enquete as is.
	 */
	private ArrayList<String> mChoices;
	private Button mSubmitButton;
	private TextView mDeadLineTextView;


	@Override
	public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_enquete, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getArguments() == null) {
			// 引数が渡されていない場合は終了
			popBackStack();
			return;
		}

		_groupId = getArguments().getInt("GROUP_ID");

		// ナビゲーションバーを設定
		mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);

		if (mNavigationBar != null) {
			mNavigationBar.showBackButton(this);
		}

		mNavigationBar.setTitleText("アンケート作成");

		// These fields are kept so onFinishDialog can write returned values into them; the
		// deadline text view also carries the chosen time in millis as its tag.
		mTitleButton = (Button) getView().findViewById(R.id.titleButton);
		mBodyButton = (Button) getView().findViewById(R.id.bodyButton);
		mDeadLineTextView = (TextView) getView().findViewById(R.id.replyDeadlineTextView);
		mSubmitButton = (Button) getView().findViewById(R.id.submitButton);

		{
			Button button = (Button) getView().findViewById(R.id.titleButton);
			button.setOnClickListener(this);
		}

		{
			Button button = (Button) getView().findViewById(R.id.bodyButton);
			button.setOnClickListener(this);
		}

		{
			Button button = (Button) getView().findViewById(R.id.replyDeadlineButton);
			button.setOnClickListener(this);
		}

		{
			Button button = (Button) getView().findViewById(R.id.submitButton);
			button.setOnClickListener(this);
		}

		{
			// It is toggled by hand in onClick, and its checked state becomes allowMultipleSelect
			// on submit.
			CheckedTextView allowMultipleSelectCheckedTextView = (CheckedTextView) getView().findViewById(R.id.allowMultipleSelectCheckedTextView);
			allowMultipleSelectCheckedTextView.setOnClickListener(this);
		}


		{
			// 期限
			TextView textView = (TextView) getView().findViewById(R.id.replyDeadlineTextView);
			Calendar calendar = Calendar.getInstance();

			// 初期設定 明日の同時刻（正時に丸める）
			calendar.add(GregorianCalendar.DATE, 1);

			// Rounds to the nearest hour: at 14:45 this gives 15:00 tomorrow, and at 14:20 it
			// gives 14:00 tomorrow. The date was already moved by one day, so a 23:45 start rolls
			// to 00:00 two days on.
			if (calendar.get(GregorianCalendar.MINUTE) >= 30) {
				calendar.add(GregorianCalendar.HOUR_OF_DAY, 1);
			}

			calendar.set(GregorianCalendar.MINUTE, 0);
			calendar.set(GregorianCalendar.SECOND, 0);
			calendar.set(GregorianCalendar.MILLISECOND, 0);

			// Writes the label and also stores the time in the view's tag, which is what submit
			// and the picker read.
			setDateString(textView, calendar);
		}

		// 選択肢
		mChoices = new ArrayList<String>();
		// Two empty choices start the list, so the form opens with two blank rows.
		mChoices.add("");
		mChoices.add("");

		ListView choicesListView = getListView();

		if (choicesListView != null) {
			// With a header present, the ListView wraps ChoiceArrayAdapter in a
			// HeaderViewListAdapter, which is why onItemClick and notifyDataSetChanged unwrap it;
			// the header itself is list position 0.
			View choiceHeaderView = getLayoutInflater(null).inflate(R.layout.header_create_enquete_choice, null, false);
			choicesListView.addHeaderView(choiceHeaderView, null, true);
			choicesListView.setOnItemClickListener(this);
			choicesListView.setAdapter(new ChoiceArrayAdapter(getActivity(), mChoices));
		}
	}

	@Override
	public void onClick(View v) {
		{
			switch(v.getId()) {
				case R.id.navigationBarLeftButton:
				case R.id.navigationBarBackIcon: {
					// 戻る
					getActivity().finish();
				}
				break;

				// Title edits are single-line and body edits multi-line; in both cases the
				// button's current text pre-fills the dialog.
				case R.id.titleButton: {
					// タイトル
					showEditTextDialog(v, getString(R.string.dialog_input_title), true, TAG_TITLE);
				}
				break;


				case R.id.bodyButton: {
					// 本文
					showEditTextDialog(v, getString(R.string.dialog_input_body), false, TAG_BODY);
				}
				break;

				// The picker receives the deadline text view's millis tag as its starting value.
				case R.id.replyDeadlineButton: {
					// 回答期限
					showDateTimePickerDialog((TextView) getView().findViewById(R.id.replyDeadlineTextView), getString(R.string.dialog_input_reply_deadline), TAG_DEADLINE);
				}
				break;

				case R.id.allowMultipleSelectCheckedTextView: {
					CheckedTextView checkedTextView = (CheckedTextView) v;
					// A CheckedTextView does not toggle itself on click, so the state is flipped
					// here.
					checkedTextView.setChecked(! checkedTextView.isChecked());
				}
				break;

				case R.id.submitButton: {
					// Submit
					submit();
				}
				break;
			}
		}
	}

	/**
	 * Disables the submit button so it can't be pressed again until onPostExecute re-enables it.
	 * The form is read inside the queued runnable and posted on an AsyncTask.
	 */
	private void submit() {
		mSubmitButton.setEnabled(false);

		// ダイアログを表示
		showLoadingDialog(false);

		// Captured here so onPostExecute can use it for the toast, the change notification and
		// finish().
		Activity activity = getActivity();

		enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				Button titleButton = (Button) getView().findViewById(R.id.titleButton);
				Button bodyButton = (Button) getView().findViewById(R.id.bodyButton);
				TextView replyDeadlineTextView = (TextView) getView().findViewById(R.id.replyDeadlineTextView);
				CheckedTextView allowMultipleSelectCheckedTextView = (CheckedTextView) getView().findViewById(R.id.allowMultipleSelectCheckedTextView);

				// 期限
				GregorianCalendar calendar = new GregorianCalendar();
				String deadlineDateTime = null;
				// The tag is set by setDateString; without it no deadline string is built and
				// deadlineDateTime stays null.
				Long timestamp = (Long) replyDeadlineTextView.getTag();

				if (timestamp != null) {
					calendar.setTimeInMillis(timestamp);
					deadlineDateTime = Utility.strftime(calendar.getTime(), getString(R.string.dateformat));
				}

				// Title and body come from button tags, which only onFinishDialog sets; an
				// untouched field gives null and is sent as an empty string.
				String title = (String) titleButton.getTag();
				String body = (String) bodyButton.getTag();

				if (title == null) {
					title = "";
				}

				if (body == null) {
					body = "";
				}

				// グループ
				GroupBean group = DatabaseUtil.getGroupBean(getActivity(), _groupId);

				// ユーザID
				int userId = ResourceUtil.getInstance(getActivity()).getPreferenceInteger("KEY_USER_ID", 0);

				// ユーザ名
				String userName = null;

				// For an official group's admin, the sender name is the group name followed by "
				// 管理者"; otherwise it is the user's stored name.
				if (GroupUtil.isOfficialGroupAdmin(_groupId)) {
					userName = group.name + " 管理者";

				} else {
					userName = ResourceUtil.getInstance(getActivity()).getName();
				}

				Enquete data = new Enquete();
				data.groupId = _groupId;
				data.title = title;
				data.body = body;
				data.userId = userId;
				data.userName = userName;
				data.deadlineDateTime = deadlineDateTime;
				// mChoices is passed as the same list, so the adapter's current contents, blank
				// choices included, are what gets posted.
				data.choices = mChoices;
				data.allowMultipleSelect = allowMultipleSelectCheckedTextView.isChecked();

				showLoadingDialog(false);
				final EnqueteManager enqueueManager = new EnqueteManager(getActivity());

				// アンケートを送信し、一覧を更新
				new AsyncTask<Void, Void, Void>() {
					boolean succeeded = false;

					@Override
					protected Void doInBackground(Void... params) {
						try {
							// postEnquete's result decides whether onPostExecute closes the
							// screen. If it throws, the list download is skipped.
							this.succeeded = enqueueManager.postEnquete(data);
							enqueueManager.downloadEnqueteList(_groupId);

						} catch (HttpUtility.HttpPostException e) {
							hideLoadingDialog();

							// The error body is read as data.errors[], and only the first entry's
							// message is shown; if that parse fails, only the stack trace is
							// printed.
							String json = e.getResponseString();
							Log.i(TAG, json);

							try {
								JSONObject root = new JSONObject(json);

								Log.d(TAG, "response = " + root.toString());

								// 最初のエラーメッセージを表示する
								String message = root.getJSONObject("data").getJSONArray("errors").getJSONObject(0).getString("message");
								showToast(message);

							} catch (JSONException jsonE) {
								jsonE.printStackTrace();
							}

						} catch (GroupairErrorException e) {
							hideLoadingDialog();
							showToast(e.getMessage());
							e.printStackTrace();

						} catch (InvalidParameterException e) {
							hideLoadingDialog();
							showToast(e.getMessage());
							e.printStackTrace();

						} catch (JSONException e) {
							hideLoadingDialog();
							showToast(e.getMessage());
							e.printStackTrace();

						} catch (IOException e) {
							// I/O failures show a fixed connectivity message rather than the
							// exception text.
							hideLoadingDialog();
							showToast(getString(R.string.error_network_connectivity));
							e.printStackTrace();
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Runs whether or not posting succeeded, so the button is usable again
						// after any failure.
						hideLoadingDialog();

						mSubmitButton.setEnabled(true);

						if (succeeded) {
							showToast(activity.getString(R.string.created_enquete));

							// Notifying the survey content URI lets observers of that URI reload
							// before the activity closes.
							activity.getContentResolver().notifyChange(KatsuuraProvider.Enquete.CONTENTS_URI, null);
							activity.finish();
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Opens an EditTextDialogFragment pre-filled with the button's text, or an empty string if it
	 * has none. targetFragmentTag serves both as the transaction tag and as the tag passed to
	 * newInstance for matching in onFinishDialog. commitAllowingStateLoss adds the dialog even
	 * after state has been saved.
	 */
	private void showEditTextDialog(View v, String title, boolean isSingleLine, String targetFragmentTag) {
		String value = null;

		if (((Button) v).getText() != null) {
			value = ((Button) v).getText().toString();
		}

		EditTextDialogFragment fragment = EditTextDialogFragment.newInstance(this, title, (value != null) ? value : "", isSingleLine, targetFragmentTag);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(fragment, targetFragmentTag);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * The current deadline in millis is passed so the picker starts from it.
	 */
	private void showDateTimePickerDialog(TextView textView, String title, String targetFragmentTag) {
		DateTimePickerDialogFragment fragment = DateTimePickerDialogFragment.newInstance(this, title, (Long) textView.getTag(), targetFragmentTag);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(fragment, targetFragmentTag);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Adds 1 to Calendar.MONTH because that field counts from 0. March 5 at 09:00 gives "03月05日(w)
	 * 09:00", where w is StringUtil's label for DAY_OF_WEEK; the millis are then saved as the
	 * view's tag.
	 */
	private void setDateString(TextView textView, Calendar calendar) {
		int w = calendar.get(Calendar.DAY_OF_WEEK);
		textView.setText(String.format(dateFormat, calendar.get(GregorianCalendar.MONTH) + 1, calendar.get(GregorianCalendar.DAY_OF_MONTH),
				StringUtil.getWeekString(getContext(), w), calendar.get(GregorianCalendar.HOUR_OF_DAY), calendar.get(GregorianCalendar.MINUTE)));
		textView.setTag(calendar.getTimeInMillis());
	}

	@Override
	public Context getContext() {
		return getActivity();
	}


	/**
	 * Adapter over mChoices: each row shows a choice with a numbered hint and a delete button, and
	 * a tap on the text is routed to choiceItemClick.
	 */
	private class ChoiceArrayAdapter extends ArrayAdapter<String> {
		private final LayoutInflater mLayoutInflater;

		public ChoiceArrayAdapter(Context context, ArrayList<String> objects) {
			super(context, android.R.id.text1, objects);

			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field, listener and tag below is reset for the
			// new position.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_enquete_create_choice_short, null);
			}

			String choice = getItem(position);
			TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
			ImageButton deleteImageButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
			// Hint numbers are 1-based, so the first choice reads 選択肢1.
			textView.setHint(String.format("選択肢%d", position + 1));
			textView.setText(choice);
			textView.setOnClickListener(mTextViewOnClickListener);

			deleteImageButton.setOnClickListener(mDeleteButtonOnClickListener);
			// The tag holds the adapter position (header not counted), which the delete listener
			// uses to look up the item.
			deleteImageButton.setTag(position);
			deleteImageButton.setVisibility(View.VISIBLE);

			return convertView;
		}


		View.OnClickListener mDeleteButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int position = (int) v.getTag();
				// remove works by value on the adapter, which also removes the entry from mChoices
				// and refreshes the list.
				remove(getItem(position));
			}
		};

		View.OnClickListener mTextViewOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView listView = getListView();

				// ヘッダーを含む位置（ヘッダー分はchoiceItemClickで引く）
				final int position = listView.getPositionForView((View) v.getParent());

				choiceItemClick(position);
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header row; tapping it appends an empty choice at the end, at index 3
		// when there are three choices.
		if (position == 0) {
			// 選択肢を追加
			final ChoiceArrayAdapter adapter = (ChoiceArrayAdapter) (((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter());
			adapter.insert("", adapter.getCount());
			adapter.notifyDataSetChanged();

		} else {
			choiceItemClick(position);
		}
	}

	public void choiceItemClick(int position) {
		// Converts a list position that counts the header into an index into mChoices: tapping the
		// second choice gives position 2 and index 1.
		int p = position - 1;

		// EditTextダイアログ表示
		Bundle args = new Bundle();
		// The index travels in the dialog's extra bundle and is read back as POSITION in
		// onFinishDialog.
		args.putInt("POSITION", p);

		EditTextDialogFragment fragment = EditTextDialogFragment.newInstance(this, args, getString(R.string.dialog_input_choice), mChoices.get(p), true, TAG_CHOICE);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Unlike the title and body dialogs, the transaction uses EditTextDialogFragment.TAG,
		// while TAG_CHOICE goes to newInstance for matching in onFinishDialog.
		transaction.add(fragment, EditTextDialogFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	private void notifyDataSetChanged() {
		// Unwraps the HeaderViewListAdapter created by the header row to reach ChoiceArrayAdapter.
		ChoiceArrayAdapter adapter = (ChoiceArrayAdapter) (((HeaderViewListAdapter)getListView().getAdapter()).getWrappedAdapter());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFinishDialog(String tag, boolean isCanceled, Bundle bundle) {
		if (tag.equals(TAG_TITLE)) {
			String value = bundle.getString("EDIT_TEXT_VALUE");
			mTitleButton.setText(value);
			mTitleButton.setTag(value);

		} else if (tag.equals(TAG_BODY)) {
			String value = bundle.getString("EDIT_TEXT_VALUE");
			mBodyButton.setText(value);
			mBodyButton.setTag(value);
				
		} else if (tag.equals(TAG_DEADLINE)) {
			long timestamp = bundle.getLong("KEY_DATE_TIME");

			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(timestamp);

			// setDateString also updates the tag, so submit sends the new deadline.
			setDateString(mDeadLineTextView, calendar);
				
		} else if (tag.equals(TAG_CHOICE)) {
			int position = bundle.getInt("POSITION");
			String value = bundle.getString("EDIT_TEXT_VALUE");
			mChoices.set(position, value);
			notifyDataSetChanged();
		}
	}

}
