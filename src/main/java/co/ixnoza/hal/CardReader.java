/*
 * Drives a card reader over USB through the MTSCRA library, turning its callback messages into
 * reader state changes and DeviceStateListener events. MTSCRA posts events to a main-looper
 * Handler, and HandlerCallback sends each message code to one on* method. Once an EMV device
 * connects, the reader sets the device clock, sends a setup command and, one second later, asks
 * for the EMV message format, which the next device response supplies. startTransaction only
 * records the amount and currency and switches the LED on; the device's reply to that command is
 * what starts the transaction. ARQC data is cached for setAcquirerResponse unless Quick Chip is
 * on, user selection requests are shown as a timed dialog, and every transaction result switches
 * the LED off again.
 */
package co.ixnoza.hal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.magtek.mobile.android.mtlib.IMTCardData;
import com.magtek.mobile.android.mtlib.MTCardDataState;
import com.magtek.mobile.android.mtlib.MTConnectionState;
import com.magtek.mobile.android.mtlib.MTConnectionType;
import com.magtek.mobile.android.mtlib.MTDeviceConstants;
import com.magtek.mobile.android.mtlib.MTSCRA;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class CardReader{

	private final static String TAG = "CardReader";
	/**
	 * Created once in the constructor; every command goes through it and every event it raises
	 * arrives on handler.
	 */
	private final MTSCRA mtscra;
	private Context parentContext;
	private Handler selectionDialogController;
	private AlertDialog selectionDialog;

	/**
	 * When true, startTransactionInternal sets the 0x80 restriction byte, onARQCReceived skips
	 * caching and setAcquirerResponse returns early.
	 */
	private boolean quickChipEnabled = true;
	/**
	 * Written only by onDeviceConnectionStateChanged, so it lags until the library reports the
	 * change.
	 */
	private MTConnectionState connectionState = MTConnectionState.Disconnected;
	/**
	 * Selects the acquirer response builder: 0 uses format 0 and 1 uses format 1. It is taken from
	 * the third byte of the format reply, so any other value makes setAcquirerResponse send
	 * nothing.
	 */
	private int emvMessageFormat = 0;
	/**
	 * Tells onDeviceResponse that the next response answers the format request and must not be
	 * taken as the trigger for a pending transaction.
	 */
	private boolean emvMessageFormatRequestPending = false;
	/**
	 * Private copy of the last ARQC. setAcquirerResponse clears it, so each ARQC gets at most one
	 * acquirer response.
	 */
	private byte[] cachedARQCData = null;
	/**
	 * Set by startTransaction and cleared by cancelTransaction or by the response that starts the
	 * transaction.
	 */
	private boolean startTransactionActionPending;
	private double transactionAmount = 1.0;
	/**
	 * Sent to the device as two big-endian bytes, for example 0x8040 becomes {0x80, 0x40}.
	 */
	private short currencyCode = (short)0x8040;

	private DeviceStateListener deviceStateListener;

	/**
	 * Tied to the main looper, so every library event, the delayed format request and the
	 * selection dialog all run on the UI thread, which AlertDialog and new Handler() in
	 * processSelectionRequest depend on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(),
		new HandlerCallback());


	/**
	 * The context is also kept as the parent for the selection dialogs.
	 */
	public CardReader(Context context){
		mtscra = new MTSCRA(context, handler);
		parentContext = context;
		Log.d(TAG, "CardReader MTSCRA init successfully.");
	}

	private class HandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {

			Log.d(TAG, "CardReader msg.what = " + msg.what);

			// Each library message code maps to exactly one handler; unknown codes are ignored,
			// and true is always returned so the message counts as handled.
			switch (msg.what) {

			// Device connection state changed
				case 0:
					onDeviceConnectionStateChanged((MTConnectionState) msg.obj);
					break;

				case 1:
					onCardDataStateChanged((MTCardDataState) msg.obj);
					break;

				case 2:
					onCardDataReceived((IMTCardData) msg.obj);
					break;

				case 3:
					onDeviceResponse((String) msg.obj);
					break;

				case 206:
					onDeviceExtendedResponse((String) msg.obj);
					break;

				case 203:
					onARQCReceived((byte[]) msg.obj);
					break;

				case 205:
					onEMVCommandResult((byte[]) msg.obj);
					break;

				case 201:
					onDisplayMessageRequest((byte[]) msg.obj);
					break;

				case 200:
					onTransactionStatus((byte[]) msg.obj);
					break;

				case 202:
					onUserSelectionRequest((byte[]) msg.obj);
					break;

				case 204:
					onTransactionResult((byte[]) msg.obj);
					break;

				default:
					break;
			}
			return true;
		}
	}

	/**
	 * The connection type is fixed to USB. The outcome of openDevice is reported later as a
	 * connection state message, not returned here.
	 */
	public void connectDevice(String address){
		Log.d(TAG, "CardReader connectDevice: "+address);

		mtscra.setConnectionType(MTConnectionType.USB);
		mtscra.setAddress(address);
		mtscra.openDevice();
	}

	public void disconnectDevice(){
		Log.d(TAG, "CardReader disconnectDevice");
		mtscra.closeDevice();
	}

	/**
	 * Returns the library's send status, and callers such as requestEMVMessageFormat read a
	 * nonzero value as failure. The initial value is returned only when mtscra is null.
	 */
	public int sendCommand(String command) {
		int result = 9;
		if (mtscra != null){
			Log.d(TAG, "[Sending Command]");
			Log.d(TAG, command);
			result = mtscra.sendCommandToDevice(command);
		}
		return result;
	}

	public MTConnectionState getConnectionState() {
		return connectionState;
	}

	public void setDeviceStateListener(DeviceStateListener deviceStateListener) {
		this.deviceStateListener = deviceStateListener;
	}

	public DeviceStateListener getDeviceStateListener() {
		return deviceStateListener;
	}

	/**
	 ==============================================================================================
	 Transaction
	 ==============================================================================================
	 */
	/**
	 * Send acquirer approve or decline to reader.
	 *
	 * NOTE: In Quick Chip mode setAcquirerResponse should not be used.
	 *
	 * @param acquirerApproval True = Send Approve, False = Send Decline
	 */
	public void setAcquirerResponse(boolean acquirerApproval)
	{

		// In Quick Chip mode nothing is sent, and no ARQC was cached anyway.
		if (isQuickChipEnabled())
		{
			Log.i(TAG, "** Not sending ARQC response for Quick Chip");
			return;
		}

		if (cachedARQCData == null)
		{
			Log.d(TAG, "setAcquirerResponse: cachedARQCData is NULL!");
			return;
		}

		// The cache is cleared right after parsing, so a repeated call (approve, then decline)
		// finds null and returns.
		List<HashMap<String,String>> parsedTLVList = TLVParser.parseEMVData(cachedARQCData, true,"");
		cachedARQCData = null;
		if ( parsedTLVList != null )
		{
			String macKSNString =  TLVParser.getTagValue(parsedTLVList, "DFDF54");
			byte[] macKSN =  TLVParser.getByteArrayFromHexString(macKSNString);

			String macEncryptionTypeString =  TLVParser.getTagValue(parsedTLVList, "DFDF55");
			byte[] macEncryptionType =  TLVParser.getByteArrayFromHexString(macEncryptionTypeString);

			String deviceSNString =  TLVParser.getTagValue(parsedTLVList, "DFDF25");
			byte[] deviceSN =  TLVParser.getByteArrayFromHexString(deviceSNString);
			Log.d(TAG, "SN Bytes=" + deviceSNString);
			Log.d(TAG, "SN String=" + TLVParser.getTextString(deviceSN, 2));

			Log.d(TAG, "Is transaction approved: " + acquirerApproval);
			byte[] response = null;
			// A format other than 0 or 1 leaves response null, so the null check below skips the
			// send.
			if (emvMessageFormat == 0)
			{
				response = buildAcquirerResponseFormat0(deviceSN, acquirerApproval);
			}
			else if (emvMessageFormat == 1)
			{
				response = buildAcquirerResponseFormat1(macKSN, macEncryptionType, deviceSN, acquirerApproval);
			}
			if (mtscra != null && response != null)
			{
				Log.d(TAG, "[Sending Acquirer Response]\n" + TLVParser.getHexString(response));
				mtscra.setAcquirerResponse(response);
			}
		}
	}
	/**
	 Return status of QuickChip.

	 @return True if QuickChip is on, False otherwise.
	 */
	public boolean isQuickChipEnabled() { return quickChipEnabled; };

	/**
	 Set QuickChip on or off.  Note the default value for QuickChip is ON.

	 @param enabled True to enable QuickChip mode, False to disable QuickChip mode.
	 */
	public void setQuickChipEnabled(boolean enabled) { quickChipEnabled = enabled; };

	/**
	 * Packs an amount into 6 bytes of two-digit BCD. With %013.2f, 12.34 becomes "0000000012.34",
	 * and removing the point gives "000000001234", so the bytes are 00 00 00 00 12 34. Values are
	 * rounded to two decimals. Amounts that need more than 12 digits fail the length check and
	 * throw.
	 */
	public static byte[] numberToByteArray(double number, int decimalPlaces) throws Exception {

		String numberStr = String.format(Locale.US, "%013.2f", number).replace(".", "");

		if (numberStr.length() != 12)
			throw new Exception("Bad argument: " + number);

		byte[] array = new byte[6];
		for (int i = 0; i < 6; i++) {
			// The high nibble gets the even-position digit and the low nibble the following one,
			// so "12" becomes 0x12.
			array[i] = (byte)((numberStr.charAt(i * 2) - '0') << 4);
			array[i] |= (byte)(numberStr.charAt(i * 2 + 1) - '0');
		}

		return array;
	}

	/**
	 * The transaction does not start here. The LED-on command's response reaches onDeviceResponse,
	 * which sees the pending flag and calls startTransactionInternal. If a format request is still
	 * pending, that response is taken as the format reply and the transaction starts on the one
	 * after it.
	 */
	public void startTransaction(double amount, short currency){

		Log.d(TAG, "[Start Transaction]: amount: " + String.format("%.2f",amount) + "; currency: " + String.format("0x%04x",currency));

		this.transactionAmount = amount;
		this.currencyCode = currency;

		startTransactionActionPending = true;

		sendCommand(MTDeviceConstants.SCRA_DEVICE_COMMAND_STRING_SET_LED_ON);
	}

	public void cancelTransaction() {
		Log.d(TAG, "[Cancel Transaction]");
		// Cleared before cancelling so that a late response to the LED-on command cannot still
		// start a transaction.
		startTransactionActionPending = false;
		mtscra.cancelTransaction();
		sendCommand(MTDeviceConstants.SCRA_DEVICE_COMMAND_STRING_SET_LED_OFF);
	}



	/**
	 * Builds a multi-line report from the library's current card fields. The optional capability
	 * and header fields are left out when empty, and the field count is left out when zero.
	 */
	public String getCardInfo() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(String.format("Tracks.Masked=%s \n", mtscra.getMaskedTracks()));
		stringBuilder.append(String.format("Track1.Encrypted=%s \n", mtscra.getTrack1()));
		stringBuilder.append(String.format("Track2.Encrypted=%s \n", mtscra.getTrack2()));
		stringBuilder.append(String.format("Track3.Encrypted=%s \n", mtscra.getTrack3()));
		stringBuilder.append(String.format("Track1.Masked=%s \n", mtscra.getTrack1Masked()));
		stringBuilder.append(String.format("Track2.Masked=%s \n", mtscra.getTrack2Masked()));
		stringBuilder.append(String.format("Track3.Masked=%s \n", mtscra.getTrack3Masked()));
		stringBuilder.append(String.format("MagnePrint.Encrypted=%s \n", mtscra.getMagnePrint()));
		stringBuilder.append(String.format("MagnePrint.Status=%s \n", mtscra.getMagnePrintStatus()));
		stringBuilder.append(String.format("Device.Serial=%s \n", mtscra.getDeviceSerial()));
		stringBuilder.append(String.format("Session.ID=%s \n", mtscra.getSessionID()));
		stringBuilder.append(String.format("KSN=%s \n", mtscra.getKSN()));
		stringBuilder.append(formatStringIfNotEmpty("Cap.MagnePrint=%s \n", mtscra.getCapMagnePrint()));
		stringBuilder.append(formatStringIfNotEmpty("Cap.MagnePrintEncryption=%s \n", mtscra.getCapMagnePrintEncryption()));
		stringBuilder.append(formatStringIfNotEmpty("Cap.MagneSafe20Encryption=%s \n", mtscra.getCapMagneSafe20Encryption()));
		stringBuilder.append(formatStringIfNotEmpty("Cap.MagStripeEncryption=%s \n", mtscra.getCapMagStripeEncryption()));
		stringBuilder.append(formatStringIfNotEmpty("Cap.MSR=%s \n", mtscra.getCapMSR()));
		stringBuilder.append(formatStringIfNotEmpty("Cap.Tracks=%s \n", mtscra.getCapTracks()));
		stringBuilder.append(String.format("Card.Data.CRC=%d \n", mtscra.getCardDataCRC()));
		stringBuilder.append(String.format("Card.Exp.Date=%s \n", mtscra.getCardExpDate()));
		stringBuilder.append(String.format("Card.IIN=%s \n", mtscra.getCardIIN()));
		stringBuilder.append(String.format("Card.Last4=%s \n", mtscra.getCardLast4()));
		stringBuilder.append(String.format("Card.Name=%s \n", mtscra.getCardName()));
		stringBuilder.append(String.format("Card.PAN=%s \n", mtscra.getCardPAN()));
		stringBuilder.append(String.format("Card.PAN.Length=%d \n", mtscra.getCardPANLength()));
		stringBuilder.append(String.format("Card.Service.Code=%s \n", mtscra.getCardServiceCode()));
		stringBuilder.append(String.format("Card.Status=%s \n", mtscra.getCardStatus()));
		stringBuilder.append(formatStringIfNotEmpty("HashCode=%s \n", mtscra.getHashCode()));
		stringBuilder.append(formatStringIfNotValueZero("Data.Field.Count=%s \n", mtscra.getDataFieldCount()));
		stringBuilder.append(String.format("Encryption.Status=%s \n", mtscra.getEncryptionStatus()));
		stringBuilder.append(formatStringIfNotEmpty("MagTek.Device.Serial=%s \n", mtscra.getMagTekDeviceSerial()));
		stringBuilder.append(formatStringIfNotEmpty("Response.Type=%s \n", mtscra.getResponseType()));
		stringBuilder.append(formatStringIfNotEmpty("TLV.Version=%s \n", mtscra.getTLVVersion()));
		stringBuilder.append(String.format("Track.Decode.Status=%s \n", mtscra.getTrackDecodeStatus()));

		String tkStatus = mtscra.getTrackDecodeStatus();
		// The decode status is read as three two-character track codes, for example "000102" gives
		// Track1 "00", Track2 "01", Track3 "02". Shorter strings add no per-track lines.
		if (tkStatus.length() >= 6) {
			String tk1Status = tkStatus.substring(0, 2);
			String tk2Status = tkStatus.substring(2, 4);
			String tk3Status = tkStatus.substring(4, 6);
			stringBuilder.append(String.format("Track1.Status=%s \n", tk1Status));
			stringBuilder.append(String.format("Track2.Status=%s \n", tk2Status));
			stringBuilder.append(String.format("Track3.Status=%s \n", tk3Status));
		}
		stringBuilder.append(String.format("SDK.Version=%s \n", mtscra.getSDKVersion()));
		stringBuilder.append(String.format("Battery.Level=%d \n", mtscra.getBatteryLevel()));

		return stringBuilder.toString();
	}
