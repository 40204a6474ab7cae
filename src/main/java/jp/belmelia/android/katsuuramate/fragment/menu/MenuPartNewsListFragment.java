/*
 * Shows the news list in a list fragment whose data comes through the GroupairLoaderCallback
 * loader callbacks. When the loader finishes without an exception, the delivered ArrayList of News
 * becomes a new NewsListAdapter. Tapping a row opens that item's URL in a web view, titled with
 * the news title.
 */
package jp.belmelia.android.katsuuramate.fragment.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.loader.content.Loader;

import java.util.ArrayList;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.adapter.NewsListAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseListFragment;
import jp.belmelia.android.katsuuramate.object.News;
import jp.belmelia.android.katsuuramate.task.AsyncResult;
import jp.belmelia.android.katsuuramate.task.loader.GroupairLoaderCallback;

/**
 * 「お知らせ」の一覧を表示する
 */
public class MenuPartNewsListFragment
        extends BaseListFragment
        implements GroupairLoaderCallback, AdapterView.OnItemClickListener{
    private static final String TAG = "MenuPartNewsListFragment";

    public MenuPartNewsListFragment()
    {
        super();
    }

    @Override
    public View onCreateViewSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_menu_part_news, container, false);
    }

    /**
     * リスト項目のクリックを受け取るよう設定する
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ListView list = getListView();

        if(list != null){
            // Only the click listener is attached here; the adapter is set later in
            // onLoaderFinished when data arrives.
            list.setOnItemClickListener(this);
        }
    }

    @Override
    public void onLoaderFinished(Loader<AsyncResult<?>> loader, AsyncResult<?> loaderResult)
    {
        // A failed load returns early and leaves any existing adapter in place, so the list keeps
        // its previous contents.
        if(loaderResult.getException() != null){

            return;
        }

        @SuppressWarnings("unchecked")
        ArrayList<News> newsList = (ArrayList<News>) loaderResult.getData();


        if(newsList != null){
            setListAdapter(new NewsListAdapter(getActivity(), newsList));
        }
    }

    @Override
    public void onLoaderReset(Loader<AsyncResult<?>> loader)
    {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        NewsListAdapter adapter = (NewsListAdapter) getListAdapter();
        if(adapter != null){
            // The tapped position maps straight to the adapter item because the adapter is the
            // list's only data source.
            News news = adapter.getItem(position);
            if(news != null){
                showWebViewActivity(news.getNewsUrl().toString(), news.getTitle());
            }
        }
    }
}
