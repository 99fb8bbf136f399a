/*
 * Tracks the state of a remote alarm panel that is driven by text commands and answers with text
 * replies. sendCommand sends a command string through an SMS sender, marks the model busy and
 * starts a timeout for that command. parseMessage matches each reply against the per-language
 * texts loaded from responses.xml at construction, then updates system, PGM, device and fault
 * state and calls the delegate. Two Handler timers share this state: the command timer ends the
 * busy period, and the state timer resets the shown state to unknown 20 seconds after any known
 * state, first saving it into the volatile_ fields when a new message arrived. consumeLastState
 * later moves that saved snapshot back into the live state.
 */
package com.welroBex.MTeye.alarmView;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MTeyeSystemModel implements MessageSenderDelegate {

	// Timeouts in millis
	private static final long COMMAND_TIMEOUT_MILLIS = 60 * 1000;
	/**
	 * The Images command waits 20 s instead of the 60 s default; startTimer picks the value from
	 * commandInTransit.
	 */
	private static final long COMMAND_SHORT_TIMEOUT_MILLIS = 20 * 1000;
	/**
	 * PGM open/close wait 10 s, and on expiry commandTimeout treats the requested PGM state as
	 * reached.
	 */
	private static final long COMMAND_PGM_TIMEOUT_MILLIS = 10 * 1000;
	/**
	 * Delay before stateTimerHit wipes the shown state; each notifyObservers call restarts it
	 * while any state is known.
	 */
	private static final long STATELESS_UI_TIMEOUT = 20 * 1000;

	private String devicePhoneNumber = "";
	private SystemStatus status = SystemStatus.SystemStatusUnknown;
	private PGMStatus pgmStatus = PGMStatus.PGMStatusUnknown;
	/**
	 * The volatile_ fields hold a snapshot written by saveSystemStateForConsumption or the restore
	 * methods, read by the getLast getters and applied by consumeLastState.
	 */
	private SystemStatus volatile_status = SystemStatus.SystemStatusUnknown;
	private PGMStatus volatile_pgmStatus = PGMStatus.PGMStatusUnknown;
	private DeviceState deviceState = DeviceState.DeviceStateUnkown;
	/**
	 * Fields initialize in order, so this copies DeviceStateUnkown.
	 */
	private DeviceState volatile_deviceState = deviceState;
	private FaultState faultState = FaultState.FaultUnknown;
	private FaultState volatile_faultState = faultState;
	/**
	 * The constructor and setDevicePhoneNumber cast this field to SMSMessageSender, so any other
	 * MessageSender type would throw ClassCastException there.
	 */
	private MessageSender sender = new SMSMessageSender();
	private String sessionLog = "";
	private MTeyeDeviceDelegate notificationDelegate;
	/**
	 * A Handler created with no Looper argument binds to the constructing thread's Looper, so the
	 * model must be built on a thread that has one, and both runnables run on that thread.
	 */
	private Handler timerHandler = new Handler();
	private Handler stateTimerHandler = new Handler();
	private Boolean isSystemBusy = false;
	/**
	 * Resource id of the command awaiting a reply, or -1 when idle; parseMessage uses it to decide
	 * which replies it accepts.
	 */
	private int commandInTransit = -1;
	/**
	 * Maps each Response to language code → reply text; the match helpers try every text of a
	 * Response.
	 */
	private HashMap<Response, HashMap<String, String>> CommandLanguages;
	/**
	 * Set when a reply or a PGM timeout produced state worth keeping; stateTimerHit saves a
	 * snapshot only while it is set.
	 */
	private Boolean isNewMessage = false;

	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			commandTimeout();
		}
	};

	private Runnable stateTimerRunnable = new Runnable() {
		@Override
		public void run() {
			stateTimerHit();
		}
	};
	
	/**
	 * Registers itself with the sender so that sender faults reach notification(), then loads the
	 * reply texts.
	 */
	public MTeyeSystemModel() {
		super();
		((SMSMessageSender) sender).setDelegate(this);
		ParseCommandsXml();
	}

	/**
	 * Call consume last state to copy all *volatile* state variables into the
	 * non-volatile ones. In addiotion, reset all volatile variables.
	 */
	public void consumeLastState() {

		// copy all volatile states
		SystemStatus s = volatile_status;
		PGMStatus p = volatile_pgmStatus;
		DeviceState dState = volatile_deviceState;
		FaultState f = volatile_faultState;

		// reset all volatile states
		volatile_status = SystemStatus.SystemStatusUnknown;
		volatile_pgmStatus = PGMStatus.PGMStatusUnknown;
		volatile_deviceState = DeviceState.DeviceStateUnkown;
		volatile_faultState = FaultState.FaultUnknown;

		// update through changeSystemAndPgmStatus so that observers will get called
		// all state setting will be nonvolatile from this point
		changeSystemAndPgmStatus(s, p, dState, f);
	}

	/**
	 * Returns the saved snapshot, not the live state that getStatus returns.
	 */
	public SystemStatus getLastSystemStatus() {
		return volatile_status;
	}

	public PGMStatus getLastPGMStatus() {
		return volatile_pgmStatus;
	}

	public DeviceState getLastDeviceStatus() {
		return volatile_deviceState;
	}

	public FaultState getLastFaultState() {
		return volatile_faultState;
	}

	/**
	 * Each string element's name must equal a Response constant, or valueOf throws
	 * IllegalArgumentException, which is not caught here and leaves the constructor. Only the
	 * first languages child is read, and each of its attributes is a language code whose value is
	 * the reply text. Parser and IO errors are only printed, leaving the map partly filled or
	 * empty so that every match returns false.
	 */
	private void ParseCommandsXml() {
		CommandLanguages = new HashMap<Response, HashMap<String, String>>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {

			db = dbf.newDocumentBuilder();
			InputStream stream = AlarmViewApplication.getAppContext()
					.getAssets().open("responses.xml");
			Document doc = db.parse(stream);
			stream.close();
			NodeList commands = doc.getElementsByTagName("string");
			for (int i = 0; i < commands.getLength(); i++) {
				Element command = (Element) commands.item(i);
				String commandName = command.getAttribute("name");

				NodeList languages = command.getElementsByTagName("languages");
				int size = languages.getLength();
				if (size > 0) {
					NamedNodeMap attributes = languages.item(0).getAttributes();
					HashMap<String, String> languageTexts = new HashMap<String, String>();
					for (int j = 0; j < attributes.getLength(); j++) {
						Node currentLang = attributes.item(j);
						String lang = currentLang.getNodeName();
						String langValue = currentLang.getNodeValue();
						languageTexts.put(lang, langValue);
						// The same map object is stored on each pass, so the entry ends up holding
						// all attributes; a languages element without attributes leaves no entry.
						CommandLanguages.put(Response.valueOf(commandName),
								languageTexts);
					}

				}
			}
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For PGM commands a timeout counts as success: the requested PGM state is set, the state
	 * timer starts and the state is marked new for saving.
	 */
	protected void commandTimeout() {

		// Copied first because setIsSystemBusy(false, …) resets commandInTransit to -1 before the
		// delegate is called.
		int command = commandInTransit;

		if (commandInTransit == R.string.command_PGMOpen
				|| commandInTransit == R.string.command_PGMClose) {
			pgmStatus = (commandInTransit == R.string.command_PGMOpen) ? PGMStatus.PGMStatusOpened
					: PGMStatus.PGMStatusClosed;

			startStateTimer();
			isNewMessage = true;
		}
		
		// notify is false, so the delegate hears of this only through commandTimedout, not
		// systemBusyStateChange.
		setIsSystemBusy(false, false);

		if (notificationDelegate != null) {
			notificationDelegate.commandTimedout(command);
		}
	}

	/**
	 * Saves a snapshot only if a new message arrived since the last one; the notifyObservers call
	 * after the reset finds every state unknown, so the timer is not restarted.
	 */
	protected void stateTimerHit() {

		Log.e("AlarmView", "Stateless Timer hit");

		stopStateTimer();

		if (isNewMessage) {
			saveSystemStateForConsumption();
			isNewMessage = false;
		}

		status = SystemStatus.SystemStatusUnknown;
		pgmStatus = PGMStatus.PGMStatusUnknown;
		faultState = FaultState.FaultUnknown;
		deviceState = DeviceState.DeviceStateUnkown;

		notifyObservers();
	}

	private void saveSystemStateForConsumption() {

		// save the current state for future consumption
		volatile_pgmStatus = pgmStatus;
		volatile_status = status;
		volatile_deviceState = deviceState;
		volatile_faultState = faultState;
	}
	
	public void setNotificationDelegate(MTeyeDeviceDelegate delegate) {
		notificationDelegate = delegate;
	}

	/**
	 * The redundancy check comes before the busy check, so a redundant command is dropped without
	 * a log line.
	 */
	public void sendCommand(int commandId, Activity activity) {

		if (isCommandRedundant(commandId)) {
			return;
		}

		String command = activity.getString(commandId);

		if (getIsSystemBusy()) {
			Log.d("AlarmView", "System busy, reject command" + command);
		} else {

			// Must be set before setIsSystemBusy(true, …), since startTimer chooses the timeout
			// from it.
			commandInTransit = commandId;

			sender.SendMessage(command, activity);
			setIsSystemBusy(true, true);
		}
	}
	
	/**
	 * Arm commands are redundant when status already matches, for example ArmAway while status is
	 * SystemStatusArmAway; Sync, BellCancel, Images and PGM commands are redundant only while the
	 * same command is still in transit. After the state timer resets status to unknown, any arm
	 * command passes again.
	 */
	public Boolean isCommandRedundant(int commandId) {

		switch (commandId) {
		case R.string.command_ArmAway:

			if (status == SystemStatus.SystemStatusArmAway) {
				return true;
			}
			break;
		case R.string.command_ArmHome:
			if (status == SystemStatus.SystemStatusArmHome) {
				return true;
			}
			break;
		case R.string.command_ArmPart:
			if (status == SystemStatus.SystemStatusArmPart) {
				return true;
			}
			break;
		case R.string.command_DisArm:
			if (status == SystemStatus.SystemStatusDisArm) {
				return true;
			}
			break;
		case R.string.command_Sync:
			// fall through
		case R.string.command_BellCancel:
			// fall through
		case R.string.command_Images:
			// fall through
		case R.string.command_PGMOpen:
			// fall through
		case R.string.command_PGMClose:
			if (commandId == commandInTransit) {
				return true;
			}
			break;
		}
		
		return false;
	}

	/**
	 * Removing before posting restarts the 20 s window from now instead of queuing a second
	 * callback.
	 */
	private void startStateTimer() {

		deviceState = DeviceState.DeviceStateAlive;
		Log.e("AlarmView", "Start State Timer");

		stateTimerHandler.removeCallbacks(stateTimerRunnable);
		stateTimerHandler.postDelayed(stateTimerRunnable, STATELESS_UI_TIMEOUT);
	}

	private void stopStateTimer() {
		Log.e("AlarmView", "Stop State timer");

		stateTimerHandler.removeCallbacks(stateTimerRunnable);
	}

	/**
	 * Runs only while the flag is still false, which setIsSystemBusy ensures by assigning it
	 * afterwards. Example: PGMOpen gives 10000 ms, Images 20000 ms, any other command 60000 ms.
	 */
	private void startTimer() {
		if (getIsSystemBusy()) {
			Log.e("AlarmView", "System already busy!");
		} else {
			long timeout = COMMAND_TIMEOUT_MILLIS;

			switch (commandInTransit) {
			case R.string.command_Images:
				timeout = COMMAND_SHORT_TIMEOUT_MILLIS;
				break;
			case R.string.command_PGMOpen:
				timeout = COMMAND_PGM_TIMEOUT_MILLIS;
				break;
			case R.string.command_PGMClose:
				timeout = COMMAND_PGM_TIMEOUT_MILLIS;
				break;
			}

			timerHandler.removeCallbacks(timeoutRunnable);
			timerHandler.postDelayed(timeoutRunnable, timeout);
		}
	}

	/**
	 * Cancels only while the flag still reads busy, before setIsSystemBusy stores false.
	 */
	private void stopTimer() {
		if (!getIsSystemBusy()) {
			Log.e("AlarmView", "System wasn't busy!");
		} else {
			timerHandler.removeCallbacks(timeoutRunnable);
		}
	}

	public void restoreLastStatus(SystemStatus restoredStatus) {
		volatile_status = restoredStatus;
	}

	public void restoreLastPGMStatus(PGMStatus restoredPGM) {
		volatile_pgmStatus = restoredPGM;
	}

	public void restoreLastDeviceState(DeviceState dState) {
		volatile_deviceState = dState;
	}

	public void restoreLastFaultState(FaultState fState) {
		volatile_faultState = fState;
	}

	/**
	 * Starts the timer if any of the four states is known; it never stops one already pending.
	 */
	private void checkForStateTimer() {

		if ((status != SystemStatus.SystemStatusUnknown)
				|| (pgmStatus != PGMStatus.PGMStatusUnknown)
				|| (deviceState != DeviceState.DeviceStateUnkown)
				|| (faultState != FaultState.FaultUnknown)) {
			startStateTimer();
		}
	}

	/**
	 * Notifies only on a real change and leaves the busy state alone, so the PGM command timer
	 * keeps running and commandTimeout later sets the same PGM state.
	 */
	private void changePGMStatus(PGMStatus newStatus) {

		if (pgmStatus != newStatus) {
			pgmStatus = newStatus;
			notifyObservers();
		}
	}


	/**
	 * Clears the busy state without a busy notification before telling observers.
	 */
	private void changeSystemAndPgmStatus(SystemStatus newSystemStatus,
			PGMStatus newPgmStatus, DeviceState dState, FaultState f) {
		status = newSystemStatus;
		pgmStatus = newPgmStatus;
		deviceState = dState;
		faultState = f;
		setIsSystemBusy(false, false);
		notifyObservers();
	}

	private void stateChanged() {
		setIsSystemBusy(false, false);
		notifyObservers();
	}

	public DeviceState getDeviceState() {
		return deviceState;
	}

	public FaultState getFaultState() {
		return faultState;
	}

	public PGMStatus getPgmStatus() {
		return pgmStatus;
	}

	/**
	 * Restarts the state timer before the delegate callback, so any known state is wiped 20 s
	 * after the latest notification.
	 */
	private void notifyObservers() {

		checkForStateTimer();

		if (notificationDelegate != null) {
			notificationDelegate.newDeviceNotification();
		}
	}

	private void addToSessionLog(String entry) {
		sessionLog = sessionLog + entry + "\n";
	}

	private void LogStatus() {
		switch (status) {
		case SystemStatusArmAway:
			Log.d("AlarmView", "Status=Arm Away");
			break;
		case SystemStatusArmHome:
			Log.d("AlarmView", "Status=Arm Home");
			break;
		case SystemStatusArmPart:
			Log.d("AlarmView", "Status=Arm Part");
			break;
		case SystemStatusDisArm:
			Log.d("AlarmView", "Status=DisArmed");
			break;
		case SystemStatusUnknown:
			Log.d("AlarmView", "Status=Unknown");
			break;
		}
	}

	public SystemStatus getStatus() {
		return status;
	}

	/**
	 * Calls the delegate without a null check, so setNotificationDelegate must have been called
	 * first.
	 */
	public void handleIncomingMms() {
		notificationDelegate.handleIncomingMms();
	}

	/**
	 * Returns true so parseMessage appends the reply to the session log and reports it for
	 * notification.
	 */
	private Boolean commandSuccess(SystemStatus s) {
		isNewMessage = true;
		status = s;
		stateChanged();
		return true;
	}

	private Boolean commandSuccessWithPGM(SystemStatus s, PGMStatus pgm) {
		pgmStatus = pgm;
		return commandSuccess(s);
	}

	private Boolean commandFailed(Response faultCommand) {
		isNewMessage = true;
		notifyFault(faultCommand);
		return true;
	}

	/**
	 * General failures, PGM replies and alarm messages are checked first, so they are recognized
	 * whatever command is in transit; the later branches accept only replies to commandInTransit.
	 * Example: with ArmHome in transit, a reply starting with an ArmHome success text sets
	 * SystemStatusArmHome, clears busy and returns true. Unmatched replies leave the busy state
	 * and its timer running.
	 */
	public Boolean parseMessage(String message) {

		Boolean showMessageNotification = false;
		
		//Start by processing commands that might have fail return value
		if (startsWith(message, Response.response_Action_notAllowed)) {
			showMessageNotification = commandFailed(Response.response_Action_notAllowed);
		} else if (startsWith(message,
				Response.response_Operation_failure)) {
			showMessageNotification = commandFailed(Response.response_Operation_failure);
		} else if(startsWith(message, Response.response_PGM_prefix)) {
			// PGM replies are logged here and return false, so they are not logged a second time
			// below.
			addToSessionLog(message);
			
			if (commandInTransit == R.string.command_PGMOpen) {
				if (endsWith(message, Response.response_PGM_Opened)) {
					isNewMessage = true;
					changePGMStatus(PGMStatus.PGMStatusOpened);
				} 
			} else if (commandInTransit == R.string.command_PGMClose) {
				if (endsWith(message, Response.response_PGM_Closed)) {
					isNewMessage = true;
		    		changePGMStatus(PGMStatus.PGMStatusClosed);
		    	} 
			}
		} else if(startsWith(message, Response.alarm_message_from)) {
			addToSessionLog(message);
			notifyObservers();
		} else if (commandInTransit == R.string.command_ArmAway) {
			if (startsWith(message, Response.response_ArmAway_failure)) {
				showMessageNotification = commandFailed(Response.response_ArmAway_failure);
			} else if (startsWith(message, Response.response_ArmAway_success)) {
				showMessageNotification = commandSuccess (SystemStatus.SystemStatusArmAway);
			}
		} else if (commandInTransit == R.string.command_ArmHome) {
			if (startsWith(message, Response.response_ArmHome_failure)) {
				showMessageNotification = commandFailed(Response.response_ArmHome_failure);
			} else if (startsWith(message, Response.response_ArmHome_success)) {
				showMessageNotification = commandSuccess (SystemStatus.SystemStatusArmHome);
			}

		} else if (commandInTransit == R.string.command_ArmPart) {
			if (startsWith(message, Response.response_ArmPart_failure)) {
				showMessageNotification = commandFailed(Response.response_ArmPart_failure);
			} else if (startsWith(message, Response.response_ArmPart_success)) {
				showMessageNotification = commandSuccess (SystemStatus.SystemStatusArmPart);
			}
		} else if (commandInTransit == R.string.command_DisArm) {
			if (startsWith(message, Response.response_DisArm_failure)) {
				showMessageNotification = commandFailed(Response.response_DisArm_failure);
			} else if (startsWith(message, Response.response_DisArm_success)) {
				showMessageNotification = commandSuccess (SystemStatus.SystemStatusDisArm);
			}
		} else if (commandInTransit == R.string.command_BellCancel
				&& startsWith(message, Response.response_BellCancel_success)) {
			isNewMessage = true;
			addToSessionLog(message);
			// Like the PGM branch, this logs the message itself and returns false.
			bellCancelled();
		} else if (commandInTransit == R.string.command_Sync) {
			// Sync replies carry the panel status, optionally followed by a PGM part that
			// checkForPgmSuffix reads.
			if (startsWith(message, Response.response_Sync_state_Away)) {
				PGMStatus newPgmStatus = checkForPgmSuffix(message);
				showMessageNotification = commandSuccessWithPGM(SystemStatus.SystemStatusArmAway, newPgmStatus);
			} else if (startsWith(message, Response.response_Sync_state_Home)) {
				PGMStatus newPgmStatus = checkForPgmSuffix(message);
				showMessageNotification = commandSuccessWithPGM(SystemStatus.SystemStatusArmHome, newPgmStatus);
			} else if (startsWith(message, Response.response_Sync_state_Part)) {
				PGMStatus newPgmStatus = checkForPgmSuffix(message);
				showMessageNotification = commandSuccessWithPGM(SystemStatus.SystemStatusArmPart, newPgmStatus);
			} else if (startsWith(message, Response.response_Sync_state_DisArm)) {
				PGMStatus newPgmStatus = checkForPgmSuffix(message);
				showMessageNotification = commandSuccessWithPGM(SystemStatus.SystemStatusDisArm, newPgmStatus);
			}
		} else {
			// in any other case we won't invoke the notification delegate
			// since it can only be for ui updates, which occur after state
			// changes/sync etc.
			Log.d("AlarmView",
					"Couldn't parse message, this could mean that the message didn't come from MTeye device");
		}

		if (showMessageNotification) {
			addToSessionLog(message);
		}

		return showMessageNotification;
	}
	/**
	 * Uses contains because the PGM part trails the status text. Calls the delegate without a null
	 * check. Without a PGM part it returns unknown, which the caller stores as the PGM status.
	 */
	private PGMStatus checkForPgmSuffix(String message) {

		if (contains(message, Response.response_PGM_prefix)) {
			if (contains(message, Response.response_PGM_Opened)) {
				notificationDelegate.setPGMSwitchOn(true);
				return PGMStatus.PGMStatusOpened;
			} else if (contains(message, Response.response_PGM_Closed)) {				
				notificationDelegate.setPGMSwitchOn(false);
				return PGMStatus.PGMStatusClosed;
			}
		}

		return PGMStatus.PGMStatusUnknown;
	}

	
	/**
	 * Every fault passed in by commandFailed maps to FaultRed; the state timer then clears it 20 s
	 * later. The busy state ends without a busy notification.
	 */
	private void notifyFault(Response faultCommand) {
		
		switch (faultCommand) {
		case response_ArmAway_failure:
		case response_ArmHome_failure:
		case response_ArmPart_failure:
		case response_DisArm_failure:
		case response_Operation_failure:
		case response_Action_notAllowed:
			faultState = FaultState.FaultRed;
			break;
		default:
			faultState = FaultState.FaultUnknown;
			break;
		}

		checkForStateTimer();
		setIsSystemBusy(false, false);

		if (notificationDelegate != null) {
			notificationDelegate.receivedFault(faultCommand);
		}
	}

	/**
	 * Unlike other reply paths, this one sends systemBusyStateChange to the delegate.
	 */
	private void bellCancelled() {

		setIsSystemBusy(false, true);

		if (notificationDelegate != null) {
			notificationDelegate.bellCancelledNotification();
		}
	}


	/**
	 * Empty texts are skipped because every string starts with an empty string; a Response with no
	 * entry never matches. The loop stops at the first language text that matches.
	 */
	private boolean startsWith(String message, Response cmd) {

		boolean foundMatch = false;

		HashMap<String, String> command = CommandLanguages.get(cmd);

		if (command != null) {
			Iterator<String> iter = command.values().iterator();

			while (iter.hasNext() && !foundMatch) {
				String next = iter.next();
				if (!next.equals("") && message.startsWith(next)) {
					foundMatch = true;
				} else {
					foundMatch = false;
				}
			}
		}
		return foundMatch;
	}

	/**
	 * Same rules as startsWith, applied to the end of the message.
	 */
	private boolean endsWith(String message, Response cmd) {

		boolean foundMatch = false;

		HashMap<String, String> command = CommandLanguages.get(cmd);

		if (command != null) {
			Iterator<String> iter = command.values().iterator();

			while (iter.hasNext() && !foundMatch) {
				String next = iter.next();
				if (!next.equals("") && message.endsWith(next)) {
					foundMatch = true;
				} else {
					foundMatch = false;
				}
			}
		}
		return foundMatch;
	}
	
	/**
	 * Same rules as startsWith, matching anywhere in the message; checkForPgmSuffix relies on it.
	 */
	private boolean contains(String message, Response cmd) {

		boolean foundMatch = false;

		HashMap<String, String> command = CommandLanguages.get(cmd);

		if (command != null) {
			Iterator<String> iter = command.values().iterator();

			while (iter.hasNext() && !foundMatch) {
				String next = iter.next();
				if (!next.equals("") && message.contains(next)) {
					foundMatch = true;
				} else {
					foundMatch = false;
				}
			}
		}
		return foundMatch;
	}

	/**
	 * An empty number is stored but not passed to the sender and not announced; a null number
	 * throws NullPointerException at equalsIgnoreCase.
	 */
	public void setDevicePhoneNumber(String devicePhoneNumber) {

		this.devicePhoneNumber = devicePhoneNumber;

		if (!devicePhoneNumber.equalsIgnoreCase("")) {

			((SMSMessageSender) sender)
					.setDevicePhoneNumber(devicePhoneNumber);
			notifyObservers();
		}
	}

	public String getDevicePhoneNumber() {
		return devicePhoneNumber;
	}

	/**
	 * Configured means a non-empty number has been stored.
	 */
	public Boolean isSystemConfigured() {
		return !devicePhoneNumber.equalsIgnoreCase("");
	}

	/**
	 * Leaving busy resets commandInTransit to -1, so replies to the finished command are no longer
	 * accepted.
	 */
	private void setIsSystemBusy(Boolean isSystemBusy, Boolean notify) {

		if (!isSystemBusy) {
			commandInTransit = -1;
		}

		if (isSystemBusy) {
			startTimer();
		} else {
			stopTimer();
		}

		// Assigned after the timer call because startTimer and stopTimer test the old value.
		this.isSystemBusy = isSystemBusy;

		if (notify && notificationDelegate != null) {
			notificationDelegate.systemBusyStateChange(isSystemBusy);
		}
	}

	public Boolean getIsSystemBusy() {
		return isSystemBusy;
	}

	public int getCommandInTransit() {
		return commandInTransit;
	}

	public void setSessionLog(String sessionLog) {
		this.sessionLog = sessionLog;
	}

	public String getSessionLog() {
		return sessionLog;
	}

	/**
	 * The three listed sender failures set a red fault; notifyObservers then starts the state
	 * timer, which clears it after 20 s. The busy state is not changed here.
	 */
	@Override
	public void notification(SenderNotification notification) {

		switch (notification) {
		
		case NoServiceForMessage:
			//fall to general fault
		case SenderNotConfigured:
			//fall to general fault
		case GeneralError:
			faultState = FaultState.FaultRed;
			
			notifyObservers();
			break;
		}
	}

	public enum SystemStatus {
		SystemStatusUnknown, SystemStatusArmAway, SystemStatusArmPart, SystemStatusArmHome, SystemStatusDisArm
	};

	public enum PGMStatus {
		PGMStatusUnknown, PGMStatusOpened, PGMStatusClosed
	};

	public enum DeviceState {
		DeviceStateUnkown, DeviceStateAlive
	};

	/**
	 * Constant names must equal the name attributes in responses.xml, since ParseCommandsXml looks
	 * them up with valueOf.
	 */
	public enum Response {
		response_ArmAway_success, 
		response_ArmAway_failure, 
		response_ArmHome_success, 
		response_ArmHome_failure, 
		response_ArmPart_success, 
		response_ArmPart_failure, 
		response_DisArm_success, 
		response_DisArm_failure, 
		response_Sync_state_Away, 
		response_Sync_state_Home, 
		response_Sync_state_Part, 
		response_Sync_state_DisArm, 
		
		response_BellCancel_success, 
		
		alarm_message_from, 
		
		response_PGM_prefix, 
		response_PGM_Opened, 
		response_PGM_Closed, 
		
		response_Operation_failure, 
		response_Action_notAllowed
	};

	public enum FaultState {
		FaultUnknown, FaultRed, FaultYellow
	};
}
