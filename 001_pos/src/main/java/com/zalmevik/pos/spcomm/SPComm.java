package com.zalmevik.pos.spcomm;

import android.os.RemoteException;
import android.util.Log;

import com.zalmevik.pos.util.BytesUtil;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Singleton that builds and checks frames: STX 0x02, two-byte big-endian length, device, command,
 * indicator, sequence, data, ETX 0x03, then a big-endian CRC32.
 */
public class SPComm {
    final public static byte INDCATOR_REQUEST			=	0x2F;
    final public static byte INDCATOR_REPONSE			=	(byte)0x8F;
    final public static byte INDCATOR_BROADCAST			=	(byte)0xFF;

    final public static int ERROR_SUCCESS				=	0;
    final public static int ERROR_SPCOMM				=	-100;		// 数据交换的其它错误

    final public static int ERROR_SPCOMM_STX			=  -108;	// 起始字节错误
    final public static int ERROR_SPCOMM_ETX			=	-109;	// 结束字节错误
    final public static int ERROR_SPCOMM_LEN			=	-110;	// 长度错误
    final public static int ERROR_SPCOMM_CMD			=	-111;	// 命令错误
    final public static int ERROR_SPCOMM_IND			=	-112;	// 指示字节错误
    final public static int ERROR_SPCOMM_CRC			=	-113;	// CRC32错误
    final public static int ERROR_SPCOMM_RESPCODE_LEN	=	-114;	// 响应码长度错误
    final public static int ERROR_SPCOMM_SUBCMD			=	-115;	// 副命令错误
    final public static int ERROR_SPCOMM_SEQ			=	-116;	// 序号错误
    final public static int ERROR_SPCOMM_LEN2			=	-117;	// 长度错误
    final public static int ERROR_SPCOMM_LEN3			=	-118;	// 长度错误
    private static SPManager spManager					=	null;
    /**
     * Shared across all instances and not guarded by a lock.
     */
    private static int seqNo							=	0;

    private SPComm()
    {
        spManager = SPManager.getInstance();
    }

    private static Object lock = SPComm.class;
    private static SPComm sharedInstance = null;
    public static SPComm getInstance()
    {
        synchronized (lock)
        {
            if (sharedInstance == null)
            {
                sharedInstance = new SPComm();
            }
            return sharedInstance;
        }
    }
    public byte getSeqNo()
    {
        // Post-increment compares the old value, so seqNo reaches 0x100 before wrapping; the byte
        // cast turns that into 0.
        if( seqNo++ > 0xFF )
            seqNo = 0;

        return (byte)seqNo;
    }
    public synchronized byte[] openPacket( byte[] rspBuf, int rspLen )
    {
        // rspLen must be at least 5 and match the frame size, otherwise the ETX index is out of
        // range.
        if( rspBuf[0] != 2 ||			// [STX]
                rspBuf[rspLen-5] != 3 )	// [ETX]
            return new byte[0];
        // 长度检查
        int nLen = ((int)(rspBuf[1]&0xFF))*256+(int)(rspBuf[2]&0xFF);
        // LEN counts data plus the four header bytes after it, so the full frame is LEN plus 8
        // framing bytes.
        if( rspLen != (nLen+8) )
            return new byte[0];
        // 指示字节
        if( rspBuf[5] != INDCATOR_REQUEST )
            return new byte[0];
        //CRC32校验
        CRC32 crc32 = new CRC32();
        // CRC covers everything from LEN through ETX, skipping STX and the trailing CRC.
        crc32.update(rspBuf, 1, rspLen-5);
        long crcValue = crc32.getValue();
        byte[] crcBuf = new byte[4];
        crcBuf[0] = (byte)((crcValue>>24)&0xFF);				// 高字节
        crcBuf[1] = (byte)((crcValue>>16)&0xFF);
        crcBuf[2] = (byte)((crcValue>>8)&0xFF);
        crcBuf[3] = (byte)((crcValue>>0)&0xFF);
        if( !Arrays.equals(crcBuf, Arrays.copyOfRange(rspBuf, rspLen-4, rspLen)))
            return new byte[0];
        byte[] data = new byte[rspLen - 10+1];
        System.arraycopy(rspBuf, 3, data, 0,  2);
        // A data length above 127 wraps negative in this byte and makes the copy below throw.
        data[2] = (byte)(nLen-4);
        System.arraycopy(rspBuf, 7, data, 3,  data[2]);

        return data;
    }

