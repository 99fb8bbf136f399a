/*
 * Declares the callbacks a listener implements to hear of timed-out commands, fault responses,
 * bell cancellation, PGM switch state, busy-state changes, new devices, connection errors and
 * incoming MMS.
 */
package com.welroBex.MTeye.alarmView;

public interface MTeyeDeviceDelegate {
	
	public void commandTimedout(int timedoutCommand);
	public void receivedFault(MTeyeSystemModel.Response response);

	public void bellCancelledNotification();
	public void setPGMSwitchOn(Boolean pgmSwitchStatus);

	public void systemBusyStateChange(Boolean state);
	public void newDeviceNotification();

	public void connectionError();

	public void handleIncomingMms();

}
