package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for a phone's SMS sender: MicroEmulator opens "sms://" URLs through this class. No
 * message leaves the machine; each one sent is recorded as "address|text" in SENT and printed.
 * A number starting with 999 fails, as a network refusal would.
 */
public class Connection implements ConnectionImplementation
{
	public static final Vector SENT = new Vector();

	public javax.microedition.io.Connection openConnection(final String name, int mode, boolean timeouts)
			throws IOException
	{
		return new MessageConnection()
		{
			public Message newMessage(String type)
			{
				return new TextMessage()
				{
					private String text;

					public String getAddress()
					{
						return name;
					}

					public String getPayloadText()
					{
						return text;
					}

					public void setPayloadText(String data)
					{
						text = data;
					}
				};
			}

			public void send(Message msg) throws IOException
			{
				if (name.startsWith("sms://999"))
				{
					throw new IOException("sms refused: " + name);
				}

				String record = name + "|" + ((TextMessage) msg).getPayloadText();
				SENT.addElement(record);
				System.out.println("sms sent: " + record);
			}

			public void close()
			{
			}
		};
	}
}
