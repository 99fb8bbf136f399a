package com.welroBex.MTeye.alarmView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Ignores incoming MMS until a user is logged in, then passes the sender of the MMS notification
 * (the WAP push of an M-Notification.ind) on to the application.
 */
public class MmsReceiver extends BroadcastReceiver {

	private static final int HEADER_FROM = 0x89;
	private static final int ADDRESS_PRESENT_TOKEN = 0x80;

	@Override
	public void onReceive(Context context, Intent intent) {

		if ( AlarmViewApplication.getIsUserLoggedIn() == false )
		{
			return; // while no user logged in, nothing should be done;
		}
		// A broadcast without the PDU bytes is ignored.
		byte[] pdu = intent.getByteArrayExtra("data");
		if (pdu == null)
		{
			return;
		}
		String phoneNumber = getFrom(pdu);
		Log.d("AlarmView",String.format("MMS from=%s",phoneNumber));
		if (phoneNumber != null)
		{
			// Surrounding whitespace is removed from the address before it is passed on.
			AlarmViewApplication.processNewMMS(phoneNumber.trim());
		}
	}

	/**
	 * Walks the headers of the notification, each a field byte and a value in WSP's general form,
	 * and returns the address of the From header without its "/TYPE=" suffix, or null.
	 */
	private String getFrom(byte[] pdu) {
		int i = 0;
		while (i < pdu.length)
		{
			int field = pdu[i++] & 0xFF;
			// At the last octet there is no value. A 0 is read as a zero value-length, which puts
			// valueEnd past the end and ends the loop.
			int first = (i < pdu.length) ? pdu[i] & 0xFF : 0;
			int valueStart = i;
			int valueEnd;
			// The first octet of a value sets its form: 0 to 30 is a short length, 31 a length
			// quote, 32 to 127 text, and 128 to 255 a short integer.
			if (first <= 30)
			{
				// value-length, then that many octets
				valueStart = i + 1;
				valueEnd = valueStart + first;
			}
			else if (first == 31)
			{
				// length quote, then the length as a uintvar
				int length = 0;
				i++;
				do {
					// A uintvar carries 7 bits per octet, and a set high bit means more octets
					// follow. For example, 0x81 0x00 gives 128.
					length = (length << 7) | (pdu[i] & 0x7F);
				} while ((pdu[i++] & 0x80) != 0 && i < pdu.length);
				valueStart = i;
				valueEnd = i + length;
			}
			else if (first < 128)
			{
				// text string, ended by a zero octet
				valueEnd = i;
				while (valueEnd < pdu.length && pdu[valueEnd] != 0)
					valueEnd++;
				// Also step past the zero that ends the text.
				valueEnd++;
			}
			else
			{
				// a short integer in one octet
				valueEnd = i + 1;
			}
			// A From value whose first octet isn't the address-present token is passed over.
			if (field == HEADER_FROM && valueStart < pdu.length
					&& (pdu[valueStart] & 0xFF) == ADDRESS_PRESENT_TOKEN)
			{
				// The end is clamped to the array, so a length longer than the PDU can't index
				// past it.
				return getAddress(pdu, valueStart + 1, Math.min(valueEnd, pdu.length));
			}
			// Every branch puts valueEnd past i, so the loop always advances.
			i = valueEnd;
		}
		return null;
	}

	// an encoded string: a text string, or a value-length and a charset before it
	private String getAddress(byte[] pdu, int start, int end) {
		if (start < end && (pdu[start] & 0xFF) <= 31)
		{
			// skip the value-length, then a charset of one octet or of a length and its octets
			start += ((pdu[start] & 0xFF) == 31) ? 2 : 1;
			// A charset octet with the high bit set is a one-octet short integer. Otherwise it is
			// the length of the octets that follow.
			start += (start < end && (pdu[start] & 0x80) == 0) ? 1 + pdu[start] : 1;
		}
		StringBuilder address = new StringBuilder();
		// Each octet maps straight to one char, up to a zero octet or the end of the value.
		for (int i = start; i < end && pdu[i] != 0; i++)
			address.append((char) (pdu[i] & 0xFF));
		int typeIndex = address.indexOf("/TYPE=");
		// For example, "+972501234567/TYPE=PLMN" gives "+972501234567".
		return (typeIndex < 0) ? address.toString() : address.substring(0, typeIndex);
	}
}
