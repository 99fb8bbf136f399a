/*
 * Runs the alarm-panel screen. It builds an MTeyeSystemModel, registers itself as the model's
 * delegate, and repaints every button and indicator from the model's state in updateUI, which most
 * delegate callbacks call. Button handlers play a click sound, send a command through the model,
 * and show a pressed image that the next repaint replaces. The model's last statuses are saved as
 * enum ordinals and restored after recreation. A Handler timer turns the red bell back to white
 * five seconds after a bell-cancel notification. An activities counter kept by the application
 * decides whether onResume calls consumeLastState.
 */
package com.welroBex.MTeye.alarmView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welroBex.MTeye.alarmView.MTeyeSystemModel.DeviceState;
import com.welroBex.MTeye.alarmView.MTeyeSystemModel.FaultState;
import com.welroBex.MTeye.alarmView.MTeyeSystemModel.PGMStatus;
import com.welroBex.MTeye.alarmView.MTeyeSystemModel.Response;
import com.welroBex.MTeye.alarmView.MTeyeSystemModel.SystemStatus;

import java.util.HashMap;

/**
 * Delegate callbacks and touch handlers share the model, the view fields and the flags below.
 * Touch handlers are reached only through their View parameter, so the layouts must bind them by
 * name.
 */
public class AlarmViewActivity extends Activity implements MTeyeDeviceDelegate
{
    private static final String TAG = "AlarmView";
   
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState. A value can only be read
     * back under the same key it was written with.
     */
    private static final String SYSTEM_STATUS = "SystemStatus";
    private static final String PGM_STATUS = "PGM_Status";
    private static final String FAULT_STATUS = "FaultsStatus";
    private static final String DEVICE_STATUS = "DeviceStatus";
    private static final String ACTIVITIES_COUNTER = "ActivitiesCounter";
    private static final String SESSION_LOG = "SessionSMSLog";
    
    /**
     * Time before shortTimeOut turns the red bell back to white: 5000 ms, so 5 s.
     */
    private static final long BUTTON_DISPLAY_TIMEOUT_MILLIS = 5000;
    /**
     * Keys into mSoundPoolMap, not SoundPool sample ids. addSound maps each key to the id returned
     * by load.
     */
    private static final int SOUND_BUTTON_SERVO = 1;
    private static final int SOUND_SWITCH10 = 2;
    
    /**
     * Set to true in onCreate and onResume and to false in onStop. handleIncomingMms shows its
     * alert only while this is true.
     */
    private Boolean isActivityInForeground;
    /**
     * Local switch position. pgmButtonTouched toggles it and setPGMSwitchOn overwrites it.
     * updatePGM combines it with the model's PGM status to pick the switch image.
     */
    Boolean PGMSwitchOn = false;
    
    //MTEye Device
    private MTeyeSystemModel MTeyeDevice;
    
    //UI  
    private Button commandArmHome;
    private Button commandArmAway;
    private Button commandArmPart;
    private Button commandDisarm;
    private Button commandSync;
    private Button controlBellCancel;
    private Button controlPGM;
    private Button controlSettings;
    private Button controlImages;
    
    /**
     * Created while the activity is constructed, so it is bound to that thread's Looper and
     * shortTimeOut runs there.
     */
    private Handler timerHandler = new Handler();
    /**
     * True from bellCancelledNotification until resetBellButton. While it is true, updateBottomBar
     * keeps the bell red through every repaint.
     */
    private Boolean showingRedbell = false;
    
    /**
     * Null means no MMS alert is currently raised.
     */
    private AlertDialog.Builder incomingMmsAlert;
    private Dialog selectCameraDialog;
    
    private ImageView indicatorBattery;
    private ImageView indicatorAlarm;
    private ImageView indicatorFaults;
    private ImageView indicatorSystemStatus;
    
    private AudioManager mAudioManager; // Android AudioManager object.

    private SoundPool mSoundPool; // Android SoundPool object.

    // Hashmap to store our sounds
    private HashMap<Integer, Integer> mSoundPoolMap;
    
    //Timeouts
    private Runnable shortTimeOut = new Runnable()
    {
		@Override
		public void run()
		{
			// Runs BUTTON_DISPLAY_TIMEOUT_MILLIS after the latest bell-cancel notification.
			resetBellButton();
		}
    };
    
    private int showSemaphore = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Eula.show(this);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        isActivityInForeground = true;

