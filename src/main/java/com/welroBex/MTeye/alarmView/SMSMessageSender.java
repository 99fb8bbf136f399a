/*
 * Sends a text to one configured device phone number through SmsManager and tells an optional
 * delegate when no number is set or a send fails. SendMessage checks the number, then sendSMS
 * builds the result intents, registers the result receiver on first use and hands over the text.
 * The delegate is read when each result arrives, so setting it later still takes effect.
 */
package com.welroBex.MTeye.alarmView;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

public class SMSMessageSender extends MessageSender {
	
	private BroadcastReceiver broadcastReceiver = null;
	private MessageSenderDelegate  delegate = null;
	private String devicePhoneNumber = null;
	
	//public
	@Override
	public void SendMessage(String message, Activity activity)
	{
		// A null or empty number stops the send; the delegate, if set, learns the sender is not
		// configured and nothing is sent.
		if ( getDevicePhoneNumber() == null || getDevicePhoneNumber().equalsIgnoreCase("") )
		{
			//check delegate and send 
			if ( delegate != null )
			{
				delegate.notification( MessageSenderDelegate.SenderNotification.SenderNotConfigured );
			}
			Log.e("AlarmView","phone not configured");
		}
		else
		{
			if ( getDevicePhoneNumber() == "" )
			{
				Log.e("AlarmView","no device phone number");
			}
			else
			{
				String destination = getDevicePhoneNumber();
				//send
				sendSMS(destination,message,activity);
			}
		}
	}
	//private
	private void sendSMS(String phoneNumber, String message, Activity activity)
	{
		// Without an activity there is no context for the intents or the receiver, so the message
		// is dropped with only a log entry.
		if ( activity == null )
		{
			Log.e("AlarmView","No main activity for SMS sending.bad.");
			return;
		}
		//These are not callbacks!
		String SENT = "SMS_SENT";
	    String DELIVERED = "SMS_DELIVERED"; 

	    // Both intents use request code 0 and no flags; only the sent broadcast has a receiver
	    // registered in this class.
	    PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0,
	        new Intent(SENT), 0);

	    PendingIntent deliveredPI = PendingIntent.getBroadcast(activity, 0,
	        new Intent(DELIVERED), 0);

	    // ---when the SMS has been sent---
	    if ( broadcastReceiver == null )
    	{
	    	// The receiver is created and registered once, on the first send, with the application's
	    	// context, so it keeps reporting after the sending activity is gone.
	    	broadcastReceiver =  new BroadcastReceiver() 
	 	    {
	 	        @Override
	 	        public void onReceive(Context context, Intent intent) {
	 	            // The result code is the one SmsManager attached to the sent broadcast; codes
	 	            // not listed here are ignored.
	 	            switch (getResultCode())
	 	            {
	 	                case Activity.RESULT_OK:
	 	                    Log.d("AlarmView", "SMS sent");
	 	                    break;
	 	                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	 	                case SmsManager.RESULT_ERROR_RADIO_OFF:
	 	                case SmsManager.RESULT_ERROR_NULL_PDU:
	 	                case SmsManager.RESULT_ERROR_NO_SERVICE:
	 	                    if ( delegate != null )
	 	                    {
	 	                    	delegate.notification( MessageSenderDelegate.SenderNotification.GeneralError );
	 	                    }
	 	                    break;
	 	            }
	 	        }
	 	    };
	    	activity.getApplicationContext().registerReceiver( broadcastReceiver, new IntentFilter(SENT));
    	}// if 

	    // A null service centre address lets the platform use its default, and the text goes out
	    // as one message.
	    SmsManager sms = SmsManager.getDefault();
	    sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}
	
	// Getters & setters
	public void setDelegate( MessageSenderDelegate delegate) {
		this.delegate = delegate;
	}
	public MessageSenderDelegate getDelegate() {
		return delegate;
	}
	public void setDevicePhoneNumber(String devicePhoneNumber) {
		this.devicePhoneNumber = devicePhoneNumber;
	}
	public String getDevicePhoneNumber() {
		return devicePhoneNumber;
	}
} //class
