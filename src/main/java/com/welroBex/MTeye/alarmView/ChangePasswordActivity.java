/*
 * Lets the user replace the application password through a chain of gated fields. The new-password
 * field opens only when the current entry matches the stored password. The confirm field opens
 * only when the new password is non-empty, and the set button only when the new and confirm
 * entries are equal. Three text watchers recompute these states after every edit, and the set
 * button saves through newPasswordForApplication and closes the screen.
 */
package com.welroBex.MTeye.alarmView;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ChangePasswordActivity extends Activity {

	private EditText currentPass;
	private EditText newPass;
	private TextView confirmPass;
	private Button setPassButton;
	private TextView incorrectPasswordAlert;
	private TextView passDoNotMatchAlert;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		currentPass = (EditText) findViewById(R.id.currentPassword);
		newPass = (EditText)findViewById(R.id.newPassword);
		confirmPass = (TextView) findViewById(R.id.confirmPassword);
		setPassButton = (Button) findViewById(R.id.setPassButton);
		incorrectPasswordAlert = 
			(TextView) findViewById(R.id.incorrectPasswordAlert);
		passDoNotMatchAlert = 
			(TextView) findViewById(R.id.passwordsNotMatchAlert);
		setUpTextWatchers();
	}

	private void setUpTextWatchers()
	{
		currentPass.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				String currentPassEntered = currentPass.getText().toString();
				String appCurrentPass = AlarmViewApplication
					._instance.getApplicationPassword();
    			// A wrong current password disables the later fields and the button but keeps
    			// their text, so that text is still there once the current password is corrected.
    			if (!appCurrentPass.equals(currentPassEntered)){
    				// current pass don't match
    				incorrectPasswordAlert.setVisibility(View.VISIBLE);
    				newPass.setEnabled(false);
    				confirmPass.setEnabled(false);
    				setPassButton.setEnabled(false);
    			}else {
    				incorrectPasswordAlert.setVisibility(View.INVISIBLE);	
    				newPass.setEnabled(true);
    				Editable newPassText = newPass.getText();
    				// The confirm field opens only if a new password was already typed before the
    				// current one became correct; the set button only if the two already match.
    				if(newPassText != null && !(newPassText.toString().equals(""))){
    					confirmPass.setEnabled(true);
    					setPassButton.setEnabled(newPassText.toString().equals(confirmPass.getText().toString()));
    				}
    			}
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){ }
			public void beforeTextChanged(CharSequence s, int start, int count, int after){} 
		});
		
		newPass.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				String newPassEntered = newPass.getText().toString();
    			if (newPassEntered.length() == 0|| newPassEntered.equalsIgnoreCase("")){
    				// Clearing the confirm field fires its own watcher, which shows the mismatch
    				// alert; the lines after it run afterwards and hide the alert again, so this
    				// order matters.
    				confirmPass.setText("");
    				setPassButton.setEnabled(false);
    				confirmPass.setEnabled(false);
    				passDoNotMatchAlert.setVisibility(View.INVISIBLE);
    			}else {
    				confirmPass.setEnabled(true);
    				setPassButton.setEnabled(newPassEntered.equals(confirmPass.getText().toString()));
    			}
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){ }
			public void beforeTextChanged(CharSequence s, int start, int count, int after){} 
		});
		
		confirmPass.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				String newPassEntered = newPass.getText().toString();
				String confirmPassEntered = confirmPass.getText().toString();
				// An empty confirm entry counts as a mismatch, so the button stays off until both
				// fields hold the same non-empty text.
				if(confirmPassEntered.length() == 0 || confirmPassEntered.equalsIgnoreCase("")
						|| ! newPassEntered.equals(confirmPassEntered)){
					passDoNotMatchAlert.setVisibility(View.VISIBLE);
					setPassButton.setEnabled(false);
				}
				else{
					passDoNotMatchAlert.setVisibility(View.INVISIBLE);
					setPassButton.setEnabled(true);
				}
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){ }
			public void beforeTextChanged(CharSequence s, int start, int count, int after){} 
		});
	}
	
	public void setPassButtonTouched(View v){
		// get the password
		String newPassEntered = newPass.getText().toString();
		
		// set the new password
		AlarmViewApplication._instance
			.newPasswordForApplication(newPassEntered);
		finish();
	}
	
	public void cancelSetPassTouched(View v)
	{
		finish();
	}

}
