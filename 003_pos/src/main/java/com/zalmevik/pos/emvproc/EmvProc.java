/*
 * Runs an EMV card transaction as a chain of steps on a background thread of its own, working
 * through the EmvL2 kernel. Public entry methods and the on...Resp callbacks post numbered
 * messages to the handler. The step methods each call the kernel, then either post the next
 * message or hand control to the EmvListener (choose app, confirm card, PIN, certificate, risk,
 * online, finish, error) and wait for the matching on...Resp call. Contact and contactless paths
 * share the singleton's transData, listener, startAppData, procType and logType fields, so one
 * flow has to end before the next starts. The class also parses issuer field 55, decodes card log
 * records from a tag-length format list, and loads AID and CAPK parameters from TLV buffers.
 */
package com.zalmevik.pos.emvproc;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zalmevik.pos.emv.AidInfo;
import com.zalmevik.pos.emv.CandidateAppInfo;
import com.zalmevik.pos.emv.EmvCapk;
import com.zalmevik.pos.emv.EmvL2;
import com.zalmevik.pos.emv.StartAppData;
import com.zalmevik.pos.emv.TerminalFixData;
import com.zalmevik.pos.util.ByteBits;
import com.zalmevik.pos.util.BytesArray;
import com.zalmevik.pos.util.BytesUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 业务逻辑,主要是流程控制处理
 */
public class EmvProc {

    String TAG = getClass().getSimpleName();

	/**
	 * Created on the first getInstance call and reused afterwards, so every flow shares the fields
	 * below.
	 */
	private static EmvProc instance;

	/**
	 * Filled by initEmvData from transData, then passed to the kernel by getProcOption and
	 * clss_preProcess. A flow started without initEmvData sees the values left by the previous
	 * one.
	 */
	StartAppData startAppData = new StartAppData();
    EmvL2 emvL2 = EmvL2.getInstance();
    /**
     * The handler is bound to the looper of a dedicated HandlerThread. Every posted step therefore
     * runs one at a time on that thread, never on the caller's thread.
     */
    private EmvProc() {
    	mHandlerThread = new HandlerThread("");
    	mHandlerThread.start();
    	Log.d(TAG, "");
    	handler = new EmvProcHandler(this, mHandlerThread.getLooper());
	} 

    public static EmvProc getInstance() {
    	if (instance == null) {
    		instance = new EmvProc();
    	}
    	return instance;
    }

    /**
     * Set only by emvNormalProcess. Later steps and onConfirmCardNoResp, onSetTLVResp and
     * onlineFollow read it, so a normal flow must have been started first.
     */
    TransData transData;
    /**
     * Replaced by each entry method; every prompt, error and final result of the current flow goes
     * here.
     */
    EmvListener listener;
    private HandlerThread mHandlerThread;
    Handler handler;
    // PIN try count reported for online PIN entry
    int pinTryCount = 3;
    /**
     * Returns at once. The work starts when the handler thread takes step 0.
     */
    public void emvNormalProcess(TransData ptrans, EmvListener pListener) {
    	Log.d("TAG", ptrans.toString());
    	transData = ptrans;
    	listener = pListener;
    	
    	procType = PROC_NORMAL;
    	// Cleared because log reading only happens in the simple flow, where getTransLog or
    	// getECBalance set logType.
    	logType = -1;
    	Message msg = Message.obtain(handler);
    	msg.what = 0;
    	msg.sendToTarget();
    }
    
    /**
     * callback to selApp
     * @param index
     */
    public void onSelAppResp(int index) {
    	// The index refers to the list last shown through onSelApp; toAppNameList keeps kernel
    	// order so the positions match. Step 2 is also what createList posts when it selects
    	// automatically, and finalSelect reads arg1 as the AID number.
    	Log.d(TAG, "" + index);
		Message msg = Message.obtain(handler);
		msg.what = 2;
		msg.arg1 = index;
		msg.sendToTarget();    	
    }
    
    /**
     * callback to confirm cardno
     * @param isOk
     */
    public void onConfirmCardNoResp(boolean isOk) {
    	Log.d(TAG, "onConfirmCardNoResp:isOk=" + isOk);
    	// A rejected card number ends the flow without any error callback.
    	if (!isOk) {
    		return;
    	}
    	// In the simple flow the card number is the last step.
    	if (transData.getTransFlow() == PROC_SIMPLE) {
    		return;
    	}
		Message msg = Message.obtain(handler);
		msg.what = 5;
		msg.sendToTarget();    	
    }
    
    /**
     * callback to input pin
     * @param ret
     * @param data
     */
    public void onInputPinResp(int ret, byte[] data) {
    	Log.d(TAG, "onInputPinResp:cmd=" + ret);
		Message msg = Message.obtain(handler);
		msg.what = 7;
		// arg1 = 1 marks a reply to a prompt, while processRestrict posts the first verification
		// call with arg1 = 0. arg2 carries the listener's result code.
		msg.arg1 = 1;
		msg.arg2 = ret;
		Bundle b = new Bundle();
		// A null PIN block becomes an empty array, so cardholderVerify always finds a "data" entry
		// in the bundle.
		if (data != null) {
			b.putByteArray("data", data);
		} else {
			b.putByteArray("data", new byte[0]);
		}
		msg.setData(b);
		msg.sendToTarget();    			
    }
    
    /**
     * callback to input idcertno
     * @param ret
     */
    public void onCertVerifyResp(int ret) {
    	Log.d(TAG, "onCertVerifyResp:result=" + ret);
		Message msg = Message.obtain(handler);
		msg.what = 7;
		msg.arg1 = 1;
		msg.arg2 = ret;
		// No PIN block applies here, so the same step 7 is sent with empty data and only the
		// result code in arg2.
		Bundle b = new Bundle();
		b.putByteArray("data", new byte[0]);
		msg.setData(b);
		msg.sendToTarget(); 
    }
    
    /**
     * callback to riskmanage
     * @param isBlackCard
     */
    public void onRiskManageResp(boolean isBlackCard) {
    	Log.d(TAG, "onRiskManageResp:isBlackCard=" + isBlackCard);
		Message msg = Message.obtain(handler);
		msg.what = 8;
		// riskManage turns arg1 back into the boolean it passes to terminalRiskManage.
		msg.arg1 = isBlackCard?1:0;
		msg.sendToTarget();  
    }
    
    /**
     * callback to online process
     * @param retCode
     * @param bundle
     */
    public void onlineProcResp(int retCode, Bundle bundle) {
    	Log.d(TAG, "onlineProcResp:retCode=" + retCode);
		Message msg = Message.obtain(handler);
		msg.what = 10;
		msg.arg1 = retCode;
		// onlineFollow reads KEY_RESP_CODE, KEY_AUTH_CODE and KEY_FIELD55 from this bundle.
		msg.setData(bundle);
		msg.sendToTarget();    		
    }
    
    /**
     * Resumes the flow after listener.onSetTLV: input type 0 (contact) goes on to step 3 and input
     * type 1 (contactless) to step 24.
     */
    public void onSetTLVResp() {
		Message msg = Message.obtain(handler);
		int inputType = transData.getInputType();
    	if (inputType == 0) {
    		msg.what = 3;
    	} else if (inputType == 1) {
    		msg.what = 24;
    	}
    	msg.sendToTarget();
    }

    /**
     * Names are built in the kernel's list order, so a position in the returned list is the index
     * the kernel expects back. The name bytes are decoded with the platform default charset.
     */
    private static ArrayList toAppNameList(ArrayList cl_list) {
    	ArrayList<String> list = new ArrayList<String>();
    	for (int i = 0; i < cl_list.size(); i++) {
			list.add(i, new String(((CandidateAppInfo) cl_list.get(i)).getAppName()));
    	}
    	return list;
    }
	    
