/*
 * Drives the home screen widget by wiring its tap targets to two private broadcast actions and
 * reacting to those broadcasts. A tap on the message area opens MainActivity, and a tap on the
 * button starts LanrolinService with a fixed-text message; the service then stores it and redraws
 * the widget through its own RemoteViews. Any other broadcast falls through to AppWidgetProvider,
 * which dispatches widget updates to onUpdate.
 */
package com.lanrolin.cellbroadcast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanrolin.cellbroadcast.activity.MainActivity;
import com.lanrolin.cellbroadcast.domain.Message;

import java.util.Date;

public class LanrolinWidgetProvider extends AppWidgetProvider
{

	public static String WIDGET_MESSAGE_CLICK = "com.lanrolin.cellbroadcast.widget.message.click";
	public static String WIDGET_BUTTON_CLICK = "com.lanrolin.cellbroadcast.widget.button2";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		try
		{

			// Each widget gets fresh views carrying only the click intents, while message text and
			// visibility keep the layout's defaults until the service pushes an update.
			for (int widgetId : appWidgetIds)
			{
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
				setClickIntents(context, views);
				appWidgetManager.updateAppWidget(widgetId, views);
			}

		}
		catch (Exception e)
		{
			Log.e("com.lanrolin.cellbroadcast.LanrolinWidgetProvider", e.getMessage());
		}
	}

	// The service's widget updates set these too, as each update replaces the widget's views
	static void setClickIntents(Context context, RemoteViews views)
	{
		// listen for message click
		Intent messageIntent = new Intent(WIDGET_MESSAGE_CLICK);
		
		// Both PendingIntents use request code 0 but differ by action, so they stay distinct.
		// FLAG_UPDATE_CURRENT keeps an existing matching one and refreshes its extras rather than
		// creating another.
		PendingIntent pendingIntentMessage = PendingIntent.getBroadcast(context, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_layout_message, pendingIntentMessage);
		views.setOnClickPendingIntent(R.id.widget_layout_no_message, pendingIntentMessage);

		// listen for button click
		Intent buttonIntent = new Intent(WIDGET_BUTTON_CLICK);
		
		PendingIntent pendingIntentButton = PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);				
		views.setOnClickPendingIntent(R.id.widgetButton, pendingIntentButton);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (WIDGET_MESSAGE_CLICK.equals(intent.getAction()))
		{

			Intent mainActivity = new Intent(context, MainActivity.class);
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mainActivity);

		}
		else if (WIDGET_BUTTON_CLICK.equals(intent.getAction()))
		{

			MessageUpdateTask updateTask = new MessageUpdateTask();
			// The context must be set before execute, because doInBackground uses it to address
			// and start the service intent.
			updateTask.context = context;
			updateTask.execute();

		}
		else
		{
			super.onReceive(context, intent);
		}
	}

	private class MessageUpdateTask extends AsyncTask<String, Void, String>
	{

		protected Context context;

		@Override
		protected String doInBackground(String... params)
		{
			Intent intent = new Intent();
			intent.setAction("com.lanrolin.cellbroadcast.LanrolinService");
			intent.setPackage(context.getPackageName());
			Message message = new Message("test1 test2 test3 test4", new Date());
			intent.putExtra("message", message);
			context.startService(intent);
			return null;

		}

	}
}
