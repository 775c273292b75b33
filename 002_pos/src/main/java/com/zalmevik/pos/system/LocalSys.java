/*
 * Talks to the module behind SPComm through sendCommand, which always uses 0x00 as the first
 * header byte, 0x2f as the third and 3000 as the last argument. Each public operation sends one
 * command and maps a negative packetComm result to SYSTEM_ERROR. It then reads the first four
 * reply bytes as a response code through checkRespCode, and only on code 0 copies the payload that
 * follows into the caller's array. handshake is package-private and is called from
 * Sys.Sys_ReadVerInfo.
 */
package com.zalmevik.pos.system;

import android.util.Log;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.spcomm.SPManager;
import com.zalmevik.pos.util.BytesUtil;

public class LocalSys {

    public static final int SYSTEM_OK = 0;
    public static final int SYSTEM_ERROR = -1;
    public static final int SYSTEM_ERROR_SETTIME_PARA = -2;
    public static final int SYSTEM_ERROR_SNLEN = -3;

    private SPComm spComm = null;

    public LocalSys() {
        spComm = SPComm.getInstance();
        // The SPManager result is not stored; the call is made only for whatever getInstance
        // itself does.
        SPManager.getInstance();
    }

    private static LocalSys instance = null;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LocalSys getInstance() {
        if (instance == null) {
            instance = new LocalSys();
        }
        return instance;
    }

    /**
     * The 24-byte reply is a four-byte code followed by 20 version bytes, which are copied to
     * versionInfoOut. The caller must pass at least 20 bytes, and Sys_ReadVerInfo checks this
     * before calling.
     */
    final int handshake(byte[] versionInfoOut) {

        /* handshake */
        byte[] shakeCmd = new byte[3];
        shakeCmd[0] = (byte) 0xBE;
        shakeCmd[1] = (byte) 0xEF;
        shakeCmd[2] = (byte) 0xED;

        byte[] cmdOut = new byte[24];
        int ret = sendCommand((byte) 0x00, shakeCmd, shakeCmd.length, cmdOut);
        if (ret < 0) {
            return SYSTEM_ERROR;
        }

        Log.i("carman", "Sys_Shakehands");
        logHex(cmdOut);

        byte[] temp = new byte[4];
        System.arraycopy(cmdOut, 0, temp, 0, 4);

        Log.i("carman", "respCode");
        logHex(temp);

        // checkRespCode reads the four bytes high byte first. For example, respCode {0,0,0,1} gives
        // 1, and any nonzero code is treated as failure.
        int respCode = checkRespCode(temp);
        if (respCode != 0)
            return SYSTEM_ERROR;

        System.arraycopy(cmdOut, 4, versionInfoOut, 0, 20);

        return SYSTEM_OK;
    }

    /**
     * 获取RTC时间，错误时返回错误码，正确时写入7字节时间数据
     */
    public int Sys_GetRTCTime(byte[] time) {
        // The 11-byte reply holds the four-byte code and then seven time bytes, so time must have
        // room for seven.
        int ret;
        byte[] cmdOut = new byte[11];

        ret = sendCommand((byte) 0x01, null, 0, cmdOut);
        if (ret < 0) {
            return SYSTEM_ERROR;
        }

        Log.i("carman", "Sys_GetRTCTime");
        logHex(cmdOut);

        byte[] respCode = new byte[4];
        System.arraycopy(cmdOut, 0, respCode, 0, 4);

        int resp = checkRespCode(respCode);
        if (resp != 0)
            return SYSTEM_ERROR;

        /* 1.get time data */
        System.arraycopy(cmdOut, 4, time, 0, 7);

        return 0;
    }

    public int Sys_SetRTCTime(byte[] time) {
        int ret;
        byte[] cmdOut = new byte[4];

        // The whole time array is sent, and the four-byte reply carries only the response code.
        ret = sendCommand((byte) 0x02, time, time.length, cmdOut);
        if (ret < 0) {
            return SYSTEM_ERROR;
        }

        Log.i("carman", "Sys_SetTime");
        logHex(cmdOut);

        // A code of 2 maps to the parameter error and any other nonzero code to SYSTEM_ERROR.
        int resp = checkRespCode(cmdOut);
        if (resp == 1)
            return SYSTEM_ERROR;
        else if (resp == 2)
            return -2;
        else if (resp != 0)
            return SYSTEM_ERROR;

        return 0;
    }

    /**
     * randomLen is capped at 64. The reply buffer holds the 6 header bytes and 64 data bytes.
     */
    public int localSys_GetRandom(byte[] randomOut, int randomLen) {
        if (randomLen > 64) {
            return SYSTEM_ERROR;
        }

        /* random */
        byte[] cmdIn = new byte[2];
        // randomLen is sent as two bytes, one hex nibble per four bits, which is big-endian 16-bit
        // order. For example, 64 (0x40) gives {0x00, 0x40}.
        cmdIn[0] = (byte) (((randomLen / 16 / 16 / 16 & 0x0F) << 4) + (randomLen / 16 / 16 & 0x0F));
        cmdIn[1] = (byte) (((randomLen / 16 & 0x0F) << 4) + (randomLen % 16 & 0x0F));
        byte[] cmdOut = new byte[6 + 64];

        int ret = sendCommand((byte) 0x05, cmdIn, cmdIn.length, cmdOut);
        if (ret < 0) {
            return SYSTEM_ERROR;
        }

        Log.i("carman", "Sys_GetRandom");
        logHex(cmdOut);

        byte[] temp = new byte[4];
        System.arraycopy(cmdOut, 0, temp, 0, 4);
        int respCode = checkRespCode(temp);
        if (respCode != 0)
            return SYSTEM_ERROR;

        /* 2.get random data length */
        byte[] rndLen = new byte[2];
        System.arraycopy(cmdOut, 4, rndLen, 0, 2);
        // The reply length is decoded the same way in reverse, so {0x00, 0x40} gives 64. The count
        // comes from the reply, not from randomLen. A count above 64, or above what randomOut
        // holds, makes the copy throw an index exception.
        int len = ((rndLen[0] & 0xF0) / 16 * 16 * 16 * 16)
                + ((rndLen[0] & 0x0F) * 16 * 16) + ((rndLen[1] & 0xF0) / 16 * 16)
                + (rndLen[1] & 0x0F);
        /* 3.get random data */
        System.arraycopy(cmdOut, 6, randomOut, 0, len);

        return SYSTEM_OK;
    }

    private static int checkRespCode(byte[] respCode) {
        return BytesUtil.bytes2Int(respCode);
    }

    private int sendCommand(byte cmd, byte[] in, int inlen, byte[] out) {
        return spComm.packetComm((byte) 0x00, cmd, (byte) 0x2f, in, inlen, out, 3000);
    }

    /**
     * Each byte is printed as two uppercase hex digits and a space. %2X pads with a space, which
     * is then replaced by 0, so 0x0A gives "0A" and the byte -1 gives "FF". The line is logged at
     * error level.
     */
    private static void logHex(byte[] buffer) {
        String str = "";
        for (int i = 0; i < buffer.length; i++) {
            str = str
                    + (String.format("%2X", buffer[i]).replace(" ", "0") + " ");
        }
        Log.e("carman", str);
    }
}
