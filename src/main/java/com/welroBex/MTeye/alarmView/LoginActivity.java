/*
 * Gates entry to the main alarm screen behind the stored application password. A wrong entry shows
 * a dialog, and a correct one marks the user logged in and opens AlarmViewActivity.
 */
package com.welroBex.MTeye.alarmView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class LoginActivity extends Activity {

	private EditText loginPassword;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		loginPassword = (EditText)findViewById(R.id.loginPassword);

	}

	public void loginButtonTouched(View v){
		String enteredPassword = loginPassword.getText().toString();
		
		String appPW = AlarmViewApplication._instance.getApplicationPassword();
		
		// Exact, case-sensitive comparison against the password kept in AlarmViewApplication; the
		// dialog can only be closed with its OK button.
		if(!(enteredPassword.equals(appPW))){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false)
				.setNegativeButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			TextView msg = new TextView(this);
			msg.setText(R.string.incorrect_pass);
			msg.setGravity(Gravity.CENTER_HORIZONTAL);
			msg.setTextSize(18);
			builder.setView(msg);	
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		else{
			// correct password, open alarmView
			openApplication();
		}
		
	}

	private void openApplication()
	{
		AlarmViewApplication.setIsUserLoggedIn(true);
		Intent alarmView = new Intent(this,AlarmViewActivity.class);
		startActivity(alarmView);
		// Finishing removes the login screen from the back stack, so pressing back from the alarm
		// view does not return here.
		finish();
	}
}
