/*
 * Second registration step: the user picks an area and then a ward within it from two spinners
 * filled from KatsuuraProvider.Area, or skips both with the outside button. areaId and wardAreaId
 * follow the current choice, and picking a different area reloads the ward list and clears the
 * ward. Next requires both ids to be at least 1; it writes the spinners' selected keys into the
 * "USER" UserBasic and pushes RegisterByMail03Fragment with the same arguments. The outside button
 * stores -1 for both ids and pushes the same screen.
 */
package jp.belmelia.android.katsuuramate.fragment.user;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.adapter.KeyValuePairArrayAdapter;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.object.KeyValuePair;
import jp.belmelia.android.katsuuramate.object.User.UserBasic;
import jp.belmelia.android.katsuuramate.provider.KatsuuraProvider;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class RegisterByMail02Fragment extends BaseFragment {
	private static final String TAG = RegisterByMail02Fragment.class.getSimpleName();

	private Handler handler = new Handler();

	/**
	 * Key 0 is the "選択してください" placeholder; -1 means none or cleared.
	 */
	private int areaId;
	private int wardAreaId;
	private Button buttonNext;
	private Button buttonBack;
	private Button buttonOutside;
	private TextView textArea;
	private TextView textWardArea;
	private Button buttonArea;
	private Button buttonWardArea;
	private Spinner spinnerArea;
	private Spinner spinnerWardArea;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_register_02_area, container, false);

		spinnerArea = (Spinner)v.findViewById(R.id.spinnerArea);
		// Both spinners start non-focusable, so each listener ignores its first onItemSelected,
		// the one raised when the adapter and initial selection are applied, and then makes the
		// spinner focusable.
		spinnerArea.setFocusable(false);
		spinnerWardArea = (Spinner)v.findViewById(R.id.spinnerWardArea);
		spinnerWardArea.setFocusable(false);

		textArea = (TextView)v.findViewById(R.id.textArea);
		textWardArea = (TextView)v.findViewById(R.id.textWardArea);

		buttonArea = (Button)v.findViewById(R.id.buttonArea);
		buttonWardArea = (Button)v.findViewById(R.id.buttonWardArea);

		buttonOutside = (Button)v.findViewById(R.id.buttonOutside);
		buttonBack = (Button)v.findViewById(R.id.buttonBack);
		buttonNext = (Button)v.findViewById(R.id.buttonNext);

		Bundle args = getArguments();
		UserBasic ub = args.getParcelable("USER");

		areaId = ub.getAreaId();
		wardAreaId = ub.getWardAreaId();

		// When both ids are negative (as the outside button stores them), the area list is shown
		// with placeholder text, the ward list gets an empty adapter because areaId is below 1,
		// and the ward label is blank. Otherwise each list is loaded only for a non-negative id,
		// so with area 0 and ward -1 the ward spinner gets no adapter here.
		if (areaId<0 && wardAreaId<0) {
			updateArea();
			setSelection(spinnerArea, textArea, 0);
			updateWardArea();
			setSelection(spinnerWardArea, textWardArea, -1);

		} else {
			if (areaId>=0) {
				updateArea();
				setSelection(spinnerArea, textArea, areaId);
			}

			if (wardAreaId>=0) {
				updateWardArea();
				setSelection(spinnerWardArea, textWardArea, wardAreaId);
			}
		}


		spinnerArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!parent.isFocusable()) { parent.setFocusable(true); return; }

				KeyValuePair kv = (KeyValuePair)parent.getSelectedItem();
				textArea.setText(kv.getValue());
				// Picking the current area again only refreshes its label and keeps the ward
				// choice. A different area reloads that area's wards and resets the ward to -1
				// with a blank label.
				if (areaId == kv.getKey()) { return; }

				areaId = kv.getKey();

				updateWardArea();

				wardAreaId = -1;
				setSelection(spinnerWardArea, textWardArea, wardAreaId);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		spinnerWardArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!parent.isFocusable()) { parent.setFocusable(true); return; }
				
				KeyValuePair kv = (KeyValuePair)parent.getSelectedItem();
				// Choosing the placeholder item sets the ward to key 0, which Next rejects.
				wardAreaId = kv.getKey();
				
				textWardArea.setText(kv.getValue());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		buttonArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spinnerArea.performClick();
			}
		});
	
		buttonWardArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ward list opens only when it has items, which needs an area above 0 and a
				// non-null query result.
				if (spinnerWardArea.getCount()>0) {
					spinnerWardArea.performClick();
				}
			}
		});

		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the placeholder key 0 and the cleared value -1 fail this check; for
				// example, area 3 with ward 0 shows the toast.
				if (areaId<1 || wardAreaId<1) {
					Toast.makeText(getActivity(), "行政区を選択してください", Toast.LENGTH_LONG).show();

				} else {
					Bundle args = getArguments();
					UserBasic ub = args.getParcelable("USER");
					// The stored ids are taken from each spinner's selected item.
					ub.setAreaId(getIdByAdapterCursor("area_id", spinnerArea));

					ub.setWardAreaId(getIdByAdapterCursor("ward_area_id", spinnerWardArea));

					Fragment f = new RegisterByMail03Fragment();
					f.setArguments(args);
					pushFragment(f);
				}
			}
		});

		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		buttonOutside.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = getArguments();
				UserBasic ub = args.getParcelable("USER");
				ub.setAreaId(-1);
				ub.setWardAreaId(-1);
				
				Fragment f = new RegisterByMail03Fragment();
				f.setArguments(args);
				pushFragment(f);
			}
		});

		return v;
	}

	/**
	 * Returns the key of the spinner's selected KeyValuePair.
	 */
	private int getIdByAdapterCursor(String cor, Spinner spinner) {
		KeyValuePair kv = (KeyValuePair)spinner.getSelectedItem();
		return kv.getKey();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		NavigationBar navigationBar = (NavigationBar)getView().findViewById(R.id.navigationBar1);
		navigationBar.setTitleText("登録（2/5）");
	}

	private void updateArea() {
		ContentResolver cr = getActivity().getContentResolver();

		// Top-level areas are rows with area_type=2, ordered by sort_number then id. The
		// placeholder with key 0 is added first, so it sits at position 0. If the query returns
		// null, the spinner's adapter is left unchanged.
		Cursor c = cr.query(
				KatsuuraProvider.Area.CONTENT_URI,
				null,
				"area_type=2",
				null,
				"sort_number,id");

		if (c != null) {

			KeyValuePairArrayAdapter adapter = new KeyValuePairArrayAdapter(getActivity(),	android.R.layout.simple_spinner_item);
			adapter.add(new KeyValuePair(0, "選択してください"));

			while(c.moveToNext()) {
				int id 		= c.getInt(c.getColumnIndex("id"));
				String name	= c.getString(c.getColumnIndex("name"));
				adapter.add(new KeyValuePair(id, name));

			}
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerArea.setAdapter(adapter);
			c.close();

		}
	}

	private void updateWardArea() {
		ContentResolver cr = getActivity().getContentResolver();
		
		KeyValuePairArrayAdapter adapter = new KeyValuePairArrayAdapter(getActivity(),	android.R.layout.simple_spinner_item);
		
		// Wards are area_type=4 rows whose area_id is the chosen area. Unlike updateArea, this
		// method always sets an adapter; it is empty when areaId is 0 or less or the query returns
		// null, and then the ward button does nothing.
		if (areaId > 0) {
			Cursor c = cr.query(
					KatsuuraProvider.Area.CONTENT_URI,
					null,
					"area_type=4 and area_id=" + String.valueOf(areaId),
					null,
					"area_type,area_id,sort_number,id"
					);
			
			if (c != null) {
				adapter.add(new KeyValuePair(0, "選択してください"));
				
				while(c.moveToNext()) {
					int id 		= c.getInt(c.getColumnIndex("id"));
					String name	= c.getString(c.getColumnIndex("name"));
					adapter.add(new KeyValuePair(id, name));
					
				}
				c.close();
			}
		} else {
			wardAreaId = -1;
		}

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerWardArea.setAdapter(adapter);
		
		
	}

	private void setSelection(Spinner spinner, TextView textView, int id) {
		// A negative id blanks the label, and 0 shows the placeholder text without moving the
		// spinner. A positive id is found by a linear scan of the keys; if no item has that key,
		// neither the spinner nor the label changes.
		if (id<0) {
			textView.setText("");
			return;
		}

		if (id==0) {
			textView.setText("選択してください");
			return;
		}

		int size = spinner.getCount();

		for (int i=0; i<size; i++) {
			KeyValuePair kv = (KeyValuePair)spinner.getItemAtPosition(i);
			if (kv.getKey() == id) {
				spinner.setSelection(i);
				textView.setText(kv.getValue());
				break;
			}
		}
	}
}
