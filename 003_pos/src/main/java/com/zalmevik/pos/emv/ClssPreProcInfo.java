/*
 * Holds contactless reader settings for one application: four int limits, each paired with its own
 * byte flag, plus the identifier, a kernel type, several single-byte options and a reader byte
 * array. Every accessor reads or replaces its field directly, with no range checks, including the
 * ranges noted in the field comments. The KERNTYPE constants name the values for kernType.
 */
package com.zalmevik.pos.emv;

public class ClssPreProcInfo {

    private int termFLmt;	//非接触式读卡器脱卡限额(9F1D),取值为0--0xFFFF, 例30元，写为3000，表示为0x0BB8
    /**
     * The other three limits are plain ints as well. Unlike termFLmt they carry no noted range,
     * and nothing here holds them to 0xFFFF.
     */
    private int rdClssTxnLmt;
    private int rdCVMLmt;
    private int rdClssFLmt;
    /**
     * aid and readerTTQ start null, unlike the empty-array defaults in AidInfo and ClssAidInfo, so
     * they should be read only after they are set.
     */
    private byte[] aid;
    /**
     * Stored apart from aid and not checked against its length.
     */
    private byte aidLen;		//1-16
    /**
     * Stored as a byte while the KERNTYPE constants are ints, so callers cast; for example, (byte)
     * KERNTYPE_PBOC gives 4.
     */
    private byte kernType;
    private byte crypto17Flg;
    private byte zeroAmtNoAllowed;
    private byte statusCheckFlg;
    private byte readerTTQ[];	//Len=4

    /**
     * Each flag is named after one limit (termFLmtFlg for termFLmt, and so on) and is set on its
     * own, so changing a limit leaves its flag unchanged.
     */
    private byte termFLmtFlg;
    private byte rdClssTxnLmtFlg;
    private byte rdCVMLmtFlg;
    private byte rdClssFLmtFlg;

    public static final int KERNTYPE_DEF = 			 0;
    public static final int KERNTYPE_JCB = 			 1;
    public static final int KERNTYPE_MC = 			 2;
    public static final int KERNTYPE_VIS = 			 3;
    public static final int KERNTYPE_PBOC = 		 4;
    public static final int KERNTYPE_AE = 			 5;
    public static final int KERNTYPE_RFU = 			 6;

    public int getTermFLmt() {
        return termFLmt;
    }
    public void setTermFLmt(int termFLmt) {
        this.termFLmt = termFLmt;
    }
    public int getRdClssTxnLmt() {
        return rdClssTxnLmt;
    }
    public void setRdClssTxnLmt(int rdClssTxnLmt) {
        this.rdClssTxnLmt = rdClssTxnLmt;
    }
    public int getRdCVMLmt() {
        return rdCVMLmt;
    }
    public void setRdCVMLmt(int rdCVMLmt) {
        this.rdCVMLmt = rdCVMLmt;
    }
    public int getRdClssFLmt() {
        return rdClssFLmt;
    }
    public void setRdClssFLmt(int rdClssFLmt) {
        this.rdClssFLmt = rdClssFLmt;
    }
    public byte[] getAID() {
        return aid;
    }
    public void setAID(byte[] aid) {
        this.aid = aid;
    }
    public byte getAidLen() {
        return aidLen;
    }
    public void setAidLen(byte aidLen) {
        this.aidLen = aidLen;
    }
    public byte getKernType() {
        return kernType;
    }
    public void setKernType(byte kernType) {
        this.kernType = kernType;
    }
    public byte getCrypto17Flg() {
        return crypto17Flg;
    }
    public void setCrypto17Flg(byte crypto17Flg) {
        this.crypto17Flg = crypto17Flg;
    }
    public byte getZeroAmtNoAllowed() {
        return zeroAmtNoAllowed;
    }
    public void setZeroAmtNoAllowed(byte zeroAmtNoAllowed) {
        this.zeroAmtNoAllowed = zeroAmtNoAllowed;
    }
    public byte getStatusCheckFlg() {
        return statusCheckFlg;
    }
    public void setStatusCheckFlg(byte statusCheckFlg) {
        this.statusCheckFlg = statusCheckFlg;
    }
    public byte[] getReaderTTQ() {
        return readerTTQ;
    }
    public void setReaderTTQ(byte[] readerTTQ) {
        this.readerTTQ = readerTTQ;
    }
    public byte getTermFLmtFlg() {
        return termFLmtFlg;
    }
    public void setTermFLmtFlg(byte termFLmtFlg) {
        this.termFLmtFlg = termFLmtFlg;
    }
    public byte getRdClssTxnLmtFlg() {
        return rdClssTxnLmtFlg;
    }
    public void setRdClssTxnLmtFlg(byte rdClssTxnLmtFlg) {
        this.rdClssTxnLmtFlg = rdClssTxnLmtFlg;
    }
    public byte getRdCVMLmtFlg() {
        return rdCVMLmtFlg;
    }
    public void setRdCVMLmtFlg(byte rdCVMLmtFlg) {
        this.rdCVMLmtFlg = rdCVMLmtFlg;
    }
    public byte getRdClssFLmtFlg() {
        return rdClssFLmtFlg;
    }
    public void setRdClssFLmtFlg(byte rdClssFLmtFlg) {
        this.rdClssFLmtFlg = rdClssFLmtFlg;
    }

}
