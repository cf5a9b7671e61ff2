/*
 * Base for the app's ActionBarSherlock screens. It titles each screen in onCreate from
 * getScreenName, so that method runs before any of a subclass's own onCreate code.
 */
package com.lanrolin.cellbroadcast.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public abstract class LanrolinActionBarActivity extends SherlockActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getScreenName());
	}

	protected abstract String getScreenName();

}