	/**
	 * Returns "" when the kernel lookup fails or the value is not exactly 6 bytes. For example,
	 * bytes 00 00 00 01 23 45 give the BCD digits "000000012345", which then go through
	 * TransUtils.cent2yun.
	 */
	final String getQBalance() {
		Log.d(TAG, "getTransQBalance");
		String balance="";
		BytesArray data = new BytesArray();
		int ret;
		ret = emvL2.getTLVData(40797, data);
		if ((ret != 0) || (data.getData().length != 6)) {
			return "";
		}
		balance = new String(BytesUtil.bcdBytes2Asc(data.getData()));
		balance = TransUtils.cent2yun(balance);
		return balance;
	}

	/**
	 * Walks the issuer response as a flat TLV list. Tags 71 and 72 are kept whole as scripts, 89
	 * as the authorisation code (at most 6 bytes) and 91 as issuer authentication data (at most 16
	 * bytes); any other tag is skipped. Returns null as soon as a tag, length or value would run
	 * past dataLen.
	 */
	private EmvAuthData parseField55(byte[] data, int dataLen) {
		// find 71,72,89,91
		Log.d(TAG, "");
		int offset = 0;
		int len = 0;
		int tag = 0;
		byte[] script = new byte[0];
		EmvAuthData r55 = new EmvAuthData();
		while(offset < dataLen) {
			// Low five bits all set in the first byte means a two-byte tag, so 9F 36 becomes
			// 0x9F36.
			if( ((data[offset] & 0xFF) & 0x1F) == 0x1F ) {
				// 双字节
				if (offset + 1 >= dataLen) {
					return null;
				}
				tag = ((data[offset] & 0xFF) << 8) + (data[offset+1] & 0xFF) ;
				offset += 2;
			} else {
				tag = data[offset++] & 0xFF;
			}
			if (offset >= dataLen) {
				return null;
			}
			// A length byte above 0x7F is taken as a one-byte extended length, so 81 A0 gives 160.
			if((data[offset] & 0xFF) > 0x7F) {
				// 长度字段 >127
				if (offset + 1 >= dataLen) {
					return null;
				}
				len = data[offset+1] & 0xFF;
				offset += 2;
			} else {
				len = data[offset++] & 0xFF;
			}
			// This check keeps every subBytes call below inside the buffer.
			if (len > dataLen - offset) {
				return null;
			}

			Log.d(TAG, "tag=" + tag + ",len=" + len);
			switch(tag & 0xFFFF) {
			case 0x71:
			case 0x72:
				if(len <= 0) break;
				byte[] temp = BytesUtil.subBytes(data, offset, len);
				// The template is rebuilt with its own tag before being appended. When there are
				// several scripts, the kernel receives them as one buffer, in the order they
				// arrived.
				temp = emvL2.makeTLV(new byte[]{(byte) tag}, temp);
				script = BytesUtil.mergeBytes(script, temp);
				r55.setScript(script);
				break;
			case 0x89:
			{
				int templen = len;
				if(templen > 6) {
					templen = 6;
				}
				if(templen > 0) {
					r55.setAutCode(BytesUtil.subBytes(data, offset, templen));
				} else {
					r55.setAutCode(new byte[0]);
				}
			}
			break;
			case 0x91:
			{
				int templen = len;
				if(templen > 16) {
					templen = 16;
				}
				if(templen > 0) {
					r55.setIAuthData(BytesUtil.subBytes(data, offset, templen));
				} else {
					r55.setIAuthData(new byte[0]);
				}
			}
			break;
			}
			// Advances past the value for every tag, including ones that were ignored, so the walk
			// stays aligned.
			offset += len;
		}

		if(offset != dataLen) {
			return null;
		}
		Log.d(TAG, r55.toString());
		return r55;
	}

	/**
	 * Wipes the kernel's stored transaction log and returns the kernel's result code.
	 */
	public int clearKernelTransLog(){
		Log.d(TAG, "clearKernelTransLog");
		int ret ;
		ret=emvL2.clearKernelLog();
		return ret;
	}
    /**
     * PROC_NORMAL and PROC_SIMPLE are the values assigned to procType. PROC_SIMPLE and PROC_QPBOC
     * are also compared with transData.getTransFlow().
     */
    public static int PROC_NORMAL = 0;
	public static int PROC_SIMPLE = 1;
	public static int PROC_QPBOC = 2;
    /**
     * Passed to startAppSelection. When it holds 1 (PROC_SIMPLE), finalSelect and clss_finalSelect
     * divert to reading the log or the balance instead of continuing the payment.
     */
    int procType = PROC_NORMAL;
    // 0: transaction log, 1: load log, 2: EC balance
    int logType = 2;

    /**
     * Starts a balance-only flow. Card type 0 posts step 1 and card type 1 posts step 22, the same
     * steps initEmvData and clss_preProcess post for app selection. Unlike emvNormalProcess it
     * neither sets transData nor runs initEmvData. Any other card type is reported as -8020.
     */
    public void getECBalance(int cardType, EmvListener ptrans) {
		Log.d(TAG, "getECBalance");
    	procType = PROC_SIMPLE;
    	logType = 2;
    	listener = ptrans;

    	if (cardType == 0) {
        	Message msg = Message.obtain(handler);
        	msg.what = 1;
        	msg.sendToTarget();
    	} else if (cardType == 1) {
    		Message msg = Message.obtain(handler);
        	msg.what = 22;
        	msg.sendToTarget();
    	} else {
    		listener.onErrorCode(-8020);
    	}
    }

	/**
	 * Keys for the bundle given to onTransFinish. The KEY_RESP_CODE, KEY_AUTH_CODE and KEY_FIELD55
	 * keys are also read from the bundle passed to onlineProcResp.
	 */
	public static String KEY_EC_BALANCE = "key_ec_blance";
	public static String KEY_AUTH_CODE = "key_auth_code";
	public static String KEY_RESP_CODE = "key_resp_code";
	public static String KEY_FIELD55 = "key_resp_field55";
	public static String KEY_SCRIPT_RESULT = "key_script_result";
	public static String KEY_EMV_TRANSLOG = "key_emv_translog";
	public static String KEY_STATUS = "key_status";

  	/**
  	 * Stored under KEY_STATUS so the listener can tell which path produced the finish: contact or
  	 * contactless, offline or online, balance, or log.
  	 */
  	public static String STATUS_IC_OFFLINE = "status_ic_offline";
	public static String STATUS_IC_ONLINE = "status_ic_online";
	public static String STATUS_CL_OFFLINE = "status_cl_offline";
	public static String STATUS_CL_ONLINE = "status_cl_online";
	public static String STATUS_EC_BALANCE = "status_ec_balance";
	public static String STATUS_TRANS_LOG = "status_trans_log";
	public static String STATUS_LOAD_LOG = "status_load_log";
	/**
	 * Works like getECBalance but uses the caller's log type. readTransLog treats 0 as the
	 * transaction log and 1 as the load log.
	 */
	public void getTransLog(int cardType, int aLogType, EmvListener ptrans) {
		Log.d(TAG, "getTransLog:cardType=" + cardType + ",aLogType=" + aLogType);
		procType = PROC_SIMPLE;
		this.logType = aLogType;
		listener = ptrans;
    	
    	if (cardType == 0) {
        	Message msg = Message.obtain(handler);
        	msg.what = 1;
        	msg.sendToTarget();
    	} else if (cardType == 1) {
    		Message msg = Message.obtain(handler);
        	msg.what = 22;
        	msg.sendToTarget();
    	} else {
    		listener.onErrorCode(-8020);
    	}
    }
	
