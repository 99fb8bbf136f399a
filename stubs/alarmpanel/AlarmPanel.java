package alarmpanel;

/*
 * Stand-in for the alarm panel, a device that the app commands by SMS; it is not part of the app.
 * It is compiled with the tests and serves them and the README's start command under Robolectric.
 * It reads each SMS that the app sends (Robolectric's SmsManager shadow records them), reports
 * the send back through the app's sent intent, keeps an arm mode and a PGM output, and answers
 * from its own number: SMS-DELIVER PDUs broadcast as SMS_RECEIVED, or for an image command an
 * MMS notification pushed as WAP_PUSH_RECEIVED. Its reply texts come from the app's
 * assets/responses.xml.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.welroBex.MTeye.alarmView.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.shadows.ShadowSmsManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AlarmPanel {

	/** How the panel answers the commands it gets. */
	public enum Answer { REPLY, REFUSE, SILENT }

	private final Context context;
	private final String number;
	private final Map<String, String> texts = new HashMap<String, String>();
	private int mode = 3; // index into MODES: disarmed
	private boolean pgmOpened = false;
	private Answer answer = Answer.REPLY;
	private int sendResult = Activity.RESULT_OK;

	public AlarmPanel(Context context, String number) throws Exception {
		this.context = context;
		this.number = number;
		InputStream stream = context.getAssets().open("responses.xml");
		NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(stream).getElementsByTagName("string");
		for (int i = 0; i < strings.getLength(); i++) {
			Element string = (Element) strings.item(i);
			Element languages = (Element) string.getElementsByTagName("languages").item(0);
			texts.put(string.getAttribute("name"), languages.getAttribute("en"));
		}
	}

	public void setAnswer(Answer answer) {
		this.answer = answer;
	}

	/** The result code that the phone reports for the next sends, RESULT_OK by default. */
	public void setSendResult(int sendResult) {
		this.sendResult = sendResult;
	}

	/** The panel's reply text for a Response name of responses.xml. */
	public String text(String response) {
		return texts.get(response);
	}

	/**
	 * Takes the last SMS that the app sent, reports its send and answers it. Returns its text, or
	 * null when the app sent nothing to this panel.
	 */
	public String handleSms() throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Only single-part sends are read here: Robolectric records multipart sends separately, so
		// a text the app sends in parts gives null, while a real phone would still send it to the
		// panel.
		ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
		if (params == null || !number.equals(params.getDestinationAddress())) {
			return null;
		}
		sms.clearLastSentTextMessageParams();
		if (params.getSentIntent() != null) {
			// Only the sent intent fires, with the code set by setSendResult; a delivery intent
			// from the app never fires here, unlike a phone, which fires it when the network
			// reports delivery.
			params.getSentIntent().send(context, sendResult, null);
			idle();
		}
		if (sendResult == Activity.RESULT_OK && answer != Answer.SILENT) {
			answer(params.getText());
		}
		return params.getText();
	}

	private static final String[] MODES = { "ArmAway", "ArmHome", "ArmPart", "DisArm" };
	private static final String[] SYNC_STATES = { "Away", "Home", "Part", "DisArm" };
	private static final int[] MODE_COMMANDS = { R.string.command_ArmAway, R.string.command_ArmHome,
			R.string.command_ArmPart, R.string.command_DisArm };
	private static final int[] IMAGE_COMMANDS = { R.string.command_Image_1, R.string.command_Image_2,
			R.string.command_Image_3, R.string.command_Image_4, R.string.command_Image_5,
			R.string.command_Image_6, R.string.command_Images };

	private void answer(String command) {
		boolean refuse = answer == Answer.REFUSE;
		for (int i = 0; i < MODES.length; i++) {
			if (command.equals(context.getString(MODE_COMMANDS[i]))) {
				if (!refuse) {
					mode = i;
				}
				sendSms(text("response_" + MODES[i] + (refuse ? "_failure" : "_success")));
				return;
			}
		}
		if (refuse) {
			sendSms(text("response_Operation_failure"));
		} else if (command.equals(context.getString(R.string.command_Sync))) {
			sendSms(text("response_Sync_state_" + SYNC_STATES[mode]) + ", " + pgmText());
		} else if (command.equals(context.getString(R.string.command_BellCancel))) {
			sendSms(text("response_BellCancel_success"));
		} else if (command.equals(context.getString(R.string.command_PGMOpen))
				|| command.equals(context.getString(R.string.command_PGMClose))) {
			pgmOpened = command.equals(context.getString(R.string.command_PGMOpen));
			sendSms(pgmText());
		} else {
			for (int image : IMAGE_COMMANDS) {
				if (command.equals(context.getString(image))) {
					sendMms();
				}
			}
		}
	}

	private String pgmText() {
		return text("response_PGM_prefix") + " "
				+ text(pgmOpened ? "response_PGM_Opened" : "response_PGM_Closed");
	}

	/**
	 * Sends an SMS from the panel's number: GSM SMS-DELIVER PDUs with a UCS-2 body. A text longer
	 * than 70 characters goes in parts of 67, each with a concatenation header, all in one
	 * broadcast as the phone delivers them.
	 */
	public void sendSms(String text) {
		int parts = text.length() <= 70 ? 1 : (text.length() + 66) / 67;
		Object[] pdus = new Object[parts];
		for (int part = 0; part < parts; part++) {
			String chunk = parts == 1 ? text : text.substring(part * 67, Math.min(text.length(), part * 67 + 67));
			byte[] header = parts == 1 ? new byte[0]
					: new byte[] { 0x05, 0x00, 0x03, 0x01, (byte) parts, (byte) (part + 1) };
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			pdu.write(0x00); // no service centre address
			pdu.write(parts == 1 ? 0x04 : 0x44); // SMS-DELIVER, no more messages waiting, header if in parts
			writeAddress(pdu);
			pdu.write(0x00); // protocol identifier
			pdu.write(0x08); // data coding scheme: UCS-2
			pdu.writeBytes(new byte[] { 0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00 }); // 2026-12-12 12:00
			byte[] body = chunk.getBytes(StandardCharsets.UTF_16BE);
			pdu.write(header.length + body.length);
			pdu.writeBytes(header);
			pdu.writeBytes(body);
			pdus[part] = pdu.toByteArray();
		}
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", pdus);
		intent.putExtra("format", "3gpp");
		context.sendBroadcast(intent);
		idle();
	}

	private void writeAddress(ByteArrayOutputStream pdu) {
		String digits = number.startsWith("+") ? number.substring(1) : number;
		pdu.write(digits.length());
		pdu.write(number.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write((high << 4) | low);
		}
	}

	/** Pushes an MMS notification (M-Notification.ind) from the panel's number. */
	public void sendMms() {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.writeBytes(new byte[] { (byte) 0x8C, (byte) 0x82 }); // message type: notification
		pdu.write(0x98); // transaction id
		pdu.writeBytes("T1\0".getBytes(StandardCharsets.US_ASCII));
		pdu.writeBytes(new byte[] { (byte) 0x8D, (byte) 0x92 }); // MMS version 1.2
		byte[] from = (number + "/TYPE=PLMN\0").getBytes(StandardCharsets.US_ASCII);
		pdu.write(0x89); // from
		pdu.write(from.length + 1);
		pdu.write(0x80); // address present
		pdu.writeBytes(from);
		pdu.writeBytes(new byte[] { (byte) 0x8A, (byte) 0x80 }); // message class: personal
		pdu.writeBytes(new byte[] { (byte) 0x8E, 0x02, 0x10, 0x00 }); // message size
		pdu.writeBytes(new byte[] { (byte) 0x88, 0x05, (byte) 0x81, 0x03, 0x03, (byte) 0xF4, (byte) 0x80 }); // expiry
		pdu.write(0x83); // content location
		pdu.writeBytes("http://localhost/mms/T1\0".getBytes(StandardCharsets.US_ASCII));
		Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
		// The phone sends it typed application/vnd.wap.mms-message, as the manifest's filter asks;
		// Robolectric registers manifest receivers by their actions alone, which match no typed intent.
		intent.putExtra("data", pdu.toByteArray());
		context.sendBroadcast(intent);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
