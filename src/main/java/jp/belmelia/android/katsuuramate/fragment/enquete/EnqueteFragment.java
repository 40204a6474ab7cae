/*
 * Shows one survey for a group and lets the user vote on it, or lets a group admin delete it. The
 * screen has a header with the title, body, deadline, author, group icon and answerer count, a
 * list of choices, and a footer with an answer button. onActivityCreated starts two cursor loaders
 * over the local provider, one for the survey row and one for its choices, and also starts a
 * server download; a successful download restarts both loaders so the fresh rows reach
 * onLoadFinished. The survey cursor goes to setEnqueteData, which picks single or multiple choice
 * mode, and the choice cursor goes to getMyCheckValues, which fills the adapter and ticks the
 * user's earlier answers. Answering and deleting each pass through a ConfirmDialogFragment whose
 * tag routes the confirmation back to onConfirmButtonClick.
 */
package jp.belmelia.android.katsuuramate.fragment.enquete;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.adapter.EnqueteChoiceAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ActionListDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.ConfirmDialogFragment;
import jp.belmelia.android.katsuuramate.fragment.dialog.EnqueteActionListDialogFragment;
import jp.belmelia.android.katsuuramate.manager.EnqueteManager;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.DatabaseUtil;
import jp.belmelia.android.katsuuramate.util.GroupUtil;
import jp.belmelia.android.katsuuramate.util.HttpUtility;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.CheckableLinearLayout;
import jp.belmelia.android.katsuuramate.view.NavigationBar;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

import org.json.JSONObject;

/**
 * アンケートの表示・投票を行います。
 */
