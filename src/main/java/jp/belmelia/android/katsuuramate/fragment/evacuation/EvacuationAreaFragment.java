/*
 * Shows evacuation places as markers on a map. onActivityCreated reads the shelter type and the
 * GPS flag from the arguments, sets the title and asks the child map fragment for its map. Once
 * the map arrives, a background download runs, and only on success does setEvacuationPlaces centre
 * the camera and draw one marker per stored place. The map, the GPS flag and a static view are
 * held across these steps. Tapping a marker's info window opens EvacuationPlaceFragment with the
 * place id that was kept as the marker tag.
 */
package jp.belmelia.android.katsuuramate.fragment.evacuation;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.manager.EvacuationPlaceManager;
import jp.belmelia.android.katsuuramate.util.JsonUtility;
import jp.belmelia.android.katsuuramate.util.Log;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 避難場所案内画面
 */
public class EvacuationAreaFragment extends BaseFragment {
    private static final String TAG = EvacuationAreaFragment.class.getSimpleName();

    /**
     * Static, so one inflated layout is shared by every instance of this fragment and is reused
     * when inflation fails.
     */
    private static View view = null;

    /**
     * Copied from the "gps" argument; when false the camera always starts at the fixed fallback
     * coordinates.
     */
    private boolean useGps;

    /**
     * Set in onMapReady; setEvacuationPlaces runs only after that, and onDestroy checks for null
     * because the map may never have arrived.
     */
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        // A view can have only one parent, so a view kept from an earlier instance is detached
        // before it is returned again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.fragment_evacuation_area, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated");

        NavigationBar navigationBar =
                (NavigationBar) getView().findViewById(R.id.navigationBar);
        navigationBar.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        Bundle bundle = getArguments();

        // A missing key reads as 0, which equals SHELTER_TYPE_TUSNAMI_ONLY, so the tsunami title
        // is shown.
        int shelterType = bundle.getInt("shelter_type");
        if (shelterType == EvacuationSelectTypeFragment.SHELTER_TYPE_TUSNAMI_ONLY)
            navigationBar.setTitleText("津波避難場所案内");
        else
            navigationBar.setTitleText("避難場所案内");

        useGps = bundle.getBoolean("gps", false);


        // FragmentManagerからMapFragmentを取得
        final SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        // MapFragmentにコールバックをセット
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The download starts only once the map exists, because setEvacuationPlaces draws
                // straight onto map.
                map = googleMap;

                // データ更新
                downloadEvacuationPlaces();
            }
        });
    }

    /**
     * Runs the manager's download off the main thread and reports back on it: success draws the
     * places, failure shows a long toast, and nothing happens if the fragment was detached in the
     * meantime.
     */
    private void downloadEvacuationPlaces() {
        final EvacuationPlaceManager evacuationPlaceManager = new EvacuationPlaceManager(getActivity());

        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
            // background work has finished.
            boolean succeeded = false;

            @Override
            protected Void doInBackground(Void... param) {
                succeeded = evacuationPlaceManager.downloadEvacuationPlace();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Skipped when the fragment is no longer attached, since getActivity may then
                // return null.
                if (isAdded()) {
                    if (succeeded) {
                        setEvacuationPlaces();
                    } else {
                        Toast.makeText(getActivity(),
                                "避難場所情報の取得に失敗しました", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.execute();
    }

    /**
     * Resets the map, centres it, and adds a marker for each place in the JSON list stored under
     * the preference key "EVACUATION".
     */
    private void setEvacuationPlaces() {
        try {
            // Clearing first means a repeated call does not stack duplicate markers.
            map.clear();

            map.getUiSettings().setZoomControlsEnabled(true);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.getUiSettings().setCompassEnabled(true);

            map.setMyLocationEnabled(true);

            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            Location location = null;

            // With GPS on, the last GPS fix is tried first, then the network fix, then the fixed
            // fallback; with GPS off the fallback is used directly. The "dummy" string only labels
            // the built Location.
            if (useGps) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (location == null) {
                    location = new Location("dummy");
                    location.setLatitude(35.152216);
                    location.setLongitude(140.320848);
                }
            } else {
                location = new Location("dummy");
                location.setLatitude(35.152216);
                location.setLongitude(140.320848);
            }

            if (location != null) {
                // Zoom 15 on the chosen point; moveCamera jumps there without animation.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(15)
                        .build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            Bundle bundle = getArguments();
            int shelterType = bundle.getInt("shelter_type");

            ResourceUtil resourceUtil = new ResourceUtil(getActivity());
            // "[]" as the default makes an absent entry yield an empty array, so no markers are
            // drawn.
            JSONArray jsonArray = new JSONArray(resourceUtil.getPreferenceString("EVACUATION", "[]"));

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonPlace = jsonArray.getJSONObject(i);
                boolean tsunami = jsonPlace.getBoolean("tsunami");
                // With shelter type 0 (tsunami only), places whose "tsunami" flag is false are
                // skipped; with type 1 every place is drawn. For example, entries with tsunami
                // true and tsunami false give one marker for type 0 and two for type 1.
                if (shelterType == 0 && !tsunami) {
                    continue;
                }

                int placeId = jsonPlace.getInt("id");
                String title = jsonPlace.getString("title");

                double latitude = jsonPlace.getDouble("lat");
                double longitude = jsonPlace.getDouble("lng");

                String text = jsonPlace.getString("text");
                String images = JsonUtility.getString(jsonPlace, "image", "");

                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(latitude, longitude));
                options.title(title);
                // Tsunami places get a green marker (RgbToHue(0x00ff00) is 120) and the others a
                // red one (RgbToHue(0xff0000) is 0).
                if (tsunami) {
                    options.icon(BitmapDescriptorFactory.defaultMarker(RgbToHue(0x00ff00)));
                } else {
                    options.icon(BitmapDescriptorFactory.defaultMarker(RgbToHue(0xff0000)));
                }

                Marker marker = map.addMarker(options);
                // The tag carries the place id to the info-window listener below, which unboxes it
                // back to int.
                marker.setTag(placeId);
            }

            // Tapping an info window pushes EvacuationPlaceFragment with that id under "id", and
            // that fragment looks the place up again in the same stored list.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", (int)marker.getTag());

                    EvacuationPlaceFragment fragment = new EvacuationPlaceFragment();
                    fragment.setArguments(bundle);

                    pushFragment(fragment);
                }
            });
        }
        catch (JSONException e)
        {
            // A JSONException from a bad array or a missing key ends the loop; markers added
            // before it stay on the map, and the info-window listener is not set.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // map is null if the map never became ready; otherwise the my-location layer is switched
        // off so it stops using location.
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
    }

    /**
     * RGBカラー値を色相に変換する。
     *
     * @param color RGBカラー値
     * @return 色相
     */
    private float RgbToHue(int color) {
        // Splits a 0xRRGGBB value into its three channels; for 0x00ff00 that gives red 0, green
        // 255 and blue 0.
        int red =   (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue  = color & 0xff;

        float[] hsv = new float[3];
        // hsv[0] is the hue in degrees, from 0 up to but not including 360, which is the range
        // defaultMarker takes; the example above gives 120.
        Color.RGBToHSV(red, green, blue, hsv);
        return hsv[0];
    }
}
