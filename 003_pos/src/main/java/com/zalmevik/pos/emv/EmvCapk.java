/*
 * Holds one certification authority public key record for the EMV kernel. It carries the RID and
 * key index, the hash and key algorithm indicator bytes, the modulus and exponent with their
 * lengths, an expiry date and a checksum. Callers fill it through setters and read it back through
 * getters, and toString renders most fields for logging.
 */
package com.zalmevik.pos.emv;

import com.zalmevik.pos.util.BytesUtil;

import java.io.Serializable;

public class EmvCapk implements Serializable {

    /**
     * Array fields start as empty arrays rather than null, so getters and toString see a non-null
     * value until a setter stores null.
     */
    private byte[] rid = new byte[0]; //RID
    private byte caPkIndex; //CA 公钥索引
    private byte caHashAlgoIndicator; //CA HASH算法标识
    private byte caPkAlgoIndicator; //CA 公钥算法标识
    /**
     * Length fields are kept apart from their arrays: no setter checks that lengthOfCapkModulus
     * matches capkModulus.length, so callers keep the pair in step.
     */
    private int lengthOfCapkModulus; //LengthOfCAPKModulus 公钥模数长度
    private byte[] capkModulus = new byte[0]; //CA 公钥模数
    private int lengthOfCapkExponent; //LengthOfCAPKExponent 公钥指数长度
    private byte[] capkExponent = new byte[0]; //CA 公钥指数
    private byte[] capkExpDate = new byte[0]; //CAPKExpDate 有效期
    private byte[] checksumHash = new byte[0]; //CheckSum 校验码

    public byte[] getRID() {
        return this.rid;
    }

    public void setRID(byte[] rid) {
        this.rid = rid;
    }

    public byte getCA_PKIndex() {
        return this.caPkIndex;
    }

    public void setCA_PKIndex(byte caPkIndex) {
        this.caPkIndex = caPkIndex;
    }

    public byte getCA_HashAlgoIndicator() {
        return this.caHashAlgoIndicator;
    }

    public void setCA_HashAlgoIndicator(byte caHashAlgoIndicator) {
        this.caHashAlgoIndicator = caHashAlgoIndicator;
    }

    public byte getCA_PKAlgoIndicator() {
        return this.caPkAlgoIndicator;
    }

    public void setCA_PKAlgoIndicator(byte caPkAlgoIndicator) {
        this.caPkAlgoIndicator = caPkAlgoIndicator;
    }

    public int getLengthOfCAPKModulus() {
        return this.lengthOfCapkModulus;
    }

    public void setLengthOfCAPKModulus(int lengthOfCapkModulus) {
        this.lengthOfCapkModulus = lengthOfCapkModulus;
    }

    /**
     * Returns the stored array itself, so writing into it changes this record.
     */
    public byte[] getCAPKModulus() {
        return this.capkModulus;
    }

    public void setCAPKModulus(byte[] capkModulus) {
        this.capkModulus = capkModulus;
    }

    public int getLengthOfCAPKExponent() {
        return this.lengthOfCapkExponent;
    }

    public void setLengthOfCAPKExponent(int lengthOfCapkExponent) {
        this.lengthOfCapkExponent = lengthOfCapkExponent;
    }

    /**
     * Unlike the other setters, a null argument is ignored here, and the previous exponent is
     * kept, which is an empty array by default.
     */
    public void setCAPKExponent(byte[] capkExponent) {
        if (capkExponent != null)
            this.capkExponent = capkExponent;
    }

    public byte[] getCAPKExponent() {
        return this.capkExponent;
    }

    public byte[] getCAPKExpDate() {
        return this.capkExpDate;
    }

    public void setCAPKExpDate(byte[] capkExpDate) {
        this.capkExpDate = capkExpDate;
    }

    public byte[] getChecksumHash() {
        return this.checksumHash;
    }

    public void setChecksumHash(byte[] checksumHash) {
        this.checksumHash = checksumHash;
    }

    @Override
    public String toString() {
        // Builds the text by concatenation in a fixed order. The two length fields are printed as
        // decimal ints, while byte and array fields go through BytesUtil as hex.
        String s = "";
        s += "RID=" + BytesUtil.bytes2HexString(this.rid) + "|";
        // Single-byte fields are wrapped in a one-element array so the same hex helper can format
        // them.
        s += "CA_PKIndex=" + BytesUtil.bytes2HexString(new byte[]{this.caPkIndex});
        s += "CA_HashAlgoIndicator=" + BytesUtil.bytes2HexString(new byte[]{this.caHashAlgoIndicator});
        s += "CA_PKAlgoIndicator=" + BytesUtil.bytes2HexString(new byte[]{this.caPkAlgoIndicator});
        s += "CAPKExpDate=" + BytesUtil.bytes2HexString(this.capkExpDate) + "|";
        s += "LengthOfCAPKExponent=" + this.lengthOfCapkExponent + "|";
        s += "CAPKExponent=" + BytesUtil.bytes2HexString(this.capkExponent) + "|";
        s += "LengthOfCAPKModulus=" + this.lengthOfCapkModulus + "|";
        s += "CAPKModulus=" + BytesUtil.bytes2HexString(this.capkModulus) + "|";
        return s;
    }
}