    public int makePacket(byte deviceID, byte subCmdID, byte indicator, byte seqNo, byte data[], int nLen, byte packetOut[] )
    {
        // [STX]1Byte + [LEN]2Byte + [DEV]1Byte + [CMD]1Byte + [IND]1Byte + [SEQ]1Byte
        // + [DATA]n(0)Byte + [ETX]1Byte + [CRC32]4Bytes
        // 长度
        int nLenDataOut = 0;
        // The length field adds the four device/command/indicator/sequence bytes, e.g. 3 data
        // bytes give 7.
        nLenDataOut += nLen + 4;
        packetOut[0] = 2;				// [STX]
        packetOut[1] = (byte)(nLenDataOut >> 8);
        packetOut[2] = (byte)(nLenDataOut);
        packetOut[3] = deviceID;				// [DEV]1Byte
        packetOut[4] = subCmdID;				// [CMD]1Byte
        packetOut[5] = indicator;				// [IND]1Byte
        packetOut[6] = seqNo;				// [SEQ]1Byte
        if( nLen > 0 )
        {
            System.arraycopy(data, 0, packetOut, 7, nLen);	// [DATA]n(0)Bytes
        }
        int index = 7 + nLen;					// 数据指针指到[ETX]

        packetOut[index++] = 3;				// [ETX]
        CRC32 crc32 = new CRC32();
        crc32.update(packetOut, 1, index-1);	// CRC32运算
        long crcValue = crc32.getValue();
        packetOut[index++] = (byte)((crcValue>>24)&0xFF);				// 高字节
        packetOut[index++] = (byte)((crcValue>>16)&0xFF);
        packetOut[index++] = (byte)((crcValue>>8)&0xFF);
        packetOut[index++] = (byte)((crcValue>>0)&0xFF);

        // Returns the full frame size, nLen plus 12; packetOut must be at least that long.
        return index;
    }
    public int 	verifyPakcet(byte deviceID, byte subCmdID, byte indicator, byte seqNo, byte[] packetIn, int nLen, byte[] dataOut)
    {
        // [STX]1Byte + [LEN]2Byte + [DEV]1Byte + [CMD]1Byte + [IND]1Byte + [SEQ]1Byte
        // + [DATA]n(0)Byte + [ETX]1Byte + [CRC32]4Bytes
        if( packetIn[3] != deviceID )						// 设备错误
            return ERROR_SPCOMM_CMD;
        if( packetIn[4] != subCmdID )						// 子命令错误
            return ERROR_SPCOMM_SUBCMD;
        if( packetIn[5] != INDCATOR_REPONSE )				// [IND]未响应
            return ERROR_SPCOMM_IND;
        if( packetIn[6] != seqNo )				// SEQ错误
            return ERROR_SPCOMM_SEQ;
        // CRC32校验
        CRC32 crc32 = new CRC32();
        crc32.update(packetIn, 1, nLen-5);
        long crcValue = crc32.getValue();
        byte[] crcBuf = new byte[4];
        crcBuf[0] = (byte)((crcValue>>24)&0xFF);				// 高字节
        crcBuf[1] = (byte)((crcValue>>16)&0xFF);
        crcBuf[2] = (byte)((crcValue>>8)&0xFF);
        crcBuf[3] = (byte)((crcValue>>0)&0xFF);
        if( packetIn[nLen-5] != 3 )
            return ERROR_SPCOMM_ETX;							// [ETX]
        if( !Arrays.equals(crcBuf, Arrays.copyOfRange(packetIn, nLen-4, nLen)))
            return ERROR_SPCOMM_CRC;
        // nLen minus 12 framing bytes is the payload size; dataOut must hold it.
        if( nLen > 12 && dataOut != null )
            System.arraycopy(packetIn, 7, dataOut, 0, nLen-12);

        return nLen-12;
    }
    public synchronized int 	packetComm(byte subCmdID, byte cmd, byte indicator,
                                           byte[] dataIn, int nLen, byte[] dataOut, int timeout)
    {
        int ret = -100;
        try {
            String Tag="SPComm";
            String logRtn="";
            if( dataIn !=null  )
                logRtn=BytesUtil.bytes2HexString(BytesUtil.subBytes(dataIn,0,	nLen));
            // Logs the header bytes in hex followed by the request data.
            Log.d(Tag,String.format("%02X%02X%02X",new Object[]{Byte.valueOf(subCmdID),Byte.valueOf(cmd),Byte.valueOf(indicator)}) +logRtn);
            ret = spManager.getIPosManager().packetComm(
                    subCmdID,
                    cmd,
                    indicator,
                    dataIn,
                    nLen,
                    dataOut,
                    timeout);
            // Only a positive count is treated as response data; zero and negatives are logged as
            // the status.
            if( ret >0 )
            {
                logRtn=BytesUtil.bytes2HexString(BytesUtil.subBytes( dataOut,0,	ret));
                Log.d(Tag,logRtn);
            }else{Log.d(Tag,"packetComm ret ="+ret);}
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = ERROR_SPCOMM;
        }
        return ret;
    }
}
