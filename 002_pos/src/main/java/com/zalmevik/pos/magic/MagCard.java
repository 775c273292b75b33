/*
 * Drives a magnetic stripe reader over the shared SPComm link, sending one packetComm request per
 * operation and turning the reply into a status code. Each operation clears lastCommErrorCode and
 * sends a request whose second byte selects open, close, reset, swipe check or one of two reads.
 * It then takes a four-byte return code from the start of the reply and records the outcome in
 * lastErrorCode. The open state is a static flag, so reset, swipe check and both reads fail with
 * MAG_NOT_OPEN until some instance has opened the device successfully. Read replies are unpacked
 * into a caller-supplied TrackResult, and getErrorString turns codes into text through two lookup
 * tables.
 */
package com.zalmevik.pos.magic;

import android.util.Log;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.util.BytesUtil;

import java.util.LinkedHashMap;

/**
 * 磁条卡处理。
 */
public class MagCard {
    public static final int MAG_FAIL = -10800;         // 操作失败。 
    public static final int MAG_FAIL_SP = -10801;      // 串口操作失败。 
    public static final int MAG_FAIL_COMM = -10802;    // 通讯操作错误。 
    public static final int MAG_NOT_OPEN = -10803;     // 设备没有打开。 
    public static final int MAG_FAIL_OPEN = -10804;    // 打开磁卡设备错误。 
    public static final int MAG_FAIL_CLOSE = -10805;   // 关闭磁卡设备错误。 
    public static final int MAG_FAIL_RESET = -10806;   // 重置磁卡设备错误。
    public static final int CARD_ERR_NO_CARD = -10807; // 没刷卡。 
    public static final int MAG_FAIL_SWIP = -10808;    // 刷卡错误。 
    public static final int MAG_FAIL_READ = -10809;    // 读取磁卡数据错误。 

    public static final int MAG_OK = 0;             //成功

    /**
     * Codes -100 to -118 are communication-layer errors, kept apart from the MAG_ codes at -10800
     * and below; getCommErrorString looks them up in the second table.
     */
    public static final int ERROR_SPCOMM = -100;            //通信错误。
    public static final int ERROR_SPCOMM_SERV = -101;       //没有安装POS服务。
    public static final int ERROR_SPCOMM_OPEN = -102;       //打开串口错误。
    public static final int ERROR_SPCOMM_SETPARA = -103;    //设置串口参数错误。
    public static final int ERROR_SPCOMM_WRITE = -104;      //串口写错误。
    public static final int ERROR_SPCOMM_READ = -105;       //串口读错误。
    public static final int ERROR_SPCOMM_WRTIMEO = -106;    //写超时。
    public static final int ERROR_SPCOMM_RDTIMEO = -107;    //读超时。
    public static final int ERROR_SPCOMM_STX = -108;        //包头错误
    public static final int ERROR_SPCOMM_ETX = -109;        //包尾错误
    public static final int ERROR_SPCOMM_LEN = -110;        //长度错误
    public static final int ERROR_SPCOMM_CMD = -111;        //通讯错误
    public static final int ERROR_SPCOMM_IND = -112;        //通讯错误
    public static final int ERROR_SPCOMM_CRC = -113;        //校验错误
    public static final int ERROR_SPCOMM_RESPCODE_LEN = -114; //返回数据长度错误。
    public static final int ERROR_SPCOMM_SUBCMD = -115;     // 子命令错误。 
    public static final int ERROR_SPCOMM_SEQ = -116;        //序号错误
    public static final int ERROR_SPCOMM_LEN2 = -117;       //长度错误。包长小于指示长度。
    public static final int ERROR_SPCOMM_LEN3 = -118;       //长度错误。读取长度为0。

    /**
     * Set by every operation that gets past its early checks and returned by Mag_GetErrCode.
     * Mag_Open and Mag_Close leave it unchanged when they return early because the device is
     * already in the wanted state.
     */
    private int lastErrorCode = MagCard.MAG_OK;
    //record the error code
    private int	errorCode	 = 0;

    /**
     * Static, so every MagCard instance shares one open state; closing through one instance closes
     * it for all the others.
     */
    // 磁卡设备打开状态
    private static boolean opened = false;
    //串口
    private SPComm spComm = null;

    //最后一次通讯错误，默认为成功。
    private int lastCommErrorCode = 0;

