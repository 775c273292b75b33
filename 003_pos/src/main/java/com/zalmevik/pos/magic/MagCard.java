package com.zalmevik.pos.magic;

import android.util.Log;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.util.BytesUtil;

import java.util.LinkedHashMap;

/**
 * The MagCard class specifies a type for getting 
 * information from the bank cards(include credit and  
 * debit cards). Usually, the bank card has three tracks. 
 * It can store and read from 1st to 3rd track. In this
 * class, the object of the class calls Mag_Read method
 * each time, it will read all tracks of the bank card to
 * a buffer.After the method closing, you can call method
 * of the <b>TrackResult</b> class to get the track data
 * in the buffer. You can ask the <b>TrackResult</b> class
 * for more information.
 */
public class MagCard {
	//error code
	public static final int MAG_FAIL 		 = -10800;
	public static final int MAG_FAIL_SP 	 = -10801;
	public static final int MAG_FAIL_COMM	 = -10802;
	public static final int MAG_NOT_OPEN	 = -10803;
	public static final int MAG_FAIL_OPEN 	 = -10804;
	public static final int MAG_FAIL_CLOSE	 = -10805;
	public static final int MAG_FAIL_RESET	 = -10806;
	public static final int CARD_ERR_NO_CARD = -10807;
	public static final int MAG_FAIL_SWIP	 = -10808;
	public static final int MAG_FAIL_READ    = -10809;

	public static final int MAG_OK 			 = 0;
	public static final int ERROR_SPCOMM=-100;
	public static final int ERROR_SPCOMM_SERV		=-101;
	public static final int ERROR_SPCOMM_OPEN		=-102;
	public static final int ERROR_SPCOMM_SETPARA	=-103;
	public static final int ERROR_SPCOMM_WRITE		=-104;
	public static final int ERROR_SPCOMM_READ		=-105;
	public static final int ERROR_SPCOMM_WRTIMEO	=-106;
	public static final int ERROR_SPCOMM_RDTIMEO	=-107;
	public static final int ERROR_SPCOMM_STX		=-108;
	public static final int ERROR_SPCOMM_ETX		=-109;
	public static final int ERROR_SPCOMM_LEN		=-110;
	public static final int ERROR_SPCOMM_CMD		=-111;
	public static final int ERROR_SPCOMM_IND		=-112;
	public static final int ERROR_SPCOMM_CRC		=-113;
	public static final int ERROR_SPCOMM_RESPCODE_LEN=-114;
	public static final int ERROR_SPCOMM_SUBCMD	=-115;
	public static final int ERROR_SPCOMM_SEQ	=-116;
	public static final int ERROR_SPCOMM_LEN2	=-117;
	public static final int ERROR_SPCOMM_LEN3	=-118;


	public static final LinkedHashMap errorCode2string = new MagErrorMessages();
	public static final LinkedHashMap comErrorCode2string=new CommErrorMessages();
	//record the error code
	private int	errorCode	 = 0;

	/**
	 * Static, so every MagCard instance shares one open state; closing through one instance closes
	 * it for all the others.
	 */
	private static boolean opened = false;

	//communication protocol module
	private SPComm spComm = null;

	//record the error code from communication module
	private int commErrorCode = 0;

	/**
	 * Initialize the object for controlling the magnetic
	 * card reader.
	 */
	public MagCard(){
		spComm = SPComm.getInstance();
		errorCode = 0;
	}

	/**
	 * Get the error code when a method is failed.
	 * @return the error code.
	 */
	public int Mag_GetErrCode(){
		return errorCode;
	}

