/*
 * A serializable value holding a text and a Date, which can travel as an intent extra. The date is
 * formatted on each call in the default locale's date-time style.
 */
package com.lanrolin.cellbroadcast.domain;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class Message implements Serializable
{

	private static final long serialVersionUID = 1L;

	private String text;
	private Date date;

	public Message(String text, Date date)
	{
		this.text = text;
		this.date = date;
	}

	public String getText()
	{
		return text;
	}

	public Date getDate()
	{
		return date;
	}

	public String getDateString()
	{
		return DateFormat.getDateTimeInstance().format(date);
	}

}
