/*
 * Inflates the frame_buttonsmenu1 layout and fills it through buildHorizontalActions.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt151383.R;

public class TabBarButtons1 extends extendTabBarFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.frame_buttonsmenu1, container, false);
		activity = (Activity) rootView.getContext();
		this.inflater = inflater;
		
		// Runs after rootView, activity and inflater are set, because the build may use those
		// inherited fields.
		buildHorizontalActions();

		return rootView;
	}
}