    /**
     * A load log record has a fixed 14-byte header: two single bytes, then two 6-byte BCD amounts
     * (before and after). The remaining bytes are located through the card's format list. Records
     * shorter than 14 bytes produce an empty map.
     */
    private HashMap parseLoadLogRecord(byte[] tags, byte[] data) {
		// fixed header: two 1-byte fields, amount before[6], amount after[6];
		// the rest is laid out by the log format tags
		HashMap row = new HashMap();
		if (data == null || data.length < 14) {
			return row;
		}
		byte[] temp;
		temp = BytesUtil.subBytes(data, 0, 1);	row.put("", BytesUtil.bytes2HexString(temp));
		temp = BytesUtil.subBytes(data, 1, 1);	row.put("", BytesUtil.bytes2HexString(temp));		

		// The first amount sits at offset 2 and the second at offset 8. Tag lookups search the
		// bytes from offset 14 onward.
		int offset = 2;
		int datalen = 6;
		temp = BytesUtil.subBytes(data, offset, datalen);
		String amt = new String(BytesUtil.bcdBytes2Asc(temp));
		amt = TransUtils.cent2yun(amt);
		row.put("AMT_BEFORE", amt);
		offset += datalen;
		
		temp = BytesUtil.subBytes(data, offset, datalen);
		amt = new String(BytesUtil.bcdBytes2Asc(temp));
		amt = TransUtils.cent2yun(amt);
		row.put("AMT_AFTER", amt);
				
		offset+=datalen;
		BytesArray outData = new BytesArray();
		temp = BytesUtil.subBytes(data, offset, data.length-offset);
		// outData is reused for every lookup, but it is only read after a positive length, so a
		// stale value from an earlier tag is never stored.
		int outlen = findTagValue(tags, temp, 0x9F36, outData);
		if (outlen > 0) {
			row.put("", BytesUtil.bytes2HexString(outData.getData()));
		}
		outlen = findTagValue(tags, temp, 0x9F1A, outData);
		if (outlen > 0) {
			row.put("", BytesUtil.bytes2HexString(outData.getData()));
		}			
		outlen = findTagValue(tags, temp, 0x9A, outData);
		if (outlen > 0) {
			String temp_date = BytesUtil.bytes2HexString(outData.getData());
			temp_date = reformatDate(temp_date);
			row.put("", temp_date);
		}		
		outlen = findTagValue(tags, temp, 0x9F21, outData);
		if (outlen > 0) {
			String temp_time = BytesUtil.bytes2HexString(outData.getData());
			temp_time = reformatTime(temp_time);
			row.put("", temp_time);
		}
		outlen = findTagValue(tags, temp, 0x9F4E, outData);
		if (outlen > 0) {
			byte[] outdata = outData.getData();
			// If the charset name is rejected, the stack trace is printed and this field is simply
			// left out of the row.
			try {
				String s = new String(outdata, "");
				row.put("", s);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return row;
	}	

	/**
	 * Unlike the load log, a transaction log record has no fixed header. Every field, including
	 * the two BCD amounts, is located through the format list.
	 */
	final HashMap parseTransLogRecord(byte[] tags, byte[] record) {
		HashMap row = new HashMap();
		BytesArray outData = new BytesArray();
		int outlen;
		byte[] temp;
		outlen = findTagValue(tags, record, 0x9F02, outData);
		if (outlen > 0) {
			temp = outData.getData();
			String amt = new String(BytesUtil.bcdBytes2Asc(temp));
			amt = TransUtils.cent2yun(amt);
			row.put("", amt);
		}
		outlen = findTagValue(tags, record, 0x9F03, outData);
		if (outlen > 0) {
			temp = outData.getData();
			String amt = new String(BytesUtil.bcdBytes2Asc(temp));
			amt = TransUtils.cent2yun(amt);
			row.put("", amt);
		}
		outlen = findTagValue(tags, record, 0x9F36, outData);
		if (outlen > 0) {
			row.put("", BytesUtil.bytes2HexString(outData.getData()));
		}
		outlen = findTagValue(tags, record, 0x9C, outData);
		if (outlen > 0) {
			row.put("", BytesUtil.bytes2HexString(outData.getData()));
		}
		outlen = findTagValue(tags, record, 0x9F1A, outData);
		if (outlen > 0) {
			row.put("", BytesUtil.bytes2HexString(outData.getData()));
		}
		outlen = findTagValue(tags, record, 0x5F2A, outData);
		if (outlen > 0) {
			row.put("", BytesUtil.bytes2HexString(outData.getData()));
		}
		outlen = findTagValue(tags, record, 0x9A, outData);
		if (outlen > 0) {
			String temp_date = BytesUtil.bytes2HexString(outData.getData());
			temp_date = reformatDate(temp_date);
			row.put("", temp_date);
		}
		outlen = findTagValue(tags, record, 0x9F21, outData);
		if (outlen > 0) {
			String temp_time = BytesUtil.bytes2HexString(outData.getData());
			temp_time = reformatTime(temp_time);
			row.put("", temp_time);
		}
		outlen = findTagValue(tags, record, 0x9F4E, outData);
		if (outlen > 0) {
			byte[] outdata = outData.getData();
			try {
				String s = new String(outdata, "");
				row.put("", s);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return row;
	}

	/**
	 * The format list holds tags with their lengths but no values, and data holds the values back
	 * to back in the same order. The offset of the wanted value is the sum of the lengths before
	 * it. Returns the length found and sets outData, 0 if the tag is absent, and -8006 if the list
	 * is malformed or data is too short. For example, list 9A 03 9F 21 03 searched for 0x9F21: 9A
	 * moves out_offset to 3, then 9F21 matches and data[3..5] is copied.
	 */
	private static int findTagValue(byte[] tags, byte[] data, int tag,
			BytesArray outData) {
		int offset = 0;
		long out_offset = 0;
		int tagsLen = tags.length;

		while (offset < tagsLen) {
			int t;
			int l;
			t = (tags[offset] & 0xFF);
			offset++;
			// Zero and 0xFF bytes between entries are padding and are skipped.
			if (t == 0xFF || t == 0)
				continue;
			if ((t & 0x1F) == 0x1F) {
				if (offset >= tagsLen) {
					return -8006;
				}
				t = (t << 8) + (tags[offset] & 0xFF);
				offset++;
				// A set high bit in the second tag byte means the tag runs to three or more bytes.
				// Its remaining bytes are skipped and t becomes 0 so it can never match, but its
				// length is still counted below.
				if ((t & 0x80) != 0) {
					while (offset < tagsLen && (tags[offset] & 0x80) != 0) {
						offset++;
					}
					if (offset >= tagsLen) {
						return -8006;
					}
					offset++; // the tag's last byte
					t = 0;
				}
			}
			// 取值
			if (offset >= tagsLen) {
				return -8006;
			}
			// A set high bit in the length byte gives the count of length bytes that follow, so 82
			// 01 00 means 256.
			if ((tags[offset] & 0x80) != 0) {
				int ll = (tags[offset] & 0x7F);
				if (offset + 1 + ll > tagsLen) {
					return -8006;
				}
				offset++;
				l = 0;
				for (int i = 0; i < ll; i++) {
					l = (l << 8) + (tags[offset] & 0xFF);
					offset++;
				}
			} else {
				l = (tags[offset] & 0xFF);
				offset++;
			}
			// A negative length can only come from too many length bytes overflowing the int.
			if (l < 0) {
				return -8006;
			}
			if (t == tag) {
				// out_offset is a long so this sum cannot wrap before the comparison.
				if (out_offset + l > data.length) {
					return -8006;
				}
				byte[] out_data = new byte[l];
				System.arraycopy(data, (int) out_offset, out_data, 0, l);
				outData.setData(out_data);
				return l;
			}
			// Constructed tags (bit 0x20 of the first tag byte, tested as 0x2000 for two-byte
			// tags) occupy no bytes in data, so only primitive entries move out_offset forward.
			if((t & 0xFF00) != 0) {
				// 双字节
				if ((t & 0x2000) == 0) {
					out_offset += l;
				}
			}else{
				if ((t & 0x20) == 0) {
					out_offset += l;
				}
			}
		}
		return 0;
	}

	/**
	 * Parses the hex digits with one pattern and formats them with another. If parsing fails, the
	 * input is returned unchanged, so a row never loses the field.
	 */
	private static String reformatDate(String temp_date) {
		SimpleDateFormat formatter1 = new SimpleDateFormat("", Locale.getDefault());
		Date date = null;
		try {
			date = formatter1.parse(temp_date);
		} catch (ParseException e1) {
			e1.printStackTrace();
			return temp_date;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("", Locale.getDefault());
		String r = formatter.format(date);
		return r;
	}

	/**
	 * Same approach as reformatDate, applied to the time field; an unparsable value is returned as
	 * it came.
	 */
	private static String reformatTime(String temp_time) {
		SimpleDateFormat formatter1 = new SimpleDateFormat("", Locale.getDefault());
		Date time = null;
		try {
			time = formatter1.parse(temp_time);
		} catch (ParseException e1) {
			e1.printStackTrace();
			return temp_time;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("", Locale.getDefault());
		String r = formatter.format(time);
		return r;
	}



	public int getCardData(byte[] tag, BytesArray data) {
		return emvL2.getCardData(tag, data);
	}

	public int getTLVData(byte[] tag, BytesArray data) {
		return emvL2.getTLVData(tag, data);
	}
	
	/**
	 * get the mutiple data
	 * @param tags
	 * @param data
	 * @return
	 */
	public int getTLVDataEx(byte[][] tags, BytesArray data) {
		return emvL2.getTLVDataEx(tags, data);
	}
	
    /**
     * parse the TLV data 
     * @param tag
     * @param data
     * @return
     */
    public byte[] parseTLV(byte[] tag, byte[] data) {
    	int t_tag = 0;
    	if (tag.length == 1) {
			t_tag = tag[0];
    	} else if (tag.length == 2) {
    		if (tag[1] == 0) {
    			t_tag = tag[0];
    		} else {
    			t_tag = ((tag[1] & 0x00FF) << 8) + tag[0];
    		}
    	} else {
    		return null;
    	}
    	
    	byte[] out = emvL2.findTLV(false, t_tag, data);
    	return out;
    }
    
	public int setTLVData(byte[] tag, byte[] data) {
		return emvL2.setTLVData(tag, data);
	}    

	public byte[] makeTLV(byte[] tag, byte[] data) {
		return emvL2.makeTLV(tag, data);
	}
    
	public EmvL2 getEmvL2() {
		return emvL2;
	}	
	
	public int clearAllAID() {
		return emvL2.clearAllAid();
	}
	
	/**
	 * Starts from fixed default values, then overrides them with the TLV entries in data; tags not
	 * listed in the switch are skipped. The AID is passed to the kernel only if the walk ends
	 * exactly at the end of data. Otherwise the method returns -8043.
	 */
	public int addAIDTLV(byte[] data) {
		int tag;
		int datalen = data.length;
		int i = 0;
		int templen = 0;
		AidInfo aidInfo = new AidInfo();
		int ret = -8043;
		
		if(data == null || aidInfo == null) {
			return -8043;
		}
		
		// The same two bytes are used for both the transaction currency code and the terminal
		// country code.
		byte[] currencyCode = new byte[] {0x01, 0x56};
		aidInfo.setTrnCurrencyCode(currencyCode);
		aidInfo.setTermCountryCode(currencyCode);
		aidInfo.setTrnCurrencyExp((byte)0x02);//小数点后位数,测试的是2
		aidInfo.setTermCap(new byte[]{});
		aidInfo.setTermType((byte)0x22);
		aidInfo.setAddTermCap(new byte[] {0x60, 0x00, (byte)0xF0, (byte)0xA0, 0x01});
		aidInfo.setTransProp(new byte[] {0x26, 0x00, 0x00, (byte)0x80});// 0x2600 0080
		aidInfo.setStatusCheck((byte) 0x00);
		aidInfo.setTerminalPriority((byte) 0x00);
		aidInfo.setTDOL_Length((byte) 0x00);
		aidInfo.setTDOL(new byte[]{});
		aidInfo.setMerCateCode(new byte[]{0x00, 0x00});
		aidInfo.setTransCateCode((byte) 0x00);
		aidInfo.setAcquirerID(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
		aidInfo.setMerchId(BytesUtil.hexString2Bytes(""));
		aidInfo.setMerchName("TEST".getBytes());
		aidInfo.setTermId(BytesUtil.hexString2Bytes(""));

		aidInfo.setTrnReferCurrencyExp((byte) 0x00);
		aidInfo.setTrnReferCurrencyCode(new byte[] {0x00, 0x00});
		aidInfo.setRiskManData_Length((byte) 0);
		aidInfo.setRiskManData(new byte[]{});		
		
		if (data != null && aidInfo != null) {
			i = 0;
			while(i < datalen) {
				if( ((data[i] & 0xFF) & 0x1F) == 0x1F ) {
					// 双字节
					tag = ((data[i] & 0xFF) << 8) + (data[i+1] & 0xFF);
					i += 2;
				} else {
					tag = data[i++] & 0xFF;
				}
				// Length bytes follow the same rule as in parseField55: above 0x7F, the next
				// single byte is the length.
				if((data[i] & 0xFF) > 0x7F) {
					// 长度字段 >127
					templen = data[i+1] & 0xFF;
					i += 2;
				} else {
					templen = data[i++] & 0xFF;
				}
				
				switch(tag & 0xFFFF) {
				case 0x9F06:
					aidInfo.setAID_length((byte)templen);
					aidInfo.setAID(BytesUtil.subBytes(data, i, templen));
					break;
				case 0xDF01:
					aidInfo.setAppSelIndicator(data[i]);
					break;
				case 0x9F08:
				case 0x9F09:
					aidInfo.setTermAppVer(BytesUtil.subBytes(data, i, templen));
					break;
				case 0x9F1B:
					aidInfo.setFloorLimit(BytesUtil.subBytes(data, i, templen));
					break;
				case 0xDF11:// 默认
					aidInfo.setTAC_Default(BytesUtil.subBytes(data, i, templen));
					break;
				case 0xDF12:
					aidInfo.setTAC_Online(BytesUtil.subBytes(data, i, templen));
					break;
				case 0xDF13:
					aidInfo.setTAC_Denial(BytesUtil.subBytes(data, i, templen));
					break;
				case 0xDF14:
					aidInfo.setDDOL_Length((byte)templen);
					aidInfo.setDDOL(BytesUtil.subBytes(data, i, templen));
					break;
				case 0xDF15:
					aidInfo.setThreshold(BytesUtil.subBytes(data, i, templen));
					break;
				case 0xDF16:
					aidInfo.setMaxTargetPer(data[i]);
					break;
				case 0xDF17:
					aidInfo.setTargetPer(data[i]);
					break;
				// Value 01 sets bit 0x40 of the second terminal capability byte and any other
				// value clears it. This only happens when the capabilities held on aidInfo have at
				// least two bytes.
				case 0xDF18:
					byte[] termcap = aidInfo.getTermCap();
					if(termcap != null && termcap.length > 1) {
						if(data[i] == 0x01) {
							termcap[1] |= (byte)0x40;//打开脱机支持
						} else {
							termcap[1] &= (byte)0xBF;//关闭脱机支持
						}
						aidInfo.setTermCap(termcap);
					}
					break;
				case 0xDF19:
					// The contactless limits and 9F7B arrive as BCD and are converted with
					// bcd2HexBytes before they are stored.
					aidInfo.setRFOfflineLimit(BytesUtil.bcd2HexBytes(BytesUtil.subBytes(data, i, templen)));
					break;
				case 0xDF20://RFTransLimit	
					aidInfo.setRFTransLimit(BytesUtil.bcd2HexBytes(BytesUtil.subBytes(data, i, templen)));
					break;
				case 0xDF21:
					aidInfo.setRFCVMLimit(BytesUtil.bcd2HexBytes(BytesUtil.subBytes(data, i, templen)));
					break;
				case 0x9F7B:
					aidInfo.setEC_TFL(BytesUtil.bcd2HexBytes(BytesUtil.subBytes(data, i, templen)));
					break;
					
				}
				
				// Advances past the value of every entry, known or not, so the next tag is read at
				// the right place.
				i += templen;
			}
			
			if(i != datalen) {
				ret = -8043;
			} else {
				ret = 0;
			}
			
		} 
		if(ret == 0) {
			ret = emvL2.addAid(aidInfo);
		} else {
			ret = -8043;
		}
		return ret;
	}	
	
	public int clearAllCAPK() {
		return emvL2.clearAllCAPKey();
	}
	
	/**
	 * Parses the same TLV layout as addAIDTLV into an EmvCapk and passes it to addCAPKey only when
	 * the walk ends exactly at the end of data and the expiry was usable. Otherwise the method
	 * returns -8043.
	 */
	public int addCAPKTLV(byte[] data) {
		int tag;
		int datalen = data.length;
		int i = 0;
		int templen = 0;
		EmvCapk capkInfo = new EmvCapk();
		int ret = -8043;
		boolean badExpDate = false;
		
		
		if (data != null && capkInfo != null) {
			i = 0;
			parseLoop:
			while(i < datalen) {
				if( ((data[i] & 0xFF) & 0x1F) == 0x1F ) {
					// 双字节
					tag = ((data[i] & 0xFF) << 8) + (data[i+1] & 0xFF);
					i += 2;
				} else {
					tag = data[i++] & 0xFF;
				}
				if((data[i] & 0xFF) > 0x7F) {
					// 长度字段 >127
					templen = data[i+1] & 0xFF;
					i += 2;
				} else {
					templen = data[i++] & 0xFF;
				}
				switch(tag & 0xFFFF) {
				case 0x9F06:
					capkInfo.setRID(BytesUtil.subBytes(data, i, templen));
					break;
				case 0x9F22:
					capkInfo.setCA_PKIndex(data[i]);					
					break;
				case 0xDF02:
					capkInfo.setLengthOfCAPKModulus(templen);
					capkInfo.setCAPKModulus(BytesUtil.subBytes(data, i, templen));
					break;
				case 0xDF03:
					capkInfo.setChecksumHash(BytesUtil.subBytes(data, i, templen));
					break;
				case 0xDF04:
					capkInfo.setLengthOfCAPKExponent(templen);
					capkInfo.setCAPKExponent(BytesUtil.subBytes(data, i, templen));					
					break;				
				case 0xDF05:
					// An 8-byte expiry is ASCII digits: characters 3 to 8 are packed into 3 BCD
					// bytes. A 4-byte expiry already holds BCD, and its last 3 bytes are taken.
					// Any other length stops the walk and fails the load.
					if(templen == 8) {
						capkInfo.setCAPKExpDate(BytesUtil.asc2BCDBytes(BytesUtil.subBytes(data, i+2, 6)));
					} else if(templen == 4) {
						capkInfo.setCAPKExpDate(BytesUtil.subBytes(data, i+1, 3));
					} else {
						// unsupported expiry date length aborts the parsing
						badExpDate = true;
						break parseLoop;
					}
					break;
				case 0xDF06:
					capkInfo.setCA_HashAlgoIndicator(data[i]);	
					break;
				case 0xDF07:
					capkInfo.setCA_PKAlgoIndicator(data[i]);	
					break;
				}
				i += templen;
			}
			
			if(badExpDate || i != datalen) {
				ret = -8043;
			} else {
				ret = 0;
			}
			
		} 
		if(ret == 0) {
			ret = emvL2.addCAPKey(capkInfo);
		} else {
			ret = -8043;
		}
		return ret;
	}	
	
	/**
	 * Collects card details from the kernel's TLV store. Each field is set only when its lookup
	 * returns 0. When the PAN or expiry lookup fails, the value is cut from the track 2 hex string
	 * instead, if track 2 was read.
	 */
	public ICCardResult getICCardResult() {
		ICCardResult icresult = new ICCardResult();
		String temp;
		String hex_track2;
		BytesArray result = new BytesArray();
		int ret;
		byte[] temp_data;
		byte[] tag;
		
		// track2
		hex_track2 = "";
		tag = new byte[]{0x57, 0x00}; //TAG_TRACK2
		// result is reused for every lookup, but it is only read right after a successful call.
		ret = getTLVData(tag, result);
		if (ret == 0) {
			temp_data = result.getData();
			hex_track2 = BytesUtil.bytes2HexString(temp_data).replace("", "");
			icresult.setTrack2(temp_data);
		}
		
		// card no
		tag = new byte[]{0x5A, 0x00}; //Application Primary Account Number
		ret = getTLVData(tag, result);
		if (ret == 0) {
			temp_data = result.getData();
			icresult.setPan(temp_data);		
		} else {
			if (!hex_track2.isEmpty()) {
				int len = hex_track2.indexOf("")==-1? hex_track2.length():hex_track2.indexOf("");
				String cardNo = hex_track2.substring(0, len);				
				if(cardNo.length()%2 == 1) {
					cardNo = cardNo + "";
				}
				icresult.setPan(BytesUtil.hexString2Bytes(cardNo));
			}				
		}	
		
		// expire
		tag = new byte[]{};
		ret = getTLVData(tag, result);
		if (ret == 0) {
			temp_data = result.getData();
			icresult.setCardExpDate(BytesUtil.subBytes(temp_data, 0, 2));
		} else {
			if (!hex_track2.isEmpty()) {
				int len=hex_track2.indexOf("");
				if(len != -1) {
					temp = hex_track2.substring(len+1, len+5);
					icresult.setCardExpDate(BytesUtil.hexString2Bytes(temp));
				}
			}				
		}
		
		// card sn
		tag = new byte[]{};
		ret = getTLVData(tag, result);
		if (ret == 0) {
			temp_data = result.getData();
			icresult.setIcCardSn(temp_data);
		} 
		
		// entry mode
		tag = new byte[]{(byte) 0x9F, 0x39};
		ret = getTLVData(tag, result);
		if (ret == 0) {
			temp_data = result.getData();
			icresult.setEntryMode(temp_data);
		} 
		
		// amount
		tag = new byte[]{(byte) 0x9F, 0x02};
		ret = getTLVData(tag, result);
		if (ret == 0) {
			temp_data = result.getData();
			icresult.setAmt(temp_data);
		} 
		
		return icresult;
	}
	
	/**
	 * Asks the kernel for all listed tags in one call and logs the combined hex on success.
	 */
	public int getIc55Data(BytesArray outData) {
		int[] tags = new int[] {};
		int ret;
		ret = getEmvL2().getTLVDataEx(tags, outData);
		if (ret  == 0) {
			Log.d(TAG, "" + BytesUtil.bytes2HexString(outData.getData()));
		} 
		return ret;
	}
	
	public String getErrorString(int errorCode) {
		return EmvL2.getCommErrorString(errorCode);
	}
	
	/**
	 * Runs the normal flow, but with the caller's listener wrapped in an EmvCallbackRelay that
	 * also holds this instance and transData.
	 */
	public void emvSimpleProcess(TransData transData, EmvListener listener) {
		emvNormalProcess(transData, new EmvCallbackRelay(this ,transData, listener));
	}



	/**
	 * Filled from card data 9F51 and DF71 during clss_getProcOption. clss_getCurrency reports them
	 * as hex, so they keep the values of the last contactless run.
	 */
	BytesArray appCurrencyCode = new BytesArray();
	BytesArray appCurrencyInfo = new BytesArray();
	public HashMap clss_getCurrency(){
		HashMap currencyInfo= new HashMap();
		currencyInfo.put("",appCurrencyCode.toHexString());
		currencyInfo.put("",appCurrencyInfo.toHexString());
		return currencyInfo;
	}
	public TransData getTransData() {
		return transData;
	}

	/**
	 * If terminal data cannot be read, the kernel's defaults are initialised and read again.
	 * Merchant and terminal IDs and the SM, EC and forced-online flags from transData then
	 * override them, and the result is written to kernel memory. startAppData is then filled from
	 * transData, and the contact or contactless selection step is posted.
	 */
	int initEmvData() {
		Log.d(TAG, "initEmvData");
		int ret;
		TerminalFixData termData = new TerminalFixData();
		if (emvL2.getTermData(termData) != 0) {
			emvL2.initTermData();
			ret = emvL2.getTermData(termData);
			if (ret != 0) {
				listener.onErrorCode(ret);
				return ret;
			}
		}
		termData.setMerchName(transData.getMerchantName().getBytes());
		termData.setMerchId(transData.getMerchantId().getBytes());
		termData.setTermId(transData.getTerminalId().getBytes());
		termData.setSupportSM(transData.isSupportSM() ? (byte) 1 : (byte) 0);
		termData.setECTSI(transData.isSupportEC() ? (byte) 1 : (byte) 0);
		termData.setForceOnline(transData.isMandatoryOnline() ? (byte) 1 : (byte) 0);
		ret = emvL2.setTermDataToMemory(termData);
		if (ret != 0) {
			listener.onErrorCode(ret);
			return ret;
		}
		startAppData.setOtherAmt(0);
		startAppData.setPosSer(BytesUtil.int2Bytes(transData.getSerialNumber()));
		startAppData.setTransAmt((int) transData.getAmount());
		// The ASCII date and time are BCD-packed, and only the first three packed bytes (six
		// digits) of each are kept.
		byte[] date = BytesUtil.asc2BCDBytes(transData.getTradeDate().getBytes());
		startAppData.setTransDate(BytesUtil.subBytes(date, 0, 3));
		byte[] time = BytesUtil.asc2BCDBytes(transData.getTradeTime().getBytes());
		startAppData.setTransTime(BytesUtil.subBytes(time, 0, 3));
		startAppData.setTransType(transData.getTransType());
		int inputType = transData.getInputType();
		if (inputType == 0) {
			Message msg = Message.obtain(handler);
			msg.what = 1;
			msg.sendToTarget();
		} else if (inputType == 1) {
			Message msg = Message.obtain(handler);
			msg.what = 21;
			msg.sendToTarget();
		} else {
			// An unknown input type is reported to the listener, but the method still returns 0.
			listener.onErrorCode(-8020);
		}
		return 0;
	}

	int createList() {
		Log.d(TAG, "createList");
		ArrayList list = new ArrayList();
		// 0 selects the contact interface, while clss_createAppList passes 1.
		int ret = emvL2.startAppSelection(0, procType, list);
		if (ret != 0) {
			listener.onErrorCode(ret);
		} else if (list.size() > 1) {
			listener.onSelApp(toAppNameList(list), true);
		} else {
			// A single candidate is chosen automatically (step 2, index 0) only if bit 0x80 of its
			// priority is clear. When that bit is set, the cardholder still has to confirm through
			// onSelApp.
			byte priority = (byte) (((CandidateAppInfo) list.get(0)).getPriority() & 0x80);
			if (priority == 0) {
				Message msg = Message.obtain(handler);
				msg.what = 2;
				msg.arg1 = 0;
				msg.sendToTarget();
			} else {
				listener.onSelApp(toAppNameList(list), true);
			}
		}
		return ret;
	}

	int finalSelect(Message message) {
		Log.d(TAG, "finalSelect:aidNo=" + message.arg1);
		int aidNo = message.arg1;
		ArrayList list = new ArrayList();
		int ret = emvL2.finalSelect(aidNo, list);
		// -8003 ends the flow directly. Any other failure that leaves candidates returns to
		// selection with the remaining list (the false flag).
		if (ret == -8003) {
			listener.onErrorCode(ret);
			return ret;
		}
		if (ret != 0) {
			if (list.size() > 0) {
				listener.onSelApp(toAppNameList(list), false);
				return ret;
			}
			listener.onErrorCode(ret);
			return ret;
		}
		// The simple flow goes to step 31 to read a log (logType 0 or 1) or step 32 for the
		// balance.
		if (procType == 1) {
			int what = -1;
			if (logType == 0 || logType == 1) {
				what = 31;
			} else if (logType == 2) {
				what = 32;
			}
			Message msg = Message.obtain(handler);
			msg.what = what;
			msg.sendToTarget();
			return ret;
		}
		// The normal flow pauses here until the listener answers with onSetTLVResp.
		listener.onSetTLV();
		return ret;
	}

	int getProcOption() {
		Log.d(TAG, "getProcOption");
		// Tag 40707 is reset to six zero bytes before every GPO. Tag 40734 gets eight zero bytes
		// only if the kernel does not already hold it.
		emvL2.setTLVData(40707, new byte[6]);
		BytesArray data = new BytesArray();
		if (emvL2.getTLVData(40734, data) != 0) {
			emvL2.setTLVData(40734, new byte[8]);
		}
		ArrayList list = new ArrayList();
		int ret = emvL2.getProcOption(startAppData, list);
		// -8031 sends the cardholder back to choose from the candidates that remain. -8002 is
		// reported to the listener and returned as -8503.
		if (ret == -8031) {
			listener.onSelApp(toAppNameList(list), false);
		} else if (ret == 0) {
			Message msg = Message.obtain(handler);
			msg.what = 4;
			msg.sendToTarget();
		} else if (ret == -8002) {
			ret = -8503;
			listener.onErrorCode(-8503);
		} else {
			listener.onErrorCode(ret);
		}
		return ret;
	}

	int readApp() {
		Log.d(TAG, "readApp");
		int ret = emvL2.readAppData();
		if (ret != 0) {
			listener.onErrorCode(ret);
			return ret;
		}
		BytesArray data = new BytesArray();
		// Tag 90 is the same tag cardholderVerify reads as the card number. It is BCD-decoded for
		// display, and the flow waits for onConfirmCardNoResp.
		if ((ret = emvL2.getTLVData(90, data)) != 0) {
			listener.onErrorCode(ret);
			return ret;
		}
		String cardNo = new String(BytesUtil.bcdBytes2Asc(data.getData())).replace("", "");
		listener.onConfirmCardNo(cardNo);
		return ret;
	}

	int offlineDataAuth() {
		Log.d(TAG, "offlineDataAuth");
		int ret = emvL2.offlineDataAuth();
		// -8033 is tolerated like success, and the flow goes on to step 6.
		if (ret != 0 && ret != -8033) {
			listener.onErrorCode(ret);
			return ret;
		}
		Message msg = Message.obtain(handler);
		msg.what = 6;
		msg.sendToTarget();
		return ret;
	}

	int processRestrict() {
		Log.d(TAG, "processRestrict");
		int ret = emvL2.processRestrict();
		if (ret != 0) {
			listener.onErrorCode(ret);
			return ret;
		}
		Message msg = Message.obtain(handler);
		msg.what = 7;
		// Step 7 with flag 0 and empty data starts cardholder verification; replies to PIN or
		// certificate prompts come back as step 7 with flag 1.
		msg.arg1 = 0;
		msg.arg2 = 0;
		Bundle b = new Bundle();
		b.putByteArray("data", new byte[0]);
		msg.setData(b);
		msg.sendToTarget();
		return ret;
	}

	int cardholderVerify(Message message) {
		Log.d(TAG, "cardholderVerify:flag=" + message.arg1 + ",cmd=" + message.arg2);
		int flag = message.arg1;
		int cmd = message.arg2;
		byte[] inputData = message.getData().getByteArray("data");
		BytesArray data = new BytesArray();
		data.setData(inputData);
		// The kernel result picks the next action: 0 means verification is done, 1 means online
		// PIN, 2 means offline PIN, and 3 means certificate check. Any other value is an error.
		int ret = emvL2.cardHolderValidate(flag, cmd, data);
		if (ret == 0) {
			String cardNo = "";
			String panSeqNo = "";
			// Fetches tags 90 and 24372 together; they go to onRiskManage as the card number and
			// the sequence number. Either one stays "" if it is missing.
			int[] tags = {90, 24372};
			BytesArray tlvData = new BytesArray();
			if (emvL2.getTLVDataEx(tags, tlvData) == 0) {
				byte[] pan = emvL2.findTLV(false, tags[0], tlvData.getData());
				if (pan != null) {
					cardNo = new String(BytesUtil.bcdBytes2Asc(pan)).replace("", "");
				}
				byte[] seqNo = emvL2.findTLV(false, tags[1], tlvData.getData());
				if (seqNo != null && seqNo.length != 0) {
					panSeqNo = new String(BytesUtil.bcdBytes2Asc(seqNo));
				}
			}
			listener.onRiskManage(cardNo, panSeqNo);
		} else if (ret == 1) {
			listener.onInputPin(true, pinTryCount);
		} else if (ret == 2) {
			byte[] result = data.getData();
			// For offline PIN, the second byte of the kernel's output is passed as the try count.
			listener.onInputPin(false, result[1] & 0xff);
		} else if (ret == 3) {
			byte[] certData = data.getData();
			if (certData == null || certData.length < 5) {
				listener.onErrorCode(-8008);
				return -8008;
			}
			// Certificate data keeps its type in byte 3, its length in byte 4 and its number from
			// byte 5. The length is capped to the bytes actually present, so a length of 18 with
			// 15 bytes left reads 15.
			int certLen = Math.min(certData[4] & 0xff, certData.length - 5);
			String certType = "";
			switch (certData[3]) {
			case 0:
				certType = certType + "";
				break;
			case 1:
				certType = certType + "";
				break;
			case 2:
				certType = certType + "";
				break;
			case 3:
				certType = certType + "";
				break;
			case 4:
				certType = certType + "";
				break;
			case 5:
				certType = certType + "";
				break;
			default:
				break;
			}
			String certNo = new String(BytesUtil.subBytes(certData, 5, certLen));
			listener.onCertVerify(certType, certNo);
		} else {
			listener.onErrorCode(ret);
		}
		return ret;
	}

	int riskManage(Message message) {
		Log.d(TAG, "riskManage_forceonline=" + transData.isMandatoryOnline());
		Log.d(TAG, "riskManage_blackCard:msg.arg1=" + message.arg1);
		int ret;
		// In forced-online mode, the TVR is changed before risk management: bit 0x10 of the second
		// byte is cleared and bit 0x08 of the fourth byte is set.
		if (transData.isMandatoryOnline()) {
			// TVR: force online
			BytesArray tvr = new BytesArray();
			ret = emvL2.getTLVData(149, tvr);
			if (ret != 0) {
				listener.onErrorCode(ret);
				return ret;
			}
			byte[] tvrData = tvr.getData();
			tvrData[1] &= 0xef;
			tvrData[3] |= 8;
			ret = emvL2.setTLVData(149, tvrData);
			if (ret != 0) {
				listener.onErrorCode(ret);
				return ret;
			}
		}
		// The black-card answer from onRiskManageResp arrives in arg1. On success, the flow
		// continues with step 9.
		ret = emvL2.terminalRiskManage(message.arg1 == 1);
		if (ret != 0) {
			listener.onErrorCode(ret);
			return ret;
		}
		Message msg = Message.obtain(handler);
		msg.what = 9;
		msg.sendToTarget();
		return ret;
	}

	int actionAnalysis() {
		Log.d(TAG, "actionAnalysis");
		int ret = emvL2.actionAnalysis();
		// Both -8051 and -8034 mean the kernel wants to go online. The flow then waits for
		// onlineProcResp.
		if (ret == -8051) {
			listener.onlineProc();
			return ret;
		}
		if (ret == -8034) {
			listener.onlineProc();
			return ret;
		}
		// Every other non-zero result finishes offline as -8008, still with a status and balance
		// bundle.
		if (ret != 0) {
			ret = -8008;
		}
		Bundle bundle = new Bundle();
		bundle.putString(KEY_STATUS, STATUS_IC_OFFLINE);
		Log.d(TAG, "getTransECBalance");
		BytesArray data = new BytesArray();
		String balance;
		// data is overwritten by the second lookup, so the first one only checks that tag 40820
		// exists. Bytes 10 to 14 of the second value hold the 10 BCD balance digits, and the value
		// must be longer than 15 bytes.
		if (emvL2.getTLVData(40820, data) == 0 && emvL2.getTLVData(40720, data) == 0
				&& data.getData().length > 15) {
			byte[] amt = BytesUtil.subBytes(data.getData(), 10, 5);
			balance = TransUtils.cent2yun(new String(BytesUtil.bcdBytes2Asc(amt)));
		} else {
			balance = "";
		}
		bundle.putString(KEY_EC_BALANCE, balance);
		listener.onTransFinish(ret, bundle);
		return ret;
	}

	int onlineFollow(Message message) {
		Log.d(TAG, "onlineFollow:retCode=" + message.arg1);
		int retCode = message.arg1;
		Bundle data = message.getData();
		byte[] respCode = data.getByteArray(KEY_RESP_CODE);
		byte[] authCode = data.getByteArray(KEY_AUTH_CODE);
		byte[] field55 = data.getByteArray(KEY_FIELD55);
		if (respCode != null) {
			Log.d(TAG, "" + BytesUtil.bytes2HexString(respCode));
		}
		if (authCode != null) {
			Log.d(TAG, "byAuthCode=" + BytesUtil.bytes2HexString(authCode));
		}
		byte[] issuerAuthData = null;
		byte[] script = null;
		if (field55 != null) {
			Log.d(TAG, "field55:" + BytesUtil.bytes2HexString(field55));
			// If field 55 cannot be parsed, issuer authentication data and scripts are both passed
			// to the kernel as null.
			EmvAuthData authData = parseField55(field55, field55.length);
			if (authData != null) {
				issuerAuthData = authData.getIAuthData();
				script = authData.getScript();
			}
		}
		BytesArray scriptResult = new BytesArray();
		int ret;
		// A QPBOC flow goes through the contactless follow-up. Every other flow uses the contact
		// one and then checks the script result bits in TVR byte 5.
		if (transData.getTransFlow() == PROC_QPBOC) {
			ret = emvL2.clss_OnlineFollowProc(retCode, respCode, authCode, issuerAuthData, script, scriptResult);
		} else {
			ret = emvL2.onlineFollowProc(retCode, respCode, authCode, issuerAuthData, script, scriptResult);
			// TVR byte 5: script processing failed
			BytesArray tvr = new BytesArray();
			if (emvL2.getTLVData(149, tvr) == 0) {
				byte[] tvrData = tvr.getData();
				if ((tvrData[4] & 0x40) != 0) {
					ret = -8008;
				}
				if ((tvrData[4] & 0x30) != 0) {
					ret = -8008;
				}
			}
		}
		// Any failure is reported as -8008. The original kernel code is not passed on.
		if (ret != 0) {
			ret = -8008;
		}
		Bundle bundle = new Bundle();
		if (transData.getInputType() == 1) {
			bundle.putString(KEY_STATUS, STATUS_CL_ONLINE);
		} else {
			bundle.putString(KEY_STATUS, STATUS_IC_ONLINE);
		}
		byte[] result = scriptResult.getData();
		// A script result is added only when the kernel produced one.
		if (result != null && result.length > 0) {
			bundle.putByteArray(KEY_SCRIPT_RESULT, result);
		}
		listener.onTransFinish(ret, bundle);
		return ret;
	}

	int clss_preProcess(Message message) {
		Log.d(TAG, "");
		byte[] defaultTtq = new byte[] {0x36, 0x00, 0x00, (byte) 0x80};
		byte[] ttq;
		// The QPBOC flow and every other flow use different TTQ values. The mandatory-online flag
		// is passed to the kernel separately.
		if (transData.getTransFlow() == PROC_QPBOC) {
			ttq = new byte[] {0x36, 0x00, 0x40, (byte) 0x80};
		} else {
			ttq = new byte[] {0x56, 0x00, 0x00, (byte) 0x80};
		}
		boolean mandatoryOnline = transData.isMandatoryOnline();
		int ret = emvL2.clss_PreProcessEx(ttq, mandatoryOnline ? (byte) 1 : (byte) 0, startAppData);
		if (ret == 0) {
			Message msg = Message.obtain(handler);
			msg.what = 22;
			msg.sendToTarget();
		} else {
			listener.onErrorCode(ret);
		}
		return ret;
	}

	int clss_createAppList(Message message) {
		Log.d(TAG, "clss_createAppList");
		ArrayList list = new ArrayList();
		int ret = emvL2.startAppSelection(1, procType, list);
		if (ret != 0) {
			listener.onErrorCode(ret);
			return ret;
		}
		int size = list.size();
		int index = 0;
		int i;
		for (i = 0; i < size; i++) {
			CandidateAppInfo info = (CandidateAppInfo) list.get(i);
			// The first candidate whose priority fails ByteBits.isHighBit(priority, 8) is taken
			// without prompting. If no candidate qualifies, the flow ends with -8003.
			if (!ByteBits.isHighBit(info.getPriority(), 8)) {
				index = i;
				break;
			}
		}
		if (i == size) {
			listener.onErrorCode(-8003);
			return -8003;
		}
		Message msg = Message.obtain(handler);
		msg.what = 23;
		msg.arg1 = index;
		msg.sendToTarget();
		return ret;
	}

	int clss_finalSelect(Message message) {
		Log.d(TAG, "" + message.arg1);
		int aidNo = message.arg1;
		ArrayList list = new ArrayList();
		int ret = emvL2.finalSelect(aidNo, list);
		// -8031 repeats the automatic choice on the candidates that remain and posts step 23
		// again.
		if (ret == -8031) {
			int size = list.size();
			int index = 0;
			int i;
			for (i = 0; i < size; i++) {
				CandidateAppInfo info = (CandidateAppInfo) list.get(i);
				if (!ByteBits.isHighBit(info.getPriority(), 8)) {
					index = i;
					break;
				}
			}
			if (i == size) {
				listener.onErrorCode(-8003);
				return -8003;
			}
			Message msg = Message.obtain(handler);
			msg.what = 23;
			msg.arg1 = index;
			msg.sendToTarget();
			return ret;
		}
		if (ret != 0) {
			// Any other failure reaches the listener as -8001, while the kernel's own code is
			// returned.
			listener.onErrorCode(-8001);
			return ret;
		}
		// Success branches exactly as in finalSelect: log or balance reading in the simple flow,
		// otherwise onSetTLV.
		if (procType == 1) {
			int what = -1;
			if (logType == 0 || logType == 1) {
				what = 31;
			} else if (logType == 2) {
				what = 32;
			}
			Message msg = Message.obtain(handler);
			msg.what = what;
			msg.sendToTarget();
			return ret;
		}
		listener.onSetTLV();
		return ret;
	}

	int clss_getProcOption(Message message) {
		Log.d(TAG, "clss_getProcOption");
		// The card's currency values are saved for clss_getCurrency before GPO runs.
		if (emvL2.getCardData(new byte[] {(byte) 0x9F, 0x51}, appCurrencyCode) == 0) {
			Log.d(TAG, "" + appCurrencyCode.toHexString());
		}
		if (emvL2.getCardData(new byte[] {(byte) 0xDF, 0x71}, appCurrencyInfo) == 0) {
			Log.d(TAG, "" + appCurrencyInfo.toHexString());
		}
		BytesArray data = new BytesArray();
		if (emvL2.getTLVData(40734, data) != 0) {
			emvL2.setTLVData(40734, new byte[8]);
		}
		ArrayList list = new ArrayList();
		int ret = emvL2.clss_getProcOption(list);
		// The contactless GPO result picks the path. -8048 goes to step 25, -8049 goes online,
		// -8050 finishes offline with the balance and -8052 goes to step 4. Any other code is an
		// error.
		if (ret == -8048) {
			Message msg = Message.obtain(handler);
			msg.what = 25;
			msg.sendToTarget();
		} else if (ret == -8049) {
			listener.onlineProc();
		} else if (ret == -8050) {
			Bundle bundle = new Bundle();
			bundle.putString(KEY_STATUS, STATUS_CL_OFFLINE);
			bundle.putString(KEY_EC_BALANCE, getQBalance());
			listener.onTransFinish(ret, bundle);
		} else if (ret == -8052) {
			Message msg = Message.obtain(handler);
			msg.what = 4;
			msg.sendToTarget();
		} else {
			listener.onErrorCode(ret);
		}
		return ret;
	}

	int clss_readApp() {
		Log.d(TAG, "clss_readApp");
		int ret = emvL2.readAppData();
		// -8025 still goes online when tag 40812 can be read and its first byte passes
		// ByteBits.isHighBit(byte, 4); otherwise it is an error.
		if (ret == -8025) {
			BytesArray data = new BytesArray();
			if (emvL2.getTLVData(40812, data) == 0 && ByteBits.isHighBit(data.getData()[0], 4)) {
				listener.onlineProc();
				return ret;
			}
			listener.onErrorCode(ret);
			return ret;
		}
		if (ret != 0) {
			listener.onErrorCode(ret);
			return ret;
		}
		Message msg = Message.obtain(handler);
		msg.what = 26;
		msg.sendToTarget();
		return ret;
	}

	int clss_offlineDataAuth() {
		Log.d(TAG, "clss_offlineDataAuth");
		int ret = emvL2.offlineDataAuth();
		// Success and every failure other than -8034 both finish offline with the balance; only
		// -8034 goes online. Failures are passed to onTransFinish as -8008, not to onErrorCode.
		if (ret == 0) {
			Bundle bundle = new Bundle();
			bundle.putString(KEY_STATUS, STATUS_CL_OFFLINE);
			bundle.putString(KEY_EC_BALANCE, getQBalance());
			listener.onTransFinish(ret, bundle);
		} else if (ret == -8034) {
			listener.onlineProc();
		} else {
			ret = -8008;
			Bundle bundle = new Bundle();
			bundle.putString(KEY_STATUS, STATUS_CL_OFFLINE);
			bundle.putString(KEY_EC_BALANCE, getQBalance());
			listener.onTransFinish(-8008, bundle);
		}
		return ret;
	}

	int readTransLog() {
		Log.d(TAG, "readTransLog");
		ArrayList list = new ArrayList();
		BytesArray logFormat = new BytesArray();
		// The format list depends on logType. It is fetched once and used to decode every record.
		int ret = emvL2.getCardlogFormat(logType, logFormat);
		if (ret != 0) {
			listener.onErrorCode(ret);
			return ret;
		}
		int itemNum = emvL2.getCardlogItemNum(logType);
		// With no records, the listener gets -8016.
		if (itemNum == 0) {
			listener.onErrorCode(-8016);
			return ret;
		}
		// Records are numbered from 1. If the first one fails, -8016 is reported. A later failure
		// stops the loop and keeps the rows already read.
		int recNo = 1;
		do {
			BytesArray item = new BytesArray();
			int itemRet = emvL2.getCardlogIteminfo(logType, recNo, item);
			if (itemRet != 0) {
				if (recNo == 1) {
					listener.onErrorCode(-8016);
					return itemRet;
				}
				break;
			}
			HashMap row;
			if (logType == 0) {
				row = parseTransLogRecord(logFormat.getData(), item.getData());
			} else if (logType == 1) {
				row = parseLoadLogRecord(logFormat.getData(), item.getData());
			} else {
				// logType 2 has no record parser, so its rows hold only recNo and the status is
				// "ERROR".
				row = new HashMap();
			}
			// Each row is tagged with its record number, and the whole list goes to the listener
			// under KEY_EMV_TRANSLOG.
			row.put("recNo", "" + recNo);
			list.add(row);
		} while (++recNo <= itemNum);
		Bundle bundle = new Bundle();
		if (logType == 0) {
			bundle.putString(KEY_STATUS, STATUS_TRANS_LOG);
		} else if (logType == 1) {
			bundle.putString(KEY_STATUS, STATUS_LOAD_LOG);
		} else {
			bundle.putString(KEY_STATUS, "ERROR");
		}
		bundle.putSerializable(KEY_EMV_TRANSLOG, list);
		listener.onTransFinish(0, bundle);
		return 0;
	}

	int readECBalance() {
		Log.d(TAG, "readECBalance");
		BytesArray data = new BytesArray();
		// The balance is read straight from the card with tag 40825. Its raw bytes go to
		// TransUtils.cent2yun.
		int ret = emvL2.getCardData(40825, data);
		if (ret == 0) {
			String balance = TransUtils.cent2yun(data.getData());
			Bundle bundle = new Bundle();
			bundle.putString(KEY_STATUS, STATUS_EC_BALANCE);
			bundle.putString(KEY_EC_BALANCE, balance);
			listener.onTransFinish(ret, bundle);
		} else {
			listener.onErrorCode(ret);
		}
		return ret;
	}
}