	/**
	 * Open the magnetic card device.
	 * It must be used before you access the resource of the magnetic card reader.
	 * @return Returns 0 , if the device is opened successfully, otherwise returns non-zero error code.
	 *<ul>
	 *<li> {@link #MAG_OK MAG_OK}			 0	 	Success</li>
	 *<li> {@link #MAG_FAIL_OPEN MAG_FAIL_OPEN}	    -10804	Response code is not zero</li>
	 *<li> {@link #ERROR_SPCOMM_SERV ERROR_SPCOMM_SERV}	    -101	Get device service error</li>
	 *<li> {@link #ERROR_SPCOMM ERROR_SPCOMM}	    -100	Communication error for other reason</li>
	 *<li> {@link #ERROR_SPCOMM_RDTIMEO ERROR_SPCOMM_RDTIMEO}	    -107	Receive data timeout</li>
	 *<li> {@link #ERROR_SPCOMM_CMD ERROR_SPCOMM_CMD}	    -111	Command error in packet</li>
	 *</ul>
	 */
	public int Mag_Open(){
		// Cleared on every call so getErrorString only appends the communication error from this
		// call.
		commErrorCode = 0;

		// Opening twice sends no second command and reports success.
		if (opened)
			return MAG_OK;

		byte[] dest = new byte[100];
		int ret = spComm.packetComm((byte)0x03, (byte)0x01,(byte)0x2F, null, 0, dest, 3000);
		Log.d("====Mag open comm =======",""+ret);
		// A link failure returns the raw negative communication code, not MAG_FAIL_OPEN; errorCode
		// still records MAG_FAIL_OPEN.
		if (ret < 0) {
			commErrorCode = ret;
			errorCode = MAG_FAIL_OPEN;
			return ret;
		}

		int statusCode = (int) BytesUtil.bytes2Int(BytesUtil.subBytes(dest, 0, 4));
		if (statusCode == 0) {
			errorCode = MAG_OK;
			// Set only after the device confirms with status 0, so a failed open leaves the reader
			// closed.
			opened = true;
		} else {
			errorCode = MAG_FAIL_OPEN;
			return MAG_FAIL_OPEN;
		}

		return MAG_OK;
	}

	/**
	 * Close the magnetic card device after you finish accessing
	 * the magnetic card reader.
	 * You can not use the reader to access the card unless
	 * the <b>Mag_Open</b> method is recalled.
	 * @return Returns 0 , if the device is closed successfully,otherwise returns non-zero error code.
	 *<ul>
	 *<li> {@link #MAG_OK MAG_OK}			 0	 	Success</li>
	 *<li> {@link #MAG_FAIL_CLOSE MAG_FAIL_CLOSE}	    -10805	Response code is not zero</li>
	 *<li> {@link #ERROR_SPCOMM ERROR_SPCOMM}	    -100	Communication error for other reason</li>
	 *<li> {@link #ERROR_SPCOMM_RDTIMEO ERROR_SPCOMM_RDTIMEO}	    -107	Receive data timeout</li>
	 *<li> {@link #ERROR_SPCOMM_CMD ERROR_SPCOMM_CMD}	    -111	Command error in packet</li>
	 *</ul>
	 */
	public int Mag_Close(){
		commErrorCode = 0;

		// Closing a reader that is not open is a no-op that reports success.
		if (!opened)
			return MAG_OK;

		byte[] dest = new byte[100];
		int ret = spComm.packetComm((byte)0x03, (byte)0x05, (byte)0x2F, null, 0, dest, 5000);
		Log.d("====Mag close comm =======",""+ret);
		if (ret < 0) {
			commErrorCode = ret;
			errorCode = MAG_FAIL_CLOSE;
			return ret;
		}

		int statusCode = (int) BytesUtil.bytes2Int(BytesUtil.subBytes(dest, 0, 4));
		if (statusCode == 0) {
			errorCode = MAG_OK;
			// On any failure opened stays true, so a later Mag_Close retries the close command.
			opened = false;
		} else {
			errorCode = MAG_FAIL_CLOSE;
			return MAG_FAIL_CLOSE;
		}
		return MAG_OK;
	}

