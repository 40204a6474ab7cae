/*
 * Shows a send-message menu as a custom ListView inside an AlertDialog and reports the chosen
 * message type to the target fragment, which setTargetFragment requires to implement
 * OnSelectListener. Before each callback it stores in the voice_message_emergencty preference
 * whether the emergency mode was chosen, then dismisses the dialog. The emergency entry appears
 * only when the arguments allow it, and CustomAdapter paints that row red.
 */
package jp.belmelia.android.katsuuramate.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.ResourceUtil;

public class SendMessageActionListDialogFragment extends ActionListDialogFragment {
	
	private static final int VOICE_MESSAGE = 0;
	private static final int TEXT_MESSAGE = 1;
	/**
	 * Index of the blank spacer row; no click case handles it, so tapping it leaves the dialog
	 * open.
	 */
	private static final int DUMMY = 2;
	private static final int EMERGENCY_VOICE_MESSAGE = 3;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		
		List<String> listData = new ArrayList<String>();

		// getArguments must be non-null here; a missing KEY_ALLOW_EMERGENCY counts as false and
		// yields only the two regular entries.
		if(getArguments().getBoolean("KEY_ALLOW_EMERGENCY", false))
		{
			listData.add("音声メッセージ");
			listData.add("テキストメッセージ");
			// The empty spacer keeps the emergency entry at index 3, so click handling and row
			// colouring both line up with EMERGENCY_VOICE_MESSAGE.
			listData.add("");
			listData.add("緊急時発信モード");
		}
		else
		{
			listData.add("音声メッセージ");
			listData.add("テキストメッセージ");
		}
		
		// The layout resource 0 goes unused because getView inflates simple_list_item_1 itself.
		CustomAdapter adapter = new CustomAdapter(getActivity(), 0, listData);

		// adapterの設定
		ListView listview = new ListView(getActivity());
		listview.setAdapter(adapter);

		listview.setScrollingCacheEnabled(false);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Bundle bundle = getArguments();
				
				final OnSelectListener listener = (OnSelectListener) getTargetFragment();
				
				ResourceUtil resourceUtil = ResourceUtil.getInstance(getActivity());

				switch(position)
				{
					case 0:		//音声メッセージ
						// The flag is set back to false for regular messages so a value left by an
						// earlier emergency choice does not carry over.
						resourceUtil.putPreferenceBoolean("voice_message_emergencty", false);
						listener.onSelectVoiceMessage(bundle);
						SendMessageActionListDialogFragment.this.dismiss();
						break;
					case 1:		//テキストメッセージ
						resourceUtil.putPreferenceBoolean("voice_message_emergencty", false);
						listener.onSelectTextMessage(bundle);
						SendMessageActionListDialogFragment.this.dismiss();
						break;
					case EMERGENCY_VOICE_MESSAGE:
						resourceUtil.putPreferenceBoolean("voice_message_emergencty", true);
						listener.onSelectEmergencyVoiceMessage(bundle);
						SendMessageActionListDialogFragment.this.dismiss();
						break;
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setCancelable(true).setView(listview);

		
		return builder.create();
	}
	
	@Override
	public void setTargetFragment(Fragment fragment, int requestCode) {
		if (fragment instanceof OnSelectListener == false) {
			throw new RuntimeException("fragment is not SendMessageActionListDialogFragment.OnSelectListener");
		}
		super.setTargetFragment(fragment, requestCode);
	}
	
	private class CustomAdapter extends ArrayAdapter<String>
	{
		private LayoutInflater inflater;
		public CustomAdapter(Context context, int resource, List<String> items) {
			super(context, resource, items);
			// コンテキストからインフレーターを作っておく
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
			}

			TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
			textView.setText(item);


			// Both branches set text colour and background because a recycled row may still carry
			// the red emergency styling.
			if(position == EMERGENCY_VOICE_MESSAGE) {
				textView.setTextColor(Color.WHITE);
				textView.setBackgroundResource(R.color.background_red);
			} else {
				textView.setTextColor(Color.BLACK);
				textView.setBackgroundResource(R.color.background_white);
			}
			return convertView;
		}
	}

	public interface OnSelectListener {
		public void onSelectVoiceMessage(Bundle args);

		public void onSelectTextMessage(Bundle args);

		public void onSelectEmergencyVoiceMessage(Bundle args);
	}

}
