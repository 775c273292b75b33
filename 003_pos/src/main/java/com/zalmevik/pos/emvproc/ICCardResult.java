/*
 * Holds the data read from a chip card as raw byte arrays, with Asc getters that render each value
 * as hex text through BytesUtil. getTrack2Encrypt builds an encrypted track-2 string by running
 * part of the stored track 2 through Ped. toString joins all the hex forms into one log line.
 */
package com.zalmevik.pos.emvproc;

import com.zalmevik.pos.ped.Ped;
import com.zalmevik.pos.util.BytesUtil;

public class ICCardResult {
	/**
	 * Every field starts as an empty array, so getters and hex forms give empty results rather
	 * than null until a setter runs.
	 */
	private byte[] pan = new byte[] {};
	private byte[] cardExpDate = new byte[] {};

	private byte[] track2 = new byte[] {};

	private byte[] icCardSn = new byte[] {};

	private byte[] amt = new byte[] {};
	
	private byte[] entryMode = new byte[] {};

	public byte[] getPan() {
		return pan;
	}

	public void setPan(byte[] pan) {
		this.pan = pan;
	}

	public String getPanAsc() {
		// Removes every "F" character from the hex text, not only trailing padding: e.g. hex
		// "6212345F" becomes "6212345".
		return BytesUtil.bytes2HexString(pan).replace("F", "");
	}

	public byte[] getCardExpDate() {
		return cardExpDate;
	}

	public void setCardExpDate(byte[] cardExpDate) {
		this.cardExpDate = cardExpDate;
	}

	public String getCardExpDateAsc() {
		return BytesUtil.bytes2HexString(cardExpDate);
	}

	public byte[] getTrack2() {
		return track2;
	}

	public void setTrack2(byte[] track2) {
		this.track2 = track2;
	}

	public String getTrack2Asc() {
		return BytesUtil.bytes2HexString(track2).replace("F", "");
	}
	public byte[] getIcCardSn() {
		return icCardSn;
	}

	public void setIcCardSn(byte[] icCardSn) {
		this.icCardSn = icCardSn;
	}
	public String getIcCardSnAsc() {
		return BytesUtil.bytes2HexString(icCardSn);
	}
	public byte[] getAmt() {
		return amt;
	}

	public void setAmt(byte[] amt) {
		this.amt = amt;
	}

	public String getAmtAsc() {
		return BytesUtil.bytes2HexString(amt);
	}
	
	public byte[] getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(byte[] entryMode) {
		this.entryMode = entryMode;
	}

	public String getEntryModeAsc() {
		return BytesUtil.bytes2HexString(entryMode);
	}

	@Override
	public String toString() {
		return "pan=" + getPanAsc() + "|cardExpDate=" + getCardExpDateAsc()+ "|track2=" + getTrack2Asc() 
				+"|cardSn=" + getIcCardSnAsc()  + "|Amt=" + getAmtAsc()
				+"|entryMode= " + getEntryModeAsc();
	}
	
	/**
	 * Encrypts the eight bytes that precede the final byte of track 2 and leaves all other bytes
	 * in clear.
	 */
	public byte[] getTrack2Encrypt(byte keyIndex) {
		byte[] bCipherbyte = new byte[8];

		// Track 2 that is null or under nine bytes yields bcdBytes2Asc of eight 0xFF bytes instead
		// of an encrypted value.
		if (track2 == null || track2.length < 9)
			return BytesUtil.bcdBytes2Asc(new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF});

		byte[] data = new byte[track2.length];
		int track2Len = track2.length;
		System.arraycopy(track2, 0, data, 0, track2Len);
		
		// The block starts nine bytes from the end: for 19 bytes, indexes 10 to 17 are encrypted
		// and index 18 is kept.
		System.arraycopy(data, track2Len - 9, bCipherbyte, 0, 8);
		byte[] bEncrypted = new byte[8];
		Ped ped=new Ped();
		int ret = ped.Ped_desEncByKey((byte)2, keyIndex, (byte)0, (byte)2, bCipherbyte, bEncrypted);
		
		// A Ped failure returns an empty array.
		if (ret != 0)
			return new byte[]{};
		System.arraycopy(bEncrypted, 0, data, track2Len - 9, 8);

		String bcdTrack2 = BytesUtil.bytes2HexString(data);
		int dataLen = bcdTrack2.length();
		// Only one trailing "F" is dropped, and the result is the ASCII bytes of the hex text.
		if (bcdTrack2.charAt(dataLen - 1) == 'F')
			bcdTrack2 = bcdTrack2.substring(0, dataLen - 1);
		return bcdTrack2.getBytes();
	}
}
