/*
 * Drives the app under Robolectric from its entry points: an ordered SMS_CB_RECEIVED broadcast,
 * the service handling a message, the home-screen widget, and the main, help and about screens.
 * Broadcasts and buttons should start the service, and the tests read those starts back through
 * startedMessage. The handle helper instead runs the service's handler on the test thread and then
 * drains the main looper. resetApp clears the static message list and the MainActivity reference
 * before each test.
 */
package com.lanrolin.cellbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsCbLocation;
import android.telephony.SmsCbMessage;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrolin.cellbroadcast.activity.AboutActivity;
import com.lanrolin.cellbroadcast.activity.HelpActivity;
import com.lanrolin.cellbroadcast.activity.MainActivity;
import com.lanrolin.cellbroadcast.domain.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

// Each part of the app, started as Android starts it.
@RunWith(RobolectricTestRunner.class)
public class AppTest
{

	/**
	 * The test's own receiver and broadcasts use this action, which the app's receiver must answer
	 * to.
	 */
	private static final String SMS_CB_RECEIVED = "android.provider.Telephony.SMS_CB_RECEIVED";

	private Application app;
	private NotificationManager notifications;
	/**
	 * The shadow creates widgets and returns the views the provider last sent them.
	 */
	private ShadowAppWidgetManager widgets;

	// Static state outlives a test: start with no messages and no open MainActivity.
	@Before
	public void resetApp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		LanrolinService.messages.clear();
		// The field is private and static, so reflection sets it with a null target; otherwise a
		// test could see an activity left open by an earlier one.
		Field mainActivity = MainActivity.class.getDeclaredField("mainActivity");
		mainActivity.setAccessible(true);
		mainActivity.set(null, null);
		// AsyncTasks run where they are started, so that a test sees all that they start.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// The next service started, resolved through the manifest, and its message.
	private Message startedMessage()
	{
		// Each call takes the next intent off the queue of started services, so repeated calls
		// read the starts in order, and a missing start fails here.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", started);
		// Resolving through the package manager counts an implicit intent only if the manifest
		// routes it to LanrolinService.
		assertEquals(LanrolinService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		return (Message) started.getSerializableExtra("message");
	}

	private Message handle(String text)
	{
		// The message rides under the "message" extra, as the receiver would send it.
		Message message = new Message(text, new Date());
		Intent intent = new Intent().putExtra("message", message);
		// Calling onHandleIntent directly runs the service's work synchronously on the test
		// thread.
		Robolectric.buildService(LanrolinService.class, intent).create().get().onHandleIntent(intent);
		// Anything the service posted to the main looper runs here, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	private TextView widgetText(int widgetId, int id)
	{
		// The widget view is fetched anew on each call, since an update can replace it.
		return (TextView) widgets.getViewFor(widgetId).findViewById(id);
	}

	@Test
	public void cellBroadcastGoesToTheServiceAndIsAborted()
	{
		// Registered at runtime with the default priority, this receiver is reached only if
		// nothing earlier in the ordered chain aborts the broadcast.
		final AtomicBoolean reachedLater = new AtomicBoolean();
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				reachedLater.set(true);
			}
		}, new IntentFilter(SMS_CB_RECEIVED));

		// The SmsCbMessage's body is "Flood warning", and the assertion below needs the app to
		// copy that text into a Message.
		SmsCbMessage broadcast = new SmsCbMessage(1, 0, 0, new SmsCbLocation(), 50, "en", "Flood warning", 0, null, null, 0, 1);
		// The broadcast is sent ordered, so receivers run one after another and any of them can
		// abort it.
		app.sendOrderedBroadcast(new Intent(SMS_CB_RECEIVED).putExtra("message", broadcast), null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Flood warning", startedMessage().getText());
		assertFalse("broadcast not aborted", reachedLater.get());
	}

	@Test
	public void cellBroadcastWithoutExtrasStartsNothing()
	{
		// With no "message" extra at all, the receiver must start no service.
		app.sendOrderedBroadcast(new Intent(SMS_CB_RECEIVED), null);
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void serviceKeepsTenNewestNotifiesAndRefreshesMainActivity()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This fills the list to ten, with old0 first and old9 last.
		for (int i = 0; i < 10; i++)
		{
			LanrolinService.messages.add(new Message("old" + i, new Date()));
		}

		handle("Storm");

		// Trace: Storm goes in front of old0..old9, making eleven; old9 at the tail is dropped,
		// leaving Storm first and old8 last.
		assertEquals(10, LanrolinService.messages.size());
		assertEquals("Storm", LanrolinService.messages.getFirst().getText());
		assertEquals("old8", LanrolinService.messages.getLast().getText());

		// Id 0 is also the id that the main-screen test expects MainActivity to cancel on resume.
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Cell Broadcast", shadowOf(notification).getContentTitle());
		assertEquals("Storm", shadowOf(notification).getContentText());
		// Masking with the flag checks auto-cancel whatever other flags are set.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// The activity was open before the message arrived, so these checks show that the open
		// screen itself was updated.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_message).getVisibility());
		assertEquals(10, ((ListView) activity.findViewById(R.id.listview_main)).getAdapter().getCount());
	}

