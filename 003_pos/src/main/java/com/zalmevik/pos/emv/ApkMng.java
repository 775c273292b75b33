/*
 * Manages named configuration sets on a separate device reached through SPComm: adding, listing,
 * deleting, selecting and reading the current name, plus clearing all stored configuration data.
 * Every method builds a small request and calls packetComm with a command pair, the byte 0x2F, a
 * timeout argument of 5000 and a fixed-size reply buffer. The command pair is 0x16 with a
 * subcommand from 0x01 to 0x06, or 0x5A 0x5A for clearing. A negative packetComm result is
 * returned unchanged; otherwise bytes2Int of the reply is a device status, and a nonzero status is
 * returned minus 8000. The methods that read names parse text out of the reply after that status.
 */
package com.zalmevik.pos.emv;

import android.util.Log;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.util.BytesUtil;

import java.util.List;

public class ApkMng {

    public static final int EMV_OK = 			0;
    /**
     * The error codes are offsets from this base: ERROR_PARAM is -8043, ERR_NOAPP -8003,
     * ERR_APP_EXCEED -8053, EMV_FILE_ERR -8041 and ERR_NOTFOUND -8013.
     */
    public static final int ERR_EMV_BASE = 		-8000;
    public static final int ERROR_PARAM =		-43+ERR_EMV_BASE;
    public static final int ERR_NOAPP	= 		-3+ERR_EMV_BASE;
    public static final int ERR_APP_EXCEED = 	-53 + ERR_EMV_BASE;
    public static final int EMV_FILE_ERR =		-41 + ERR_EMV_BASE;
    public static final int ERR_NOTFOUND =		-13+ERR_EMV_BASE;

    private SPComm spComm = null;

    /**
     * Fetches the SPComm object once; every request from this instance goes through it.
     */
    public ApkMng(){
        spComm = SPComm.getInstance();
    }
    /********************************************************************************
     * 目的:添加配置参数名称
     * 传入参数:name-名称，长度1-100
     * 传出参数:无
     * 返回值:0-正确;非0-错误码
    *********************************************************************************/
    public int apkAddNameIndex(String name){
        int ret;
        // The limit counts chars, not encoded bytes; the length prefix holds the encoded bytes.
        if(name == null || name.length() > 100)
            return ERROR_PARAM;

        // The name is encoded twice with the platform default charset. The request is one length
        // byte followed by those bytes, so "ab" becomes 02 61 62.
        byte[] wbData = BytesUtil.mergeBytes(new byte[]{(byte) name.getBytes().length}, name.getBytes());
        byte[] rbData = new byte[256];
        if((ret = spComm.packetComm((byte) 0x16, (byte)0x01, (byte)0x2F, wbData, wbData.length, rbData, 5000)) < 0)
            return ret;
        // A device status of 5 comes back as 5 - 8000 = -7995; status 0 means success.
        ret = BytesUtil.bytes2Int(rbData);
        if(ret != 0)
            return ret - 8000;

        return EMV_OK;
    }

    /********************************************************************************
     * 目的:获取已存储的参数名称
     * 传入参数:List<String>-名称
     * 传出参数:List<String>-名称
     * 返回值:0-正确;非0-错误码
     *********************************************************************************/
    public int apkGetNameIndex(List nameList){
        int ret;
        byte[] wbData = new byte[0];
        byte[] rbData = new byte[2048];
        if((ret = spComm.packetComm((byte) 0x16, (byte)0x02, (byte)0x2F, wbData, wbData.length, rbData, 5000))< 0)
            return ret;
        ret = BytesUtil.bytes2Int(rbData);
        if(ret != 0)
            return ret - 8000;

        // Byte 4 is a signed count, so zero or any value from 0x80 up, which reads negative,
        // yields ERR_NOAPP. Beyond that check the count is not used: the names come from splitting
        // the text.
        int cnt = rbData[4];
        if(cnt <= 0){
            return ERR_NOAPP;
        }
        // The text length is two bytes at offsets 5 and 6, read by bytes2Short, and the text
        // itself starts at offset 7.
        byte temp[] = BytesUtil.subBytes(rbData,  7, BytesUtil.bytes2Short(BytesUtil.subBytes(rbData, 5, 2)));
        String nameitems = new String(temp);
        if(nameitems.isEmpty())
            return ERROR_PARAM;
        // Names are separated by ';'. String.split drops trailing empty strings, so "A;B;" adds
        // "A" and "B". Entries are appended to the caller's list without clearing it first.
        String [] arrs = nameitems.split(";");
        for(int i = 0; i < arrs.length;i++){
            nameList.add(arrs[i]);
        }

        return EMV_OK;
    }
    /********************************************************************************
     * 目的:删除配置参数名称
     * 传入参数:name-名称，1-100
     * 传出参数:无
     * 返回值:0-正确;非0-错误码
     *********************************************************************************/
    public int apkDelNameIndex(String name){
        int ret;
        if(name == null || name.length() > 100)
            return ERROR_PARAM;

        byte[] wbData = BytesUtil.mergeBytes(new byte[]{(byte) name.getBytes().length}, name.getBytes());
        // Logs the outgoing request in spaced hex before sending it.
        Log.d("apkDelNameIndex:sendData", BytesUtil.bytes2HexSpaceString(wbData));
        byte[] rbData = new byte[256];
        if((ret = spComm.packetComm((byte) 0x16, (byte)0x03, (byte)0x2F, wbData, wbData.length, rbData, 5000))< 0)
            return ret;

        ret = BytesUtil.bytes2Int(rbData);
        if(ret != 0)
            return ret - 8000;

        return EMV_OK;
    }

