/*
 * Shows one evacuation place chosen by id. onActivityCreated finds the first entry in the stored
 * "EVACUATION" JSON list whose "id" matches the "id" argument, copies its fields into this
 * fragment, and calls showPlace to fill the text, the image and the navigation button. The
 * navigation button passes the copied coordinates to an external maps app, trying a walking
 * navigation activity first and a walking directions URL second. A category button opens the help
 * screen.
 */
package jp.belmelia.android.katsuuramate.fragment.evacuation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.util.ImageLoader;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class EvacuationPlaceFragment extends BaseFragment implements
        View.OnClickListener {
    private static final String TAG = EvacuationPlaceFragment.class.getSimpleName();

    private ImageLoader imageLoader;

    /**
     * Filled only when a matching place is found; otherwise lat and lng stay 0.0, but showPlace
     * never runs and the navigation button gets no listener.
     */
    private String title;
    private String text;
    private String image;
    private double lat;
    private double lng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evaducation_place, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments the method returns before wiring the back and category buttons, so
        // both stay inert.
        if (bundle == null)
            return;

        NavigationBar navigationBar =
                (NavigationBar) getView().findViewById(R.id.navigationBar);
        navigationBar.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });


        imageLoader = new ImageLoader(getActivity());

        int id = bundle.getInt("id");

        ResourceUtil resourceUtil = new ResourceUtil(getActivity());
        try {
            // "[]" as the default makes an absent list match nothing, so showPlace is not called.
            JSONArray jsonArray = new JSONArray(resourceUtil.getPreferenceString("EVACUATION", "[]"));

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonPlace = jsonArray.getJSONObject(i);
                int placeId = jsonPlace.getInt("id");
                // Only the first entry with the matching id is used; break stops the search there.
                if (placeId == id) {
                    title = jsonPlace.getString("title");
                    if (title == null) {
                        title = "";
                    }
                    text = jsonPlace.getString("text");
                    if (text == null) {
                        text = "";
                    }
                    image = JsonUtility.getString(jsonPlace, "image", "");
                    // Only http and https URLs are kept; anything else, such as "img/a.png",
                    // becomes "" and showPlace hides the image view.
                    if (image == null || (!image.startsWith("http://") && !image.startsWith("https://"))) {
                        image = "";
                    }
                    lat = jsonPlace.getDouble("lat");
                    lng = jsonPlace.getDouble("lng");

                    showPlace();
                    break;
                }
            }
        } catch (JSONException e) {
            // A malformed entry is logged and the search ends there.
            Log.e(TAG, e.toString());
        }

        // Wired whether or not a place was found.
        Button buttonCategory = (Button) getView().findViewById(R.id.buttonCategory);
        buttonCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EvacuationCategoryHelpFragment fragment = new EvacuationCategoryHelpFragment();
                pushFragment(fragment);
            }
        });
    }

    /**
     * Needs the fields filled by onActivityCreated, so text and image are never null here. The
     * text goes into textPlace only when it is non-empty; an empty text leaves that view
     * unchanged.
     */
    private void showPlace() {
        TextView textTitle = (TextView) getView().findViewById(
                R.id.textPlace);
        ImageView imageImage = (ImageView) getView().findViewById(
                R.id.imagePlace);

        if (text.length() > 0) {
            textTitle.setText(text);
        }

        // A non-empty URL is handed to the image loader with the spinner drawable set as its
        // default image; an empty one removes the image view from the layout with GONE.
        if (image.length() > 0) {
            imageLoader.setDefaultImageResource(R.drawable.ic_spinner, true);
            imageLoader.DisplayImage(image, imageImage, -1);
        } else {
            imageImage.setVisibility(View.GONE);
        }

        Button buttonNavigation = (Button) getView().findViewById(R.id.buttonNavigation);
        // This fragment is the listener, and its onClick dispatches on the view id.
        buttonNavigation.setOnClickListener(this);
    }

    /**
     * Explicit activity components are named, so startActivity throws when that activity is
     * absent, which sends control to the fallback.
     */
    private void execNavigation() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        try{
            // ナビゲーションアプリを起動する
            String packageName = "com.google.android.apps.maps";
            String className = "com.google.android.maps.driveabout.app.NavigationActivity";
            intent.setClassName(packageName, className);
            // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so lat
            // 35.1 and lng 140.3 give "ll=35.100000,140.300000"; mode=w asks for walking.
            intent.setData(Uri.parse(String
                    .format(Locale.US, "google.navigation:///?ll=%f,%f&mode=w", lat, lng)));
            startActivity(intent);
        }catch(Exception e){
            // ナビゲーションアプリを起動できないので地図アプリを起動する
            try {
                Intent intent2 = new Intent();
                intent2.setAction(Intent.ACTION_VIEW);
                String packageName = "com.google.android.apps.maps";
                String className = "com.google.android.maps.MapsActivity";
                intent2.setClassName(packageName, className);
                // The fallback asks for directions to daddr with dirflg=w. If it also fails, that
                // second exception is dropped and only the first one is logged.
                intent2.setData(Uri.parse(String.format(Locale.US,
                        "http://maps.google.com/maps?daddr=%f,%f&dirflg=w",
                        lat, lng)));
                startActivity(intent2);
            } catch (Exception e2) {
            }
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // Only buttonNavigation is registered with this listener; other ids are ignored.
        if (v.getId() == R.id.buttonNavigation) {
            execNavigation();
        }
    }
}
