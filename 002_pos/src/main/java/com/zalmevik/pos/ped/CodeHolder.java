/*
 * Holds one string; the constructor keeps only its code argument.
 */
package com.zalmevik.pos.ped;

final class CodeHolder{
	CodeHolder(Ped ped, Integer number, String code) {
		this.code = code;
	}

	String code;

	public final String getCode() {
		return this.code;
	}
}
