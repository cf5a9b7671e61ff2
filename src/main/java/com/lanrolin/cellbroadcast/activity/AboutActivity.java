/*
 * Shows the about text as the screen's whole content in one plain TextView, with no layout file;
 * the base class titles the screen from getScreenName before the view is set.
 */
package com.lanrolin.cellbroadcast.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.lanrolin.cellbroadcast.R;

public class AboutActivity extends LanrolinActionBarActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setText(R.string.about_text);
		setContentView(textView);
	}

	@Override
	protected String getScreenName()
	{
		return getString(R.string.screen_name_about);
	}

}
