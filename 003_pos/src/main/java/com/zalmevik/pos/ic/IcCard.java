/*
 * Drives the IC card reader through SPComm. Each public call packs a small request, sends it with
 * packetComm and a timeout, then reads a four-byte status from the start of the reply and maps it
 * to the ICC_ constants. The outcome is kept in errCode. On a transport failure, the raw negative
 * packetComm result is stored there while ICC_FAIL_COMM is returned, so Icc_GetErrCode reveals the
 * underlying cause.
 */
package com.zalmevik.pos.ic;

import android.util.Log;

import com.zalmevik.pos.apdutrans.ApduResp;
import com.zalmevik.pos.apdutrans.ApduSend;
import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.util.BytesUtil;

public class IcCard
{
  private SPComm spComm = null;
  /**
   * Holds the outcome of the latest call; Icc_IsoCommand leaves it unchanged when it succeeds.
   */
  private int errCode = 0;
  public static final int ICC_OK = 0;
  public static final int ICC_FAIL = -10600;
  public static final int ICC_FAIL_RESP = -10601;
  public static final int ICC_FAIL_REMOVE = -10602;
  public static final int ICC_FAIL_COMM = -10603;
  public static final int ICC_FAIL_CARDTYPE = -10604;

  /**
   * <p> 构造函数
   */
  public IcCard() {
    this.spComm = SPComm.getInstance();
  }

  private static void logHex(byte[] bytes, int len) {
    String s = "";
    for (int i = 0; i < len; i++) {
      // Prints each byte as two hex digits, padding with '0' (0x0A gives "0A", -1 gives "FF"). The
      // loop reads len bytes, so a negative len prints nothing.
      s = s + String.format("%2X", new Object[] { Byte.valueOf(bytes[i]) }).replace(" ", "0") + " ";
    }
    Log.w("readSpCommPort", s);
  }

  public int Icc_GetErrCode() {
    // Also writes the code to standard output.
    System.out.println(this.errCode);
    return this.errCode;
  }

  public int Icc_Detect(byte paramByte1, byte paramByte2) {
    byte[] data = new byte[2];
    byte[] recvData = new byte[100];
    int recvLen = 0;
    data[0] = paramByte1;
    data[1] = paramByte2;

    if ((recvLen = this.spComm.packetComm((byte)1, (byte)1, (byte)47, data, data.length, recvData, 2000)) < 0)
    {
      this.errCode = recvLen;
      return -10603;
    }

    byte[] statusBytes = BytesUtil.subBytes(recvData, 0, 4);

    // Status 0 maps to ICC_OK, 1 to ICC_FAIL_REMOVE, 2 to ICC_FAIL_CARDTYPE, and anything else to
    // ICC_FAIL_RESP. The mapped code is both stored and returned.
    int status = BytesUtil.bytes2Int(statusBytes);
    if(status == 0) this.errCode = 0;
    else if(status == 1) this.errCode = -10602;
    else if(status == 2) this.errCode = -10604;
    else this.errCode = -10601;

    return this.errCode;
  }

  public int Icc_Init(byte paramByte1, byte paramByte2, byte[] paramArrayOfByte) {
    byte[] data = new byte[2];
    byte[] recvData = new byte[200];
    int index = 0;
    byte recvAtrLen = 0;
    data[0] = paramByte1;
    data[1] = paramByte2;
    int ret = this.spComm.packetComm((byte)1, (byte)2, (byte)47, data, data.length, recvData, 3000);
    if (ret < 0) {
      this.errCode = ret;
      return -10603;
    }

    int status = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));

    // Status 2 records ICC_FAIL_CARDTYPE but still goes on to copy the ATR and then returns that
    // code. Any other non-zero status returns ICC_FAIL_RESP at once, without touching the caller's
    // array.
    if (status == 0) this.errCode = 0;
    else if (status == 2) this.errCode = -10604;
    else {
      this.errCode = -10601;
      return -10601;
    }

    // Byte 4 holds the ATR length and the ATR starts at byte 5. The caller's array must be at
    // least that long or arraycopy throws. Because the length is a signed byte, values above 127
    // read as negative, so nothing is copied and nothing is logged.
    recvAtrLen = recvData[(index + 4)];
    System.out.println("icApi-Icc_Init-recvAtrLen " + recvAtrLen);

    index += 5;
    System.out.println("icApi-Icc_Init-index " + index);

    if (recvAtrLen > 0) {
      System.arraycopy(recvData, index, paramArrayOfByte, 0, recvAtrLen);
    }

    logHex(paramArrayOfByte, recvAtrLen);

    return this.errCode;
  }

  public int Icc_Close(byte paramByte) {
    byte[] data = new byte[2];
    byte[] recvData = new byte[100];
    // The first request byte is always 0; only the second comes from the caller.
    data[0] = 0;
    data[1] = paramByte;
    int iRet = this.spComm.packetComm((byte)1, (byte)3, (byte)47, data, data.length, recvData, 3000);
    if (iRet < 0) {
      this.errCode = iRet;
      return -10603;
    }
    int status = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
    if (status == 0) this.errCode = 0; else {
      this.errCode = -10601;
    }
    return this.errCode;
  }

  public int Icc_IsoCommand(byte paramByte, ApduSend paramApduSend, ApduResp paramApduResp)
  {
    byte[] control = new byte[1];
    control[0] = paramByte;
    int lc = paramApduSend.getLc() & 0xFF;
    // Request layout is the control byte, the command bytes, Lc, the first Lc bytes of dataIn,
    // then Le from short2Bytes. Lc is masked to 0..255, so a getLc of (byte)0x80 sends and copies
    // 128.
    byte[] data = BytesUtil.mergeBytes(new byte[][] { control, paramApduSend.getCommand(), { (byte)lc }, 
      BytesUtil.subBytes(paramApduSend.getDataIn(), 0, lc), BytesUtil.short2Bytes(paramApduSend.getLe()) });
    byte[] recvData = new byte[300];
    int recvLen = 0;
    if ((recvLen = this.spComm.packetComm((byte)1, (byte)4, (byte)47, data, data.length, recvData, 5000)) < 0)
    {
      this.errCode = recvLen;
      return -10603;
    }
    int status = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
    if (status != 0) {
      this.errCode = -10601;
      return this.errCode;
    }
    // A good reply holds the four-byte status plus the two status-word bytes, so anything shorter
    // than 6 bytes counts as a response error.
    if (recvLen < 6) {
      this.errCode = -10601;
      return this.errCode;
    }
    // The last two reply bytes become SWA and SWB. The data is taken from index 4 with recvLen -
    // 6, the reply size less status and status word, so a 6-byte reply leaves it empty.
    paramApduResp.setSWA(recvData[(recvLen - 2)]);
    paramApduResp.setSWB(recvData[(recvLen - 1)]);
    paramApduResp.setDataOut(BytesUtil.subBytes(recvData, 4, recvLen - 6));
    return 0;
  }
}