    //record the error code from communication module
    private int commErrorCode = 0;
    /**
     * 错误代码对照表.
     */
    public static final LinkedHashMap errorCode2string = new MagErrorMessages();
    /**
     * Both tables are read with the code written as a decimal string, such as "-107" for
     * ERROR_SPCOMM_RDTIMEO, so an entry is found only if its key has that form.
     */
    public static final LinkedHashMap comErrorCode2string=new CommErrorMessages();

    /**
     * Initialize the object for controlling the magnetic
     * card reader.
     */
    public MagCard() {
        spComm = SPComm.getInstance();
        lastErrorCode = MAG_OK;
    }

    /**
     * 获得最后错误代码。
     *
     * @return 错误代码。
     */
    public int Mag_GetErrCode() {
        return lastErrorCode;
    }

    /** Mag_Open
     * 打开磁卡设备。
     * @return 错误代码。
     */
    public int Mag_Open() {
        // Cleared first so that getErrorString appends a communication message only for a link
        // failure of the latest call.
        lastCommErrorCode = 0;

        // The device is already open, possibly through another instance since the flag is static,
        // so no request is sent and 0 is returned.
        if (opened) {
            return 0;
        }

        byte[] getBuf = new byte[100];
        int iniret = spComm.packetComm((byte) 3,
                (byte) 1, (byte) 47, null, 0, getBuf,
                3000);
        Log.d("====Mag open comm =======", "" + iniret);
        // A negative packetComm result is a link failure. The raw communication code is returned
        // while lastErrorCode records MAG_FAIL_OPEN, so here the return value and Mag_GetErrCode
        // differ.
        if (iniret < 0) {
            lastCommErrorCode = iniret;
            lastErrorCode = MAG_FAIL_OPEN;
            return lastCommErrorCode;
        } else {
            // The first four reply bytes are the device's return code; only 0 marks the device
            // open, and any other value returns MAG_FAIL_OPEN with the flag still false.
            int returncode = BytesUtil.bytes2Int(BytesUtil.subBytes(getBuf, 0, 4));
            if (returncode == 0) {
                lastErrorCode = MAG_OK;
                opened = true;
                return MAG_OK;
            } else {
                lastErrorCode = MAG_FAIL_OPEN;
                return MAG_FAIL_OPEN;
            }
        }
    }

    /** Mag_Close
     * 关闭磁卡设备。
     *
     * @return 错误代码。
     */
    public int Mag_Close() {
        lastCommErrorCode = 0;

        // Nothing to close, so no request is sent. The flag becomes false only after the device
        // replies 0, so a failed close leaves it set and a later Mag_Open sends no open request.
        if (!opened) {
            return 0;
        }

        byte[] getBuf = new byte[100];
        int iniret = spComm.packetComm((byte) 3,
                (byte) 5, (byte) 47, null, 0, getBuf,
                5000);
        Log.d("====Mag close comm =======", "" + iniret);
        if (iniret < 0) {
            lastCommErrorCode = iniret;
            lastErrorCode = MAG_FAIL_CLOSE;
            return lastCommErrorCode;
        } else {
            int returncode = BytesUtil.bytes2Int(BytesUtil.subBytes(getBuf, 0, 4));
            if (returncode == 0) {
                lastErrorCode = MAG_OK;
                opened = false;
                return MAG_OK;
            } else {
                lastErrorCode = MAG_FAIL_CLOSE;
                return MAG_FAIL_CLOSE;
            }
        }
    }

    /**
     * 复位磁卡设备。
     *
     * @return 错误代码。
     */
    public int Mag_Reset() {
        lastCommErrorCode = 0;

        // Unlike in Mag_Open and Mag_Close, a closed device is an error here and is recorded in
        // lastErrorCode.
        if (!opened) {
            lastErrorCode = MAG_NOT_OPEN;
            return MAG_NOT_OPEN;
        }

        byte[] getBuf = new byte[100];
        int iniret = spComm.packetComm((byte) 3,
                (byte) 3, (byte) 47, null, 0, getBuf,
                2000);
        if (iniret < 0) {
            lastCommErrorCode = iniret;
            lastErrorCode = MAG_FAIL_RESET;
            return lastCommErrorCode;
        } else {
            int returncode = BytesUtil.bytes2Int(BytesUtil.subBytes(getBuf, 0, 4));
            if (returncode == 0) {
                lastErrorCode = MAG_OK;
                return MAG_OK;
            } else {
                lastErrorCode = MAG_FAIL_RESET;
                return MAG_FAIL_RESET;
            }
        }
    }