/**
 Called when the device connection state changes.

 @param state the new state of the connection
 */
	private void onDeviceConnectionStateChanged(final MTConnectionState state) {
		Log.d(TAG, "CardReader onDeviceConnectionStateChanged " + state );
		// Stored before the listener is called, so getConnectionState already returns the new
		// state inside the callback.
		connectionState = state;

		switch (state) {
			case Connected:
				// EMV devices get their clock set, a setup command and the delayed format request
				// before the listener hears of the connection. Non-EMV devices go straight to
				// onConnected.
				if (mtscra.isDeviceEMV()) {
					setCurrentTime();
					sendCommand("700119");
					requestEMVMessageFormat();
				}
				if(deviceStateListener != null)
					deviceStateListener.onConnected();
				break;
			case Disconnecting:
				if(deviceStateListener != null)
					deviceStateListener.onDisconnecting();
				break;
			case Disconnected:
				if(deviceStateListener != null)
					deviceStateListener.onDisconnected();
				break;
			case Connecting:
				if(deviceStateListener != null)
					deviceStateListener.onConnecting();
				break;
			case Error:
				if(deviceStateListener != null)
					deviceStateListener.onError();
				break;
			default:
				break;
		}
	}

	/**
	 * Runs only from onDeviceResponse after startTransaction, so the stored amount and currency
	 * are the ones just requested. The time limit is zero, there is no cash-back amount and the
	 * transaction type is 0.
	 */
	private void startTransactionInternal() {
		byte timeLimit = 0;

		byte domainRestrictedTransaction = (byte) 0x00;
		if(isQuickChipEnabled()){
			domainRestrictedTransaction = (byte) 0x80;
		}

		byte typeFlag = (byte) 0x04;
		byte transactionType = 0x00;
		byte[] cashBackAmount = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

		byte[] isoCurrencyCode = new byte[2];
		isoCurrencyCode[0] = (byte)(currencyCode >> 8 & 0xFF);
		isoCurrencyCode[1] = (byte)(currencyCode & 0xFF);

		byte reportingOption = 0x02;

		// If numberToByteArray throws, the error is only logged and no transaction starts; the
		// pending flag has already been cleared by then.
		try {
			int result = mtscra.startTransaction(
					timeLimit,
					typeFlag,
					domainRestrictedTransaction,
					numberToByteArray(
							transactionAmount,
							2
					),
					transactionType,
					cashBackAmount,
					isoCurrencyCode,
					reportingOption);

			Log.d(TAG, "CardReader startTransaction result = " + result);
		}
		catch (Exception e)
		{
			Log.d(TAG, "startTransactionInternal Exception: " + e.getMessage());
		}
	}

	private void setCurrentTime() {
		Calendar c = Calendar.getInstance();

		// Calendar months are zero-based, hence +1, and the year is sent as an offset from 2008.
		int month = c.get(Calendar.MONTH) + 1;
		int date = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		int year = c.get(Calendar.YEAR) - 2008;

		// Each field is written as two lowercase hex digits, for example hour 14 becomes "0e",
		// with a fixed "00" between seconds and year.
		String emvTimeString = String.format("%1$02x%2$02x%3$02x%4$02x%5$02x00%6$02x", month, date, hour, minute, second, year);
		String hexString = String.format("49220000030C001C0000000000000000000000000000000000%s00000000", emvTimeString);
		sendCommand(hexString);
	}

	private void requestEMVMessageFormat() {

		// Posted with a one-second delay on the main handler, so it runs after the Connected
		// handling and the two commands sent before it.
		handler.postDelayed(() -> {
			// The flag is set before sending so the reply can be recognised. It is reset on a
			// nonzero send status, so later responses are not misread as the format reply.
			emvMessageFormatRequestPending = true;
			int status = sendCommand("000168");
			if (status != 0) {
				emvMessageFormatRequestPending = false;
			}
		}, 1000L);
	}

	/**
	 * Returns an empty string for empty data, so the append in getCardInfo adds nothing.
	 */
	private String formatStringIfNotEmpty(String format, String data) {
		String result = "";
		if (!data.isEmpty()) {
			result = String.format(format, data);
		}
		return result;
	}

	/**
	 * Same as formatStringIfNotEmpty, but a zero number is what gets left out.
	 */
	private String formatStringIfNotValueZero(String format, int data) {
		String result = "";
		if (data != 0) {
			result = String.format(format, data);
		}
		return result;
	}

	/**
	 * Called whenever the device responds to a command.
	 *
	 * @param string the response from the device
	 */
	private void onDeviceResponse(String string) {
		Log.d(TAG, "CardReader onDeviceResponse " + string);

		// A pending format request consumes this response even when the reply is malformed.
		// Because of the else-if, a pending transaction waits for the next response.
		if (emvMessageFormatRequestPending) {
			emvMessageFormatRequestPending = false;
			byte[] emvMessageFormatResponseByteArray = TLVParser.getByteArrayFromHexString(string);
			// Only an exact 3-byte reply starting 00 01 is accepted, for example "000101" sets
			// format 1. Any other reply leaves the format unchanged.
			if (emvMessageFormatResponseByteArray.length == 3 && emvMessageFormatResponseByteArray[0] == 0 && emvMessageFormatResponseByteArray[1] == 1) {
				this.emvMessageFormat = emvMessageFormatResponseByteArray[2];
			}
		} else if(startTransactionActionPending){
			startTransactionActionPending = false;
			startTransactionInternal();
		}
	}

	/**
	 * Called whenever the device responds to a extended command.
	 */
	protected void onDeviceExtendedResponse(String message)
	{
		Log.d(TAG, "[Device Extended Response]");
		Log.d(TAG, message);
	}

	/**
	 * Called whenever the device returns EMV command results.
	 *
	 * @param data the result of an EMV command
	 */
	private void onEMVCommandResult(byte[] data) {
		Log.d(TAG, "[EMV Command Result]");
		String fromBytes = TLVParser.getHexString(data);
		Log.d(TAG, "onEMVCommandResult: " + fromBytes);
	}

	/**
	 * Called whenever the device responds to a display message request.
	 *
	 * @param byteArray the display message request parameters
	 */
	private void onDisplayMessageRequest(byte[] byteArray) {
		Log.d(TAG, "[Display Message Request]");
		// The message text is decoded by TLVParser from offset 0, then passed to the listener
		// before being logged.
		String message = TLVParser.getTextString(byteArray, 0);

		if (deviceStateListener != null)
			deviceStateListener.onDisplayMessageRequest(message);

		Log.d(TAG, "onDisplayMessageRequest: " + message);
	}

	/**
	 * Called whenever the device reports a transaction status.
	 *
	 * @param data the transaction status data
	 */
	private void onTransactionStatus(byte[] data) {
		Log.d(TAG, "[Transaction Status]");

		// The listener receives the raw status bytes; this class only logs their hex form.
		if (deviceStateListener != null)
			deviceStateListener.onTransactionStatus(data);

		String fromBytes = TLVParser.getHexString(data);
		Log.d(TAG, "onTransactionStatus: " + fromBytes);
	}

	/**
	 * Called whenever the card data state changes.
	 *
	 * @param cardDataState the new state of the card data
	 *
	 */
	protected void onCardDataStateChanged(MTCardDataState cardDataState) {
		// Only logged. Card data itself arrives separately through onCardDataReceived.
		switch (cardDataState) {
			case DataNotReady:
				Log.d(TAG, "[Card Data Not Ready]");
				break;
			case DataReady:
				Log.d(TAG, "[Card Data Ready]");
				break;
			case DataError:
				Log.d(TAG, "[Card Data Error]");
				break;
			default:
				break;
		}
	}

	/**
	 * Called whenever card data is received from the device.
	 *
	 * @param cardData the card data from a scan
	 */
	protected void onCardDataReceived(IMTCardData cardData) {
		Log.d(TAG, "[Card Data]");

		// The TLV payload is read from the event. The other fields are read from mtscra's current
		// values, not from cardData.
		String payloadString = cardData.getTLVPayload();

		// With no listener the card data is dropped.
		if(deviceStateListener != null){
				MagneticCardData magneticCardData = new MagneticCardData();
					magneticCardData.setKsn(mtscra.getKSN());
					magneticCardData.setMagnePrint(mtscra.getMagnePrint());
					magneticCardData.setMagnePrintStatus(mtscra.getMagnePrintStatus());
					magneticCardData.setMaskedTrack1(mtscra.getTrack1Masked());
					magneticCardData.setMaskedTrack2(mtscra.getTrack2Masked());
					magneticCardData.setMaskedTrack3(mtscra.getTrack3Masked());
					magneticCardData.setEncryptedStatus(mtscra.getEncryptionStatus());
					magneticCardData.setEncryptedTrack1(mtscra.getTrack1());
					magneticCardData.setEncryptedTrack2(mtscra.getTrack2());
					magneticCardData.setEncryptedTrack3(mtscra.getTrack3());
					magneticCardData.setDeviceSerial(mtscra.getDeviceSerial());
					magneticCardData.setSessionId(mtscra.getSessionID());
				deviceStateListener.onMagneticCardData(magneticCardData, payloadString);
			}

		}


	/**
	 * Called whenever the device returns approval request tag data (ARQC data).
	 * The data is cached for setAcquirerResponse() unless QuickChip is enabled.
	 *
	 * @param data the ARQC data
	 */
	protected void onARQCReceived(byte[] data)
	{
		Log.d(TAG, "[ARQC Received]");

		String fromBytes = TLVParser.getHexString(data);
		Log.d(TAG, fromBytes);

		if (!isQuickChipEnabled())
		{
			// Copied so that later changes to the caller's array cannot alter the cached ARQC. The
			// listener still gets the original array, whether or not Quick Chip is on.
			cachedARQCData = new byte[data.length];
			System.arraycopy(data, 0, cachedARQCData, 0, data.length);
		}

		if ( deviceStateListener != null) {
			deviceStateListener.onARQCReceived(data);
		}

	}

	/**
	 * Builds a format 0 response for a setAcquireResponse() call.
	 *
	 * @param deviceSN the deviceSerial tag data from the ARQC TLV data
	 * @param approve true=Approve, false=Do not approve
	 * @return the bytes for a format 0 response
	 */
	protected byte[] buildAcquirerResponseFormat0(byte[] deviceSN, boolean approve)
	{
		// The layout is a 2-byte big-endian length of the rest, then F9 with its content length,
		// then tag DFDF25 holding the serial, then FA 06 70 04, then 8A 02 with '0''0' to approve
		// or '0''5' to decline.
		int deviceSNLength = 0;
		if ( deviceSN != null )
		{
			deviceSNLength = deviceSN.length;
		}

		byte[] deviceSNBytes = {(byte) 0xDF, (byte) 0xDF, (byte) 0x25, (byte) deviceSNLength};
		byte[] approvalFlags = {(byte) 0xFA, (byte) 0x06, (byte) 0x70, (byte) 0x04};
		byte[] approveBytes = {(byte) 0x8A, (byte) 0x02, (byte) '0', (byte) '0'};
		byte[] declineBytes = {(byte) 0x8A, (byte) 0x02, (byte) '0', (byte) '5'};
		// Approve and decline entries have the same size, so approveBytes sizes both. With an
		// 8-byte serial, respSize = 4+4+8+4+4 = 24.
		int respSize = 4 + deviceSNBytes.length + deviceSNLength + approvalFlags.length + approveBytes.length;
		byte[] acquirerResponse = new byte[respSize];

		int index = 0;
		// For that 24-byte response the leading length is 22 (00 16), and the F9 content length
		// below is 20 (0x14).
		int count = respSize - 2;
		acquirerResponse[index++] = (byte) ((count >> 8) & 0xff);
		acquirerResponse[index++] = (byte) (count & 0xff);
		count = count - 2;
		acquirerResponse[index++] = (byte) 0xF9;
		acquirerResponse[index++] = (byte) count;

		System.arraycopy(deviceSNBytes, 0, acquirerResponse, index, deviceSNBytes.length);
		index += deviceSNBytes.length;
		System.arraycopy(deviceSN, 0, acquirerResponse, index, deviceSNLength);
		index += deviceSNLength;

		System.arraycopy(approvalFlags, 0, acquirerResponse, index, approvalFlags.length);
		index += approvalFlags.length;
		if (approve)
		{
			System.arraycopy(approveBytes, 0, acquirerResponse, index, approveBytes.length);
		}
		else
		{
			System.arraycopy(declineBytes, 0, acquirerResponse, index, declineBytes.length);
		}

		return acquirerResponse;
	}

	/**
	 * Builds a format 1 response for a setAcquireResponse() call.
	 *
	 * @param macKSN the MACKSN tag data from the ARQC TLV data
	 * @param macEncryptionType the MACEncryptionType tag data from the ARQC TLV data
	 * @param deviceSN the deviceSerial tag data from the ARQC TLV data
	 * @param approve true=Approve, false=Do not approve
	 * @return the bytes for a format 1 response
	 */
	protected byte[] buildAcquirerResponseFormat1(byte[] macKSN, byte[] macEncryptionType, byte[] deviceSN, boolean approve)
	{
		int macKSNLength = 0;
		int macEncryptionTypeLength = 0;
		int deviceSNLength = 0;
		if ( macKSN != null )
		{
			macKSNLength = macKSN.length;
		}
		if ( macEncryptionType != null )
		{
			macEncryptionTypeLength = macEncryptionType.length;
		}
		if ( deviceSN != null )
		{
			deviceSNLength = deviceSN.length;
		}
		byte[] macKSNBytes = {(byte) 0xDF, (byte) 0xDF, (byte) 0x54, (byte) macKSNLength};
		byte[] macEncryptionTypeBytes = {(byte) 0xDF, (byte) 0xDF, (byte) 0x55, (byte) macEncryptionTypeLength};
		byte[] deviceSNBytes = {(byte) 0xDF, (byte) 0xDF, (byte) 0x25, (byte) deviceSNLength};
		byte[] approvalFlags = {(byte) 0xFA, (byte) 0x06, (byte) 0x70, (byte) 0x04};
		byte[] approveBytes = {(byte) 0x8A, (byte) 0x02, (byte) '0', (byte) '0'};
		byte[] declineBytes = {(byte) 0x8A, (byte) 0x02, (byte) '0', (byte) '5'};

		// The TLV size includes the 4 header bytes plus three tag headers and their values, the
		// approval flags and the 8A entry, that is 28 plus the three value lengths.
		int respTLVSize = macKSNBytes.length + 4 + macKSNLength + macEncryptionTypeBytes.length + macEncryptionTypeLength + deviceSNBytes.length + deviceSNLength + approvalFlags.length + approveBytes.length;

		int paddedSize = 0;
		// The TLV part is padded up to a multiple of 8 bytes. For example, lengths 10, 1 and 8
		// give 47, padding 1 and a total of 52 with the 4 trailing bytes. The padding bytes stay
		// zero from the array allocation.
		if ( (respTLVSize % 8) > 0 )
		{
			paddedSize = 8 - (respTLVSize % 8);
		}
		int totalRespSize = respTLVSize + paddedSize + 4;
		byte[] acquirerResponse = new byte[totalRespSize];

		int index = 0;
		// For that example the leading length is 50 (00 32). The F9 length is 43, which counts
		// only the TLV content after the 4-byte header, without padding or trailing bytes.
		int count = totalRespSize - 2;
		acquirerResponse[index++] = (byte) ((count >> 8) & 0xff);
		acquirerResponse[index++] = (byte) (count & 0xff);
		count = respTLVSize - 4;
		acquirerResponse[index++] = (byte) 0xF9;
		acquirerResponse[index++] = (byte) count;

		System.arraycopy(macKSNBytes, 0, acquirerResponse, index, macKSNBytes.length);
		index += macKSNBytes.length;
		System.arraycopy(macKSN, 0, acquirerResponse, index, macKSNLength);
		index += macKSNLength;
		System.arraycopy(macEncryptionTypeBytes, 0, acquirerResponse, index, macEncryptionTypeBytes.length);
		index += macEncryptionTypeBytes.length;
		System.arraycopy(macEncryptionType, 0, acquirerResponse, index, macEncryptionTypeLength);
		index += macEncryptionTypeLength;


		System.arraycopy(deviceSNBytes, 0, acquirerResponse, index, deviceSNBytes.length);
		index += deviceSNBytes.length;
		System.arraycopy(deviceSN, 0, acquirerResponse, index, deviceSNLength);
		index += deviceSNLength;

		System.arraycopy(approvalFlags, 0, acquirerResponse, index, approvalFlags.length);
		index += approvalFlags.length;
		if (approve)
		{
			System.arraycopy(approveBytes, 0, acquirerResponse, index, approveBytes.length);
		}
		else
		{
			System.arraycopy(declineBytes, 0, acquirerResponse, index, declineBytes.length);
		}

		return acquirerResponse;
	}

	/**
	 * Sends the user selection result to the device.
	 * @param status the status of the request
	 * @param result the result of the request
	 */
	public void setUserSelectionResult(byte status, byte result) {
		// In this class the status sent is 0 with the item index when the user picks an item, 1 on
		// cancel and 2 on timeout.
		if (mtscra != null) {
			Log.d(TAG, "[Sending Selection Result] Status=" + status + " Selection=" + result);
			mtscra.setUserSelectionResult(status, result);
		}
	}

	/**
	 * Splits the zero-terminated strings in data, beginning at startingIndex, into a list.
	 *
	 * @param data the user selection request
	 */
	protected ArrayList<String> getSelectionList(final byte[] data, int startingIndex) {
		// Each zero byte ends one string, so "A\0BC\0" gives ["A", "BC"]. Consecutive zeros give
		// empty strings, and bytes after the last zero are not added. Text is decoded with the
		// platform default charset.
		ArrayList<String> selections = new ArrayList<String>();
		if ((data != null) && (data.length >= startingIndex)) {
			int dataLen = data.length;
			int startOfTextIndex = startingIndex;
			for (int i = startingIndex; i < dataLen; ++i) {
				if (data[i] == 0) {
					int len = i - startOfTextIndex;
					if (len >= 0) {
						String text = new String(data, startOfTextIndex, len);
						selections.add(text);
					}
					startOfTextIndex = i + 1;
				}
			}
		}
		return selections;
	}

	protected void processSelectionRequest(final byte[] data) {
		// Byte 0 is the selection type and byte 1 is an unsigned timeout in seconds (0xFF gives
		// 255 s). The zero-terminated strings start at byte 2: the first is the dialog title and
		// the rest are the choices.
		if ((data != null) && (data.length > 2)) {
			final byte selectionType = data[0];
			final long timeout = (1000 * (data[1] & 0xFF));
			ArrayList<String> data_strings = getSelectionList(data, 2);
			String selectionTitle = data_strings.get(0);
			data_strings.remove(0);

			final int nSelections = data_strings.size();
			// With a title but no choices, no dialog is shown and nothing is sent back to the
			// device.
			if (nSelections > 0) {
				// For type 0x01 each choice is a language code that EMVLanguage turns into a
				// display name. Codes it does not know are shown as they are.
				if (selectionType == 0x01) {
					for (int i = 0; i < nSelections; ++i) {
						byte[] code = data_strings.get(i).getBytes();
						EMVLanguage language = EMVLanguage.GetLanguage(code);
						if (language != null) {
							data_strings.set(i, language.getName());
						}
					}
				}
				final String types[] = data_strings.toArray(new String[data_strings.size()]);

				// Created on the calling thread, which is the main looper thread because this runs
				// from the handler callback. It holds only the timeout runnable.
				selectionDialogController = new Handler();

				AlertDialog.Builder builder = new AlertDialog.Builder(parentContext);
				builder.setTitle(selectionTitle);

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// The timeout is cancelled first so that a second result (status 2) is not
						// sent after the user has answered.
						selectionDialogController.removeCallbacksAndMessages(null);
						selectionDialogController = null;

						dialog.dismiss();
						setUserSelectionResult((byte) 1, (byte) 0);
					}
				});

				builder.setItems(types, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// An item click closes an AlertDialog list on its own. Cancelling the
						// timer stops the timeout from sending a second result.
						selectionDialogController.removeCallbacksAndMessages(null);
						selectionDialogController = null;

						setUserSelectionResult((byte) 0, (byte) which);
					}
				});

				selectionDialog = builder.show();
				// On timeout the dialog is closed and status 2 is reported. The timer starts only
				// after the dialog is shown.
				selectionDialogController.postDelayed(new Runnable() {
					public void run() {
						selectionDialog.dismiss();
						setUserSelectionResult((byte) 2, (byte) 0);
					}
				}, timeout);
			}
		}
	}

	/**
	 * Called whenever the device returns user selection request.
	 *
	 * @param data the user selection request
	 */
	protected void onUserSelectionRequest(final byte[] data) {
		Log.d(TAG, "[User Selection Request]");

		String fromBytes = TLVParser.getHexString(data);
		Log.d(TAG, fromBytes);

		processSelectionRequest(data);

	}

	/**
	 * Logs each parsed entry as tag=value, read from the "tag" and "value" keys of each map.
	 */
	private void displayParsedTLV(List<HashMap<String, String>> parsedTLVList) {

		if (parsedTLVList != null) {
			for (ListIterator<HashMap<String, String>> iterator = parsedTLVList.listIterator(); iterator.hasNext(); ) {
				HashMap<String, String> tlvEntry = iterator.next();
				String tagString = tlvEntry.get("tag");
				String valueString = tlvEntry.get("value");
				Log.d(TAG, "  " + tagString + "=" + valueString);
			}
		}
	}

	/**
	 * Called whenever the device returns transaction result.
	 *
	 * @param transactionResult the transaction result
	 */
	protected void onTransactionResult(byte[] transactionResult) {
		Log.d(TAG, "[Transaction Result]");

		// The listener gets the raw result before any parsing. The approval and signature checks
		// below only write to the log.
		if (deviceStateListener != null)
			deviceStateListener.onTransactionResult(transactionResult);

		// After the flag byte, the first three bytes are skipped, so a 10-byte result leaves 7
		// bytes of batch data, and a result of three bytes or fewer is not parsed.
		if (transactionResult != null && transactionResult.length > 0) {
			// If byte 0 is 0 then no signature is required, otherwise a signature is required
			boolean isSignatureRequired = transactionResult[0] != 0;

			// Remove the first 3 bytes of transactionResult to get EMV batch data.
			int lenBatchData = transactionResult.length - 3;
			if (lenBatchData > 0) {
				byte[] batchData = new byte[lenBatchData];
				System.arraycopy(transactionResult, 3, batchData, 0, lenBatchData);
				Log.d(TAG, "(Parsed Batch Data)");
				List<HashMap<String, String>> parsedTLVList = TLVParser.parseEMVData(batchData, false, "");
				displayParsedTLV(parsedTLVList);

				String approvalStatus = TLVParser.getTagValue(parsedTLVList, "DFDF1A");
				byte[] fv5Bytes = TLVParser.getByteArrayFromHexString(approvalStatus);
				// Approved means tag DFDF1A is present and its first byte is 0x00. A missing tag
				// counts as not approved.
				boolean isApproved = fv5Bytes != null && fv5Bytes.length > 0 && fv5Bytes[0] == 0x00;

				Log.d(TAG, "DFDF1A Approval status: " + isApproved);

				if (isApproved) {
					if (isSignatureRequired) {
						Log.d(TAG, "( Signature Required )");
					} else {
						Log.d(TAG, "( No Signature Required )");
					}
				}
			}
		}
		// Sent for every result, including null or empty ones, switching off the LED that
		// startTransaction switched on.
		sendCommand(MTDeviceConstants.SCRA_DEVICE_COMMAND_STRING_SET_LED_OFF);
	}

	/**
	 * Callbacks are made from the main-looper handler and are skipped while no listener is set.
	 */
	public interface DeviceStateListener {
		void onARQCReceived(byte[] data);

		void onConnected();

		void onConnecting();

		void onDisconnected();

		void onDisconnecting();

		void onDisplayMessageRequest(String message);

		void onError();

		void onMagneticCardData(MagneticCardData cardData, String tlvPayload);

		void onTransactionResult(byte[] data);

		void onTransactionStatus(byte[] data);
	}

}