    /********************************************************************************
     * 目的:删除所有配置参数名称
     * 传入参数:无
     * 传出参数:无
     * 返回值:0-正确;非0-错误码
     *********************************************************************************/
    public int apkDelAllNameIndex(){
        int ret;
        byte[] wbData = new byte[0];
        byte[] rbData = new byte[256];
        if((ret = spComm.packetComm((byte) 0x16, (byte)0x04, (byte)0x2F, wbData, wbData.length, rbData, 5000)) < 0)
            return ret;

        ret = BytesUtil.bytes2Int(rbData);
        if(ret != 0)
            return ret - 8000;

        return EMV_OK;
    }

    /********************************************************************************
     * 目的:选择配置参数名称
     * 传入参数:name-名称，1-100
     * 传出参数:无
     * 返回值:0-正确;非0-错误码
     *********************************************************************************/
    public int apkSelNameIndex(String name){
        int ret;
        if(name == null || name.length() > 100)
            return ERROR_PARAM;

        byte[] wbData = BytesUtil.mergeBytes(new byte[]{(byte)name.getBytes().length}, name.getBytes());
        byte[] rbData = new byte[256];
        if((ret = spComm.packetComm((byte)0x16, (byte)0x05, (byte)0x2F, wbData, wbData.length, rbData, 5000))< 0)
            return ret;

        ret = BytesUtil.bytes2Int(rbData);
        if(ret != 0)
            return ret - 8000;

        return EMV_OK;
    }

    /********************************************************************************
     * 目的:清除配置参数
     * 传入参数:无
     * 传出参数:无
     * 返回值:0-正确;非0-错误码
     *********************************************************************************/
    public int apkClearAllData() {
        int ret;
        byte[] wbData = new byte[0];
        byte[] rbData = new byte[256];

        // Uses the pair 0x5A 0x5A instead of the 0x16 group that the name commands share.
        if ((ret = spComm.packetComm((byte) 0x5A, (byte) 0x5A, (byte) 0x2F, wbData, wbData.length, rbData, 5000)) < 0)
            return ret;
        ret = BytesUtil.bytes2Int(rbData);
        if (ret != 0)
            return ret - 8000;

        return EMV_OK;
    }

    /********************************************************************************
     * 目的:获取当前名称
     * 传入参数:名称
     * 传出参数:名称
     * 返回值:0-正确;非0-错误码
     *********************************************************************************/
    public int apkGetCurNameIndex(List nameList){
        int ret;
        byte[] wbData = new byte[0];
        byte[] rbData = new byte[2048];
        if((ret = spComm.packetComm((byte) 0x16, (byte)0x06, (byte)0x2F, wbData, wbData.length, rbData, 5000)) < 0)
            return ret;

        ret = BytesUtil.bytes2Int(rbData);
        if(ret != 0)
            return ret - 8000;
        // Unlike the name list, the current name has no count field. Its length is the byte at
        // offset 4 taken as unsigned, so 0xC8 gives 200 bytes, and the text starts at offset 5.
        byte[] temp = BytesUtil.subBytes(rbData, 5,  (rbData[4]&0xFF));
        String nameitems = new String(temp);
        if(nameitems.isEmpty())
            return ERROR_PARAM;
        // Adds exactly one entry to the caller's list, without clearing it.
        nameList.add(nameitems);

        return EMV_OK;
    }




}
