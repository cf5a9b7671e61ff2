/*
 * Turns an incoming cell broadcast into a Message, stamped with the receive time rather than any
 * time carried in the broadcast, and hands it to LanrolinService through a start intent restricted
 * to this package.
 */
package com.lanrolin.cellbroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsCbMessage;
import android.util.Log;

import com.lanrolin.cellbroadcast.domain.Message;

import java.util.Date;

public class MessageReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{

		try
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				SmsCbMessage currMessage = (SmsCbMessage) bundle.get("message");

				Message message = new Message(currMessage.getMessageBody(), new Date());
				Intent serviceIntent = new Intent();
				serviceIntent.setAction("com.lanrolin.cellbroadcast.LanrolinService");
				serviceIntent.setPackage(context.getPackageName());
				serviceIntent.putExtra("message", message);
				context.startService(serviceIntent);

				// Aborting stops this ordered broadcast from reaching receivers of lower priority.
				this.abortBroadcast();
			}
		}
		catch (Exception e)
		{
			Log.e("com.lanrolin.cellbroadcast.MessageReceiver", e.getMessage());
		}

	}

}
