/*
 * Holds three byte arrays set by its caller and renders them as hex for logging. The setters and
 * getters store and return the caller's own arrays, with no copy.
 */
package com.zalmevik.pos.emvproc;

import com.zalmevik.pos.util.BytesUtil;

final class EmvAuthData {
	private byte[] autCode;
	private byte[] iAuthData;
	private byte[] script;

	EmvAuthData() {
	}

	public final void setAutCode(byte[] paramArrayOfByte) {
		this.autCode = paramArrayOfByte;
	}

	public final byte[] getIAuthData() {
		return this.iAuthData;
	}

	public final void setIAuthData(byte[] paramArrayOfByte) {
		this.iAuthData = paramArrayOfByte;
	}

	public final byte[] getScript() {
		return this.script;
	}

	public final void setScript(byte[] paramArrayOfByte) {
		this.script = paramArrayOfByte;
	}

	@Override
	public final String toString() {
		// Each label is always written, and its hex follows only when that array is non-null and
		// non-empty. Labels are joined with no separator: autCode {0x12,0x34} with the other two
		// null gives "autCode:1234iAuthData:script:".
		String message = "autCode:";
		if ((this.autCode != null) && (this.autCode.length != 0))
			message = new StringBuilder().append(message)
					.append(BytesUtil.bytes2HexString(this.autCode)).toString();
		message = new StringBuilder().append(message).append("iAuthData:")
				.toString();
		if ((this.iAuthData != null) && (this.iAuthData.length != 0))
			message = new StringBuilder().append(message)
					.append(BytesUtil.bytes2HexString(this.iAuthData))
					.toString();
		message = new StringBuilder().append(message).append("script:")
				.toString();
		if ((this.script != null) && (this.script.length != 0))
			message = new StringBuilder().append(message)
					.append(BytesUtil.bytes2HexString(this.script)).toString();
		return message;
	}
}
