/*
 * Drives a secure key and PIN processor through integer result codes. Each method checks its
 * arguments and packs a fixed-layout byte frame, passing most key numbers as one less than the
 * 1-based values callers give. It sends the frame through the shared SPComm packetComm with a 1000
 * timeout, reads a four-byte status from the front of the reply and maps known statuses to the
 * PED_* constants. Every path stores its outcome in the static lastError, which Ped_GetErrCode
 * returns, so it holds whichever call on any instance finished last. Shuffled-keyboard PIN entry
 * calls loadSafeKeyboard first, which fills safeKeys for getPin to translate pressed positions
 * back into digits.
 */
package com.zalmevik.pos.ped;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.os.RemoteException;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.spcomm.SPManager;
import com.zalmevik.pos.system.LocalSys;
import com.zalmevik.pos.util.BytesUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class Ped  {

    private SPComm spComm = null;
    /**
     * Static, so every Ped instance reads and overwrites the same value. It holds a PED_* code, a
     * negative packetComm result, the result of an IPosManager PIN entry, or a raw device status
     * that no branch maps.
     */
    private static int lastError = 0;
	/**
	 * Static as well, and replaced by each constructor call with SPManager.getInstance().
	 */
	private static SPManager spManager=null;

    public final static int PED_FAIL = -10400;    

	/**
	 * The codes count down from -10401 and PED_OK is 0, so callers can test any result against
	 * zero.
	 */
	public final static int PED_REQUESTPKGLEN_ERROR = -10411;    
	public final static int PED_WKKEYCHECK_ERROR = -10410;    
	public final static int PED_KEYLENMISMATCH_ERROR = -10409;   	
	public final static int PED_REQUEST_ERROR = -10408;   	
	public final static int PED_MAINKEYCHECK_ERROR = -10407;    
	public final static int PED_KEYNOTEXIST_ERROR = -10406;    		
	public final static int PED_CANCEL_ERROR = -10405;    		
	public final static int PED_NULLINPUT_ERROR = -10404;    	
	public final static int PED_TIMEOUT_ERROR = -10403;    		
	public final static int PED_PARAM_ERROR = -10402;    		
	public final static int PED_ERROR = -10401;    	
	public final static int PED_OK = 0;    		

	/**
	 * Passed unchanged to IPosManager.Ped_GetPin. It starts at 0 and changes only through
	 * setPinKeyboardMode.
	 */
	private int pinKeyboardMode;
	
	public Ped() {
		spComm = SPComm.getInstance();
		spManager = SPManager.getInstance();
		pinKeyboardMode=0;
	}
	/**
	 * Stores any value without checking it and always reports true.
	 */
	public boolean setPinKeyboardMode(int mode){
		pinKeyboardMode = mode;
		return true;
	}

    public int Ped_GetErrCode() {
        return lastError;
    }

    /**
     * Sends the same three-byte frame as Ped_Init, but also copies every reply byte after the
     * four-byte status into pedVer. pedVer must therefore hold receiveLen - 4 bytes, or arraycopy
     * throws.
     */
    public int Ped_GetVer(byte[] pedVer) {
		// 发送帧长度
		int sendLen = 3;
		byte[] sendBuff = new byte[sendLen];
		sendBuff[0] = (byte) 0xBE;
		sendBuff[1] = (byte) 0xEF;
		sendBuff[2] = (byte) 0xED;
		
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0x00, (byte) 0x00, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);

		// A negative length is a transport failure: its value is kept in lastError while the
		// caller gets PED_ERROR.
		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}
		
		int length = receiveLen;

		int status;
		// The first four reply bytes become the status through BytesUtil.bytes2Int. Zero means
		// success.
		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));
		if (status != 0) {
			lastError = status;
			return PED_ERROR;
		}

		System.arraycopy(receiveBuff, 4, pedVer, 0, length -4);
		lastError = 0;
        return PED_OK;
    }


    /**
     * Only initMode 0 is accepted. The call sends the same request as Ped_GetVer and only checks
     * the status, discarding any further reply bytes.
     */
    public int Ped_Init(byte initMode) {
		// 发送帧长度
		int sendLen = 3;
		byte[] sendBuff = new byte[sendLen];
		
		if (initMode != 0) {
			lastError = PED_ERROR;
			return PED_ERROR;
		}
		
		sendBuff[0] = (byte) 0xBE;
		sendBuff[1] = (byte) 0xEF;
		sendBuff[2] = (byte) 0xED;
		
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0x00, (byte) 0x00, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);

		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		int status;
		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));
		if (status != 0) {
			lastError = status;
			return PED_ERROR;
		}

		lastError = 0;
        return PED_OK;
    }

    /**
     * mKeyNo must be 1..100 and is sent as 0..99. The 28-byte frame holds the index, two zero
     * bytes, the length byte and a 24-byte key field.
     */
    public int Ped_WriteMKey(byte mKeyNo, byte[] keyData, int dataLen) {

		
		if ((mKeyNo <= 0) || (mKeyNo > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if (keyData == null) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if (dataLen <= 0) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;			
		}
		
		// 发送帧长度
		int sendLen = 28;
		byte[] sendBuff = new byte[sendLen];

		sendBuff[0] = (byte) (mKeyNo - 1);
		sendBuff[1] = (byte) 0x00;
		sendBuff[2] = (byte) 0x00;
		// Only the low 8 bits of dataLen are sent: 16 becomes 0x10, and 300 becomes 44.
		sendBuff[3] = (byte) dataLen;
		// Arrays.copyOf pads with zeros or truncates to exactly 24 bytes. A 16-byte key is
		// therefore followed by 8 zero bytes, and bytes past 24 are dropped whatever dataLen says.
		System.arraycopy(Arrays.copyOf(keyData, 24), 0, sendBuff, 4, 24);
		
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x03, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);

		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		// The reply must be long enough to hold the four-byte status before it is decoded.
		if (receiveLen < 4) {
			lastError = PED_ERROR;
			return PED_ERROR;			 
		}
			
		int status;

		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));

		// Statuses 0x02, 0x03 and 0x14 map to named codes. Any other nonzero status is kept raw in
		// lastError and reported as PED_ERROR.
		if (status != 0) {
			if (status == 0x02) {
			    lastError = PED_REQUEST_ERROR;
			    return PED_REQUEST_ERROR;
			} else if (status == 0x03) {
				lastError = PED_PARAM_ERROR;
			    return PED_PARAM_ERROR;
			} else if (status == 0x14) {
				lastError = PED_MAINKEYCHECK_ERROR;
			    return PED_MAINKEYCHECK_ERROR;
			} else {
			    lastError = status;
			    return PED_ERROR;				
			}			  			
		}

		lastError = 0;
        return PED_OK;
    }

    /**
     * wKeyNo and destKeyType are range-checked. keyAttr and mKeyNo are only shifted down by one,
     * so a 0 in either reaches the frame as 0xFF. The master key index goes last, at byte 28.
     */
    public int Ped_WriteWKey(byte mKeyNo, byte wKeyNo,
                             byte[] keyData, int dataLen, byte destKeyType, byte keyAttr) {
				
		if ((wKeyNo <= 0) || (wKeyNo > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if (keyData == null) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if (dataLen <= 0) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;			
		}
		
		if ((destKeyType <=0 ) || (destKeyType > 3)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}		

		// 发送帧长度
		int sendLen = 29;
		byte[] sendBuff = new byte[sendLen];

		sendBuff[0] = (byte) (wKeyNo - 1);
		sendBuff[1] = (byte) (keyAttr - 1);
		sendBuff[2] = (byte) (destKeyType - 1);				
		sendBuff[3] = (byte) dataLen;				
		// The key field is padded or truncated to 24 bytes, exactly as in Ped_WriteMKey.
		System.arraycopy(Arrays.copyOf(keyData, 24), 0, sendBuff, 4, 24);
		sendBuff[28] = (byte) (mKeyNo - 1);
		
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x06, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);

		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		if (receiveLen < 4) {
			lastError = PED_ERROR;
			return PED_ERROR;			 
		}
			
		int status;

		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));

		// Adds 0x10 (PED_KEYNOTEXIST_ERROR) and 0x44 (PED_KEYLENMISMATCH_ERROR) to the statuses
		// Ped_WriteMKey maps.
		if (status != 0) {
			if (status == 0x02) {
			    lastError = PED_REQUEST_ERROR;
			    return PED_REQUEST_ERROR;
			} else if (status == 0x03) {
				lastError = PED_PARAM_ERROR;
			    return PED_PARAM_ERROR;
			} else if (status == 0x10) {
				lastError = PED_KEYNOTEXIST_ERROR;
			    return PED_KEYNOTEXIST_ERROR;
			} else if (status == 0x14) {
				lastError = PED_MAINKEYCHECK_ERROR;
			    return PED_MAINKEYCHECK_ERROR;
			} else if (status == 0x44) {
				lastError = PED_KEYLENMISMATCH_ERROR;
			    return PED_KEYLENMISMATCH_ERROR;
			} else {
			    lastError = status;
			    return PED_ERROR;				
			}			  			
		}

		lastError = 0;
        return PED_OK;
    }
    
	/**
	 * Starts PIN entry on the IPosManager and then polls getPedPinResult for the outcome. The
	 * bytes returned to the caller come from dbData filled by that poll, not from the pinData
	 * array handed to Ped_GetPin.
	 */
	public int Ped_GetPin(String maskStr, String pan, byte algoMode, byte[] initData, byte minLen, byte maxLen,
			int timeOutMs, byte keyIndex, byte pinStyle, boolean flag, String title, PINDATA pindata) {
		byte[] pinData=new byte[16];
		spManager.getIPosManager().Ped_GetPin(title, flag, pinKeyboardMode, maskStr, pan, algoMode, initData, pinData, minLen, maxLen, timeOutMs, keyIndex, pinStyle);
		byte[]dbData = new byte[16];
		int result=0;
		// poll until the PIN entry is no longer pending (-99)
		while (true) {
			// The result is read before the 500 ms sleep. Every poll, including the one that ends
			// the loop, therefore costs a further half second.
			result = spManager.getIPosManager().getPedPinResult(dbData);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so the caller can still see it. The loop then ends
				// with the last polled result, which may still be -99.
				Thread.currentThread().interrupt();
				break;
			}
			if (result != -99) {
				break;
			}
		}
		// On success, pinStyle 0x03 takes 16 bytes of dbData; any other style takes 8.
		if (result == 0) {
			if (pinStyle == 0x03) {
				byte[]tempData = new byte[16];
				System.arraycopy(dbData, 0, tempData, 0, 16);
				pindata.setPindata(tempData);
			} else {
				byte[]tempData = new byte[8];
				System.arraycopy(dbData, 0, tempData, 0, 8);
				pindata.setPindata(tempData);
			}
			lastError = 0;
			return 0;
		}		
		// A nonzero result, including -99 after an interrupt, is returned as the manager gave it
		// rather than mapped to a PED_* code.
		lastError = result;
		return result;
	}
	
	/**
	 * A RemoteException is only printed, so the caller gets no sign that the cancel failed.
	 */
	public void Ped_CancelPedPin() {
		try {
			spManager.getIPosManager().cancelPedPin();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

    /**
     * keyNo must be 1..100, macMode 0..3 and macAlgAttr 1..3. initData must be exactly 8 bytes,
     * and it is dereferenced before inData is checked for null. Inputs over 1024 bytes are
     * accepted only for macMode 3 with macAlgAttr 2, and are handed to ECBMac_Cal.
     */
    public int Ped_GetMac(byte macMode, byte[] outData, byte[] inData, int dataLen, byte keyNo,
                          byte macAlgAttr, byte[] initData) {
    	if ((keyNo <= 0) || (keyNo > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
    	
    	if ((macMode < 0) || (macMode > 3)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
    	
    	if ((macAlgAttr <= 0) || (macAlgAttr > 3)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
    	}    	  	
    	
    	if (initData.length != 8) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;    		
    	}
    	
		if (inData == null) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if (dataLen <= 0) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;			
		} 
		
		if (dataLen > 1024) {
			
			if ((macMode == 0x03) && (macAlgAttr == 0x02)) {
				return ECBMac_Cal(keyNo, outData, inData, dataLen, initData);
			} else {
				lastError = PED_PARAM_ERROR;
			    return PED_PARAM_ERROR;
			}			
    	}
		
		// 发送帧长度
		int sendLen = 4 + 9 + dataLen;
		byte[] sendBuff = new byte[sendLen];

		sendBuff[0] = (byte) (keyNo - 1);
		sendBuff[1] = macMode;
		sendBuff[2] = (byte)(macAlgAttr - 1);
		System.arraycopy(initData, 0, sendBuff, 3, 8);
		// The length goes high byte first: 300 is sent as 0x01, 0x2C.
		sendBuff[11] = (byte) (dataLen/0x100);
		sendBuff[12] = (byte) (dataLen%0x100);
    	System.arraycopy(inData, 0, sendBuff, 13, dataLen);
		
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x08, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);

		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		int status;
		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));
		if (status != 0) {
			if (status == 0x02) {
			    lastError = PED_REQUEST_ERROR;
			    return PED_REQUEST_ERROR;
			} else if (status == 0x03) {
				lastError = PED_PARAM_ERROR;
			    return PED_PARAM_ERROR;
			} else if (status == 0x10) {
				lastError = PED_KEYNOTEXIST_ERROR;
			    return PED_KEYNOTEXIST_ERROR;
			} else if (status == 0x15) {
				lastError = PED_WKKEYCHECK_ERROR;
			    return PED_WKKEYCHECK_ERROR;
			} else if (status == 0x44) {
				lastError = PED_KEYLENMISMATCH_ERROR;
			    return PED_KEYLENMISMATCH_ERROR;
			} else {
			    lastError = status;
			    return PED_ERROR;				
			}			  			
		}
		
		// At least 8 bytes must follow the status. Only those 8 are copied, so outData needs room
		// for 8.
		if ((receiveLen - 4) < 8) {
			lastError = PED_ERROR;
			return PED_ERROR;
			
		}
		
		System.arraycopy(receiveBuff, 4, outData, 0, 8);				
		
		lastError = 0;
        return PED_OK;
    }

	// MAC over data too long for one request: XOR all 8-byte blocks locally, then encrypt the hex form twice
	private int ECBMac_Cal(byte keyNo, byte[] outData, byte[] inData, int dataLen, byte[] initData) {
		// Ped_desEncByKey writes 8 bytes into this buffer. It is then XORed and encrypted again in
		// place.
		byte[] encData = new byte[36];
		
		if ((keyNo <= 0) || (keyNo > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if (initData.length != 8) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if (inData == null) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if (dataLen <= 0) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		inData = inData.clone(); // the caller's data stay as they were
		// XORs initData into the first block before folding, as a chained MAC applies an IV.
		for (int i = 0; i < 8; i++) {
			inData[i] ^= initData[i];
		}
		
		// Rounds up to whole blocks: 1030 bytes give 128 full blocks plus 1, so 129.
		int blockCount = dataLen / 8;
		if ((dataLen % 8) != 0) {
			blockCount++;
		}
		
		// Every later block is XORed into the first 8 bytes. Positions at or past dataLen are
		// skipped, so a short final block acts as if zero-padded. For 1030 bytes, block 128 covers
		// offsets 1024..1029, and i = 6 and 7 are left out.
		for (int block = 1; block < blockCount; block++) {
			for (int i = 0; i < 8; i++) {
				if (i + block * 8 < dataLen) {
					inData[i] ^= inData[i + block * 8];
				}
			}
		}
		
		new BytesUtil();
		// Converts the whole folded array to its hex form. Only characters 0..15 are used later:
		// those of folded bytes 0..3 are encrypted, and those of bytes 4..7 are mixed in
		// afterwards.
		byte[] ascData = BytesUtil.bcdBytes2Asc(inData);
		
		// Calls with keyType 1, encFlag 0 and desFlag 2 on the same keyNo. Any nonzero result from
		// that call is passed straight back.
		int result = Ped_desEncByKey((byte) 1, keyNo, (byte) 0, (byte) 2, ascData, encData);
		if (result != 0) {
			lastError = result;
			return result;
		}
		
		// Mixes the second 8 hex characters into the first encryption result before encrypting it
		// again.
		for (int i = 0; i < 8; i++) {
			encData[i] ^= ascData[i + 8];
		}
		
		// The second result overwrites the first 8 bytes of ascData.
		result = Ped_desEncByKey((byte) 1, keyNo, (byte) 0, (byte) 2, encData, ascData);
		if (result != 0) {
			lastError = result;
			return result;
		}
		
		// outData receives the first 8 hex characters of that result, that is, its first 4 bytes
		// in hex form.
		System.arraycopy(BytesUtil.bcdBytes2Asc(ascData), 0, outData, 0, 8);
		
		lastError = 0;
		return PED_OK;
	}

    /**
     * encFlag must be 1..3. Flag 3 sends 16 input bytes and the others send 8, so inData must be
     * at least that long. Only 8 reply bytes are copied back in either case.
     */
    public int Ped_EncryptByTDK(byte keyNo, byte[] inData, byte[] outData, byte encFlag) {
		if ((keyNo <= 0) || (keyNo > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if ((encFlag <= 0) || (encFlag > 3)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
    	}    	  	    	

		// 发送帧长度
		int sendLen = 4 + 16;
		byte[] sendBuff = new byte[sendLen];

		sendBuff[0] = (byte) (keyNo - 1);
		sendBuff[1] = (byte) (encFlag - 1);
		
		int len = 8;
		if (encFlag == 3) {
			len = 16;
		} else {
			len = 8;
		}
		
        sendBuff[2] = (byte) (0x00);
		sendBuff[3] = (byte) (len % 0x100);
    	System.arraycopy(inData, 0, sendBuff, 4, len);
		
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x09, (byte) 0x2F,
				sendBuff, len + 4, receiveBuff, 1000);

		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		int status;
		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));
		if (status != 0) {
			if (status == 0x02) {
			    lastError = PED_REQUEST_ERROR;
			    return PED_REQUEST_ERROR;
			} else if (status == 0x03) {
				lastError = PED_PARAM_ERROR;
			    return PED_PARAM_ERROR;
			} else if (status == 0x04) {
				lastError = PED_REQUESTPKGLEN_ERROR;
			    return PED_REQUESTPKGLEN_ERROR;
			} else if (status == 0x10) {
				lastError = PED_KEYNOTEXIST_ERROR;
			    return PED_KEYNOTEXIST_ERROR;
			} else if (status == 0x15) {
				lastError = PED_WKKEYCHECK_ERROR;
			    return PED_WKKEYCHECK_ERROR;
			} else if (status == 0x44) {
				lastError = PED_KEYLENMISMATCH_ERROR;
			    return PED_KEYLENMISMATCH_ERROR;
			} else {
			    lastError = status;
			    return PED_ERROR;				
			}			  			
		}
		
		if ((receiveLen - 4) < 8) {
			lastError = PED_ERROR;
			return PED_ERROR;
			
		}
		
		System.arraycopy(receiveBuff, 4, outData, 0, 8);				
		
		lastError = 0;
        return PED_OK;
    }

    /**
     * keyData must be 16 bytes and inData exactly 8. The 26-byte frame is the index, the key, the
     * data and finally encFlag - 1, a different order from the other requests.
     */
    public int Ped_EncryptByKey(byte[] inData, byte[] outData, byte mKeyNo, byte[] keyData, byte encFlag) {
		if ((mKeyNo <= 0) || (mKeyNo > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}		
    	
		if (keyData.length != 16) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;    		
    	}
    	
		if (inData.length != 8) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;    		
    	}
		
		if ((encFlag <= 0) || (encFlag > 3)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
    	}    	  	    	

		// 发送帧长度
		int sendLen = 26;
		byte[] sendBuff = new byte[sendLen];

		sendBuff[0] = (byte) (mKeyNo - 1);
		
		System.arraycopy(keyData, 0, sendBuff, 1, 16);
    	System.arraycopy(inData, 0, sendBuff, 17, 8);				
        sendBuff[25] = (byte) (encFlag - 1);        
		
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x10, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);

		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		int status;
		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));
		if (status != 0) {
			if (status == 0x02) {
			    lastError = PED_REQUEST_ERROR;
			    return PED_REQUEST_ERROR;
			} else if (status == 0x03) {
				lastError = PED_PARAM_ERROR;
			    return PED_PARAM_ERROR;			
			} else if (status == 0x10) {
				lastError = PED_KEYNOTEXIST_ERROR;
			    return PED_KEYNOTEXIST_ERROR;
			} else if (status == 0x14) {
				lastError = PED_MAINKEYCHECK_ERROR;
			    return PED_MAINKEYCHECK_ERROR;			
			} else {
			    lastError = status;
			    return PED_ERROR;				
			}			  			
		}
		
		if ((receiveLen - 4) < 8) {
			lastError = PED_ERROR;
			return PED_ERROR;
			
		}
		
		System.arraycopy(receiveBuff, 4, outData, 0, 8);				
		
		lastError = 0;
        return PED_OK;
    }

    /**
     * Sends the same request as Ped_WriteMKey with the same 28-byte layout. Byte 1 is 0x01 and
     * byte 2 is srcKeyId - 1 (srcKeyId 1..110), where Ped_WriteMKey sends two zero bytes.
     */
    public int Ped_WriteEncryptMKey(byte keyNo, byte[] inData, int length, byte srcKeyId) {
		if ((keyNo <= 0) || (keyNo > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}	
		
		if ((srcKeyId <= 0) || (srcKeyId > 110)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}		
    	
		if (inData == null) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if (length <= 0) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;			
		}		
		
		// 发送帧长度
		int sendLen = 28;
		byte[] sendBuff = new byte[sendLen];

		sendBuff[0] = (byte) (keyNo - 1);
		sendBuff[1] = (byte) (0x01);
    	sendBuff[2] = (byte) (srcKeyId - 1);
    	sendBuff[3] = (byte) (length);
    	System.arraycopy(Arrays.copyOf(inData, 24), 0, sendBuff, 4, 24);
		
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x03, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);

		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		if (receiveLen < 4) {
			lastError = PED_ERROR;
			return PED_ERROR;			 
		}
			
		int status;

		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));

		if (status != 0) {
			if (status == 0x02) {
			    lastError = PED_REQUEST_ERROR;
			    return PED_REQUEST_ERROR;
			} else if (status == 0x03) {
				lastError = PED_PARAM_ERROR;
			    return PED_PARAM_ERROR;
			} else if (status == 0x14) {
				lastError = PED_MAINKEYCHECK_ERROR;
			    return PED_MAINKEYCHECK_ERROR;
			} else if (status == 0x10) {
				lastError = PED_KEYNOTEXIST_ERROR;
			    return PED_KEYNOTEXIST_ERROR;
			} else {
			    lastError = status;
			    return PED_ERROR;				
			}			  			
		}

		lastError = 0;
        return PED_OK;
    }

    /**
     * keyType 0..3 is sent unchanged, unlike the key number, which is shifted down by one. Success
     * only means a zero status; no other reply bytes are read.
     */
    public int Ped_CheckKeyStatus(byte keyType, byte keyNo) {
		if ((keyNo <= 0) || (keyNo > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}	
		
		if ((keyType < 0) || (keyType > 0x03)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		// 发送帧长度
		int sendLen = 2;
		byte[] sendBuff = new byte[sendLen];

		sendBuff[0] = keyType;
		sendBuff[1] = (byte) (keyNo - 1);
    	
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x11, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);

		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		if (receiveLen < 4) {
			lastError = PED_ERROR;
			return PED_ERROR;			 
		}
			
		int status;

		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));

		if (status != 0) {
			if (status == 0x02) {
			    lastError = PED_REQUEST_ERROR;
			    return PED_REQUEST_ERROR;
			} else if (status == 0x03) {
				lastError = PED_PARAM_ERROR;
			    return PED_PARAM_ERROR;
			} else if (status == 0x10) {
				lastError = PED_KEYNOTEXIST_ERROR;
			    return PED_KEYNOTEXIST_ERROR;
			} else {
			    lastError = status;
			    return PED_ERROR;				
			}			  			
		}

		lastError = 0;
        return PED_OK;
    }

    /**
     * Unlike the other key calls, any nonzero status is returned through lastError unmapped.
     */
    public int Ped_DeleteAppointKey(byte keyType, byte keyNo) {
		if ((keyNo <= 0) || (keyNo > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}	
		
		if ((keyType < 0) || (keyType > 0x03)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		// 发送帧长度
		int sendLen = 2;
		byte[] sendBuff = new byte[sendLen];

		sendBuff[0] = keyType;
		sendBuff[1] = (byte) (keyNo - 1);
    	
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x12, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);

		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		if (receiveLen < 4) {
			lastError = PED_ERROR;
			return PED_ERROR;			 
		}
			
		int status;

		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));

		if (status != 0) {			
		    lastError = status;
		    return PED_ERROR;								
		}

		lastError = 0;
        return PED_OK;       
    }

    /**
     * Sends the request with a null payload of length 0 and only checks the status.
     */
    public int Ped_formatKeyArea() {
		
		// 发送帧长度
		int sendLen = 0;
		byte[] sendBuff = null;
    	
		int receiveLen;
		byte[] receiveBuff = new byte[100];		

		receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x13, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);

		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		if (receiveLen < 4) {
			lastError = PED_ERROR;
			return PED_ERROR;			 
		}
			
		int status;

		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));

		if (status != 0) {			
		    lastError = status;
		    return PED_ERROR;								
		}

		lastError = 0;
        return PED_OK;   
    }

    /**
     * Processes one 8-byte block: inData is read for 8 bytes and outData receives 8. encFlag 0 or
     * 1 is sent as is, and desFlag 1 or 2 is shifted down to 0 or 1. ECBMac_Cal relies on this
     * call.
     */
    public int Ped_desEncByKey(byte keyType, byte keyNo, byte encFlag, byte desFlag, byte[] inData, byte[] outData) {
		if ((keyNo <= 0) || (keyNo > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if ((keyType < 0) || (keyType > 0x03)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if ((encFlag != 0x00) && (encFlag != 0x01)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if ((desFlag != 0x01) && (desFlag != 0x02)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		// 发送帧长度
		int sendLen = 12;
		byte[] sendBuff = new byte[sendLen];

		sendBuff[0] = keyType;
		sendBuff[1] = (byte) (keyNo - 1);
    	sendBuff[2] = encFlag;
    	sendBuff[3] = (byte)(desFlag - 1);
    	System.arraycopy(inData, 0, sendBuff, 4, 8);
		
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x14, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);

		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		int status;
		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));
		if (status != 0) {
			if (status == 0x02) {
			    lastError = PED_REQUEST_ERROR;
			    return PED_REQUEST_ERROR;
			} else if (status == 0x03) {
				lastError = PED_PARAM_ERROR;
			    return PED_PARAM_ERROR;
			} else if (status == 0x10) {
				lastError = PED_KEYNOTEXIST_ERROR;
			    return PED_KEYNOTEXIST_ERROR;
			} else if (status == 0x44) {
				lastError = PED_KEYLENMISMATCH_ERROR;
			    return PED_KEYLENMISMATCH_ERROR;
			} else {
			    lastError = status;
			    return PED_ERROR;				
			}			  			
		}
		
		if ((receiveLen - 4) < 8) {
			lastError = PED_ERROR;
			return PED_ERROR;
			
		}
		
		System.arraycopy(receiveBuff, 4, outData, 0, 8);				
		
		lastError = 0;
        return PED_OK;
    }
   
    /**
     * Builds an ordering of the digits 0..9 from batches of 20 bytes taken from
     * LocalSys.localSys_GetRandom. Each byte yields one digit, and only the first occurrence of
     * each digit is kept. Batches repeat until all ten digits are in place. If the local source
     * fails, a SecureRandom fallback produces the ordering instead.
     */
    private int[] randomDigitOrder() {
    	int[] pinNum = new int[10];

		int numCount = 0;
        byte[] Data = new byte[20];   

        boolean exit = false;
        
        int num;
		
        LocalSys localSys = new LocalSys();
		
		while (true) {
			
			int result = localSys.localSys_GetRandom(Data, 20);
            
			if (result != 0) {
				
				//随机数生成失败，调用Random生成

				int i, j;
		        Random rand = new SecureRandom();
		        int [] rands= new int[10];
		        boolean isNew = false;
		        // rands starts as all zeros, so a zero draw is taken once by leaving rands[i] at
		        // 0. The duplicate scan then finds that zero, and retry = false ends the loop
		        // without storing anything.
		        boolean canBeZero = true; //0只允许生成一次
		        for(i=0; i<10; i++){
		            boolean retry = true;
		            while (retry) {
		                int candidate = rand.nextInt(10);
		                if (candidate == 0 && canBeZero) {
		                    // 数组初始值为0，此位保留0
		                    canBeZero = false;
		                    retry = false;
		                }

		                // Any draw already present, including 0 after its one use, sets isNew to
		                // false and is drawn again.
		                for(j=0; j<rands.length; j++){
		                    if (candidate == rands[j]) {
		                        isNew = false;
		                        break;
		                    }
		                    isNew = true;
		                }
		                if (isNew) {
		                    rands[i] = candidate;
		                    break;
		                }
		            }
		        }
		        
		        
		        return rands;
			}
			
	        for(int i = 0; i < 20; i ++)  
	        {
			    // The low five bits are reduced modulo 10: a byte 0x37 gives 0x17, which is 23,
			    // which gives digit 3.
			    num = (Data[i] & 0x1F) % 10;
		        
				if (numCount != 0) {
					int j;
					for (j = 0; j < numCount; j++) {
						if (pinNum[j] == num) {
							break;
						}
					}
					
					// The count is checked only when a further byte is examined. If the tenth
					// digit arrives on the last of the 20 bytes, one more batch is fetched just to
					// reach this exit.
					if (numCount == 10) {
						exit = true;
						break;
					}
					
				    // j reaching numCount means the scan found no earlier copy of the digit.
				    if (j == numCount) {
				    	pinNum[numCount++] = num;
				    }
				}
				else {
					pinNum[numCount++] = num;
				}        	        
	        }
	        
	        if (exit) {
	        	break;
	        }
	        
		} 
		
		return pinNum;
    }
    
	/**
	 * Stays null until loadSafeKeyboard runs. While it is null, getPin uses the typed digits as
	 * they are.
	 */
	private List safeKeys=null;
	/**
	 * Every key image is 150 by 60 pixels, with text size 42.
	 */
	private static int keyWidth = 150;
	private static int keyHeight = 60;
	private static int keyTextSize = 42;
	
	/**
	 * Entry i of safeKeys pairs position i with the shuffled digit numbers[i]. The bitmaps are
	 * built in the same order, so keys[i] shows the digit for position i. The callback receives
	 * all ten synchronously on the calling thread.
	 */
	public void loadSafeKeyboard(final OnLoadSafeKeyboardCallback callback) {
		safeKeys=new ArrayList();
		int[] numbers=randomDigitOrder();
		for (int i = 0; i < 10; i++) {
			final int digit = i;
			safeKeys.add(new CodeHolder(this, Integer.valueOf(digit), Integer.toString(numbers[digit])));
		}
		int keyNum=0;
		Bitmap[] keys = new Bitmap[10];
		for (final Object key : safeKeys) {
			Bitmap b = Bitmap.createBitmap((int) keyWidth , (int) keyHeight ,Bitmap.Config.ARGB_8888);
			// 创建画布，其它就可以基于canvas，作图了
			Canvas canvas = new Canvas(b);
			// 绘制背景
			canvas.drawColor(Color.WHITE);
			Paint p = new Paint();  
			p.setAntiAlias(true);
			p.setTextSize(keyTextSize);
			p.setColor(Color.BLACK);
			FontMetricsInt fmi = p.getFontMetricsInt(); 
			// Centers the text vertically from the font metrics. With, say, top -40 and bottom 10,
			// the baseline is (60 - 10 + 40) / 2 = 45.
			int baseline = (keyHeight - fmi.bottom - fmi.top) / 2; 			
			// The x position is a fixed 65 pixels rather than measured from the text width.
			canvas.drawText(((CodeHolder)key).code,keyWidth/2-10, baseline, p);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			keys[keyNum++]=b;
		}
		callback.onSuccess(keys);
	}

    /**
     * keivalue holds one pressed position per character. When the safe keyboard is loaded, each
     * position is replaced by its shuffled digit. encFlag 2 sends just the digits; encFlag 0 or 1
     * sends them padded to 16 together with the 16-byte pinKeyData and reads back the PIN block.
     */
    public int getPin(String keivalue, byte encFlag, byte[] pinKeyData, byte iIndex0, byte PinStyle, PINDATA pindata)
    {
		if ((iIndex0 <= 0) || (iIndex0 > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if ((PinStyle <= 0) || (PinStyle > 0x03)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}	
		
		if ((encFlag < 0) || (encFlag > 0x02)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}

		if (pinKeyData.length != 16) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;    		
    	}

		String keyvalue="";
		if(safeKeys!=null) {
			for (int i = 0; i < keivalue.length(); i++) {
				// Each character must be a digit from 0 to 9, or parseInt or get throws. With
				// numbers[3] = 7 and numbers[1] = 0, input "31" becomes "70".
				String k = keivalue.substring(i, i + 1);
				CodeHolder ch = (CodeHolder) safeKeys.get(Integer.parseInt(k));
				keyvalue += ch.getCode();
			}
		}else{
			keyvalue=keivalue;
		}

    	if (encFlag == 0x02)
    	{
    		//TDK
			// 发送帧长度
			int sendLen = keyvalue.length() + 1;
			byte[] sendBuff = new byte[sendLen];

			sendBuff[0] = (byte) keyvalue.length();
			System.arraycopy(keyvalue.getBytes(), 0, sendBuff, 1, keyvalue.length());
			
			int receiveLen;
			byte[] receiveBuff = new byte[256];		

			receiveLen = spComm.packetComm((byte) 0xA4, (byte) 0x01, (byte) 0x2F,
					sendBuff, sendLen, receiveBuff, 1000);

			if (receiveLen < 0) {
				lastError = receiveLen;
				return PED_ERROR;
			}

			int status;
			status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));
			if (status != 0) {
				if (status == 0x02) {
				    lastError = PED_REQUEST_ERROR;
				    return PED_REQUEST_ERROR;
				} else if (status == 0x03) {
					lastError = PED_PARAM_ERROR;
				    return PED_PARAM_ERROR;
				} else if (status == 0x10) {
					lastError = PED_KEYNOTEXIST_ERROR;
				    return PED_KEYNOTEXIST_ERROR;
				} else if (status == 0x15) {
					lastError = PED_WKKEYCHECK_ERROR;
				    return PED_WKKEYCHECK_ERROR;
				} else if (status == 0x44) {
					lastError = PED_KEYLENMISMATCH_ERROR;
				    return PED_KEYLENMISMATCH_ERROR;
				} else {
				    lastError = status;
				    return PED_ERROR;				
				}			  			
			}
							
			lastError = 0;
	        return PED_OK;
    	}
    	else 
    	{
    		//main key
    		
    		StringBuilder sbTemp = new  StringBuilder(keyvalue);
    		
    		StringBuilder sb = new  StringBuilder();
    		// Pads with '0' characters up to 16: "1234" becomes "1234000000000000". A value of 16
    		// or more characters gets no padding, and only its first 16 bytes are copied.
    		for(int i=0; i<(16-keyvalue.length()); i++)
    		{
    			sb.append("0");
    		}
    		
			String paddedValue=sbTemp.append(sb.toString()).toString();
			
			
			// 发送帧长度
			int sendLen = 4+16+16;
			byte[] sendBuff = new byte[sendLen];

			// The 36-byte frame is the key index - 1, the real digit count, 16 padded digits,
			// encFlag, 16 bytes of pinKeyData and PinStyle - 1.
			sendBuff[0] = (byte) (iIndex0 -1);
			sendBuff[1] = (byte)keyvalue.length();
			System.arraycopy(paddedValue.getBytes(), 0, sendBuff, 2, 16);
			sendBuff[18] = (byte) encFlag;
			System.arraycopy(pinKeyData, 0, sendBuff, 19, 16);
			sendBuff[35] = (byte) (PinStyle -1);			
			
			int receiveLen;
			byte[] receiveBuff = new byte[256];		

			receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x07, (byte) 0x2F,
					sendBuff, sendLen, receiveBuff, 1000);

			if (receiveLen < 0) {
				lastError = receiveLen;
				return PED_ERROR;
			}

			if (receiveLen < 4) {
				lastError = PED_ERROR;
				return PED_ERROR;			 
			}
				
			int status;

			status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));

			if (status != 0) {
				if (status == 0x02) {
				    lastError = PED_REQUEST_ERROR;
				    return PED_REQUEST_ERROR;
				} else if (status == 0x03) {
					lastError = PED_PARAM_ERROR;
				    return PED_PARAM_ERROR;
				} else if (status == 0x10) {
					lastError = PED_KEYNOTEXIST_ERROR;
				    return PED_KEYNOTEXIST_ERROR;
				} else if (status == 0x15) {
					lastError = PED_WKKEYCHECK_ERROR;
				    return PED_WKKEYCHECK_ERROR;
				} else if (status == 0x44) {
					lastError = PED_KEYLENMISMATCH_ERROR;
				    return PED_KEYLENMISMATCH_ERROR;
				} else {
				    lastError = status;
				    return PED_ERROR;				
				}			  			
			}
							
    		// PinStyle 0x03 returns a 16-byte block and the other styles return 8 bytes, both read
    		// right after the status.
    		if(PinStyle== 0x03)
    		{
			   byte[] pinData = new byte[16];
			   System.arraycopy(receiveBuff, 4, pinData, 0, 16);
			   pindata.setPindata(pinData);			   
    		}
    		else
    		{
 			   byte[] pinData = new byte[8];
 			   System.arraycopy(receiveBuff, 4, pinData, 0, 8);
 			   pindata.setPindata(pinData);				
    		}		
		
			lastError = 0;
	        return PED_OK;    		
    	}

    }
    
    /**
     * Returns "0000" followed by the 12 characters before the last one. "1234567890123456" gives
     * "0000456789012345". An account shorter than 13 characters makes substring throw.
     */
    public byte[] getPanDataFromAccount(String account) {
    	StringBuilder addString=new StringBuilder();
    	String panData = new StringBuilder(addString.append("0000").toString()).append(account.substring(account.length()-13,account.length()-1)).toString();
    	return panData.getBytes();
    }
        
    /**
     * The frame is a 6-byte header, IvLoc_Len IV bytes, a two-byte high-first length and the data.
     * An 8-byte IV with 16 data bytes gives 32 bytes. The reply carries the status, a two-byte
     * length and that many result bytes.
     */
    public int Ped_EncByKey(byte SrcKeyType, byte SrcKeyIndex, byte DstKeyType, byte EncType, byte IvLoc, int IvLoc_Len, 
			byte[] IV, int DataToEncLen, byte[] DataToEnc, byte[] pEncryptedData)
    {	
		if ((SrcKeyIndex <= 0) || (SrcKeyIndex > 100)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if ((SrcKeyType <= 0) || (SrcKeyType > 0x05)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}	
		
		if ((DstKeyType != 0x00) && (DstKeyType != 0x01)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if ((EncType <=0 ) || (EncType > 0x04)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if ((IvLoc != 0x00) && (IvLoc != 0x01)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if ((IvLoc_Len != 0x00) && (IvLoc_Len != 0x08) && (IvLoc_Len != 0x10)) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		int sendLen = 0;
				
		if (DataToEnc == null) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;
		}
		
		if (DataToEncLen <= 0) {
			lastError = PED_PARAM_ERROR;
			return PED_PARAM_ERROR;			
		}
		
		sendLen = 6+IvLoc_Len+2+DataToEncLen;
		byte[] sendBuff = new byte[sendLen];

		sendBuff[0] = (byte) (SrcKeyType - 1);
		sendBuff[1] = (byte) (SrcKeyIndex -1);
		sendBuff[2] = (byte) DstKeyType;
		sendBuff[3] = (byte) (EncType -1);
		sendBuff[4] = (byte) IvLoc;
		sendBuff[5] = (byte) IvLoc_Len;
		// IV is read only when IvLoc_Len is 8 or 16, so it may be null when the length is 0.
		if (IvLoc_Len > 0)
			System.arraycopy(IV, 0, sendBuff, 6, IvLoc_Len);
		sendBuff[6 + IvLoc_Len] = (byte) (DataToEncLen/0x100);
	    sendBuff[6 + IvLoc_Len + 1] = (byte) (DataToEncLen % 0x100);   	    	
    	System.arraycopy(DataToEnc, 0, sendBuff, 6 + IvLoc_Len + 2, DataToEncLen);
		
		int receiveLen;
		byte[] receiveBuff = new byte[256];		

		receiveLen = spComm.packetComm((byte) 0xA3, (byte) 0x16, (byte) 0x2F,
				sendBuff, sendLen, receiveBuff, 1000);
		
		if (receiveLen < 0) {
			lastError = receiveLen;
			return PED_ERROR;
		}

		int status;
		status = BytesUtil.bytes2Int(BytesUtil.subBytes(receiveBuff, 0, 4));
		if (status != 0) {
			if (status == 0x02) {
			    lastError = PED_REQUEST_ERROR;
			    return PED_REQUEST_ERROR;
			} else if (status == 0x03) {
				lastError = PED_PARAM_ERROR;
			    return PED_PARAM_ERROR;
			} else if (status == 0x10) {
				lastError = PED_KEYNOTEXIST_ERROR;
			    return PED_KEYNOTEXIST_ERROR;
			} else if (status == 0x44) {
				lastError = PED_KEYLENMISMATCH_ERROR;
			    return PED_KEYLENMISMATCH_ERROR;
			} else {
			    lastError = status;
			    return PED_ERROR;				
			}			  			
		}
		
		// The reply length comes from bytes 4 and 5. It must not exceed the bytes actually
		// received after them, and pEncryptedData must have room for that many bytes.
		short returnLen = BytesUtil.bytes2Short(BytesUtil.subBytes(receiveBuff, 4, 2));
		
		if ((receiveLen - 6) < returnLen) {
			lastError = PED_ERROR;
			return PED_ERROR;
			
		}
		
		System.arraycopy(receiveBuff, 6, pEncryptedData, 0, returnLen);				
		
		lastError = 0;
        return PED_OK;
    }
}
