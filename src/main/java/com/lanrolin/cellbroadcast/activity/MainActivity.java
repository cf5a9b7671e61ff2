/*
 * Shows the stored messages in a list built on LanrolinService's shared list, and switches from a
 * no-messages panel to the message panel. The service reaches the screen through the static
 * receiveMessage, which acts only while a created instance is registered in the static
 * mainActivity field. onCreate sets that field and the static view references, and onDestroy
 * clears them. Menu entries open the help and about screens, and the button feeds the service a
 * series of fixed messages.
 */
package com.lanrolin.cellbroadcast.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanrolin.cellbroadcast.LanrolinService;
import com.lanrolin.cellbroadcast.R;
import com.lanrolin.cellbroadcast.adapter.MessageArrayAdapter;
import com.lanrolin.cellbroadcast.domain.Message;

import java.util.Date;

public class MainActivity extends LanrolinActionBarActivity
{

	/**
	 * Static so that receiveMessage, called from the service's worker thread, can reach the live
	 * instance; it is null while no activity exists.
	 */
	private static MainActivity mainActivity;
	private MessageArrayAdapter listAdapter;
	private ListView mainListView;
	private static FrameLayout frameLayoutNoMessages;
	private static FrameLayout frameLayoutMessage;
	private static TextView textViewMessageText;
	private static TextView textViewMessageDate;
	private Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		try
		{

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			mainActivity = this;

			frameLayoutNoMessages = (FrameLayout) findViewById(R.id.layout_no_messages);
			frameLayoutMessage = (FrameLayout) findViewById(R.id.layout_message);
			textViewMessageText = (TextView) findViewById(R.id.textview_main_message);
			textViewMessageDate = (TextView) findViewById(R.id.textview_main_message_date);
			button = (Button) findViewById(R.id.button);

			
			mainListView = (ListView)findViewById(R.id.listview_main);
			// The adapter is given LanrolinService.messages, and every later refresh in this class
			// only calls notifyDataSetChanged on it rather than passing new data.
			listAdapter = new MessageArrayAdapter(this, LanrolinService.messages);
			mainListView.setAdapter(listAdapter);

			button.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					
					Log.d("MainActivity", "button click");

					MessageUpdateTask updateTask = new MessageUpdateTask();
					updateTask.execute();

				}

			});

			// Brings the panels up to date at creation, since messages may already be stored by
			// then.
			receiveMessage();
		}
		catch (Exception e)
		{
			Log.e("com.lanrolin.cellbroadcast.MainActivity", e.getMessage());
		}
	}

	@Override
	protected String getScreenName()
	{
		return getString(R.string.screen_name_messages);
	}

	@Override
	protected void onDestroy()
	{
		mainActivity = null;
		frameLayoutNoMessages = frameLayoutMessage = null;
		textViewMessageText = textViewMessageDate = null;
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{	
		super.onResume();
		if(listAdapter != null){
			listAdapter.notifyDataSetChanged();
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears the service's notification, which uses id 0, once this screen is in front.
		manager.cancel(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;

		try
		{

			menu.add("Help");
			menu.add("About");

			result = super.onCreateOptionsMenu(menu);
		}
		catch (Exception e)
		{
			Log.e("com.lanrolin.cellbroadcast.MainActivity.onCreateOptionsMenu", e.getMessage());
		}

		return result;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		// Items are matched by their title strings, so these must equal the titles added in
		// onCreateOptionsMenu.
		if (item.getTitle().equals("About"))
		{
			showAbout();
		}
		else if (item.getTitle().equals("Help"))
		{
			showHelp();
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void showAbout()
	{
		Intent i = new Intent(this, AboutActivity.class);
		startActivity(i);
	}

	private void showHelp()
	{
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
	}

	public static void receiveMessage()
	{
		boolean hasMessages = !LanrolinService.messages.isEmpty();
		final MainActivity activity = mainActivity;
		// Does nothing when no activity exists or the list is empty, so the no-messages panel
		// stays visible until the first message arrives.
		if (activity != null && hasMessages)
		{

			activity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					// onDestroy may null the static views between posting and running, so the
					// panels are touched only if they still exist.
					if (frameLayoutNoMessages != null)
					{
						
						frameLayoutNoMessages.setVisibility(View.GONE);
						frameLayoutMessage.setVisibility(View.VISIBLE);					
					}
										
					activity.listAdapter.notifyDataSetChanged();

				}
			});

		}
	}

	private class MessageUpdateTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
		
			// Starts the service ten times, two seconds apart, each time with a new message timed
			// now; because the service keeps ten entries, the list ends up holding only these.
			for(int i = 0; i < 10; i++){
			Intent intent = new Intent();
			intent.setAction("com.lanrolin.cellbroadcast.LanrolinService");
			intent.setPackage(getPackageName());
			Message message = new Message("test", new Date());
			intent.putExtra("message", message);
			startService(intent);
			 
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			}
			return null;			
			
		}

	}

}