        //create MTeye system device
        MTeyeDevice = new MTeyeSystemModel();
        MTeyeDevice.setNotificationDelegate( this );
        
        // The flag is written with commit, so it is stored before the rest of onCreate runs.
        SharedPreferences sp = AlarmViewApplication._instance.getSharedPreferences(AlarmViewApplication.PREFS_NAME, MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt(AlarmViewApplication.SHOW_STATUS_AFTER_MINIMIZE, 1);
        editor.commit();        
        
        // Only logs; startup continues whatever status the model reports.
        SystemStatus status = MTeyeDevice.getStatus();
        if (status != SystemStatus.SystemStatusUnknown)
        {
            Log.e(getString(R.string.app_name), "system is in an unexpected state");
        }
        
        // grabUI must run before updateUI, which dereferences every button and indicator field.
        grabUI();
        updateUI();
        
        AlarmViewApplication._instance.setDevice(MTeyeDevice);
        
        RelativeLayout commandButtons = (RelativeLayout) findViewById(R.id.commandButtons);

        Animation an = AnimationUtils.loadAnimation(this, R.anim.animation);
        // Overrides the animation resource's duration with 600 ms.
        an.setDuration(600);
        commandButtons.startAnimation(an);

        // initSounds creates the pool and map that addSound and playSound use, so it must run
        // first.
        initSounds();
        addSound(SOUND_BUTTON_SERVO, R.raw.servo);
        addSound(SOUND_SWITCH10, R.raw.switch10);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isActivityInForeground = true;
        // settingsTouched increments the counter before opening Settings. On the return, the
        // counter goes 1→0 here and consumeLastState is skipped once. It is called only when the
        // counter is already zero.
        if (AlarmViewApplication._instance.getActivitiesCounter() == 0)
        {
        	MTeyeDevice.consumeLastState();
        }
        else
        {
        	AlarmViewApplication._instance.decActivities();
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        isActivityInForeground = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Frees the pool, so no sound may be played after this point.
        mSoundPool.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString(SESSION_LOG, MTeyeDevice.getSessionLog());
        // Enums are stored by ordinal and rebuilt with values()[i]. Reordering an enum's constants
        // would restore a different constant.
        outState.putInt(SYSTEM_STATUS, MTeyeDevice.getLastSystemStatus().ordinal());
        outState.putInt(PGM_STATUS, MTeyeDevice.getLastPGMStatus().ordinal());
        outState.putInt(FAULT_STATUS, MTeyeDevice.getLastFaultState().ordinal());
        outState.putInt(DEVICE_STATUS, MTeyeDevice.getLastDeviceStatus().ordinal());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	MTeyeDevice.setSessionLog(savedInstanceState.getString(SESSION_LOG));
    	MTeyeDevice.restoreLastPGMStatus(PGMStatus.values()[savedInstanceState.getInt(PGM_STATUS)]);
    	MTeyeDevice.restoreLastStatus(SystemStatus.values()[savedInstanceState.getInt(SYSTEM_STATUS)]);
    	MTeyeDevice.restoreLastFaultState(FaultState.values()[savedInstanceState.getInt(FAULT_STATUS)]);
    	MTeyeDevice.restoreLastDeviceState(DeviceState.values()[savedInstanceState.getInt(DEVICE_STATUS)]);
    	// Repaints at once, so the restored statuses show without waiting for a callback.
    	updateUI();
    }

    private void grabUI()
    {
    	commandArmAway = (Button) this.findViewById(R.id.commandArmAway);
    	commandArmHome = (Button) this.findViewById(R.id.commandArmHome);
    	commandArmPart = (Button) this.findViewById(R.id.commandArmPart);
    	commandDisarm = (Button) this.findViewById(R.id.commandDisarm);
    	commandSync = (Button) this.findViewById(R.id.commandSync);
    	controlBellCancel = (Button) this.findViewById(R.id.controlButtonBellCancel);
    	controlImages = (Button) this.findViewById(R.id.controlButtonImages);
    	controlPGM = (Button) this.findViewById(R.id.controlButtonPGM);
    	controlSettings = (Button) this.findViewById(R.id.controlButtonSettings);
    	indicatorBattery = (ImageView) this.findViewById(R.id.indicator_backupBattery);
    	indicatorAlarm = (ImageView) this.findViewById(R.id.indicator_buttonAlarmInMemory);
    	indicatorFaults = (ImageView) this.findViewById(R.id.indicator_buttonFaults);  
    	indicatorSystemStatus = (ImageView) this.findViewById(R.id.indicator_buttonSystemStatus);
    }


    @Override
    public void newDeviceNotification()
    {
    	updateUI();
    }

    @Override
    public void connectionError()
    {
    	updateUI();
    }
    
    @Override
	public void commandTimedout(int command)
	{
		// A timed-out command leaves its pressed image behind. Images and bell-cancel are reset
		// here, then updateUI repaints the rest.
		switch (command)
		{
		case R.string.command_Images:
			controlImages.setBackgroundResource( R.drawable.camera_white );
			break;

		case R.string.command_BellCancel:
			controlBellCancel.setBackgroundResource( R.drawable.bell_white );
			break;

		default:
			break;
		}
		updateUI();
	}

    @Override
    public void receivedFault(Response faultCommand)
    {
    	// updateUI runs updateIndicators next, which repaints this view from getFaultState().
    	indicatorFaults.setBackgroundResource(R.drawable.faults_red);
    	updateUI();
    }
    
    @Override
    public void systemBusyStateChange(Boolean isBusy)
    {
    	updateUI();
    }
    
    private void updateUI()
    {
    	// Clears all four arm buttons first, so only one can end up highlighted. For example,
    	// SystemStatusArmHome leaves only arm_home_red, and an unknown status leaves all four
    	// white.
    	commandArmAway.setBackgroundResource(R.drawable.arm_away_white);
    	commandArmHome.setBackgroundResource(R.drawable.arm_home_white);
    	commandArmPart.setBackgroundResource(R.drawable.arm_part_white);
    	commandDisarm.setBackgroundResource(R.drawable.disarm_white);
   	
    	switch (MTeyeDevice.getStatus())
    	{
        	case SystemStatusArmAway:
        		commandArmAway.setBackgroundResource(R.drawable.arm_away_red);
        		break;
        	case SystemStatusArmPart:
        		commandArmPart.setBackgroundResource(R.drawable.arm_part_red);
        		break;
        	case SystemStatusArmHome:
        		commandArmHome.setBackgroundResource(R.drawable.arm_home_red);
        		break;
        	case SystemStatusDisArm:
        		commandDisarm.setBackgroundResource(R.drawable.disarm_green);
        		break;
        	default:
        		break;        	
    	}
    	
    	updatePGM();

    	updateBottomBar();
    	
    	// Every control needs the system to be configured and not busy. Settings needs only
    	// not-busy, so it stays usable on an unconfigured system.
    	Boolean isSystemBusy = MTeyeDevice.getIsSystemBusy();
    	Boolean isSystemConfigured = MTeyeDevice.isSystemConfigured();
    	
    	commandArmAway.setEnabled(isSystemConfigured && !isSystemBusy);
    	commandArmHome.setEnabled(isSystemConfigured && !isSystemBusy);
    	commandArmPart.setEnabled(isSystemConfigured && !isSystemBusy);
    	commandDisarm.setEnabled(isSystemConfigured && !isSystemBusy);
    	commandSync.setEnabled(isSystemConfigured && !isSystemBusy);
    	controlBellCancel.setEnabled(isSystemConfigured && !isSystemBusy);
    	controlImages.setEnabled(isSystemConfigured && !isSystemBusy);
    	controlPGM.setEnabled(isSystemConfigured && !isSystemBusy);
    	controlSettings.setEnabled(!isSystemBusy);
    	indicatorBattery.setEnabled(isSystemConfigured && !isSystemBusy);
    	indicatorAlarm.setEnabled(isSystemConfigured && !isSystemBusy);
    	indicatorFaults.setEnabled(isSystemConfigured && !isSystemBusy);
    	indicatorSystemStatus.setEnabled(isSystemConfigured && !isSystemBusy);
    	
    	if (isSystemBusy)
    	{
    		// A sync in transit animates sync_animation; any other busy command animates
    		// busy_animation. The cast requires both resources to be animation drawables.
    		int animId = ((MTeyeDevice.getCommandInTransit() == R.string.command_Sync)?R.anim.sync_animation:R.anim.busy_animation);
    		commandSync.setBackgroundResource(animId);
    		AnimationDrawable ad = (AnimationDrawable) commandSync.getBackground();
    		ad.start();
    		
    		// The command in transit gets its pressed image, which replaces the red or green
    		// status highlight set above.
    		switch (MTeyeDevice.getCommandInTransit())
    		{
    		    case R.string.command_ArmAway:
    		    	commandArmAway.setBackgroundResource(R.drawable.arm_away_white_pressed);
    		    	break;

    		    case R.string.command_ArmHome:
    		    	commandArmHome.setBackgroundResource(R.drawable.arm_home_white_pressed);
    		    	break;

    		    case R.string.command_ArmPart:
    		    	commandArmPart.setBackgroundResource(R.drawable.arm_part_white_pressed);
    		    	break;

    		    case R.string.command_DisArm:
    		    	commandDisarm.setBackgroundResource(R.drawable.disarm_white_pressed);
    		    	break;

    		    case R.string.command_BellCancel:
    		    	controlBellCancel.setBackgroundResource(R.drawable.bell_white_pressed);
    		    	break;

    			case R.string.command_Sync:
    			case R.string.command_Image_1:
    			case R.string.command_Image_2:
    			case R.string.command_Image_3:
    			case R.string.command_Image_4:
    			case R.string.command_Image_5:
    			case R.string.command_Image_6:
    			case R.string.command_Images:
    			case R.string.command_PGMOpen:
    			case R.string.command_PGMClose:
    			default:
    				break;
    		}   		
    	}
    	else
    	{
    		// When idle, the static sync image replaces any running animation.
    		commandSync.setBackgroundResource( R.drawable.sync_white_1 );
    	}
    	
    	// Runs last, so indicator images set earlier by callbacks are replaced with model-derived
    	// ones.
    	updateIndicators();
    }
    
    private void updateBottomBar()
    {
    	// Starts with white images, switches to pressed ones for the command in transit, and lets
    	// the red bell override both.
    	int bellResource = R.drawable.bell_white;
    	int imagesResource = R.drawable.camera_white;
    	if(MTeyeDevice.getIsSystemBusy())
    	{
    		switch (MTeyeDevice.getCommandInTransit())
    		{   
    			case R.string.command_Images:
    		    	imagesResource = R.drawable.camera_white_pressed;
    		    	break;

    		    case R.string.command_BellCancel:
    		    	bellResource = R.drawable.bell_white_pressed;
    		    	break;
    		    	
    			case R.string.command_ArmAway:		    	
    		    case R.string.command_ArmHome:		    	
    		    case R.string.command_ArmPart:		    	
    		    case R.string.command_DisArm:
    			case R.string.command_Sync:
    			case R.string.command_Image_1:
    			case R.string.command_Image_2:
    			case R.string.command_Image_3:
    			case R.string.command_Image_4:
    			case R.string.command_Image_5:
    			case R.string.command_Image_6:
    			case R.string.command_PGMOpen:
    			case R.string.command_PGMClose:
    			default:
    				break;
    		}   	
    	}
    	
    	if (showingRedbell)
    	{
        	bellResource = R.drawable.bell_red;
    	}
    	    	
    	controlBellCancel.setBackgroundResource(bellResource);
    	controlImages.setBackgroundResource(imagesResource);
    }

    public void settingsTouched( View sender )
    {
		Intent settings = new Intent( this, SettingsActivity.class );
		AlarmViewApplication._instance.incActivities();
		startActivity( settings );
	}

	public void commandTouched( View sender )
	{
		// -1 marks "none". Sync sets only a command, so its button image is left unchanged here.
		int command = -1;
		int resourceId = -1;
		playSound(SOUND_SWITCH10);
		
		switch ( sender.getId() )
		{
			case R.id.commandArmAway:
				command = R.string.command_ArmAway;
				resourceId = R.drawable.arm_away_white_pressed;
				break;

			case R.id.commandArmHome:
				command = R.string.command_ArmHome;
				resourceId = R.drawable.arm_home_white_pressed;
				break;

			case R.id.commandArmPart:
				command = R.string.command_ArmPart;
				resourceId = R.drawable.arm_part_white_pressed;
				break;

			case R.id.commandDisarm:
				command = R.string.command_DisArm;
				resourceId = R.drawable.disarm_white_pressed;
				break;
				
			case R.id.commandSync:
				command = R.string.command_Sync;
				break;
				
			default:
				Log.e(TAG, "$%^&*(");
				break;
		}
		
		// When the model calls the command redundant, nothing is sent and no pressed image is set.
		if (!MTeyeDevice.isCommandRedundant(command))
		{
			if (command != -1)
			{
				MTeyeDevice.sendCommand(command, this);
			}

			if (resourceId != -1)
			{
				sender.setBackgroundResource(resourceId);
			}
		}
	}
	
	public void syncTouched(View sender)
	{
		playSound(SOUND_SWITCH10);
		// Unlike commandTouched, this sends without the redundancy check.
		MTeyeDevice.sendCommand(R.string.command_Sync, this);
	}
    
    @Override
	public void bellCancelledNotification()
	{
    	showingRedbell = true;
    	controlBellCancel.setBackgroundResource(R.drawable.bell_red);
		Log.d(TAG, "Bell cancel notification");
		// Removing before posting restarts the 5 s window instead of stacking timers.
		// Notifications at 0 s and 3 s give one reset at 8 s.
		timerHandler.removeCallbacks(shortTimeOut);
		timerHandler.postDelayed(shortTimeOut,
								BUTTON_DISPLAY_TIMEOUT_MILLIS); 
	}
    
    protected void resetBellButton()
	{
    	showingRedbell = false;
    	controlBellCancel.setBackgroundResource(R.drawable.bell_white);
    	// Also cancels a pending timeout when called directly. From the runnable itself this is a
    	// no-op.
    	timerHandler.removeCallbacks(shortTimeOut);
	}
    
    public void pgmButtonTouched( View sender )
	{
    	playSound(SOUND_SWITCH10);
    	// The flag flips first, so the command matches the new position: on sends PGMOpen, off
    	// sends PGMClose.
    	PGMSwitchOn = !PGMSwitchOn;
		int command = (PGMSwitchOn)?R.string.command_PGMOpen:R.string.command_PGMClose;
		updatePGM();
		Log.d("CHEN", "PGMSwitchOn2: " + PGMSwitchOn);
		MTeyeDevice.sendCommand(command, this);
	}
    
    private void updatePGM()
    {
    	// Six images: red when closed, green when opened, plain when unknown, each in an on and an
    	// off form. Any other status keeps switch_off.
    	int resId = R.drawable.switch_off;
    	switch (MTeyeDevice.getPgmStatus())
    	{
			case PGMStatusClosed:
				resId = (PGMSwitchOn)?R.drawable.switch_on_red:R.drawable.switch_off_red;
				break;
			case PGMStatusOpened:
				resId = (PGMSwitchOn)?R.drawable.switch_on_green:R.drawable.switch_off_green;
				break;
			case PGMStatusUnknown:
				resId = (PGMSwitchOn)?R.drawable.switch_on:R.drawable.switch_off;
		}
    	
    	controlPGM.setBackgroundResource(resId);
    }
    
	public void controlButtonTouched(View sender)
	{
		playSound(SOUND_SWITCH10);
		switch ( sender.getId() )
		{
			case R.id.controlButtonSettings:
				// Only logs; settingsTouched is what opens Settings.
				Log.d(TAG, "Settings Touched");
				break;
			
			case R.id.controlButtonBellCancel:
				controlBellCancel.setBackgroundResource( R.drawable.bell_white_pressed );
				MTeyeDevice.sendCommand( R.string.command_BellCancel, this );
				Log.d(TAG, "Bell Cancel Touched");
				break;
			
			case R.id.controlButtonImages:
				// The camera stays pressed until sendCameraCommand resets it for -1, or a later
				// bottom-bar repaint replaces it.
				controlImages.setBackgroundResource( R.drawable.camera_white_pressed );
				selectCamera();
				break;
			
			default:
				Log.e(TAG, "control Btton unkown #$%^&");
				break;
		}
		
	}

	private void selectCamera()
	{
		RelativeLayout rl =  (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.select_camera, null);
		// Stored in a field so selectCameraButtonTouched can dismiss it.
		selectCameraDialog = new Dialog(this);
		
		selectCameraDialog.setContentView(rl);
		
		selectCameraDialog.setTitle("Select Camera:");
		selectCameraDialog.show();
	}
	
	protected void sendCameraCommand(int cameraSelected)
	{
		// -1 means no camera was matched. Nothing is sent and the camera image goes back to white.
		if ( -1 != cameraSelected )
		{
			MTeyeDevice.sendCommand(cameraSelected, this);
			Log.d(TAG, "Images Touched");
		}
		else
		{
			controlImages.setBackgroundResource( R.drawable.camera_white );
		}
		
	}
	
	public void initSounds()
	{
		// Up to 4 sounds can play at once on the music stream; a quality of 0 is the default.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	public void addSound(int index, int soundId)
	{
		// SoundPool.load is asynchronous, so a play right after adding may be silent. Adding the
		// same key twice replaces the earlier sample id in the map.
		mSoundPoolMap.put(index, mSoundPool.load(this, soundId, 1));
	}

	public void playSound(int index) 
	{
		// Volume becomes a 0–1 fraction: a level of 6 with a maximum of 15 gives 0.4 for both
		// channels. A key never added makes get return null, and unboxing it throws.
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume = streamVolume /
			      mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Priority 1, loop 0 (play once), rate 1f (normal speed).
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
	}
	
	public void playLoopedSound(int index) 
	{
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume = streamVolume /
				mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A loop of -1 repeats until the stream is stopped.
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
	}
	
	@Override
	public void handleIncomingMms()
	{
		Log.d("CHEN", "handleIncomingMms");

		// In the background the notification is dropped; nothing is queued for later.
		if (isActivityInForeground)
		{
			Log.d("CHEN", "activity in foreground");
			// A non-null builder means an alert is already showing, so at most one is shown. Both
			// buttons and a cancel clear the builder, which lets the next MMS raise a new alert.
			if (null == incomingMmsAlert)
			{
				Log.d("CHEN", "incomingMmsAlert is null");
				incomingMmsAlert = new AlertDialog.Builder(this);
				incomingMmsAlert.setTitle("Incoming MMS")
				.setPositiveButton("Show Message", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Starts an activity that handles ACTION_MAIN for this MIME type.
						Intent newIntent = new Intent(android.content.Intent.ACTION_MAIN);
						newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						newIntent.setType("vnd.android-dir/mms-sms");
						startActivity(newIntent);
						incomingMmsAlert = null;
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						incomingMmsAlert = null;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						incomingMmsAlert = null;
					}
				});
				AlertDialog alert = incomingMmsAlert.create();
				alert.show();
			}
		}
	}
	