	@Test
	public void widgetShowsTheNewestMessageSizedByLength()
	{
		// The widget starts with no message, so the first handle both fills it and switches its
		// panels.
		int widgetId = widgets.createWidget(LanrolinWidgetProvider.class, R.layout.widget);

		// The three texts are 20, 35 and 36 characters long. They give sizes 35, 30 and 22, so a
		// size step lies exactly between 35 and 36 characters.
		Message message = handle("Twenty characters!!!");

		View widget = widgets.getViewFor(widgetId);
		assertEquals(View.GONE, widget.findViewById(R.id.widget_layout_no_message).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_layout_message).getVisibility());
		assertEquals("Twenty characters!!!", widgetText(widgetId, R.id.widget_message).getText().toString());
		// Both sides format the same Date through getDateString, so they match in any locale.
		assertEquals(message.getDateString(), widgetText(widgetId, R.id.widget_message_date).getText().toString());
		assertEquals(35f, widgetText(widgetId, R.id.widget_message).getTextSize(), 0f);

		handle("This message has thirty-five chars.");
		assertEquals(30f, widgetText(widgetId, R.id.widget_message).getTextSize(), 0f);

		handle("This message has thirty-six chars...");
		assertEquals(22f, widgetText(widgetId, R.id.widget_message).getTextSize(), 0f);
	}

	@Test
	public void widgetPanelsOpenMainActivityAndButtonSendsTestMessage()
	{
		// The host rebuilds the widget from the last views it got.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int widgetId = widgets.createWidget(LanrolinWidgetProvider.class, R.layout.widget);
		// The update step runs handle after each round, so round 0 checks the widget with no
		// messages and round 1 checks it after one; the handle after the last round goes
		// unchecked.
		for (int round = 0; round < 2; round++, handle("Storm"))
		{
			View widget = widgets.getViewFor(widgetId);
			// Both panels are clicked in every round, whichever is showing, so each must open
			// MainActivity in both states.
			for (int panel : new int[] { R.id.widget_layout_message, R.id.widget_layout_no_message })
			{
				widget.findViewById(panel).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			}

			widget.findViewById(R.id.widgetButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The widget button sends one fixed four-word text, unlike the ten plain "test"
			// messages from MainActivity's button.
			assertEquals("test1 test2 test3 test4", startedMessage().getText());
		}
	}

	@Test
	public void mainScreenShowsNoMessagesPanelThenTheMessageList()
	{
		// Notification 0 is posted first, so the assertion below can show that opening
		// MainActivity removes it.
		notifications.notify(0, new Notification());
		// resetApp left the list empty, so the no-messages panel must show.
		MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull("notification 0 not cancelled on resume", shadowOf(notifications).getNotification(0));
		assertEquals("Messages", empty.getTitle().toString());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.layout_no_messages).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.layout_message).getVisibility());

		Message message = new Message("Heat warning", new Date());
		LanrolinService.messages.add(message);
		// A fresh activity reads the now non-empty list when it is created.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.layout_no_messages).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_message).getVisibility());
		ListView list = (ListView) activity.findViewById(R.id.listview_main);
		// The adapter is asked directly for row 0 with no recycled view, so getView inflates a new
		// row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Heat warning", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(message.getDateString(), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		// The service's thread adds a message before the list is told.
		LanrolinService.messages.addFirst(new Message("Flood warning", new Date()));
		// The layout passes only if the ListView sees no count change without a notification. The
		// adapter still reports the one row it copied, not the list's two.
		list.layout(0, 0, 100, 100);
	}

	@Test
	public void testButtonSendsTenTestMessages()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One click must start exactly ten services that each carry "test"; the final null shows
		// there is no eleventh.
		activity.findViewById(R.id.button).performClick();
		for (int i = 0; i < 10; i++)
		{
			assertEquals("test", startedMessage().getText());
		}
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void menuOpensHelpAndAbout()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// RoboMenu builds the options menu without a window and finds items by title.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);

		assertMenuOpens(activity, menu, "Help", HelpActivity.class, R.string.help_text);
		assertMenuOpens(activity, menu, "About", AboutActivity.class, R.string.about_text);
	}

	private void assertMenuOpens(MainActivity activity, RoboMenu menu, String title, Class<? extends android.app.Activity> screen, int text)
	{
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findMenuItem(title));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());

		// The target screen is built from the very intent the menu started. Its title must equal
		// the menu title, and its only content child must be the TextView with the given string.
		android.app.Activity opened = Robolectric.buildActivity(screen, started).setup().get();
		assertEquals(title, opened.getTitle().toString());
		ViewGroup content = (ViewGroup) opened.findViewById(android.R.id.content);
		assertEquals(opened.getString(text), ((TextView) content.getChildAt(0)).getText().toString());
	}

}
