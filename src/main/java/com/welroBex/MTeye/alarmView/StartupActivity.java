package com.welroBex.MTeye.alarmView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher screen that sends the user to login or straight to the main screen, depending on the
 * password setting.
 */
public class StartupActivity extends Activity {
	
	private Boolean isPasswordEnabled;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get password enabled state
        isPasswordEnabled = AlarmViewApplication._instance.getIsPasswordEnabled();
        
        Class<?> screen;
        
        // With no password, the user is marked logged in here so that SmsReceiver will process
        // messages.
        if ( isPasswordEnabled )
        {
        	screen = LoginActivity.class;
        }
        else
        {
        	//indicate no need for loggin
        	AlarmViewApplication.setIsUserLoggedIn(true);
        	//go to main
        	screen = AlarmViewActivity.class;
        }
        Intent intent = new Intent(this, screen);
        startActivity(intent);
        
        // finish.. prevents from returning to this 
        finish();
    } //onCreate

	
} //class
