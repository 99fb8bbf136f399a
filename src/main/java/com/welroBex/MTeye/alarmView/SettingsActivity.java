/*
 * Settings screen that shows the stored device phone number, the password option, the session log
 * and the app version, all read from the application singleton in onCreate. Each edit of the
 * number field revalidates it, so the Set button is enabled only for a new non-empty number; Set
 * saves it and closes the screen. Ticking the password box saves the choice at once and enables
 * the change-password button, which opens the password screen.
 */
package com.welroBex.MTeye.alarmView;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class SettingsActivity extends Activity implements TextWatcher {
	
	private EditText phoneNumberEditText;
	private Button setPhoneButton;
	private String currentPhoneNumber;
	private CheckBox enablePassword;
	private Button changePassButton;
	private Boolean isPasswordCurrentEnabled;
	private TextView logTextView;
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        phoneNumberEditText = (EditText) findViewById(R.id.devicePhoneEditText);
        setPhoneButton = (Button) findViewById(R.id.setPhoneButton);
        enablePassword = (CheckBox) findViewById(R.id.enablePassword);
        changePassButton = (Button) findViewById(R.id.changePassButton);
        // The listener is attached before the stored number is filled in, so setText already runs
        // validation: with stored 555 the field equals it and Set starts disabled.
        phoneNumberEditText.addTextChangedListener(this);
        currentPhoneNumber = AlarmViewApplication._instance.getDevicePhoneNumber();
        phoneNumberEditText.setText(currentPhoneNumber);
        isPasswordCurrentEnabled = AlarmViewApplication._instance.getIsPasswordEnabled();
        enablePassword.setChecked(isPasswordCurrentEnabled);
        // Changing the password only makes sense while passwords are on, so the button follows the
        // stored flag.
        changePassButton.setEnabled(isPasswordCurrentEnabled);
      
        logTextView = (TextView) findViewById(R.id.logTextView);
        logTextView.setText(AlarmViewApplication._instance.getSessionLog());

        displayVersion();
    }

	private void displayVersion() {

		PackageManager manager = getPackageManager();
		PackageInfo pi;
		try {
			// If the package is not found the stack trace is printed and the version label keeps
			// its layout text.
			pi = manager.getPackageInfo("com.welroBex.MTeye.alarmView", 0);
			TextView appVersion = (TextView)findViewById(R.id.appVersion);
			String display = getString(R.string.app_name) + " Version: "+ pi.versionName;
			appVersion.setText(display);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}
    
    //UI actions
    public void setPhoneTouched(View sender)
    {
    	// The text is saved exactly as typed; validation only compares it with the stored number
    	// and checks it is not empty.
    	AlarmViewApplication.newPhoneNumberForDevice(phoneNumberEditText.getText().toString());
    	finish();
    }
    
    public void enablePasswordTouched(View sender)
    {
    	boolean isChecked = enablePassword.isChecked();
    	changePassButton.setEnabled(isChecked);
    	AlarmViewApplication.enablePassword(isChecked);
    }
    
    public void changePassTouched(View v)
    {

    	//transition to password change activity
		Intent changePassword = new Intent(this, ChangePasswordActivity.class);
		startActivity(changePassword);

    }
    
    //internal functions
    private void validateNewInput()
    {
    	String newPhoneNumber = phoneNumberEditText.getText().toString();
    	// Example: stored 555, typing 5551 enables Set; deleting back to 555 or to empty disables
    	// it again.
    	if (newPhoneNumber.length() == 0 || newPhoneNumber.equalsIgnoreCase("") || newPhoneNumber.equals(currentPhoneNumber) )
    	{
    		setPhoneButton.setEnabled(false);
    	}// if
    	else
    	{
    		setPhoneButton.setEnabled(true);
    	}
    } //validateNewInput
   
    
    public void cancelButtonTouched(View sender)
    {
    	finish();
    } //cancelButtonTouched
    
	/**
	 * All three text callbacks revalidate; the one before the edit sees the old text, but
	 * afterTextChanged runs last with the final text, so its result stands.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		validateNewInput();	
	} //beforeTextChanged

	@Override
	public void afterTextChanged(Editable s) {
		validateNewInput();	
	} //afterTextChanged

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		validateNewInput();	
	} //onTextChanged
}
