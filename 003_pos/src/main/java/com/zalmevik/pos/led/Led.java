package com.zalmevik.pos.led;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.util.BytesUtil;

/**
 * The LED class specifies a type for controlling the
 * LED(Lights Emitting Diode).
 * The device has four LED lights. We can set the status
 * for each LED light.
 */
public class Led {
	/**
	 * Negative codes in the -109xx range keep LED results apart from the MagCard codes (-108xx)
	 * and the communication codes (-1xx).
	 */
	public static final int LED_OK 		 = 0;
	public static final int LED_FAIL	 = -10900;
	public static final int LED_FAIL_RESP= -10901;
	public static final int LED_FAIL_COMM= -10905;

	//communication protocol module
	private SPComm spComm = null;
	/**
	 * Initialize the object for controlling LED.
	 */
	public Led(){
		// All device classes share the one SPComm instance, so LED commands go over the same link
		// as the card reader.
		spComm = SPComm.getInstance();
	}
	/**
	 * Set the status for the four LED lights simultaneously.
	 * @param status1 the status for the first light.
	 * @param status2 the status for the second light.Its value has the same meaning as <b>status1</b>.
	 * @param status3 the status for the third light.Its value has the same meaning as <b>status1</b>.
	 * @param status4 the status for the fourth light.Its value has the same meaning as <b>status1</b>.
	 * @return Returns 0 if it succeeds, otherwise returns non-zero error code.
	 *<ul>
	 *<li> {@link #LED_OK LED_OK}			 0	 	Success</li>
	 *<li> {@link #LED_FAIL_COMM LED_FAIL_COMM}	-10905	Communication error</li>
	 *<li> {@link #LED_FAIL_RESP LED_FAIL_RESP}	-10901	Response code is not zero</li>
	 *</ul>
	 */
	public int setStatus(byte status1,byte status2,byte status3,byte status4){

		// Only the first 4 bytes are sent, because packetComm is given length 4; the rest of the
		// buffer stays unused.
		byte[] sendBuf=new byte[10];

		sendBuf[0]=(byte)status1;
		sendBuf[1]=(byte)status2;
		sendBuf[2]=(byte)status3;
		sendBuf[3]=(byte)status4;

		byte[] recvBuf=new byte[256];
		// A negative result means the exchange itself failed, so the reply buffer is not read.
		int ret=spComm.packetComm((byte)0x02, (byte)0x06,(byte)0x2F, sendBuf, 4, recvBuf, 3000);
		if(ret<0)
			return LED_FAIL_COMM;

		// The first 4 bytes of the reply hold the device status, and 0 means the command was
		// accepted.
		int statusCode=(int)BytesUtil.bytes2Int(BytesUtil.subBytes(recvBuf, 0, 4));
		if(statusCode!=0)
			return LED_FAIL_RESP;

		return LED_OK;

	}
}
