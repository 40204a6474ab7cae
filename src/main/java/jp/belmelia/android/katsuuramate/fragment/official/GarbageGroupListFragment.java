/*
 * Shows a two-block list of groups parsed from a JSON string in the fragment arguments, where the
 * outer array holds the first block's entries at index 0 and the second block's at index 1.
 * onActivityCreated parses that string, reads the type flag and hands the parsed array to the
 * inner adapter, which flattens both blocks into one sticky-header list. A tap either opens a
 * block web page (type 1) or passes the tapped entry's fields to OfficialGroupPageFragment, using
 * the same argument keys as OfficialGroupListFragment.
 */
package jp.belmelia.android.katsuuramate.fragment.official;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.Utility;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GarbageGroupListFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private StickyListHeadersListView listView;
	private GarbageGroupListAdapter adapter;
	private ImageLoader imageLoader;
	/**
	 * Copied from the GARBAGE_GROUP_TYPE argument, where an absent key reads as 0; the value 1
	 * makes item taps open a block web page instead of a group page.
	 */
	private int garbageType;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_garbage_group_list,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.i("OfficalGroupListFragment", "onActivityCreated");

		imageLoader = new ImageLoader(getActivity());


		// Arguments are read without a null check, so the caller must set them before this
		// fragment is shown.
		Bundle bundle = getArguments();
		GroupairBannerView bannerView = (GroupairBannerView) getView()
				.findViewById(R.id.bannerView);
		bannerView.setSpotId(30);
		bannerView.reloadBanner();

		// Navigation Bar
		NavigationBar navigationBar = (NavigationBar) getView().findViewById(
				R.id.navigationBar);
		navigationBar.showBackButton(this);

		// Stays null if the string is missing or not a JSON array; the adapter then reports zero
		// rows instead of failing.
		JSONArray entries = null;
		try {
			Log.i("JSON", bundle.getString("GARBAGE_GROUPS"));
			entries = new JSONArray(bundle.getString("GARBAGE_GROUPS"));
		} catch (Exception e) {

		}
		garbageType = bundle.getInt("GARBAGE_GROUP_TYPE");
		Log.i("JSON", String.valueOf(garbageType));

		adapter = new GarbageGroupListAdapter(getActivity(),
				R.layout.section_header_mygroup_list, R.layout.item_area_group,
				entries);

		listView = (StickyListHeadersListView) getView().findViewById(
				R.id.listView);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.navigationBarBackIcon || id == R.id.navigationBarLeftButton) {
            // Pop fragment top of stack
            getActivity().onBackPressed();
        } else if (id == R.id.navigationBarRightButton) {
            showWebViewActivity(getString(R.string.uri_path_what_is_official), getString(R.string.what_is_official_group));
        }
    }

	/**
	 * Flattens the two inner arrays into one position space: positions below mHeaderBorder index
	 * the first array, and the rest index the second array offset by mHeaderBorder.
	 */
	private class GarbageGroupListAdapter extends android.widget.BaseAdapter implements
			StickyListHeadersAdapter {

		private static final int VIEW_TYPE_HEADER = 0;
		private static final int VIEW_TYPE_BODY = 1;

		private final Context mContext;
		private final JSONArray mList;
		private final int mHeaderRes;
		/**
		 * Size of the first block, which is also the first position of the second block.
		 */
		private int mHeaderBorder = 0;
		/**
		 * Total rows across both blocks; stays 0 unless both inner arrays could be read.
		 */
		private int mCount = 0;
		private final int mResourceId;
		private final LayoutInflater mLayoutInflater;

		private GarbageGroupListAdapter(Context context, int headerRes,
				int resource, JSONArray entries) {
			super();
			mContext = context;
			mHeaderRes = headerRes;
			mResourceId = resource;
			mList = entries;
			mLayoutInflater = LayoutInflater.from(context);
			// Example: [[a,b,c],[d,e]] gives mHeaderBorder 3 and mCount 5. If the second array is
			// absent, the border is still set but the count stays 0.
			try {
				mHeaderBorder = mList.getJSONArray(0).length();
				mCount = mList.getJSONArray(0).length() + mList.getJSONArray(1).length();
			} catch (Exception e) {
				//nothing
			}
		}

		@Override
		public long getHeaderId(int i) {

			// Header id 0 groups the first block and 1 the second, so the sticky list draws two
			// headers when both blocks are non-empty.
			if(i >= mHeaderBorder) {
				return 1;
			} else {
				return 0;
			}

		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public JSONObject getItem(int position) {
			JSONObject object = null;
			try {
				// With a border of 3, position 4 maps to index 1 of the second array; an
				// out-of-range or non-object entry is swallowed and yields null.
				if(position >= mHeaderBorder) {
				   object = mList.getJSONArray(1).getJSONObject(position - mHeaderBorder);
				} else {
				   object = mList.getJSONArray(0).getJSONObject(position);
				}
			} catch (Exception e) {
				//nothing
			}

			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Every row uses the single item layout, which matches VIEW_TYPE_BODY.
			return 1;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {

			HeaderViewHolder holder;
			View view;
			// Only a fresh view gets a new holder; a recycled header view is expected to carry the
			// holder set here.
			if (convertView == null) {
				holder = new HeaderViewHolder();

				view = mLayoutInflater.inflate(mHeaderRes, null);
				if (view != null) {
					holder.textView = (TextView) view.findViewById(R.id.sectionTitle);

					view.setTag(holder);
				}
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
				view = convertView;
			}

			// The label depends only on which side of the border the position falls.
			holder.textView.setText(position >= mHeaderBorder ? "Ｂブロック":"Ａブロック");

			return view;
		}

		public class HeaderViewHolder {
			public TextView textView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject bean = getItem(position);

			ViewHolder holder;

			// A recycled view is reused only when its tag is this adapter's ViewHolder; otherwise
			// the item layout is inflated anew.
			if (convertView == null

					|| convertView.getTag().getClass() != ViewHolder.class) {

				convertView = mLayoutInflater.inflate(mResourceId, null);
				holder = new ViewHolder();
				holder.thumbnailView = (RoundedCornerImageView) convertView
						.findViewById(R.id.groupThumbnailImageView);

				holder.groupNameTextView = (TextView) convertView
						.findViewById(R.id.groupName);

				holder.descriptionTextView = (TextView) convertView
						.findViewById(R.id.descriptionTextView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// onItemClick reads this bean back from the tapped view's tag.
			holder.bean = bean;

            String profile;
			// getString throws on a missing key, which ends binding for this row at that field and
			// keeps the fields already set.
			try {
				holder.groupNameTextView.setText(bean.getString("name"));

				profile = bean.getString("profile");
				if(profile == null)
					profile = "";

				if (holder.descriptionTextView != null) {
					holder.descriptionTextView.setText(profile);
					holder.descriptionTextView.setVisibility(View.VISIBLE);
				}

				String iconUrl;
				iconUrl = bean.getString("icon_url");
				if (iconUrl != null && !iconUrl.isEmpty()) {

					imageLoader.DisplayImage(iconUrl, holder.thumbnailView);
				}
			} catch (Exception e) {
			}

			return convertView;

		}

		public class ViewHolder {
			public TextView groupNameTextView;
			public TextView descriptionTextView;
			public RoundedCornerImageView thumbnailView;
			public JSONObject bean;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Calendar type: open the garbage day page of the tapped block
		if(garbageType == 1){
			String garbageUrl = Utility.getBaseUrl(getActivity());
			garbageUrl += (position == 0) ? getString(R.string.path_garbage_a) : getString(R.string.path_garbage_b);
			showWebViewActivity(garbageUrl, "燃やせるゴミの日");
			return;
		}

		// The tag is the ViewHolder set in getView, so its bean is the tapped row's JSON entry.
		GarbageGroupListAdapter.ViewHolder tag = (GarbageGroupListAdapter.ViewHolder) view.getTag();
		Bundle bundle = new Bundle();
		// getInt throws when "id" is absent or cannot be read as an int; the catch then leaves the
		// remaining keys unset, and the fragment is still pushed.
		try {
			bundle.putInt("GROUP_ID", tag.bean.getInt("id"));
			bundle.putString("GROUP_UUID",
					JsonUtility.getString(tag.bean, "uuid", ""));
			bundle.putString("name", JsonUtility.getString(tag.bean, "name", ""));
			bundle.putString("created",
					JsonUtility.getString(tag.bean, "created", ""));
			bundle.putString("profile",
					JsonUtility.getString(tag.bean, "profile", ""));
			bundle.putString("url_pc",
					JsonUtility.getString(tag.bean, "url_pc", ""));
			bundle.putString("url_sp",
					JsonUtility.getString(tag.bean, "url_sp", ""));
			bundle.putString("icon_url",
					JsonUtility.getString(tag.bean, "icon_url", ""));
			bundle.putString("banner_url",
					JsonUtility.getString(tag.bean, "banner_url", ""));
		} catch (Exception e) {
			// Nothing
		}

		// These keys match the ones OfficialGroupListFragment passes, so OfficialGroupPageFragment
		// gets the same argument shape from both lists.
		Fragment fragment = new OfficialGroupPageFragment();
		fragment.setArguments(bundle);
		pushFragment(fragment);

	}
}
