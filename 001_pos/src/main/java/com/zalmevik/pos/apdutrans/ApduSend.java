/*
 * Holds one command APDU for the exchange call; the constructor keeps the arrays it is given
 * without copying them, and there are no setters, so the parts are fixed once built.
 */
package com.zalmevik.pos.apdutrans;

/** A command APDU: CLA INS P1 P2, Lc with its data, and Le. */
public class ApduSend {
	private byte[] command;
	private short lc;
	private byte[] dataIn;
	private short le;

	public ApduSend(byte[] command, short lc, byte[] dataIn, short le) {
		this.command = command;
		this.lc = lc;
		this.dataIn = dataIn;
		this.le = le;
	}

	public byte[] getCommand() {
		return command;
	}

	public short getLc() {
		return lc;
	}

	public byte[] getDataIn() {
		return dataIn;
	}

	public short getLe() {
		return le;
	}
}
