/*
 * Declares one callback through which a sender reports a message outcome as one of the four
 * SenderNotification statuses.
 */
package com.welroBex.MTeye.alarmView;

public interface MessageSenderDelegate {
	
	public static enum SenderNotification {
		NoServiceForMessage,
		StatusOk,
		SenderNotConfigured,
		GeneralError
	};
	
	public void notification(SenderNotification status);

}
