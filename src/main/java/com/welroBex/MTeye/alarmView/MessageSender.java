/*
 * Abstract base whose SendMessage does nothing, so a subclass must override it for any sending to
 * happen.
 */
package com.welroBex.MTeye.alarmView;

import android.app.Activity;

public abstract class MessageSender {
		
		public void SendMessage(String message, Activity myActivity)
		{
			// do nothing...
		}
}
