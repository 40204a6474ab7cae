/*
 * Lists the user's groups from the provider's group table and, when one is tapped, moves the
 * message flow on. A CursorLoader supplies the group cursor, and it is swapped into the adapter on
 * the UI thread. A row tap writes the chosen group id and UUID into this fragment's own argument
 * Bundle. If that Bundle's skip-recipients flag is set, the recipients are stored as "all" in
 * preferences, earlier sound choices are cleared, the group's name and type are looked up
 * asynchronously, and SoundFormActivity is started. Otherwise a member-selection fragment is
 * pushed with the same Bundle.
 */
package jp.belmelia.android.katsuuramate.fragment.mbox;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.sound.SoundFormActivity;
import jp.belmelia.android.katsuuramate.adapter.MyGroupListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class SelectMyGroupListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{
	
	@SuppressWarnings("unused")
	private static final String TAG = SelectMyGroupListFragment.class.getSimpleName();
	/**
	 * Loader id passed to initLoader. onCreateLoader ignores it, so it only needs to stay distinct
	 * among this fragment's loaders.
	 */
	private static int ID = 10;
	
	private MyGroupListAdapter mAdapter;

	@Override
	public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_message_mygroup_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		LoaderManager lm = getLoaderManager();
		lm.initLoader(ID, null, this);
		
		NavigationBar navigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar);
		navigationBar.setTitleText(getString(R.string.str_select_group));
		navigationBar.showBackButton(this);
		
		// The adapter starts with no cursor, and rows appear once onLoadFinished swaps the loaded
		// cursor in.
		this.mAdapter = new MyGroupListAdapter(getActivity(), null, 2, R.layout.section_header_mygroup_list);
		
		final ListView listView = getListView();
		listView.setAdapter(this.mAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				MyGroupListAdapter.BodyViewHolder holder = (MyGroupListAdapter.BodyViewHolder)view.getTag();
				// A tap is ignored when the row has no view holder or its holder carries group id
				// -1.
				if(holder == null || holder.groupId == -1)
				{
					return;
				}
				replaceFragment(holder.groupId, holder.groupUuid);
			}
			
		});
	}
	
	private void replaceFragment(int selectedGroupId, String selectedGroupUuid)
	{
		// The arguments Bundle is changed in place and handed to the next screen, so this fragment
		// must be created with arguments; without them a tap ends in a RuntimeException.
		Bundle bundle = getArguments();
		if(bundle == null)
		{
			throw new RuntimeException("Arguments is null");
		}
		
		bundle.putInt("GROUP_ID", selectedGroupId);
		bundle.putString("GROUP_UUID", selectedGroupUuid);
		
		// getBoolean returns false when the key is absent, so member selection is the default
		// path.
		Boolean recipientAll = bundle.getBoolean("MESSAGE_SKIP_RECIPIENTS");
		
		if(recipientAll)
		{
			bundle.putBoolean("MESSAGE_RECIPIENT_ALL", true);
			
				// Reading the id back from the Bundle gives selectedGroupId, which was written
				// just above.
				int groupId = bundle.getInt("GROUP_ID");
				String groupUuid = bundle.getString("GROUP_UUID");   
				
				// REPLY_ID and REPLY_UUID exist only if the caller put them; otherwise 0 and null
				// are read and passed on to the preferences.
				int replyId = bundle.getInt("REPLY_ID");
				String replyUuid = bundle.getString("REPLY_UUID");
				
				ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());
				resourceUtil.putPreferenceString("voice_message_to_group_id", String.valueOf(groupId));
				resourceUtil.putPreferenceString("voice_message_to_group_uuid", selectedGroupUuid);
				
				resourceUtil.putPreferenceString("voice_message_reply_id", String.valueOf(replyId));
				resourceUtil.putPreferenceString("voice_message_reply_uuid", replyUuid);
				
				// Both recipient fields hold the literal "all" rather than member lists.
				resourceUtil.putPreferenceString("voice_message_to_user_names", "all");
				resourceUtil.putPreferenceString("voice_message_to_user_ids", "all");

				// Looks up only this group's type and name. GetGroupAsyncQueryHandler writes the
				// result to preferences whenever the query completes, independently of the
				// activity started below.
				String[] selectionArgs = new String[] { String.valueOf(groupId) };
				String selection = "id = ?";
			
	    		String[] projection = new String[]{"group_type", "name"};
				GetGroupAsyncQueryHandler queryHandler = new GetGroupAsyncQueryHandler(getActivity().getContentResolver());
				queryHandler.startQuery(0, null, KatsuuraProvider.Group.CONTENT_URI, projection, selection, selectionArgs, null);
				
				// Clears sound and title choices left from any earlier message, so the sound form
				// opens without them.
				ResourceUtil ru2 = ResourceUtil.getInstance(getActivity());
				ru2.removePreference("voice_message_bgm_id");
				ru2.removePreference("voice_message_bgm_file");
				ru2.removePreference("voice_message_title");
				ru2.removePreference("voice_message_se_01_id");
				ru2.removePreference("voice_message_se_02_id");

				ru2.removePreference("voice_message_bgm_title");
				ru2.removePreference("voice_message_se_01_title");
				ru2.removePreference("voice_message_se_02_title");
				
				Intent intent = new Intent(getActivity(), SoundFormActivity.class);
				// The same Bundle, now carrying the group and recipient keys, goes to the sound
				// form as extras.
				intent.putExtras(bundle);
				this.startActivityForResult(intent, 200);
				return;
		}
		else
		{
			// Without the skip flag the user still picks individual members, and the next fragment
			// receives the Bundle with the group id and UUID added.
			Fragment fragment = new SelectMemberListFragment();
			fragment.setArguments(bundle);
			pushFragment(fragment);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		// Both the back icon and the left button, wired through showBackButton(this), pop this
		// fragment off the back stack.
		case R.id.navigationBarBackIcon:
		case R.id.navigationBarLeftButton:
			popBackStack();
			break;
		}
	}
	
	// ローダが生成された時に呼び出される
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Loads every group row with all columns, with no filter and no sort order.
		return new CursorLoader(getActivity(), KatsuuraProvider.Group.CONTENT_URI, null, null, null, null);
	}

	// ローダが終了した時に呼び出される
	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor)
	{
		// アダプタにカーソルを設定
		getActivity().runOnUiThread( new Runnable() {
			public void run() {
				// The swap is posted to the UI thread. The previous cursor is closed unless the
				// loader delivered the same object again, since closing that one would close the
				// cursor now in use.
				Cursor oldCursor = mAdapter.swapCursor(cursor);
				if(oldCursor != null && oldCursor != cursor)
				{
					oldCursor.close();
				}
			} });
		
	}

	// ローダがリセットされた時に呼び出される
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// アダプタにnullのカーソルを設定
		Cursor oldCursor = this.mAdapter.swapCursor(null);
		// The cursor swapped out of the adapter is closed here.
		if( oldCursor != null )
		{
			oldCursor.close();
		}
	}
	
	/**
	 * Receives the single-group lookup started in replaceFragment and stores the group's name and
	 * promotion flag in preferences.
	 */
	public class GetGroupAsyncQueryHandler extends AsyncQueryHandler
	{
		public GetGroupAsyncQueryHandler(ContentResolver cr)
		{
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		{
			super.onQueryComplete(token, cookie, cursor);
			
			// A null cursor is skipped without writing anything.
			if (cursor == null)
			{
				return;
			}

			// When no group row matches, nothing is written and only the cursor is closed.
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				int colNum = cursor.getColumnIndex("name");
				int groupTypeColNum = cursor.getColumnIndex("group_type");

				String groupName = cursor.getString(colNum);
				// Group types below 100 store promotion true: type 5 gives true, while type 100 or
				// 150 gives false.
				Boolean promotion = cursor.getInt(groupTypeColNum) < 100;

				ResourceUtil ru = ResourceUtil.getInstance(getActivity());
				ru.putPreferenceString("voice_message_to_group_name", groupName);
				ru.putPreferenceBoolean("voice_message_to_promotion", promotion);
			}

			cursor.close();

		}
	}
}
