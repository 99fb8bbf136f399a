package com.welroBex.MTeye.alarmView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Ignores incoming SMS until a user is logged in, then passes sender and body on to the
 * application.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if ( AlarmViewApplication.getIsUserLoggedIn() == false )
		{
			return; // while no user logged in, nothing should be done;
		}
	    Bundle bundle = intent.getExtras();
	    String newMessageText = "";
	    if (bundle != null) 
        {
            // Assumes the extras hold "pdus"; if the key is missing, pdus.length throws.
            Object[] pdus = (Object[])bundle.get("pdus");
            SmsMessage[] msgs = new SmsMessage[pdus.length];
                
            for (int i=0; i<msgs.length; i++)
            {
                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
               // With several PDUs the parts are concatenated behind one header, which takes the
               // number from the first part.
               if (i == 0)
               {
               newMessageText += "SMS from ";                    
               newMessageText += msgs[i].getOriginatingAddress();                   
               newMessageText += " :";
               }
               newMessageText += msgs[i].getMessageBody().toString();

                       
            }
            // message string looks like this: SMS from <sender number> :<message body>
            int startIndex = "SMS from ".length();
            // Splits at the first colon, so a colon in the sender address would cut the number
            // short.
            int colonIndex = newMessageText.indexOf(':'); 
            String phoneNumber = newMessageText.substring(startIndex, colonIndex);
            Log.d("AlarmView",String.format("phone number=%s",phoneNumber));//get the source phone number
            String message = newMessageText.substring(colonIndex+1);  //get the message string
            Log.d("AlarmView",String.format("message is =%s",message));
            AlarmViewApplication.processNewMessage(message, phoneNumber.trim()); //trim gets rid of surrounding white spaces  
        }    
	}

}