	@Override
	public void setPGMSwitchOn(Boolean isOn)
	{
		// Only records the value. The switch image changes at the next updatePGM.
		PGMSwitchOn = isOn;
	}
	
	public void selectCameraButtonTouched(View v)
	{
		Button selectCameraButton = (Button) v;
		// The toast shows the tapped button's own text.
		Toast.makeText(getApplicationContext(), selectCameraButton.getText(), Toast.LENGTH_SHORT).show();
		
		int cameraSelected;
		switch (v.getId()) 
		{
			case R.id.camera1:
				cameraSelected = R.string.command_Image_1;
				break;
			case R.id.camera2:
				cameraSelected = R.string.command_Image_2;
				break;
			case R.id.camera3:
				cameraSelected = R.string.command_Image_3;
				break;
			case R.id.camera4:
				cameraSelected = R.string.command_Image_4;
				break;
			case R.id.camera5:
				cameraSelected = R.string.command_Image_5;
				break;
			case R.id.camera6:
				cameraSelected = R.string.command_Image_6;
				break;
			case R.id.allCameras:
				cameraSelected = R.string.command_Images;
				break;
			default:
				// Any id not listed maps to -1, which sendCameraCommand treats as "no camera".
				cameraSelected = -1;
		}

		sendCameraCommand(cameraSelected);
		// Dismisses after every choice, including an unmatched one.
		selectCameraDialog.dismiss();
	}
	
	public void updateIndicators()
	{
		int backupBatteryDrawable = R.drawable.battery;
		int systemStatusDrawable = R.drawable.system_status;
		int faultsDrawable = R.drawable.faults;
		// Battery and system-status images turn green only for DeviceStateAlive; every other
		// device state gets the plain images.
		if (MTeyeDevice.getDeviceState() ==  DeviceState.DeviceStateAlive)
		{
			backupBatteryDrawable = R.drawable.battery_green;
			systemStatusDrawable = R.drawable.system_status_green;
		}
		indicatorBattery.setBackgroundResource(backupBatteryDrawable);
    	indicatorSystemStatus.setBackgroundResource(systemStatusDrawable);
    	
    	// FaultRed and FaultYellow get coloured images; any other fault state shows the plain one.
    	switch (MTeyeDevice.getFaultState())
    	{
			case FaultRed:
				faultsDrawable = R.drawable.faults_red;
				break;
				
			case FaultYellow:
				faultsDrawable = R.drawable.faults_yellow;
				break;
				
			default:
				break;
    	}
    	indicatorFaults.setBackgroundResource(faultsDrawable );
	}

}
