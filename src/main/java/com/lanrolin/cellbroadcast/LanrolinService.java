/*
 * Keeps the ten most recent cell broadcast messages in a shared static list and pushes the newest
 * one to the status bar, the open main screen and every home screen widget. Each start intent
 * carries a serialized Message under the "message" extra. onHandleIntent stores it, then updateUi
 * reads the head of the list and refreshes the notification, calls MainActivity.receiveMessage and
 * rebuilds the widget views. IntentService runs these steps on one worker thread, one intent at a
 * time, in arrival order.
 */
package com.lanrolin.cellbroadcast;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.lanrolin.cellbroadcast.activity.MainActivity;
import com.lanrolin.cellbroadcast.domain.Message;

import java.util.LinkedList;

public class LanrolinService extends IntentService
{

	private static final int MAX_MESSAGES = 10;
	/**
	 * The newest message sits at index 0, and addMessage locks on this list while changing it;
	 * MainActivity's list adapter is built on this same list.
	 */
	public static LinkedList<Message> messages = new LinkedList<Message>();

	public LanrolinService()
	{
		super("LanrolinService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Message message = (Message) intent.getSerializableExtra("message");
		addMessage(message);
		updateUi();
	}

	private void addMessage(Message message)
	{
		synchronized (messages)
		{
			// Drops the oldest entry at the tail before inserting, so a list holding 10 messages
			// stays at 10 and the eleventh arrival evicts the first one stored.
			if (messages.size() >= MAX_MESSAGES)
			{
				messages.removeLast();
			}

			messages.addFirst(message);
		}
	}

	public void updateUi()
	{
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// Reads the head, which is the message addMessage has just inserted.
		Message message = messages.peek();

		createNotification(message);

		updateActivity();

		updateWidget(message);

	}

	@SuppressWarnings("deprecation")
	private void createNotification(Message message)
	{
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			notification = new Notification.Builder(this).setContentTitle("Cell Broadcast").setContentText(message.getText())
					.setSmallIcon(R.drawable.toolbar_icon).setContentIntent(pendingIntent).build();
		}
		else
		{
			notification = new Notification(R.drawable.toolbar_icon, message.getText(), message.getDate().getTime());

			notification.contentIntent = pendingIntent;

		}

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Notification id 0 is reused, so each new message replaces the previous notification;
		// MainActivity.onResume cancels that same id.
		manager.notify(0, notification);
	}

	private void updateWidget(Message message)
	{
		RemoteViews updateViews = buildUpdatedWidgetContent(this, message);
		ComponentName lanrolinWidget = new ComponentName(this, LanrolinWidgetProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(lanrolinWidget), updateViews);
	}

	private void updateActivity()
	{
		MainActivity.receiveMessage();
	}

	private RemoteViews buildUpdatedWidgetContent(Context context, Message message)
	{

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		LanrolinWidgetProvider.setClickIntents(context, updateViews);

		// A null message switches the widget to its no-message layout instead of filling the text
		// views.
		if (message != null)
		{

			updateViews.setViewVisibility(R.id.widget_layout_no_message, View.GONE);
			updateViews.setViewVisibility(R.id.widget_layout_message, View.VISIBLE);

			updateViews.setTextViewText(R.id.widget_message, message.getText());
			updateViews.setFloat(R.id.widget_message, "setTextSize", getWidgetFontSize(message));

			updateViews.setTextViewText(R.id.widget_message_date, message.getDateString());
		}
		else
		{

			updateViews.setViewVisibility(R.id.widget_layout_no_message, View.VISIBLE);
			updateViews.setViewVisibility(R.id.widget_layout_message, View.GONE);

		}

		return updateViews;
	}

	// Shorter messages get a larger font in the widget
	private int getWidgetFontSize(Message message)
	{
		// Worked values: text of 20 characters gives 35, 28 characters gives 30, and 36 or more
		// characters, or null text, stays at 22.
		int result = 22;
		if (message != null && message.getText() != null)
		{

			int len = message.getText().length();

			if (len <= 20)
			{
				result = 35;
			}
			else if (len <= 35)
			{
				result = 30;
			}
		}

		return result;
	}

}