	/**
	 * Reset the magnetic card reader.
	 * @return Returns 0, if it succeeds, a negative communication error code if
	 * the communication fails, or {@link #MAG_NOT_OPEN MAG_NOT_OPEN} /
	 * {@link #MAG_FAIL_RESET MAG_FAIL_RESET}.
	 */
	public int Mag_Reset(){
		commErrorCode = 0;

		// Reset, swipe check and read all need Mag_Open first and send nothing while the reader is
		// closed.
		if (!opened) {
			errorCode = MAG_NOT_OPEN;
			return MAG_NOT_OPEN;
		}
		byte[] dest = new byte[100];
		int ret = spComm.packetComm((byte)0x03, (byte)0x03,(byte)0x2F, null, 0, dest, 2000);
		if (ret < 0) {
			commErrorCode = ret;
			errorCode = MAG_FAIL_RESET;
			return ret;
		}
		int statusCode = (int) BytesUtil.bytes2Int(BytesUtil.subBytes(dest, 0, 4));
		if (statusCode == 0) {
			errorCode = MAG_OK;
		} else {
			errorCode = MAG_FAIL_RESET;
			return MAG_FAIL_RESET;
		}

		return MAG_OK;
	}

	/**
	 * Judge if there is a card which has not been read before.
	 * @return Returns 0, if there is a new card being swiped, or returns non-zero error code.
	 *<ul>
	 *<li> {@link #MAG_OK MAG_OK}			 0	 	Success</li>
	 *<li> {@link #CARD_ERR_NO_CARD CARD_ERR_NO_CARD}	    -10807	No card is swiped(No new card is swiped)</li>
	 *<li> {@link #MAG_NOT_OPEN MAG_NOT_OPEN}	    -10803	Does not open the device first</li>
	 *<li> {@link #MAG_FAIL_SWIP MAG_FAIL_SWIP}	    -10808	Communication error or other error</li>
	 *</ul>
	 */
	public int Mag_Swiped(){
		commErrorCode = 0;

		if (!opened) {
			errorCode = MAG_NOT_OPEN;
			return MAG_NOT_OPEN;
		}
		byte[] dest = new byte[100];
		int ret = spComm.packetComm((byte)0x03, (byte)0x04, (byte)0x2F, null, 0, dest, 2000);
		if (ret < 0) {
			commErrorCode = ret;
			errorCode = MAG_FAIL_SWIP;
			// Unlike open, close and reset, a link failure here returns MAG_FAIL_SWIP; the raw
			// code is kept in commErrorCode.
			return MAG_FAIL_SWIP;
		}

		int statusCode = (int) BytesUtil.bytes2Int(BytesUtil.subBytes(dest, 0, 4));
		if (statusCode == 0) {
			errorCode = MAG_OK;
			return MAG_OK;
		}else
			if (statusCode == 1) {
				errorCode = CARD_ERR_NO_CARD;
				return CARD_ERR_NO_CARD;
			} else {
				errorCode = MAG_FAIL_SWIP;
				return MAG_FAIL_SWIP;
			}
	}

