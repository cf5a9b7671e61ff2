/*
 * Backs the message ListView with rows read from an array copied out of the shared message list
 * each time notifyDataSetChanged runs, not from the live list. Each row shows a message's text
 * above its formatted date. Until the first notification, the adapter reports no rows, whatever
 * the list holds.
 */
package com.lanrolin.cellbroadcast.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrolin.cellbroadcast.domain.Message;

import java.util.List;

public class MessageArrayAdapter extends ArrayAdapter<Message>
{

	private final List<Message> messages;
	// Rows copied on the UI thread, as the service changes the list on its own
	private Message[] shown = {};

	/**
	 * The list still goes to ArrayAdapter, but the overridden count and item methods never read
	 * it.
	 */
	public MessageArrayAdapter(Context context, List<Message> messages)
	{
		super(context, android.R.layout.simple_list_item_2, messages);
		this.messages = messages;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// The copy is consistent only if writers lock this same list object.
		synchronized (messages)
		{
			shown = messages.toArray(new Message[0]);
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return shown.length;
	}

	@Override
	public Message getItem(int position)
	{
		// Positions outside the last copy throw.
		return shown[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// A recycled row is reused; a new two-line row is inflated only when none is passed in.
		if (row == null)
		{
			row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}

		Message message = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(message.getText());
		((TextView) row.findViewById(android.R.id.text2)).setText(message.getDateString());

		return row;
	}

}