public class EnqueteFragment 
		extends BaseListFragment
		implements
			View.OnClickListener,
			ConfirmDialogFragment.OnConfirmListener,
			EnqueteActionListDialogFragment.OnSelectListener,
			LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = EnqueteFragment.class.getSimpleName();
	
	/** 回答の確認ダイアログのタグ */
	private static final String TAG_DO_ANSWER = "ANSWER";
	
	/** アンケートの削除確認ダイアログのタグ */
	private static final String TAG_DELETE_ENQUETE = "DELETE";

    /**
     * Loader ids. onCreateLoader and onLoadFinished switch on them to tell the survey-row query
     * from the choice-list query, and restartLoader with the same id replaces the earlier loader
     * rather than adding a second one.
     */
    protected static final int TAG_LOADER_ENQUETE_CHOICE = 100;
    protected static final int TAG_LOADER_ENQUETE = 101;
    
    private static final int STOP_QUERY = 1000;

    protected NavigationBar mNavigationBar;
    /**
     * Inflated once in addListViewHeaderAndFooter and kept, so later remove/add calls act on the
     * same instances and header lookups in setEnqueteData and showEnqueteAnsweredCount find the
     * views that are shown.
     */
    protected View mHeaderView;
    protected View mFooterView;

    /** グループ ID */
    private int _groupId;
    
    /** アンケート ID */
    private int _enqueteId;
    
    /** アンケートを投稿したグループ ID */
    private int _fromGroupId;
    
    /** ユーザ ID */
    private int _userId;
    
    /** 画像キャッシュ */
    protected ImageLoader imageLoader;
    
    /**
     * Created on the first choice load and kept; each later load only swaps in the new cursor.
     */
    private EnqueteChoiceAdapter mEnqueteChoiceAdapter;

    /*
     * (非 Javadoc)
     * @see jp.belmelia.android.katsuuramate.fragment.BaseListFragment#onCreateViewSafe(android.view.
     * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// attachToRoot is false because the fragment framework attaches the returned view to the
    	// container itself.
    	View root = inflater.inflate(R.layout.fragment_enquete, container, false);
        return root;
    }

    /*
     * (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Without arguments there is no group or survey id to load, so the screen closes at once.
        Bundle bundle = getArguments();
        if (bundle == null) {
        	popBackStack();
        	return;
        }
        
        // The user id is kept for getMyCheckValues, which uses it to find this user's earlier
        // answers.
        _userId = ResourceUtil.getInstance(getActivity()).getUserId();
        _groupId = getArguments().getInt("GROUP_ID");
        _enqueteId = getArguments().getInt("ENQUETE_ID");
        
        //画像キャッシュのインスタンス化
        imageLoader = new ImageLoader(getActivity());
        
        // The back button routes to onClick, which pops the back stack for navigationBarBackIcon
        // and navigationBarLeftButton.
        mNavigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar);
        mNavigationBar.showBackButton(this);
        mNavigationBar.setTitleText(getString(R.string.enquete));
        // Only group admins get the right button; its click opens the action list whose delete
        // choice arrives in onSelectDelete.
        if (GroupUtil.isGroupAdmin(_groupId)) {
        	// グループ管理者: 編集/削除のダイアログを表示させるボタンを表示
        	mNavigationBar.setRightButtonText(getString(R.string.edit));
        	mNavigationBar.setRightButtonOnClickListener(this);
        }
        
        // Clearing the adapter means the header and footer are added while no adapter is set. It
        // also makes getMyCheckValues see a null adapter and install the choice adapter.
        setListAdapter(null);
        addListViewHeaderAndFooter();
        // This dialog is hidden by the first onLoadFinished call, or by onDestroy.
        showLoadingDialog(false);
        
        // Local rows are shown first through these loaders; getEnqueteData then refreshes from the
        // server and restarts the same loaders on success.
        getLoaderManager().restartLoader(TAG_LOADER_ENQUETE, getArguments(), this);
        getLoaderManager().restartLoader(TAG_LOADER_ENQUETE_CHOICE, getArguments(), this);
        getEnqueteData();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Hiding here keeps a loading dialog opened by this fragment from outliving it when the
    	// fragment is destroyed mid-load.
    	hideLoadingDialog();
    }
    
    /**
     * サーバーからアンケートの情報を取得します。
     */
	private void getEnqueteData() {
        // The manager is built on the UI thread with the current activity, before the task runs.
        final EnqueteManager enqueteManager = new EnqueteManager(getActivity());
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

        	// Written in doInBackground and read in onPostExecute. It stays false when the
        	// download throws, so a failed download leaves the locally loaded data on screen.
        	boolean succeeded = false;
        	
        	@Override
        	protected Void doInBackground(Void... params) {
        		try {
        			// Only this boolean decides whether the loaders are rerun.
        			succeeded = enqueteManager.downloadEnquete(_groupId, _enqueteId);
        		} catch (Exception e) {
        			e.printStackTrace();
        		} catch (HttpUtility.NeedAuthenticationException e) {
        			// ログインしてください、のブロードキャストを発行
                    Intent intent = new Intent();
                    // Asks any receiver of ACTION_AUTHENTICATE to handle login. The AUTH_ACTION
                    // extra is passed as is.
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    getActivity().sendBroadcast(intent);
        			e.printStackTrace();
        		}
        		return null;
        	}
        	
        	protected void onPostExecute(Void result) {
            	// The fragment may be detached by the time the task ends; restarting loaders is
            	// skipped then.
            	if (succeeded && isAdded()) {

                	// ダウンロードできたアンケートデータを反映させる
                	getLoaderManager().restartLoader(TAG_LOADER_ENQUETE, getArguments(), EnqueteFragment.this);
                    getLoaderManager().restartLoader(TAG_LOADER_ENQUETE_CHOICE, getArguments(), EnqueteFragment.this);
            	}
        	};        	
        };
        asyncTask.execute();
	}

	/**
	 * ListView にヘッダーとフッターを追加します。
	 */
    protected void addListViewHeaderAndFooter() {
        // Each view is inflated only when missing, so calling this method again reuses the same
        // views.
        if (mHeaderView == null) {
            mHeaderView = getLayoutInflater(null).inflate(R.layout.header_enquete, null, false);
        }
        if (mFooterView == null) {
            mFooterView = getLayoutInflater(null).inflate(R.layout.footer_enquete, null, false);
        }

        ListView lv = getListView();
        if (lv != null) {
            // Removing before adding keeps repeated calls from stacking duplicate headers or
            // footers; removing a view that is not attached does nothing. The false flag keeps the
            // header and footer from being selectable as list rows.
            lv.removeHeaderView(mHeaderView);
            lv.addHeaderView(mHeaderView, null, false);
            lv.removeFooterView(mFooterView);
            try {
                lv.addFooterView(mFooterView, null, false);
            } catch (NullPointerException e) {
                // NOTE: ListView 内部で NullPointerException が発生する場合がある
                Log.e(TAG, "BUGS: ListView.addFooterView()");
            }
        }
        
        // mFooterView is always set above, so these lookups run even when there is no ListView.
        View doAnswerButton = mFooterView.findViewById(R.id.doAnswerButton);
        View showResultButton = mFooterView.findViewById(R.id.showResultButton);
        
        // 結果表示ボタンは表示しない
        showResultButton.setVisibility(View.GONE);
        
        // Both buttons route to onClick. The result button is hidden, so in practice only
        // doAnswerButton reaches it from here.
        doAnswerButton.setOnClickListener(this);
        showResultButton.setOnClickListener(this);
    }
    
    /**
     * アンケートの内容を表示します。
     * 
     * @param c アンケートデータを返す Cursor
     */
    protected void setEnqueteData(Cursor c) {
        // An empty cursor, for example before the first download when nothing is cached, leaves
        // the header as it is.
        if (c == null || c.getCount() <= 0) {
            return;
        }
        
        // When the JSON lacks answer_multiple, this default of 0 makes the survey single choice.
        int DEFAULT_ENQUETE_ANSWER_MULTIPLE = 0;
        c.moveToFirst();
        // The whole survey is stored as JSON in the "json" column of the first row; the other
        // columns are not read here.
        JSONObject jsonObject = JsonUtility.getJsonObject(c, c.getColumnIndex("json"));
        String title = JsonUtility.getString(jsonObject, "title");
        String body = JsonUtility.getString(jsonObject, "body");
        String deadline = JsonUtility.getString(jsonObject, "deadline");
        String userName = JsonUtility.getString(jsonObject, "user_name");
        // The posting group can differ from _groupId. It defaults to 0 when missing and picks the
        // thumbnail shown below.
        _fromGroupId = JsonUtility.getInt(jsonObject, "group_id", 0);
        int answerMultiple = JsonUtility.getInt(jsonObject, "answer_multiple", DEFAULT_ENQUETE_ANSWER_MULTIPLE);
        
        // The deadline is parsed with the app's R.string.dateformat pattern and shown in the fixed
        // form yyyy/MM/dd HH:mm:ss.
        deadline = Utility.strftime(Utility.parseDate(getString(R.string.dateformat), deadline), "yyyy/MM/dd HH:mm:ss"); 

        TextView bodyTextView = (TextView) mHeaderView.findViewById(R.id.bodyTextView);
        TextView titleTextView = (TextView) mHeaderView.findViewById(R.id.titleTextView);
        TextView deadlineTextView = (TextView) mHeaderView.findViewById(R.id.deadlineTextView);
        TextView authorTextView = (TextView) mHeaderView.findViewById(R.id.authorTextView);
        
        titleTextView.setText(title);
        // Only the body view is checked for null; the title, deadline and author views must exist
        // in header_enquete.
        if (bodyTextView != null) {
        	bodyTextView.setText(body);
        }
        deadlineTextView.setText(deadline);
        authorTextView.setText(userName);
        
        showGroupThumbnail(_fromGroupId);
        
        final ListView listView = getListView();
        if (listView != null) {
        	// Any positive answer_multiple allows several choices; 0 or a negative value allows
        	// one.
        	if (answerMultiple > 0) {
        		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        	} else {
        		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        		
        		// 単一選択の場合、同じ項目を2回タップすると選択解除できるようにする
        		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// Holds the last tapped list position, or -1 when none. Example: tapping row 2
					// stores 2; tapping row 2 again unchecks it and resets to -1; tapping row 3
					// instead just stores 3 while the ListView moves the single check itself.
					public int lastCheckedPosition = -1;
					@Override public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.i(TAG, "onItemClick");
						if (lastCheckedPosition == position) {
				            // Clears the ListView's checked state, then unchecks the row view
				            // directly so it redraws at once. Any failure, such as the row not
				            // being a CheckableLinearLayout, is ignored.
				            listView.setItemChecked(position, false);
				            try {
								((CheckableLinearLayout) view).setChecked(false);
				            } catch (Exception e) {
				            	
				            }
				            lastCheckedPosition = -1;
				        } else {
				        	lastCheckedPosition = position;
				        }
					}
				});
        	}
        }
        
        // The note about multiple answers follows the same answerMultiple test as the choice mode
        // above.
        View ableToMultipleSelectTextView = mHeaderView.findViewById(R.id.ableToMultipleSelectTextView);
        if (answerMultiple > 0) {
        	// 複数回答が可能
        	ableToMultipleSelectTextView.setVisibility(View.VISIBLE);
        } else {
        	// 複数回答が不可能
        	ableToMultipleSelectTextView.setVisibility(View.GONE);
        }
        
        // アンケート回答者数
        showEnqueteAnsweredCount(_enqueteId);
    }
    
    /**
     * アンケート回答者数を表示します。
     * 
     * @param enqueteId アンケートID
     */
    protected void showEnqueteAnsweredCount(int enqueteId) {
        // The answerer count is the number of EnqueteAnswerer rows for this survey, filtered by
        // enquete_id.
        final String selection = "enquete_id = ?";
        final String[] selectionArgs = { String.valueOf(enqueteId) };

        // AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the
        // thread that created it, here the UI thread, so views can be set directly. Token 0 and
        // the null cookie are not used.
        new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);
                if (cursor == null) {
                    return;
                }

                // データ件数セット
                TextView tv = (TextView) mHeaderView.findViewById(R.id.answeredCountTextView);
                // Example: three answerer rows show "3". The cursor is closed here because no
                // loader owns it.
                tv.setText(String.valueOf(cursor.getCount()));
                
                cursor.close();
            }
        }.startQuery(0, null, KatsuuraProvider.EnqueteAnswerer.CONTENTS_URI, null, selection,
                selectionArgs, null);
    }


    /**
     * グループのアイコンを表示します。
     * 
     * @param groupId アンケートを投稿したグループID
     */
    protected void showGroupThumbnail(int groupId) {
    	// Called from loader callbacks, which can arrive while the fragment has no activity or
    	// view.
    	if (getActivity() == null || getView() == null) {
    		return;
    	}

        Log.i(TAG, "group_id="+String.valueOf(groupId));
    	// The group is read from the local database. With no group or an empty icon URL, the image
    	// view keeps whatever its layout shows.
    	GroupBean groupBean = DatabaseUtil.getGroupBean(getActivity(), groupId);
    	if (groupBean != null && groupBean.iconUrl != null && !groupBean.iconUrl.isEmpty()) {
    		RoundedCornerImageView iconImageView = (RoundedCornerImageView) getView().findViewById(R.id.groupThumbnailImageView);
    		imageLoader.DisplayImage(groupBean.iconUrl, iconImageView);
    	}
    }
    
    /**
     * ダイアログをフラグメントとして表示します。
     * 
     * @param dialog 表示させるダイアログフラグメント
     * @param tag フラグメントトランザクションを表すタグ
     */
    @Override
    protected void showDialog(DialogFragment dialog, String tag) {
    	// An existing fragment with the same tag is removed in the same transaction that shows the
    	// new one, so repeated taps show one dialog rather than several.
    	FragmentManager fm = getFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
    	
    	// タグを指定してすでに同じ種類のダイアログフラグメントが Fragment として登録されている場合、
    	// フラグメントトランザクションから削除しておく
    	Fragment prev = fm.findFragmentByTag(tag);
    	if (prev != null) {
    		ft.remove(prev);
    	}
    	
    	dialog.show(ft, tag);
    }

	/*
	 * (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
    	// Clicks from the navigation bar and the footer share this one handler, routed by view id.
    	switch (v.getId()) {
    	case R.id.navigationBarBackIcon:
    	case R.id.navigationBarLeftButton:
    		popBackStack();
    		break;
    	case R.id.showResultButton:
    		EnqueteResultFragment fragment = new EnqueteResultFragment();
    		
    		// Fragment#getArguments() で引数を含む Bundle を受け取る
    		fragment.setArguments(getArguments()); 
    		pushFragment(fragment);
    		break;
    	case R.id.doAnswerButton:
    		// The TITLE, MESSAGE and button keys set the dialog's text. TAG_DO_ANSWER goes both
    		// under "TAG" and as the fragment tag, and onConfirmButtonClick branches on the same
    		// constant.
    		Bundle bundle = new Bundle();
    		bundle.putString("TITLE", getString(R.string.str_are_you_sure_answer_enquete));
    		bundle.putString("MESSAGE", getString(R.string.str_answer_enquete_desc));
    		bundle.putString("POSITIVE_BUTTON", getString(R.string.str_do_answer));
    		bundle.putString("NEGATIVE_BUTTON", getString(R.string.word_cancel));
    		bundle.putString("TAG", TAG_DO_ANSWER);
    		
    		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
    		dialog.setArguments(bundle);
    		// Setting the target fragment lets the dialog reach this fragment's OnConfirmListener
    		// and OnSelectListener callbacks.
    		dialog.setTargetFragment(EnqueteFragment.this, 0);
    		showDialog(dialog, TAG_DO_ANSWER);
    		break;
    	case R.id.navigationBarRightButton:
    		EnqueteActionListDialogFragment actionListDialog = new EnqueteActionListDialogFragment();
    		actionListDialog.setTargetFragment(EnqueteFragment.this, 0);
    		// The action list uses ActionListDialogFragment.TAG as its fragment tag. Only a delete
    		// selection is handled here, through onSelectDelete.
    		showDialog(actionListDialog, ActionListDialogFragment.TAG);
    		break;
    	}
	}
	/*
	 * (非 Javadoc)
	 * @see jp.belmelia.android.katsuuramate.fragment.dialog.ConfirmDialogFragment.OnConfirmListener#onConfirmButtonClick()
	 */
	@Override
	public void onConfirmButtonClick(String tag, Bundle bundle) {
		// The tag tells which confirmation was accepted: delete runs deleteEnquete, and answer
		// posts the checked choices.
		if (tag.equals(TAG_DELETE_ENQUETE)) {
			deleteEnquete();
		} else if (tag.equals(TAG_DO_ANSWER)) {
			final ListView listView = getListView();
			final Activity activity = getActivity();
			// Both are captured for the Runnable and the task; without them there is nothing to
			// read or post.
			if (listView == null || activity == null) {
				return;
			}
			showLoadingDialog(false);
			
			enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					// Checked positions count the header row, and unchecked rows may stay in the
					// array with the value false, so each entry is tested before use.
					SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
					// The ListView wraps the choice adapter in a HeaderViewListAdapter because a
					// header and footer were added, so it is unwrapped to reach the choice ids.
					HeaderViewListAdapter viewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
					final EnqueteChoiceAdapter adapter = (EnqueteChoiceAdapter) viewListAdapter.getWrappedAdapter();
					// Example: the header sits at list position 0, so a check at key 3 maps to
					// adapter position 2, and adapter.get(2) gives that choice's id. If nothing is
					// checked, the empty list is still posted.
					final ArrayList<Integer> enqueteChoiceIds = new ArrayList<Integer>();
					for (int i = 0; i < checkedPositions.size(); i++) {
						if (checkedPositions.valueAt(i)) {
							// ヘッダが含まれるため、1つ減算させる
							int pos = checkedPositions.keyAt(i) - 1;
							enqueteChoiceIds.add(adapter.get(pos));
						}
					}

					showLoadingDialog(false);
					
					final EnqueteManager enqueteManager = new EnqueteManager(activity);
					AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
						boolean succeeded = false;
						@Override
						protected Void doInBackground(Void... params) {
							try {
								// After a post, getEnqueteData starts another download-and-reload
								// cycle for this survey.
								succeeded = enqueteManager.postAnswer(_groupId, _enqueteId, enqueteChoiceIds);
								getEnqueteData();
							} catch (Exception e) {
								showToast(getString(R.string.error_network_connectivity));
								e.printStackTrace();
							}
							return null;
						}
						// On success the user is told and the screen closes; on failure only the
						// loading dialog is dismissed.
						protected void onPostExecute(Void result) {
							hideLoadingDialog();
							if (succeeded) {
								showToast("投票しました");
								popBackStack();
							}
						};
					};
					asyncTask.execute();
				}
			});
		}
	}
	/*
	 * (非 Javadoc)
	 * @see jp.belmelia.android.katsuuramate.fragment.dialog.ConfirmDialogFragment.OnConfirmListener#onCancelButtonClick()
	 */
	@Override
	public void onCancelButtonClick(String tag, Bundle bundle) {
		
	}

	/**
	 * アンケート削除ダイアログを表示します。
	 */
	private void showDeleteDialog() {
		Bundle bundle = new Bundle();
		bundle.putString("TITLE", getString(R.string.str_delete_enquete_title));
		bundle.putString("MESSAGE", getString(R.string.str_msg_delete_enquete));
		bundle.putString("POSITIVE_BUTTON", getString(R.string.word_yes));
		bundle.putString("NEGATIVE_BUTTON", getString(R.string.word_no));
		bundle.putString("TAG", TAG_DELETE_ENQUETE);
		
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		dialog.setArguments(bundle);
		dialog.setTargetFragment(EnqueteFragment.this, 0);
		showDialog(dialog, TAG_DELETE_ENQUETE);
	}
	
	/**
	 * アンケートの削除を実行します。
	 */
    private void deleteEnquete() {
    	// The loading dialog stays up until onPostExecute, whatever the outcome.
    	showLoadingDialog(false);
    	final EnqueteManager enqueteManager = new EnqueteManager(getActivity());
    	AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
    		boolean succeeded = false;
    		@Override
    		protected Void doInBackground(Void... params) {
    			try {
    				// The removal result alone decides whether deletedEnquete runs.
    				succeeded = enqueteManager.removeEnquete(_groupId, _enqueteId);
    			} catch (Exception e) {
    				e.printStackTrace();
    				showToast(getString(R.string.error_network_connectivity));
    			} catch (HttpUtility.NeedAuthenticationException e) {
        			// ログインしてください、のブロードキャストを発行
                    Intent intent = new Intent();
                    intent.setAction("ACTION_AUTHENTICATE");
                    intent.putExtra("AUTH_ACTION", 3);
                    getActivity().sendBroadcast(intent);
        			e.printStackTrace();
                }
    			return null;
    		}
    		protected void onPostExecute(Void result) {
    			hideLoadingDialog();
    			// Only a successful removal leaves the screen; a failure keeps the user on the
    			// survey.
    			if (succeeded) {
    				deletedEnquete();
    			}
    		};
    	};
    	asyncTask.execute();
    }
    
    /**
     * アンケート削除後のコールバック関数
     */
    protected void deletedEnquete() {
    	// By default, after a delete the user goes back to the previous screen.
    	popBackStack();
    }

	/*
	 * (非 Javadoc)
	 * @see jp.belmelia.android.katsuuramate.fragment.dialog.EnqueteActionListDialogFragment.OnSelectListener#onSelectDelete()
	 */
	@Override
	public void onSelectDelete() {
		showDeleteDialog();
	}

	/*
	 * (非 Javadoc)
	 * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// The id picks the query; an unknown id gets no loader.
		switch (id) {
		case TAG_LOADER_ENQUETE_CHOICE:
			return createEnqueteChoiceLoader(bundle);
		case TAG_LOADER_ENQUETE:
			return createEnqueteLoader();
		}
		return null;
	}
	
	/**
	 * アンケートの選択肢をロードするためのローダーを生成します。
	 * 
	 * @param bundle アンケートIDを含んだBundleオブジェクト
	 */
	protected Loader<Cursor> createEnqueteChoiceLoader(Bundle bundle) {
		// Cursor を取得
		String sortOrder = "id";
		// The id comes from the loader's bundle, which holds the fragment arguments, so it matches
		// _enqueteId.
		String selection = "enquete_id = ? ";
		String[] selectionArgs = { String.valueOf(bundle.getInt("ENQUETE_ID")) };
		// Sorting by id keeps the adapter positions stable across reloads, so the header offset
		// arithmetic maps to the same choices.
		return new CursorLoader(
					getActivity(), 
					KatsuuraProvider.EnqueteChoice.CONTENTS_URI, 
					null, 
					selection, 
					selectionArgs, 
					sortOrder);
	}
	
	/**
	 * アンケートをロードするためのローダーを生成します。
	 */
	protected Loader<Cursor> createEnqueteLoader() {
		// Cursor を取得
		String selection = "id = ?";
        // Reads the field, so _enqueteId must be set before this loader is started, as
        // onActivityCreated does.
        String[] selectionArgs = { String.valueOf(_enqueteId) };
        return new CursorLoader(
        			getActivity(), 
        			KatsuuraProvider.Enquete.CONTENTS_URI, 
        			null, 
        			selection, 
        			selectionArgs, 
        			null);
	}


    /*
     * (非 Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
     */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Either loader finishing ends the loading state, whichever comes first.
		hideLoadingDialog();
		
		int id = loader.getId();
		if (id == TAG_LOADER_ENQUETE_CHOICE) {
			// The choice cursor fills the list; the survey cursor fills the header.
			getMyCheckValues(data, _userId, _enqueteId);
		} else if (id == TAG_LOADER_ENQUETE) {
            // まずはローカルの data を表示する
            setEnqueteData(data);
		} 
	}
	
	/**
	 * 選択肢に自分の回答をチェックのついた状態にして表示します。
	 * 
	 * @param data
	 * @param userId
	 * @param enqueteId
	 */
	private void getMyCheckValues(Cursor data, int userId, final int enqueteId) {
		// The adapter is created once with the first cursor; later loads go through swapCursor
		// below.
		if (mEnqueteChoiceAdapter == null) {
			mEnqueteChoiceAdapter = new EnqueteChoiceAdapter(getActivity(), data);
		}
		
		// Only installed when none is set, so a reload does not reset the list or its header
		// wrapping.
		if (getListAdapter() == null) {
			setListAdapter(mEnqueteChoiceAdapter);
		}
		
		mEnqueteChoiceAdapter.swapCursor(data);
		mEnqueteChoiceAdapter.notifyDataSetChanged();
		
		// Captured before the async query so the callback checks the same ListView whose adapter
		// was just filled.
		final ListView listView = getListView();
		AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				super.onQueryComplete(token, cookie, cursor);
				if (cursor == null) {	
					return;
				} 
				
				// Each row of the my-answers result carries one chosen enquete_choice_id.
				int enqueteChoiceIdIndex = cursor.getColumnIndex("enquete_choice_id");
				if (listView != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						int enqueteChoiceId = cursor.getInt(enqueteChoiceIdIndex);
						// チェックさせる (ヘッダ分 1 加算)
						if (mEnqueteChoiceAdapter.getPositionById(enqueteChoiceId) != -1) {
							// Adapter positions are shifted by one for the header. Example: a
							// choice at adapter position 0 is checked at list row 1. Ids not in
							// the current choice list are skipped.
							listView.setItemChecked(mEnqueteChoiceAdapter.getPositionById(enqueteChoiceId) + 1, true);
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		};
		
		// No selection string is given; the arguments go in the order user id, then enquete id,
		// and CONTENTS_MY_ANSWERS_URI's provider decides how they are applied.
		String selection = null;
        String[] selectionArgs = { String.valueOf(userId), String.valueOf(enqueteId) };
        asyncQueryHandler.startQuery(0, null, KatsuuraProvider.Enquete.CONTENTS_MY_ANSWERS_URI, null, selection, selectionArgs, null);
	}

    /*
	 * (非 Javadoc)
	 * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(androidx.loader.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	
}
