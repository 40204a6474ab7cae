/*
 * Help screen with a back button that pops the stack and a text view showing the evacuation
 * category help string. Html.fromHtml renders the string's HTML markup as styled text, so markup
 * in the resource appears as formatting rather than as literal tags.
 */
package jp.belmelia.android.katsuuramate.fragment.evacuation;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class EvacuationCategoryHelpFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_evacuation_category_help,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        NavigationBar navigationBar =
                (NavigationBar) getView().findViewById(R.id.navigationBar);
        navigationBar.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        TextView textView = (TextView) getView().findViewById(R.id.textEvacuationCategory);
        textView.setText(Html.fromHtml(getString(R.string.evacuation_category_help)));
    }
}
