/*
 * Stand-in for Google's Maps SDK (play-services-maps): the map fragment. No map is drawn: its view
 * is a plain placeholder, and the GoogleMap it hands out only keeps what it is given (markers,
 * camera, map type, settings, listeners). Inflatable from <fragment android:name=...>.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment
{
	private final GoogleMap mMap = new GoogleMap();

	public SupportMapFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout placeholder = new FrameLayout(inflater.getContext());
		placeholder.setBackgroundColor(Color.rgb(0xe5, 0xe3, 0xdf));
		return placeholder;
	}

	/**
	 * Hands this fragment's map to the callback, on the main thread, after the current message.
	 */
	public void getMapAsync(final OnMapReadyCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onMapReady(mMap);
			}
		});
	}
}
