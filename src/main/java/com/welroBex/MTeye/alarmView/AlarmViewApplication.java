/*
 * Holds the process-wide state for the alarm viewer. On start it loads the device phone number,
 * the password flag and the password from private shared preferences into fields, and the setters
 * write changes back to both the fields and the preferences. Incoming SMS and MMS arrive through
 * the static processNewMessage and processNewMMS, which forward to the single _instance. A message
 * reaches the device model only when its sender matches the stored device number, and a status-bar
 * notification follows. setDevice must be called before messages arrive, because the handlers use
 * device directly.
 */
package com.welroBex.MTeye.alarmView;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class AlarmViewApplication extends Application {

	private MTeyeSystemModel device;
	public static final String PREFS_NAME = "MTeyeSharedFP";
	private String devicePhoneNumberFromSharedPref;
	public static final String DEVICE_PHONE_NUMBER = "DevicePhoneNumber";
	private Boolean isPasswordEnabled;
	public static final String IS_PASSWORD_ENABLED = "IsPasswordEnabled";
	private String applicationPassword;
	public static final String APP_PASSWORD = "ApplicationPassword";
	public static final String SMS_NOTIFICATION = "AlarmView SMS notification";
	public static final String MMS_NOTIFICATION = "AlarmView MMS notification";
	public  static final String SHOW_STATUS_AFTER_MINIMIZE = "showStatusAfterMinimize";
	private NotificationManager mNotificationManager;
	
	public static final String LAST_SYSTEM_STATUS = "lastSystemStatus"; 
	public static final String LAST_PGM_STATUS = "lastPgmStatus";

	/**
	 * Set in onCreate so static methods and other activities can reach this object; the static
	 * setters assume it is non-null.
	 */
	public static AlarmViewApplication _instance;
	private static Context context;

	/**
	 * Reset to false in every onCreate, so a new process always starts logged out until
	 * LoginActivity sets it true.
	 */
	private static Boolean IS_USER_LOGGED_IN;

	/**
	 * Starts at 1; incActivities and decActivities adjust it, and decActivities never lets it go
	 * below 0.
	 */
	private int activitiesCounter = 1;
	
	public void onCreate(){
		// Context and _instance are assigned first so the static accessors work from here on.
		AlarmViewApplication.context = getApplicationContext();
		_instance = this;
		super.onCreate();
		SharedPreferences settings = 
			getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
		
		devicePhoneNumberFromSharedPref = 
			settings.getString(DEVICE_PHONE_NUMBER,"");
		
		isPasswordEnabled = settings
			.getBoolean(IS_PASSWORD_ENABLED,false);
		
		applicationPassword = settings
			.getString(APP_PASSWORD, "0000");
		
		IS_USER_LOGGED_IN = false;
		
		mNotificationManager = (NotificationManager) 
				getSystemService(NOTIFICATION_SERVICE);

	}// end of OnCreate
	
	public void newMessage(String message,String sender){
		Boolean showMessageNotification;
			// Messages are ignored unless the device model reports itself busy and the sender
			// matches; parseMessage then decides whether a notification is worth showing.
			if(device.getIsSystemBusy() && isSenderEqualsDeviceNumber(sender)){
				showMessageNotification = device.parseMessage(message);
				if(showMessageNotification)
					showNotification(SMS_NOTIFICATION);
			}
		}
		
	private void showNotification(String notificationText){
				
		// get a Notification object, include the ICON, the TICKER_TEXT
		Notification notificationForThisMessage = new Notification(
				R.drawable.application_icon,notificationText,
				System.currentTimeMillis());
				
		// pendingIntent for opening the application, where it is needed
		Intent notificationIntent = new Intent(this,AlarmViewActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		
		// set the "latest Event info" of this notification
		notificationForThisMessage.setLatestEventInfo(
				AlarmViewApplication.context, 
				notificationText, notificationText, 
				contentIntent);
		
		// Auto-cancel removes the notification when it is tapped; the fixed id 1 passed to notify
		// makes each new SMS or MMS notification replace the previous one.
		notificationForThisMessage.flags = Notification.FLAG_AUTO_CANCEL;
		
		// notify
		mNotificationManager.notify(1, notificationForThisMessage);
	}	
	
	public NotificationManager getNotificationManager(){
		return mNotificationManager;
	}
	
	public String getSessionLog(){
		// Returns null until setDevice has been called.
		if(device == null)
			return null;
		else
			return device.getSessionLog();
	}

	public void setDevice(MTeyeSystemModel device)
	{
		this.device = device;
		// Pushes the number loaded from preferences into the new device, so the model and the
		// stored value agree.
		this.device.setDevicePhoneNumber(this.devicePhoneNumberFromSharedPref);
	}
	
	public String getDevicePhoneNumber(){
		String devicePhoneNumber=null;
		
		if(device != null)
			devicePhoneNumber = device.getDevicePhoneNumber();
		
		return devicePhoneNumber;
	}
	
	public Boolean getIsPasswordEnabled(){
		return isPasswordEnabled;
	}
	
	public String getApplicationPassword(){
		return applicationPassword;
	}
	
	public static void newPhoneNumberForDevice(String phoneNumber){
		// Updates the cached number, the device model and the stored preference together; commit
		// writes synchronously, and both _instance and its device must already exist.
		_instance.devicePhoneNumberFromSharedPref = phoneNumber;
		_instance.device.setDevicePhoneNumber(phoneNumber);
		SharedPreferences settings = 
			_instance.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(DEVICE_PHONE_NUMBER, phoneNumber);
		
		// Commit the edits!
		editor.commit();
	}
	
	public MTeyeSystemModel getDevice(){
		return device;
	}

	public static Context getAppContext() {
		return AlarmViewApplication.context;
	}
	
	public static void processNewMessage(String msgContent,String sender)
	{
		// send the message for parsing
		if(_instance != null)
			_instance.newMessage(msgContent,sender);
	}
	
	public static void enablePassword(boolean isEnabled)
	{
		_instance.isPasswordEnabled = isEnabled;
		SharedPreferences settings = 
			_instance.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_PASSWORD_ENABLED, isEnabled);
		
		// Commit the edits!
		editor.commit();
	}

	public void newPasswordForApplication(String newPassword) {
		_instance.applicationPassword = newPassword;
		SharedPreferences settings = 
			_instance.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(APP_PASSWORD, newPassword);
		
		// Commit the edits!
		editor.commit();
	}
	
	public static void processNewMMS(String sender) {
		// send the message for parsing
		if(_instance != null)
			_instance.newMms(sender);
	}
	
	private void newMms(String sender) {
		// An MMS needs only a sender match, whereas an SMS also needs the device to be busy.
		if(isSenderEqualsDeviceNumber(sender)){
			device.handleIncomingMms();
			showNotification(MMS_NOTIFICATION);
		}
	}
	
	// compares the last 7 digits of long numbers, short numbers as a whole
	private boolean isSenderEqualsDeviceNumber(String sender){
		String deviceNumber = "";
		String senderNumber="";
		// Example: sender 12345678 (8 chars) and stored 9912345678 both end in 2345678, so they
		// match; if the sender has 7 or fewer characters or the stored number fewer than 7, the
		// lengths must be equal and the whole strings are compared.
		if(sender.length() > 7 && devicePhoneNumberFromSharedPref.trim().length() >= 7)
		{
			deviceNumber = 
				devicePhoneNumberFromSharedPref.substring(
						devicePhoneNumberFromSharedPref.trim().length() - 7);
			senderNumber = 
				sender.substring(sender.trim().length() - 7);
			
		}else 
		{
			if(sender.length() != devicePhoneNumberFromSharedPref.length())
				return false;
			deviceNumber = devicePhoneNumberFromSharedPref;
			senderNumber = sender;
		}
		
		if(deviceNumber.equals(senderNumber))
			return true;
		
		return false;
	}

	public static Boolean getIsUserLoggedIn(){
		return IS_USER_LOGGED_IN;
	}

	public static void setIsUserLoggedIn(Boolean userLoggedIn){
		IS_USER_LOGGED_IN = userLoggedIn;
	}

	public int getShowStatus(){
		// Returns the int stored under SHOW_STATUS_AFTER_MINIMIZE, or 0 when the key is absent;
		// showStatusAfterMinimize only tests whether the key exists, and removeShowStatus deletes
		// it.
		return _instance.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE).getInt(SHOW_STATUS_AFTER_MINIMIZE,0);
	}
	
	public void incActivities(){
		activitiesCounter++;
	}
	public int getActivitiesCounter(){
		return activitiesCounter;
	}
	public void decActivities(){
		activitiesCounter--;
		// Clamps at 0 and logs, so an unmatched decrement cannot leave a negative count.
		if(activitiesCounter < 0){
			Log.e("AlarmView","activities counter < 0! ");
			activitiesCounter = 0;
		}
	}

	public void removeShowStatus(){
		SharedPreferences sp = _instance.getSharedPreferences(
				PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(SHOW_STATUS_AFTER_MINIMIZE);
		editor.commit();
	}

	public boolean showStatusAfterMinimize() {
		SharedPreferences sp = _instance.getSharedPreferences(
				PREFS_NAME,Context.MODE_PRIVATE);
		return sp.contains(SHOW_STATUS_AFTER_MINIMIZE);
	}
	
}