    /** Mag_Swiped
     * 检测是否刷卡。
     *
     * @return 错误代码
     */
    public int Mag_Swiped() {
        lastCommErrorCode = 0;

        if (!opened) {
            lastErrorCode = MAG_NOT_OPEN;
            return MAG_NOT_OPEN;
        }

        byte[] getBuf = new byte[100];
        int iniret = spComm.packetComm((byte) 3,
                (byte) 4, (byte) 47, null, 0, getBuf,
                2000);
        // Unlike in Mag_Open, a link failure is reported as MAG_FAIL_SWIP, and the raw code is
        // kept only in lastCommErrorCode for getErrorString.
        if (iniret < 0) {
            lastCommErrorCode = iniret;
            lastErrorCode = MAG_FAIL_SWIP;
            return MAG_FAIL_SWIP;
        } else {
            int returncode = BytesUtil.bytes2Int(BytesUtil.subBytes(getBuf, 0, 4));
            // Reply code 0 gives MAG_OK, 1 gives CARD_ERR_NO_CARD and anything else gives
            // MAG_FAIL_SWIP; CardSearchThread polls this once per pass and reads the card only on
            // MAG_OK.
            if (returncode == 0) {
                lastErrorCode = MAG_OK;
                return MAG_OK;
            } else if (returncode == 1) { //无磁卡。
                lastErrorCode = CARD_ERR_NO_CARD;
                return CARD_ERR_NO_CARD;
            } else {
                lastErrorCode = MAG_FAIL_SWIP;
                return MAG_FAIL_SWIP;
            }
        }
    }

    /** Mag_Read
     * 读取磁卡。
     *
     * @param trackResult 包含磁卡信息的类。
     * @return 错误代码。
     */
    public int Mag_Read(TrackResult trackResult) {
        lastCommErrorCode = 0;

        if (!opened) {
            lastErrorCode = MAG_NOT_OPEN;
            return MAG_NOT_OPEN;
        }

        // The reply holds four bytes of return code, then the lengths of tracks 1 to 3 at offsets
        // 4 to 6, then the track bytes back to back from offset 7.
        byte[] getBuf = new byte[250];
        byte[] infomation = new byte[2];
        infomation[0] = 0x00;
        infomation[1] = 0x00;


        // All three tracks are emptied and marked invalid before the request, so after any failure
        // return the caller sees no data left over from an earlier read.
        trackResult.setTrackData(1, new byte[0]);
        trackResult.setTrackValid(1, 0);
        trackResult.setTrackData(2, new byte[0]);
        trackResult.setTrackValid(2, 0);
        trackResult.setTrackData(3, new byte[0]);
        trackResult.setTrackValid(3, 0);

        int iniret = spComm.packetComm((byte) 3, (byte) 2,
                (byte) 47, infomation, infomation.length, getBuf,
                5000);
        Log.d("====Mag read comm =======", "" + iniret);
        if (iniret < 0) {
            lastCommErrorCode = iniret;
            lastErrorCode = MAG_FAIL_READ;
            return MAG_FAIL_READ;
        } else {
            int returncode = BytesUtil.bytes2Int(BytesUtil.subBytes(getBuf, 0, 4));
            Log.d("====Mag read return code=======", "" + returncode);
            if (returncode == 0) {
                // Each non-zero length is checked against the buffer before any copy, so a reply
                // whose lengths run past 250 bytes returns MAG_FAIL_READ instead of throwing. For
                // example, lengths 100, 100 and 60 put track 3 at offset 207, and 207 is greater
                // than 250 - 60 = 190, so the read fails.
                if ((getBuf[4] > 0 && !inRange(getBuf, 7, getBuf[4]))
                        || (getBuf[5] > 0 && !inRange(getBuf, 7 + getBuf[4], getBuf[5]))
                        || (getBuf[6] > 0
                        && !inRange(getBuf, 7 + getBuf[4] + getBuf[5], getBuf[6]))) {
                    lastErrorCode = MAG_FAIL_READ;
                    return MAG_FAIL_READ;
                }
                byte[] track;
                if (getBuf[4] > 0) {
                    track = new byte[getBuf[4]];
                    trackResult.setTrackData(1, track);
                    trackResult.setTrackValid(1, 1);
                    System.arraycopy(getBuf, 7, track, 0, getBuf[4]);
                }
                if (getBuf[5] > 0) {
                    track = new byte[getBuf[5]];
                    trackResult.setTrackData(2, track);
                    trackResult.setTrackValid(2, 1);
                    // Track 2 starts right after track 1: with lengths 37 and 40, track 1 is
                    // copied from offsets 7 to 43 and track 2 from 44 to 83.
                    System.arraycopy(getBuf, 7 + getBuf[4], track, 0, getBuf[5]);
                }
                if (getBuf[6] > 0) {
                    track = new byte[getBuf[6]];
                    trackResult.setTrackData(3, track);
                    trackResult.setTrackValid(3, 1);
                    System.arraycopy(getBuf, 7 + getBuf[4] + getBuf[5], track, 0, getBuf[6]);
                }

                Log.d("======Mag read OK====", " " + getBuf[4] + getBuf[5] + getBuf[6]);
                lastErrorCode = MAG_OK;

                // If all three lengths were zero, the method returns MAG_FAIL while lastErrorCode
                // stays MAG_OK; otherwise the mag type is set to 0.
                if (trackResult.isTrackValid(1) || trackResult.isTrackValid(2)
                        || trackResult.isTrackValid(3)) {
                    trackResult.setMagType(0);
                    return MAG_OK;
                }
                return MAG_FAIL;
            } else if (returncode == 1) { //无磁卡。
                lastErrorCode = CARD_ERR_NO_CARD;
                return CARD_ERR_NO_CARD;
            } else {
                lastErrorCode = MAG_FAIL_READ;
                return MAG_FAIL_READ;
            }
        }
    }

