/*
 * Provides device queries and settings, built on the module reached through SPComm and on Android.
 * Most module operations send one command through sendCommand (first header byte 0x00) or
 * sendKeyedCommand (0xA2) and treat a negative packetComm result as failure. They then check the
 * four-byte response code and copy the payload after it into a caller array, so callers must size
 * their arrays for the reply. Other values come from the Android clock, Build, /proc/version or a
 * system property, or are fixed strings. Sys_GetCUPDeviceSn calls Sys_ReadSN or
 * Sys_ReadCustomerSN, and Sys_ReadSN falls back to a system property when the module fails.
 */
package com.zalmevik.pos.system;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.spcomm.SPManager;
import com.zalmevik.pos.util.BytesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Sys {

    /**
     * Used only by Sys_GetTime, to read the 12/24-hour setting.
     */
    private Context context;
    private SPComm spComm = null;

    public final static int SYSTEM_OK = 0;
    public final static int SYSTEM_ERROR = -1;
    public final static int SYSTEM_ERROR_SETTIME_PARA = -2;
    public final static int SYSTEM_ERROR_SNLEN = -3;
    public final static int SYSTEM_ERROR_TYPE = -4;

    public final static byte SYSTEM_LAKALA_SN = 1;
    public final static byte SYSTEM_LAKSLA_KSN = 2;
    /**
     * These two have the same values as the two constants above, so the customer reads send the
     * same request bytes as Sys_ReadLaKaLaVer.
     */
    public final static byte SYSTEM_CUSTOMER_SN = 1;
    public final static byte SYSTEM_CUSTOMER_KSN = 2;

    /**
     * Static but assigned by every constructor, so all instances share the latest SPManager;
     * Sys_SetTime uses it.
     */
    private static SPManager spManager = null;

    /**
     * Each cache holds the length in byte 0 and the data from byte 1. Its flag is set only after a
     * successful read, so later reads of that type on this instance skip the module.
     */
    private byte[] lakalaKsnCache = new byte[64];
    private byte[] lakalaSnCache = new byte[64];
    private boolean lakalaKsnCached = false;
    private boolean lakalaSnCached = false;

    public Sys(Context context) {
        spComm = SPComm.getInstance();
        spManager = SPManager.getInstance();
        this.context = context;
    }

    /**
     * 读取安全模块状态
     *
     * @return 0、1、2:安全模块返回的状态;3:通信失败
     */
    public byte Sys_checkSPStatus() {

        byte[] cmdOut = new byte[256];
        int ret = sendCommand((byte) 0x0b, null, 0, cmdOut);
        if (ret < 0) {
            return 0x3;
        }

        // Reply bytes 0 to 3 are read as result, value, type and state. All four zero gives 1, and
        // result and value 0xFF with type and state zero gives 0. Any other reply gives 2,
        // whatever the 0x20 bit of type is.
        int result = cmdOut[0] & 0xFF;
        int value = cmdOut[1] & 0xFF;
        int type = cmdOut[2] & 0xFF;
        int state = cmdOut[3] & 0xFF;

        if (result == 0x00 && value == 0x00 && type == 0x00 && state == 0x00) {
            return 0x01;
        } else if (result == 0xFF && value == 0xFF) {
            if (type == 0x00 && state == 0x00) {
                return 0x00;
            } else {
                if ((type & 0x20) == 0x20) {
                    return 0x02;
                } else {
                    return 0x02;
                }
            }
        } else {
            return 0x02;
        }
    }

    /**
     * 可以设置蜂鸣器的时长,带简单的音量控制
     */
    public int Sys_Beep(int volume, int duration) {
        // Only volumes 0 to 3 pass, so frequency is 600, 1300, 2000 or 2700.
        if (volume < 0 || volume > 3)
            return SYSTEM_ERROR;

        /* beep */
        byte[] cmdIn = new byte[8];
        int frequency = 600 + volume * 700;
        // cmdIn holds four two-byte fields in order: frequency, 100, 100 and duration. For volume
        // 1, 1300 is 0x514 and is sent as {0x05, 0x14}.
        System.arraycopy(toBcdBytes(frequency), 0, cmdIn, 0, 2);
        System.arraycopy(toBcdBytes(100), 0, cmdIn, 2, 2);
        System.arraycopy(toBcdBytes(100), 0, cmdIn, 4, 2);
        System.arraycopy(toBcdBytes(duration), 0, cmdIn, 6, 2);
        byte[] cmdOut = new byte[4];

        int ret = sendCommand((byte) 0x03, cmdIn, cmdIn.length, cmdOut);
        if (ret < 0) {
            return SYSTEM_ERROR;
        }

        Log.i("carman", "Sys_Beep");
        logHex(cmdOut);

        int resp = checkRespCode(cmdOut);
        if (resp != 0)
            return SYSTEM_ERROR;

        return SYSTEM_OK;
    }

    /*************************************************************************************
     * StopBeep
     *************************************************************************************/
    public int Sys_StopBeep() {
        byte[] cmdOut = new byte[4];

        // No payload is sent, and only the four-byte code comes back.
        int ret = sendCommand((byte) 0x12, null, 0, cmdOut);
        if (ret < 0) {
            return SYSTEM_ERROR;
        }

        Log.i("carman", "Sys_StopBeep");
        logHex(cmdOut);

        int resp = checkRespCode(cmdOut);
        if (resp != 0)
            return SYSTEM_ERROR;

        return SYSTEM_OK;
    }

    /**
     * 随机数必须为8字节
     */
    public int Sys_GetRandom(byte[] rand) {
        /* random */
        byte[] cmdIn = toBcdBytes(8);
        byte[] cmdOut = new byte[64];

        // toBcdBytes(8) yields {0x00, 0x08}, the requested count in the same two-byte form the
        // reply uses for its length.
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
        // Bytes 4 and 5 are decoded as a big-endian 16-bit count, and rand needs room for that
        // count. A count above 58 would run past the 64-byte reply buffer and throw.
        int len = ((rndLen[0] & 0xF0) / 16 * 16 * 16 * 16)
                + ((rndLen[0] & 0x0F) * 16 * 16) + ((rndLen[1] & 0xF0) / 16 * 16)
                + (rndLen[1] & 0x0F);
        System.arraycopy(cmdOut, 6, rand, 0, len);

        return SYSTEM_OK;
    }

    /**
     * 当输入的年、月、日、时、分、秒有一个不能匹配时返回错误
     */
    public int Sys_SetTime(byte[] time) {
        int ret;
        byte[] cmdOut = new byte[4];

        ret = sendCommand((byte) 0x02, time, time.length, cmdOut);
        if (ret < 0) {
            return SYSTEM_ERROR;
        }

        Log.i("carman", "Sys_SetTime");
        logHex(cmdOut);

        // The module receives the time first. Only when it answers with code 0 is the same time
        // passed on through the IPosManager; codes 1 and 2 return before that.
        int resp = checkRespCode(cmdOut);
        if (resp == 1)
            return SYSTEM_ERROR;
        else if (resp == 2)
            return SYSTEM_ERROR_SETTIME_PARA;
        else if (resp != 0)
            return SYSTEM_ERROR;

        // time is read as packed BCD bytes for year, month, day, hour, minute and second. For
        // example, 0x24 becomes year 2024.
        int year = 2000 + bcdToInt(time[0]);
        int month = bcdToInt(time[1]);
        int day = bcdToInt(time[2]);
        int hour = bcdToInt(time[3]);
        int minute = bcdToInt(time[4]);
        int second = bcdToInt(time[5]);
        spManager.getIPosManager().setHI98Time(year, month, day, hour,
                minute, second);

        return SYSTEM_OK;
    }

    public int Sys_GetTime(byte[] bRtc) {

        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is stored as the seventh byte
        // of bRtc.
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        Date date = new Date();
        ContentResolver cv = context.getContentResolver();
        String strTimeFormat = Settings.System.getString(cv,
                Settings.System.TIME_12_24);
        String sformat = "yyMMddHHmmss";
        if (strTimeFormat == null) {
            sformat = "yyMMddHHmmss";
        } else if (strTimeFormat.equalsIgnoreCase("24")) {
            sformat = "yyMMddHHmmss";
        } else {
            // The BCD time has no AM/PM marker, so the hour is 00..23 in 12-hour mode too.
            sformat = "yyMMddHHmmss";
        }
        SimpleDateFormat format = new SimpleDateFormat(sformat);
        // The time comes from the Android clock, not the module. The 12-character yyMMddHHmmss
        // text goes through asc2BCDBytes, and its first six bytes fill bRtc, so bRtc needs at
        // least seven bytes.
        String s = format.format(date);
        byte[] bytes = s.getBytes();
        byte[] bRet = BytesUtil.asc2BCDBytes(bytes);
        System.arraycopy(bRet, 0, bRtc, 0, 6);
        bRtc[6] = (byte) week;
        return 0;
    }

    /**
     * Used when the module cannot supply a serial number. snOut must be at least 32 bytes. The
     * property text is copied whole and its byte count returned, so a value longer than snOut
     * throws an index exception.
     */
    private static int readSnFallback(byte[] snOut) {
        if (snOut.length < 32) {
            return SYSTEM_ERROR_SNLEN;
        }
        String sn = readMsnnoProperty();
        if (sn == null) {
            return SYSTEM_ERROR;
        }
        int snLen = sn.getBytes().length;
        System.arraycopy(sn.getBytes(), 0, snOut, 0, snLen);
        return snLen;
    }

    public int Sys_ReadSN(byte[] snOut) {
        byte[] cmdOut = new byte[36];
        int ret = sendKeyedCommand((byte) 0x02, null, 0, cmdOut);
        if (ret < 0) {
            return readSnFallback(snOut);
        }

        Log.i("carman", "Sys_ReadSN");
        byte[] temp = new byte[4];
        System.arraycopy(cmdOut, 0, temp, 0, 4);
        logHex(temp);

        int respCode = checkRespCode(temp);
        if (respCode != 0)
            return readSnFallback(snOut);

        // Reply byte 4 is the serial length and the serial starts at byte 5. The 36-byte reply
        // fits at most 31 serial bytes, and a larger length byte makes the copy throw.
        System.arraycopy(cmdOut, 5, snOut, 0, cmdOut[4]);
        return cmdOut[4];
    }

    public int Sys_ReadVerInfo(String moduleName, byte[] strVerInfoOut) {
        // 20 bytes are required because the "SP" path copies 20 version bytes.
        if (strVerInfoOut.length < 20)
            return -1;

        if (moduleName.equals("SP")) {
            // Returns SYSTEM_OK or SYSTEM_ERROR from LocalSys.handshake.
            return LocalSys.getInstance().handshake(strVerInfoOut);
        } else if (moduleName.equals("AP")) {
            String version = Build.VERSION.RELEASE;
            // The release text is copied without padding or terminator, and bytes past its length
            // keep their earlier contents.
            System.arraycopy(version.getBytes(), 0, strVerInfoOut, 0,
                    version.getBytes().length);
            return 0;
        } else
            return -1;
    }

    public int Sys_ReadLaKaLaVer(byte type, byte[] buff) {
        byte[] cmdOut;
        if (!(type == SYSTEM_LAKALA_SN || type == SYSTEM_LAKSLA_KSN)) {
            return SYSTEM_ERROR_TYPE;
        }

        // A cached value is returned without contacting the module, and the cache lasts as long as
        // this Sys instance.
        if (type == SYSTEM_LAKALA_SN && lakalaSnCached) {
            int len = lakalaSnCache[0];
            System.arraycopy(lakalaSnCache, 1, buff, 0, len);
            return len;
        } else if (type == SYSTEM_LAKSLA_KSN && lakalaKsnCached) {
            int len = lakalaKsnCache[0];
            System.arraycopy(lakalaKsnCache, 1, buff, 0, len);
            return len;
        }

        byte[] cmdIn = new byte[2];
        cmdIn[0] = type;
        cmdOut = new byte[36];
        // Only the type byte is sent, although cmdIn has two bytes.
        int ret = sendKeyedCommand((byte) 0x07, cmdIn, 1, cmdOut);
        if (ret < 0) {
            return SYSTEM_ERROR;
        }

        Log.i("carman", "Sys_ReadLaKaLaVer");
        byte[] respCode = new byte[4];
        System.arraycopy(cmdOut, 0, respCode, 0, 4);
        logHex(respCode);

        int resp = checkRespCode(respCode);
        if (resp != 0) {
            return SYSTEM_ERROR;
        }

        System.arraycopy(cmdOut, 5, buff, 0, cmdOut[4]);

        // The cache is filled from buff after the copy, so it stores exactly the bytes the caller
        // received.
        if (type == SYSTEM_LAKALA_SN) {
            lakalaSnCached = true;
            lakalaSnCache[0] = cmdOut[4];
            System.arraycopy(buff, 0, lakalaSnCache, 1, cmdOut[4]);
        } else if (type == SYSTEM_LAKSLA_KSN) {
            lakalaKsnCached = true;
            lakalaKsnCache[0] = cmdOut[4];
            System.arraycopy(buff, 0, lakalaKsnCache, 1, cmdOut[4]);
        }
        return cmdOut[4];
    }

    public int Sys_ReadCustomerSN(byte[] buff) {
        byte[] cmdIn = new byte[2];
        cmdIn[0] = SYSTEM_CUSTOMER_SN;
        byte[] cmdOut = new byte[36];

        // Sends the same request as Sys_ReadLaKaLaVer with type 1, but always contacts the module
        // and never touches the cache.
        int ret = sendKeyedCommand((byte) 0x07, cmdIn, 1, cmdOut);
        if (ret < 0) {
            return SYSTEM_ERROR;
        }

        Log.i("carman", "SYSTEM_CUSTOMER_SN");
        byte[] respCode = new byte[4];
        System.arraycopy(cmdOut, 0, respCode, 0, 4);
        logHex(respCode);

        int resp = checkRespCode(respCode);
        if (resp != 0)
            return SYSTEM_ERROR;

        System.arraycopy(cmdOut, 5, buff, 0, cmdOut[4]);

        return cmdOut[4];
    }

    public int Sys_ReadCustomerKSN(byte[] buff) {
        byte[] cmdIn = new byte[2];
        cmdIn[0] = SYSTEM_CUSTOMER_KSN;
        byte[] cmdOut = new byte[36];

        // Sends the same request as Sys_ReadLaKaLaVer with type 2, without using its cache.
        int ret = sendKeyedCommand((byte) 0x07, cmdIn, 1, cmdOut);
        if (ret < 0) {
            return SYSTEM_ERROR;
        }

        Log.i("carman", "SYSTEM_CUSTOMER_KSN");
        byte[] respCode = new byte[4];
        System.arraycopy(cmdOut, 0, respCode, 0, 4);
        logHex(respCode);

        int resp = checkRespCode(respCode);
        if (resp != 0)
            return SYSTEM_ERROR;

        System.arraycopy(cmdOut, 5, buff, 0, cmdOut[4]);

        return cmdOut[4];
    }

    public String Sys_GetSecurityDriverVersion() {
        return "1.0.0";
    }

    public String Sys_GetHardWireVersion() {
        return "1.0.0";
    }

    public String Sys_GetCurSdkVersion() {
        return "1.01.16.0701";
    }

    public String Sys_GetManufacture() {
        return "Hisense";
    }

    public String Sys_GetModel() {
        return "HI98";
    }

    public String Sys_GetAndroidOsVersion() {
        String version = Build.VERSION.RELEASE;
        return version;
    }

    /**
     * 获得当前内核版本
     *
     * @return 当前内核版本
     */
    public String Sys_GetAndroidKernelVersion() {
        Process process = null;
        try {
            // All output lines are joined without separators before the version is parsed.
            process = Runtime.getRuntime().exec("cat /proc/version");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        InputStream outs = process.getInputStream();
        InputStreamReader isrout = new InputStreamReader(outs);
        BufferedReader brout = new BufferedReader(isrout, 8 * 1024);

        String result = "";
        String line;
        try {
            while ((line = brout.readLine()) != null) {
                result += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The process is destroyed on both the success path and the IOException path.
            process.destroy();
        }

        if (result != null) {
            String Keyword = "version ";
            // Returns the text after the first "version " up to the next space, so "Linux version
            // A.B (x) ..." gives "A.B".
            int index = result.indexOf(Keyword);
            line = result.substring(index + Keyword.length());
            index = line.indexOf(" ");
            return line.substring(0, index);
        }
        return null;
    }

    public int Sys_GetDeviceTypeAndModel(byte[] typeOut, byte[] modelOut) {
        String deviceType = "04";
        String model = "HI98";
        // Writes two fixed ASCII strings, two bytes into typeOut and four into modelOut, and
        // returns 4.
        System.arraycopy(deviceType.getBytes(), 0, typeOut, 0, deviceType.getBytes().length);
        System.arraycopy(model.getBytes(), 0, modelOut, 0, model.getBytes().length);
        return model.getBytes().length;
    }

    public int Sys_GetCUPDeviceSn(byte[] cupDeviceSn, byte flag) {
        int snlen = 0;
        // 32 bytes meets the length check in readSnFallback when Sys_ReadSN falls back.
        byte[] buff = new byte[32];
        if (flag == 0) {
            snlen = Sys_ReadSN(buff);
        } else {
            snlen = Sys_ReadCustomerSN(buff);
        }

        if (snlen > 0) {
            byte[] devTempTag = new byte[snlen];
            System.arraycopy(buff, 0, devTempTag, 0, snlen);
            String cupdevsn = new String(devTempTag);
            // The fixed eight-character prefix is added only when missing. For a six-character
            // serial the result is 14 characters and 14 is returned. A non-positive read result
            // gives 0 and writes nothing.
            if (!cupdevsn.startsWith("00002204")) {
                cupdevsn = "00002204" + cupdevsn;
            }

            System.arraycopy(cupdevsn.getBytes(), 0, cupDeviceSn, 0,
                    cupdevsn.getBytes().length);
            snlen = cupdevsn.length();
            return snlen;
        }

        return 0;
    }

    public byte[] Sys_GetEncryptCUPDeviceSn(byte[] deviceSn, byte[] snFirst13, int snFirst13Len) {
        int snlen = deviceSn.length;
        if (0 >= snlen) {
            return null;
        }

        // The payload is [snlen][deviceSn][snFirst13Len][snFirst13], each length in one byte. With
        // a 14-byte deviceSn and snFirst13Len 13, cmdIn is 29 bytes, with 14 at index 0 and 13 at
        // index 15.
        byte[] cmdIn = new byte[snlen + 2 + snFirst13Len];
        cmdIn[0] = (byte) snlen;
        System.arraycopy(deviceSn, 0, cmdIn, 1, snlen);
        cmdIn[snlen + 1] = (byte) snFirst13Len;
        System.arraycopy(snFirst13, 0, cmdIn, snlen + 2, snFirst13Len);

        byte[] cmdOut = new byte[12];
        int ret = spComm.packetComm((byte) 0xA3, (byte) 0x21, (byte) 0x2f,
                cmdIn, snlen + 2 + snFirst13Len, cmdOut, 3000);
        // Any result below 12 gives null. Otherwise the reply's four-byte code must be 0, and the
        // next eight bytes are returned in a new array.
        if (ret < 12) {
            return null;
        }

        byte[] temp = new byte[4];
        System.arraycopy(cmdOut, 0, temp, 0, 4);

        logHex(temp);
        int respCode = checkRespCode(temp);
        if (respCode != 0)
            return null;

        byte[] returnBytes = new byte[8];
        System.arraycopy(cmdOut, 4, returnBytes, 0, 8);

        return returnBytes;
    }

    public boolean Sys_IsExist_Snkey() {
        byte[] cmdOut = new byte[100];
        // Uses the 0xA2 header with 2000 as the last argument. It returns true only for reply code
        // 0, and a communication failure gives false.
        int ret = spComm.packetComm((byte) 0xA2, (byte) 0x13, (byte) 0x2f, null, 0, cmdOut, 2000);
        if (ret < 0) {
            return false;
        }
        int respCode = BytesUtil.bytes2Int(BytesUtil.subBytes(cmdOut, 0, 4));
        if (respCode == 0) {
            return true;
        } else {
            return false;
        }
    }

    private static int bcdToInt(byte b) {
        // The high nibble is the tens and the low nibble the units, so 0x59 gives 59; nibbles
        // above 9 are not rejected.
        return (b & 0xF0) / 16 * 10 + (b & 0x0F);
    }

    private static int checkRespCode(byte[] respCode) {
        return BytesUtil.bytes2Int(respCode);
    }

    private static byte[] toBcdBytes(int value) {
        byte[] bcd = new byte[2];
        // The value is split into four hex nibbles, which gives its low 16 bits in big-endian
        // order. 1300 (0x514) gives {0x05, 0x14}, and 70000 (0x11170) gives {0x11, 0x70}.
        bcd[0] = (byte) (((value / 16 / 16 / 16 & 0x0F) << 4) + (value / 16 / 16 & 0x0F));
        bcd[1] = (byte) (((value / 16 & 0x0F) << 4) + (value % 16 & 0x0F));
        return bcd;
    }

    private int sendCommand(byte cmd, byte[] in, int inLen, byte[] out) {
        return spComm.packetComm((byte) 0x00, cmd, (byte) 0x2f, in, inLen, out, 3000);
    }

    /**
     * Differs from sendCommand only in the first header byte, 0xA2 instead of 0x00.
     */
    private int sendKeyedCommand(byte cmd, byte[] in, int inLen, byte[] out) {
        return spComm.packetComm((byte) 0xA2, cmd, (byte) 0x2f, in, inLen, out, 3000);
    }

    private static String readMsnnoProperty() {
        String value = null;
        Method method = null;
        try {
            // SystemProperties is reached by reflection, and a failed lookup returns null.
            method = Class.forName("android.os.SystemProperties").getMethod("getStable",
                    String.class, String.class);
        } catch (NoSuchMethodException nsme) {
            nsme.printStackTrace();
            return null;
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
            return null;
        }

        try {
            // The method is static, so the target is null. "000000" is passed as the default, and
            // an invoke failure or an empty result gives null.
            value = (String) (method.invoke(null, "stable.sys.msnno", "000000"));
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
            return null;
        } catch (IllegalArgumentException iarge) {
            iarge.printStackTrace();
            return null;
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
            return null;
        }

        if (value == null || value.length() == 0)
            return null;
        return value;
    }

    /**
     * Prints each byte as two uppercase hex digits and a space, padding with 0, and logs the line
     * at error level.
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
