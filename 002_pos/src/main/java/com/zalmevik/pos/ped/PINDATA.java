/*
 * Holds a byte array, empty until set, stored and returned uncopied.
 */
package com.zalmevik.pos.ped;

public class PINDATA
{
	private byte[] pinBytes ;
	public PINDATA()
	{
		pinBytes = new byte[0];
	}

	public void setPindata(byte[] paramArrayOfByte)
	{
		pinBytes = paramArrayOfByte;
	}

	public byte[] GetPindata()
	{
		return pinBytes;
	}

}
