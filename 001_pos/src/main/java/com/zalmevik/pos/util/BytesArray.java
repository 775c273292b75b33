/*
 * Starts as an empty array rather than null, so getData and toHexString work before any call fills
 * it.
 */
package com.zalmevik.pos.util;

/** A byte array handed to a call that fills it. */
public class BytesArray {
	private byte[] data = new byte[0];

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String toHexString() {
		return BytesUtil.bytes2HexString(data);
	}
}
