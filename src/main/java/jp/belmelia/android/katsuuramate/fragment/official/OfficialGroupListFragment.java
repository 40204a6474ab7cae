/*
 * Lists either area groups or recognised groups, chosen by the KEY_GROUPTYPE_SELECTED argument,
 * where 4 (also the default) selects area groups. The matching GroupManager fetch runs in a
 * background AsyncTask behind a loading dialog. Its result builds the inner adapter, which gives
 * each group a header id and section title before the sticky list shows it. The adapter is kept in
 * a field, so a recreated view reattaches it without fetching again. Tapping a joinable group
 * passes its fields to OfficialGroupPageFragment; a group that is not joinable only shows a toast.
 */
package jp.belmelia.android.katsuuramate.fragment.official;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.manager.GroupManager;
import jp.belmelia.android.katsuuramate.object.group.GroupBean;
import jp.belmelia.android.katsuuramate.task.AsyncResult;
import jp.belmelia.android.katsuuramate.task.loader.GroupairLoaderCallback;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.view.GroupairBannerView;
import jp.belmelia.android.katsuuramate.view.NavigationBar;
import jp.belmelia.android.katsuuramate.view.RoundedCornerImageView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class OfficialGroupListFragment extends BaseFragment implements
		GroupairLoaderCallback, View.OnClickListener, AdapterView.OnItemClickListener {

	private StickyListHeadersListView listView;
	private OfficialGroupListAdapter adapter;
	private ImageLoader imageLoader;
	/**
	 * Set in onActivityCreated and also read by the adapter when it builds section headers, so it
	 * must be set before any adapter is created.
	 */
	private int groupType;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_official_group_list,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.i("OfficalGroupListFragment", "onActivityCreated");

		imageLoader = new ImageLoader(getActivity());

		Bundle bundle = getArguments();
		groupType = bundle.getInt("KEY_GROUPTYPE_SELECTED", 4);

		GroupairBannerView bannerView = (GroupairBannerView) getView()
				.findViewById(R.id.bannerView);
		bannerView.reloadBanner();


		// Navigation Bar
		NavigationBar navigationBar = (NavigationBar) getView().findViewById(
				R.id.navigationBar);
		navigationBar.setRightButtonOnClickListener(this);
		navigationBar.setRightButtonText(getString(R.string.word_description));
		navigationBar.showBackButton(this);

		listView = (StickyListHeadersListView) getView().findViewById(
				R.id.listView);

		// Group type 4 is the area group list
		if (groupType == 4) {
			fetchAreaGroupList();
		} else {
			fetchRecognisedGroupList();
		}

		listView.setOnItemClickListener(this);
	}

	private void fetchAreaGroupList() {

		// A fragment returning from the back stack keeps its fields while its view is recreated,
		// so the cached adapter is reattached with no fetch and no dialog.
		if (adapter != null) {
			listView.setAdapter(adapter);
			return;
		}

		showLoadingDialog(false);
		final GroupManager groupManager = new GroupManager(getActivity());
		// groups is written on the worker thread and read in onPostExecute on the main thread
		// after doInBackground returns.
		new AsyncTask<Void, Void, Void>() {
			List<GroupBean> groups;

			@Override
			protected Void doInBackground(Void... arg0) {
				// On failure the dialog is hidden, a network-error toast is requested and groups
				// stays null, so onPostExecute only dismisses the dialog.
				try {
					groups = groupManager.fetchAreaGroupList();
				} catch (Exception e) {
					hideLoadingDialog();
					showToast(getString(R.string.error_network_connectivity));
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				hideLoadingDialog();
				// isAdded skips building rows for a fragment detached while the fetch ran, and the
				// adapter check stops a later fetch from replacing an adapter already set.
				if (groups != null && isAdded() && adapter == null) {
					adapter = new OfficialGroupListAdapter(getActivity(),
							R.layout.section_header_mygroup_list,
							R.layout.item_area_group, groups);
					listView.setAdapter(adapter);
				}
			}
		}.execute();
	}

	/**
	 * Same flow as fetchAreaGroupList except for the GroupManager call; the section titles differ
	 * because the adapter reads groupType.
	 */
	private void fetchRecognisedGroupList() {

		if (adapter != null) {
			listView.setAdapter(adapter);
			return;
		}

		showLoadingDialog(false);
		final GroupManager groupManager = new GroupManager(getActivity());
		new AsyncTask<Void, Void, Void>() {
			List<GroupBean> groups;

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					groups = groupManager.fetchRecognisedGroupList();
				} catch (Exception e) {
					hideLoadingDialog();
					showToast(getString(R.string.error_network_connectivity));
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				hideLoadingDialog();
				if (groups != null && isAdded() && adapter == null) {
					adapter = new OfficialGroupListAdapter(getActivity(),
							R.layout.section_header_mygroup_list,
							R.layout.item_area_group, groups);
					listView.setAdapter(adapter);
				}
			}
		}.execute();
	}

	@Override
	public void onLoaderFinished(Loader<AsyncResult<?>> loader,
								 AsyncResult<?> data) {
		// Hides the loading dialog whenever a loader completes; the result itself is not used
		// here.
		hideLoadingDialog();

	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<?>> loader) {

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// The back icon and the left button both pop the back stack; the right button, labelled in
		// onActivityCreated, opens a web page.
		if (id == R.id.navigationBarBackIcon || id == R.id.navigationBarLeftButton) {
			popBackStack();
		} else if (id == R.id.navigationBarRightButton) {
			showWebViewActivity(getString(R.string.uri_path_what_is_official), getString(R.string.what_is_official_group));
		}
	}

	/**
	 * The constructor writes a headerId into each GroupBean, and that id doubles as an index into
	 * sections, which getHeaderView uses for the title.
	 */
	private class OfficialGroupListAdapter extends android.widget.BaseAdapter
			implements StickyListHeadersAdapter {

		private static final int VIEW_TYPE_HEADER = 0;
		private static final int VIEW_TYPE_BODY = 1;

		/**
		 * Section titles in order of first appearance; index i is the title for header id i.
		 */
		private ArrayList<String> sections = new ArrayList<String>();
		private final Context mContext;
		private final List<GroupBean> mArrayList;
		private final int mHeaderRes;
		private final int mResourceId;
		private final LayoutInflater mLayoutInflater;

		private OfficialGroupListAdapter(Context context, int headerRes,
										 int resource, List<GroupBean> arrayList) {
			super();
			mContext = context;
			mHeaderRes = headerRes;
			mResourceId = resource;
			mArrayList = arrayList;
			mLayoutInflater = LayoutInflater.from(context);
			// Headers are computed only when there is a header layout and a list; otherwise
			// sections stays empty.
			if (mHeaderRes != 0) {
				if (mArrayList != null) {
					calculateSectionHeaders();
				}
			}
		}

		@Override
		public long getHeaderId(int i) {
			// Relies on calculateSectionHeaders having written headerId into every bean.
			return mArrayList.get(i).headerId;
		}

		@Override
		public int getCount() {
			return mArrayList.size();
		}

		@Override
		public GroupBean getItem(int position) {
			return mArrayList.get(position);
		}


		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return VIEW_TYPE_BODY;
		}

		@Override
		public View getHeaderView(int position, View convertView,
								  ViewGroup parent) {

			HeaderViewHolder holder;
			View view;
			if (convertView == null) {
				holder = new HeaderViewHolder();

				view = mLayoutInflater.inflate(mHeaderRes, null);
				if (view != null) {
					holder.textView = (TextView) view
							.findViewById(R.id.sectionTitle);

					view.setTag(holder);
				}
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
				view = convertView;
			}

			GroupBean bean = mArrayList.get(position);
			// This lookup works because the header ids assigned run from 0 to sections.size() - 1.
			holder.textView.setText(sections.get(bean.headerId));

			return view;
		}

		public class HeaderViewHolder {
			public TextView textView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GroupBean bean = getItem(position);
			ViewHolder tag;
			if (convertView != null
					&& convertView.getTag().getClass() == ViewHolder.class) {
				tag = (ViewHolder) convertView.getTag();
			} else {
				convertView = mLayoutInflater.inflate(mResourceId, null);
				tag = new ViewHolder();

				tag.thumbnailView = (RoundedCornerImageView) convertView
						.findViewById(R.id.groupThumbnailImageView);

				tag.groupNameTextView = (TextView) convertView
						.findViewById(R.id.groupName);

				tag.descriptionTextView = (TextView) convertView
						.findViewById(R.id.descriptionTextView);

				convertView.setTag(tag);
			}
			tag.bean = bean;

			String profile;

			// The concatenation turns a null name into the text "null" instead of throwing.
			tag.groupNameTextView.setText("" + bean.name);

			// The row description shows catchCopy, not profile; profile is only forwarded on tap.
			profile = bean.catchCopy;
			if(profile == null)
				profile = "";

			if (tag.descriptionTextView != null) {
				tag.descriptionTextView.setText(profile);
				tag.descriptionTextView.setVisibility(View.VISIBLE);
			}

			if (tag.bean.iconUrl != null
					&& !tag.bean.iconUrl.isEmpty()) {

				imageLoader.DisplayImage(tag.bean.iconUrl, tag.thumbnailView);
			}

			return convertView;

		}

		/**
		 * Writes headerId into the GroupBean objects themselves and appends to sections, so each
		 * further call would extend sections; the constructor runs it once.
		 */
		private synchronized void calculateSectionHeaders() {
			int mHeaderCount = 0;


			// A list other than the area list gets a single fixed section, with every bean at
			// header id 0.
			if (groupType != 4) {
				if (mArrayList != null) {
					for (GroupBean bean : mArrayList) {
						bean.headerId = 0;
					}
					sections.add("承認グループ");
				}
			} else {

					// A new section starts only when the area differs from the previous bean's, so
					// areas [X, X, Y, X] give sections [X, Y, X] and header ids 0, 0, 1, 2. The
					// list must arrive grouped by area to get one header per area.
					String previousSection = "";
					if (mArrayList != null) {
						for (GroupBean bean : mArrayList) {

								// String.format with %s renders a null areaName as "null", which
								// then forms its own section.
								String section = String.format("%s",
										bean.areaName);
								if (!previousSection.equals(section)) {
									// We have come across a section header
									sections.add(section);
									++mHeaderCount;
									previousSection = section;
								}
								bean.headerId = mHeaderCount - 1;

						}
					}

			}
		}

		public class ViewHolder {
			public TextView groupNameTextView;
			public TextView descriptionTextView;
			public RoundedCornerImageView thumbnailView;
			public GroupBean bean;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

		OfficialGroupListAdapter.ViewHolder tag = (OfficialGroupListAdapter.ViewHolder) view.getTag();

		// A group that is not joinable stops here with a toast and opens nothing.
		if(!tag.bean.isJoinable) {
			showToast("情報配信の準備中のため現在登録することができません");
			return;
		}

		Bundle bundle = new Bundle();

		// Same keys as GarbageGroupListFragment's bundle, but here the values come straight from
		// the bean and may be null.
		bundle.putInt("GROUP_ID", tag.bean.id);
		bundle.putString("GROUP_UUID", tag.bean.uuid);
		bundle.putString("name", tag.bean.name);

		bundle.putString("created", tag.bean.created);
		bundle.putString("profile", tag.bean.profile);
		bundle.putString("url_pc",  tag.bean.urlPc);
		bundle.putString("url_sp", tag.bean.urlSp);
		bundle.putString("icon_url", tag.bean.iconUrl);
		bundle.putString("banner_url", tag.bean.bannerUrl);

		Fragment fragment = new OfficialGroupPageFragment();
		fragment.setArguments(bundle);
		pushFragment(fragment);


	}
}