    /** Mag_Read
     * 读取磁卡。
     *
     * @param magKind     磁卡种类。
     * @param dataFormat  数据格式。
     * @param trackResult 包含磁卡信息的类。
     * @return 错误代码。
     */
    public int Mag_Read(byte magKind, byte dataFormat, TrackResult trackResult) {
        lastCommErrorCode = 0;

        if (!opened) {
            lastErrorCode = MAG_NOT_OPEN;
            return MAG_NOT_OPEN;
        }

        byte[] getBuf = new byte[250];
        // Sends request 6 with magKind and dataFormat after two zero bytes; the reply carries
        // tag-length-value records rather than fixed track slots.
        byte[] infomation = new byte[4];
        infomation[0] = 0x00;
        infomation[1] = 0x00;
        infomation[2] = magKind;
        infomation[3] = dataFormat;


        trackResult.setTrackData(1, new byte[0]);
        trackResult.setTrackValid(1, 0);
        trackResult.setTrackData(2, new byte[0]);
        trackResult.setTrackValid(2, 0);
        trackResult.setTrackData(3, new byte[0]);
        trackResult.setTrackValid(3, 0);

        int iniret = spComm.packetComm((byte) 3,
                (byte) 6, (byte) 47, infomation,
                infomation.length, getBuf, 5000);
        Log.d("====Mag read comm =======", "" + iniret);
        if (iniret < 0) {
            lastCommErrorCode = iniret;
            lastErrorCode = MAG_FAIL_READ;
            return MAG_FAIL_READ;
        } else {
            int returncode = BytesUtil.bytes2Int(BytesUtil.subBytes(getBuf, 0, 4));
            Log.d("====Mag read return code=======", "" + returncode);
            if (returncode == 0) {
                // Reply layout: byte 4 holds the card kind, stored plus one as the mag type; bytes
                // 5 to 7 hold the status of tracks 1 to 3; byte 8 holds the record count; then
                // come that many records of one tag byte, one length byte and the data.
                int tempindex = 4;
                int readmagkind = getBuf[tempindex++] + 1;
                trackResult.setTrackStatus(1, getBuf[tempindex++]);
                trackResult.setTrackStatus(2, getBuf[tempindex++]);
                trackResult.setTrackStatus(3, getBuf[tempindex++]);
                int tureCount = getBuf[tempindex++];
                byte[] track;
                try {
                for (int i = 0; i < tureCount; i++) {
                    // Masked to 0 to 255 so that tags 0x81 to 0x83, which are negative as signed
                    // bytes, compare equal to the int constants.
                    int tag = getBuf[tempindex++] & 0xFF;
                    if (tag == 0x01) { //pan
                        track = new byte[getBuf[tempindex++]];
                        System.arraycopy(getBuf, tempindex, track, 0, track.length);
                        trackResult.setPAN(track);
                        tempindex += track.length;
                    } else if (tag == 0x02) { //ExpiredDate
                        track = new byte[getBuf[tempindex++]];
                        System.arraycopy(getBuf, tempindex, track, 0, track.length);
                        trackResult.setExpiredDate(track);
                        tempindex += track.length;
                    } else if (tag == 0x03) { //svr
                        track = new byte[getBuf[tempindex++]];
                        System.arraycopy(getBuf, tempindex, track, 0, track.length);
                        trackResult.setSvr(track);
                        tempindex += track.length;
                    } else if (tag == 0x04) { //cardsn
                        track = new byte[getBuf[tempindex++]];
                        System.arraycopy(getBuf, tempindex, track, 0, track.length);
                        trackResult.setCardSN(track);
                        tempindex += track.length;
                    } else if (tag == 0x05) { //svcCode
                        // Tag 0x05 and any unknown tag are skipped by their length byte, so
                        // records this code does not use still leave tempindex on the next tag.
                        int svcLen = getBuf[tempindex++];
                        tempindex += svcLen;
                    } else if (tag == 0x81) { //trackdata1
                        track = new byte[getBuf[tempindex++]];
                        trackResult.setTrackValid(1, 1);
                        System.arraycopy(getBuf, tempindex, track, 0, track.length);
                        trackResult.setTrackData(1, track);
                        tempindex += track.length;
                    } else if (tag == 0x82) { //trackdata2
                        // For a record of tag 0x82 and length 0x25 followed by 37 bytes, tempindex
                        // moves past the tag and the length, the 37 bytes become track 2, and
                        // tempindex then advances 37 to the next tag.
                        track = new byte[getBuf[tempindex++]];
                        trackResult.setTrackValid(2, 1);
                        System.arraycopy(getBuf, tempindex, track, 0, track.length);
                        trackResult.setTrackData(2, track);
                        tempindex += track.length;
                    } else if (tag == 0x83) { //trackdata3
                        track = new byte[getBuf[tempindex++]];
                        trackResult.setTrackValid(3, 1);
                        System.arraycopy(getBuf, tempindex, track, 0, track.length);
                        trackResult.setTrackData(3, track);
                        tempindex += track.length;
                    } else {
                        // Reads a length and skips that many data bytes.
                        int ttt = getBuf[tempindex++];
                        tempindex += ttt;
                    }
                }
                } catch (IndexOutOfBoundsException e) {
                    // A count or length that runs past the buffer makes the read or the copy throw
                    // IndexOutOfBoundsException, and a length byte of 0x80 or more makes a
                    // negative array size; both end as MAG_FAIL_READ. Statuses and any records
                    // parsed before the bad one stay set in trackResult.
                    lastErrorCode = MAG_FAIL_READ;
                    return MAG_FAIL_READ;
                } catch (NegativeArraySizeException e) {
                    lastErrorCode = MAG_FAIL_READ;
                    return MAG_FAIL_READ;
                }

                Log.d("======Mag read OK====", "count = " + tureCount);
                lastErrorCode = MAG_OK;

                // Success depends only on the record count, not on any track being present; a
                // count of zero returns MAG_FAIL.
                if (tureCount > 0) {
                    trackResult.setMagType(readmagkind);
                    return MAG_OK;
                }
                return MAG_FAIL;
            } else if (returncode == 1) { //无磁卡。
                lastErrorCode = CARD_ERR_NO_CARD;
                return CARD_ERR_NO_CARD;
            } else {
                lastErrorCode = MAG_FAIL_READ;
                return MAG_FAIL_READ;
            }
        }
    }

    /**
     * 获取错误信息。
     * 由程序结果码得到错误描述。
     *
     * @return 错误信息。
     */
    public String getErrorString(int code) {
        // The communication text is added only when the latest operation failed on the link,
        // because each operation clears lastCommErrorCode first. A read that failed in packetComm
        // yields the MAG_FAIL_READ text, a colon, then the text stored for the code packetComm
        // returned.
        if (lastCommErrorCode == 0) {
            return (String) errorCode2string.get(Integer.toString(code));
        } else {
            return ((String) errorCode2string.get(Integer.toString(code))) + ":"
                    + MagCard.getCommErrorString(lastCommErrorCode);
        }
    }

    /**
     * 获取错误信息。
     * 由程序结果码得到错误描述。
     *
     * @return 错误信息。
     */
    public static String getCommErrorString(int comErrCode){
        return (String)comErrorCode2string.get(Integer.toString(comErrCode));
    }

    private static boolean inRange(byte[] buf, int offset, int len) {
        // The test is written as offset <= buf.length - len, which cannot overflow the way offset
        // + len could. For example, a 250-byte buffer with offset 7 and len 120 passes because 7
        // <= 130.
        return offset >= 0 && len >= 0 && offset <= buf.length - len;
    }
}