	/**
	 * Read all tracks(include three tracks maximum)of the bank card to a buffer.
	 * @return Returns 0, if it succeeds, or returns non-zero error code.
	 *<ul>
	 *<li> {@link #MAG_OK MAG_OK}			 0	 	Success</li>
	 *<li> {@link #MAG_FAIL MAG_FAIL}	    -10800	No valid track was read</li>
	 *<li> {@link #CARD_ERR_NO_CARD CARD_ERR_NO_CARD}	    -10807	No card is swiped(No new card is swiped)</li>
	 *<li> {@link #MAG_NOT_OPEN MAG_NOT_OPEN}	    -10803	Does not open the device first</li>
	 *<li> {@link #MAG_FAIL_READ MAG_FAIL_READ}	    -10809	Communication error or other error</li>
	 *</ul>
	 */
	public int Mag_Read(TrackResult result){
		commErrorCode = 0;

		if (!opened) {
			errorCode = MAG_NOT_OPEN;
			return MAG_NOT_OPEN;
		}
		//clear the track state of the previous card
		byte[] dest = new byte[250];
		byte[] sendData = new byte[2];
		sendData[0] = 0;
		sendData[1] = 0;
		// Tracks are cleared before sending, so every failure path leaves the result empty instead
		// of holding the previous card.
		result.setTrackData(1, new byte[0]);
		result.setTrackValid(1, 0);
		result.setTrackData(2, new byte[0]);
		result.setTrackValid(2, 0);
		result.setTrackData(3, new byte[0]);
		result.setTrackValid(3, 0);


		// The two zero bytes are the request payload for the read command.
		int ret = spComm.packetComm((byte)0x03, (byte)0x02, (byte)0x2F, sendData, sendData.length, dest, 5000);
		Log.d("====Mag read comm =======",""+ret);
		if (ret < 0) {
			commErrorCode = ret;
			errorCode = MAG_FAIL_READ;
			return MAG_FAIL_READ;
		}

		int statusCode = (int) BytesUtil.bytes2Int(BytesUtil.subBytes(dest, 0, 4));
		Log.d("====Mag read return code=======",""+statusCode);
		if (statusCode == 0) {
			//return success; bytes 4..6 hold the track lengths, the track data follows
			if (dest[4] > 0) {
				//Track1有效,读出该磁道数据
				byte[] result1 = new byte[dest[4]];
				result.setTrackData(1, result1);
				result.setTrackValid(1, 1);
				// Track data starts at offset 7 (4 status bytes plus 3 length bytes), with the
				// tracks packed one after another. For example, lengths 10, 20 and 0 put track 1
				// at 7..16 and track 2 at 17..36.
				System.arraycopy(dest, 4 + 3, result1, 0, dest[4]);
			}

			if (dest[5] > 0) {
				//Track2有效,读出该磁道数据
				byte[] result2 = new byte[dest[5]];
				result.setTrackData(2, result2);
				result.setTrackValid(2, 1);
				System.arraycopy(dest, 4 + 3 + dest[4], result2, 0, dest[5]);
			}

			if (dest[6] > 0) {
				//Track3有效,读出该磁道数据
				byte[] result3 = new byte[dest[6]];
				result.setTrackData(3, result3);
				result.setTrackValid(3, 1);
				System.arraycopy(dest, 4 + 3 + dest[4] + dest[5], result3, 0, dest[6]);
			}

			Log.d("======Mag read OK====", " "+dest[4]+dest[5]+dest[6]);

			errorCode = MAG_OK;
			// Status 0 with every length 0 means no usable track, and this returns MAG_FAIL even
			// though errorCode is MAG_OK.
			if (result.isTrackValid(1) || result.isTrackValid(2) || result.isTrackValid(3))
				return MAG_OK;
			else
				return MAG_FAIL;
		}else
			if (statusCode == 1) {
				//还没有卡
				errorCode = CARD_ERR_NO_CARD;
				return CARD_ERR_NO_CARD;
			} else {
				//其他错误
				errorCode = MAG_FAIL_READ;
				return MAG_FAIL_READ;
			}
	}

	/**
	 *
	 * @param errCode
	 * @return String represents the error code
	 */
	public String getErrorString(int errCode){

		// Uses commErrorCode from the most recent call on this instance, not the code passed in. A
		// code missing from a map yields null, which string concatenation turns into "null".
		if (commErrorCode == 0)
			return (String)errorCode2string.get(Integer.toString(errCode));
		else
			return (String)errorCode2string.get(Integer.toString(errCode)) + ":" + getCommErrorString(commErrorCode);
	}
	/**
	 *
	 * @param comErrCode
	 * @return String represents the error code
	 */
	public static String getCommErrorString(int comErrCode){
		// Keys are decimal strings such as "-107", not Integer objects.
		return (String)comErrorCode2string.get(Integer.toString(comErrCode));
	}
}
