package com.zalmevik.pos.spiprinter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.RemoteException;
import android.util.Log;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.spcomm.SPManager;

import java.io.UnsupportedEncodingException;

public class SpiPrinter 
{
	public static final int FONT_SIZE_SMALL = 0;
	public static final int FONT_SIZE_MEDIUM = 1;
	public static final int FONT_SIZE_LARGE = 2;

	public static final int PRN_LEFT = 0;
	public static final int PRN_CENTER = 1;
	public static final int PRN_RIGHT = 2;

	public static final int FONT_ATTR_NORMAL = 0x00;
	public static final int FONT_ATTR_BOLD = 0x01;
	
	private BmpToByte gs_bmp = null;
	private SPComm spComm = null;
	private static SPManager spManager=null;
	private byte[] iPrintBuffer = null;
	/**
	 * This is the next write position in iPrintBuffer. It starts at 2 to skip block 0's length
	 * header, and any reset to 2 discards all buffered text.
	 */
	private int offset=2;
	public static final int PRINTER_OK = 0;
	public static final int PRINTER_ERROR = -1;
	public static final int PRINTER_ERROR_BMP_NULL = -2;
	public static final int PRINTER_ERROR_FEEDPAPER_PARA = -3;
	public static final int PRINTER_ERROR_NOPAPER = -4;
	public static final int PRINTER_ERROR_HOT = -5;
	public static final int PRINTER_ERROR_BUSY = -6;
	public static final int PRINTER_ERROR_MEMORYOUT = -7;
	public static final int PRINTER_ERROR_GRAYPARA = -8;	
	public static final int PRINTER_ERROR_FONTSIZE = -9;
	public static final int PRINTER_ERROR_BOLDFONT = -10;
	public static final int PRINTER_ERROR_PATTERN = -11;
	public static final int PRINTER_ERROR_IMG_MODE = -12;
	public static final int PRINTER_ERROR_LOWPOWER = -13;
	private static int printerStatus = 0;//0-normal else -:busy
	
	private int alignment = 0;
	private int fontAttr = 0;
	private int fontSize = 0;
	private boolean imageDone = false;
	private int imgWidth = 0;
	private int imgHeight = 0;
	
	public SpiPrinter()
	{
		gs_bmp = new BmpToByte();
		spComm = SPComm.getInstance();
		
		// The buffer holds 0x5000 = 20480 bytes, which is 20 blocks of 1024. Each block is a
		// 2-byte length header followed by payload that Printer_Start sends as one packet.
		iPrintBuffer = new byte[0X5000];//20k
		spManager=SPManager.getInstance();
		offset=2;
	}

	public int Printer_init()
	{
		int dRet;	
		byte[] pbRetMsg = new byte[4];
		dRet = sendPacket((byte) 1, null, 0, pbRetMsg);
		if (dRet < 0)
		{
			return -1;
		}
		Log.i("carman", "Printer_init");
		logBytes(pbRetMsg);
		return parseResponse(1, pbRetMsg);
	}
	
	public int Printer_setGray(int nGray)
	{
		int dRet;		
		int Voltage = 0;
		// Valid values are 0 to 6, plus 99. The && binds first, so 99 is the only value above 6
		// that passes.
		if(nGray < 0 || nGray > 6 && nGray != 99)
		{
			return PRINTER_ERROR_GRAYPARA;
		}
		byte[] pbSendPara = new byte[2];
		pbSendPara[0]=(byte)nGray;
		// 99 selects the level from battery voltage: 4 by default, and 3 at or above 1890000. If
		// the voltage query fails, the level stays at 4.
		if(nGray == 99)
		{
			pbSendPara[0] = 4;
			try {
				Voltage = spManager.getIPosManager().GetBatteryVoltage();
				
				Log.i("carman", "batteryV = "+Voltage);
				
				if(Voltage >= 1890000)
					pbSendPara[0] = 3;					
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		byte[] pbRetMsg = new byte[4];
		dRet = sendPacket((byte) 2, pbSendPara, 1, pbRetMsg);
		if (dRet < 0)
		{
			return -1;
		}
		Log.i("carman", "Printer_setGray");
		logBytes(pbRetMsg);
		return parseResponse(2, pbRetMsg);
	}	
	public int Printer_getStatus() {
		int dRet = 0;
		int Voltage = 0;
		if (printerStatus != 0) {
			return printerStatus;
		}
		byte[] pbRetMsg = new byte[4];

		dRet = sendPacket((byte) 3, null, 0, pbRetMsg);
		if (dRet < 0) {
			return -1;
		}
		Log.i("carman", "Printer_getStatus");
		logBytes(pbRetMsg);
		if ((dRet = parseResponse(3, pbRetMsg)) != PRINTER_OK) {
			return dRet;
		}

		// If the voltage query throws, Voltage stays 0 and the call reports
		// PRINTER_ERROR_LOWPOWER.
		try {
			Voltage = spManager.getIPosManager().GetBatteryVoltage();

			Log.i("carman", "batteryV = " + Voltage);

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (Voltage < 210000) {
			return PRINTER_ERROR_LOWPOWER;
		}

		return PRINTER_OK;
	}
	public int Printer_TextStr(String pszaTemp, int size, int bold,
			int alignment) throws UnsupportedEncodingException 
	{
		if (size < 0 || size > 4) {
			return PRINTER_ERROR_FONTSIZE;
		}
		if (bold != 0x00 && bold != 0x01) {
			return PRINTER_ERROR_BOLDFONT;
		}
		if (alignment < 0 || alignment > 2) {
			return PRINTER_ERROR_PATTERN;
		}
		if(pszaTemp == null) {
			return PRINTER_ERROR;
		}
		int len = pszaTemp.getBytes("GB2312").length;
		// The payload is size, bold, alignment and a big-endian 16-bit byte length, followed by
		// the GB2312 text.
		byte[] in = new byte[5 + len];
		in[0] = (byte) size;
		in[1] = (byte) bold;
		in[2] = (byte) alignment;
		in[3] = (byte) ((len >> 8) & 0xFF);
		in[4] = (byte) (len & 0xFF);
		System.arraycopy(pszaTemp.getBytes("GB2312"), 0, in, 5,
				pszaTemp.getBytes("GB2312").length);
		
		// A record that would straddle a 1024-byte block boundary is moved to the start of the
		// next block, past its 2-byte length header. For example, with offset 1020 and a 10-byte
		// record, 1030/1024 differs from 1020/1024, so offset becomes 1026 and the record ends at
		// 1036.
		if (offset+in.length > 0X5000)
			return PRINTER_ERROR_MEMORYOUT;
		
		
		if ((offset+in.length)/1024 != offset/1024)
			offset=((offset+in.length)/1024)*1024+2;
		
		
		System.arraycopy(in,0,iPrintBuffer,offset,in.length);
		offset=offset+in.length;
		// This rewrites the header of the current block with that block's payload length. For
		// example, offset 1036 gives 1036%1024-2 = 10 bytes, written at byte 1024. Each new record
		// in the same block overwrites the header with the larger total.
		byte[] temp=toPackedBcd((offset%1024)-2);
		System.arraycopy(temp,0,iPrintBuffer,(offset/1024)<<10,2);

		logBytesWithTag("Printer_TextStr para", in, 5);
		
		return PRINTER_OK;
	}

	public int Printer_Start()
	{	
		byte[] pbSend ;
		int i=0;
		byte pbSendBuf[] = new byte[4];

		int dRet=0;
		int dRetSend;
		// This counts the blocks touched so far. For example, offset 1036 gives 2 blocks and
		// offset 1024 gives 1 block.
		int iNumber=offset%1024==0? offset/1024:offset/1024+1;
		
		for(i=0;i<iNumber;i++)
		{
			
			int length_high=iPrintBuffer[i<<10];
			int length_low=iPrintBuffer[(i<<10)+1];
			// This rebuilds the 16-bit length that toPackedBcd wrote as two hex-digit bytes.
			int length=(length_high<<8)+((length_low&0xF0)>>4<<4)+(length_low&0xF);

			pbSend = new byte[length];
			System.arraycopy(iPrintBuffer, (i<<10)+2, pbSend, 0, length);

			dRetSend = sendPacket((byte) 4, pbSend, length, pbSendBuf);

			if (dRetSend < 0)
			{
				return -1;
			}
			logBytes(pbSendBuf);
			if ((dRet = parseResponse(4, pbSendBuf)) != PRINTER_OK)
				return dRet;
		}
		Log.i("carman", "Printer_Start");
		// The buffer is cleared only after every block is accepted. An early error return leaves
		// offset as it is, unless parseResponse has already reset it.
		offset=2;
		return dRet;
	}		

	public int Printer_Image(Bitmap bitmap,int algn)
	{
		if (bitmap == null)
		{
			System.out.println("Printer_appendImage PRINTER_ERROR_BMP_NULL");
			return PRINTER_ERROR_BMP_NULL;
		}
		if (algn < 0 || algn > 2) {
			return PRINTER_ERROR_IMG_MODE;
		}
		bitmap =  BmpToByte.convertToBlackWhite(gs_bmp.compMat(bitmap));
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Log.i("carman", "w = "+w+" h = "+h);		
		
		// This rounds the width up to whole bytes, at 8 pixels per byte. For example, 385 px needs
		// 49 bytes.
		int wByte = w%8 == 0 ? w/8 : w/8+1;
		byte[] imgByte = new byte[h*wByte];
		
		gs_bmp.bmpWriteBuf(bitmap, imgByte,true);
		
		return sendByteArray(imgByte,wByte,h,algn);
	}
	public int Printer_ColorImage(Bitmap bitmap,int algn)
	{
		return Printer_Image(bitmap,algn);
	}
	public int Printer_SignatureImage(Bitmap bitmap,int algn, float maxWidth)
	{
		if (bitmap == null)
		{
			System.out.println("Printer_appendImage PRINTER_ERROR_BMP_NULL");
			return PRINTER_ERROR_BMP_NULL;
		}
		if (algn < 0 || algn > 2) {
			return PRINTER_ERROR_IMG_MODE;
		}
		if (maxWidth > 384 || maxWidth <= 0) {
			return -1;
		}
		
		Bitmap resizedBitmap = bitmap;
		// The bitmap is scaled only when it is wider than 384 px. It is then scaled uniformly to
		// maxWidth, so narrower bitmaps print at their own size even when maxWidth is smaller.
		if (bitmap.getWidth() > 384) {
			float factor = (float)maxWidth / (float)bitmap.getWidth();
			
	        Matrix matrix = new Matrix();        
	        matrix.setScale(factor, factor); 
	        resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);  
		}
		
		
		int w = resizedBitmap.getWidth();
		int h = resizedBitmap.getHeight();
		Log.i("carman", "w = "+w+" h = "+h);		
		
		int wByte = w%8 == 0 ? w/8 : w/8+1;
		byte[] imgByte = new byte[h*wByte];
		
		// Unlike Printer_Image, this path does not convert to black and white first, and it passes
		// false to bmpWriteBuf.
		gs_bmp.bmpWriteBuf(resizedBitmap, imgByte,false);
		
		return sendByteArray(imgByte,wByte,h,algn);
	}
	
	private int sendByteArray(byte[] range, int wByte, int h, int algn) {
		// Each packet carries at most 1900 bytes of image data, so this is the number of whole
		// rows that fit. For example, wByte 48 (384 px) gives 39 rows and 1872 bytes. With h=100
		// that makes loop=3: two full packets, then 22 rows of 1056 bytes.
		int packH = 1900 / wByte;// one packet
		if (range.length < 1900)
			packH = h;

		// A row wider than 1900 bytes would otherwise give zero rows per packet and divide by zero
		// below.
		if (packH == 0)
			packH = 1;

		int loop = h % packH == 0 ? h / packH : h / packH + 1;
		int sendLen = packH * wByte;
		Log.i("carman", "sendByteArray packHeight = " + packH + "sendLen = "
				+ sendLen + "wByte = " + wByte);
		byte[] dataInput = new byte[sendLen];
		int ret=-1;
		int i;
		for (i = 0; i < h / packH; i++)// one pack
		{
			System.arraycopy(range, i * sendLen, dataInput, 0, sendLen);
			ret = sendBmpCmd(loop, i+1, dataInput, (byte) algn, packH, wByte);
			if (ret != PRINTER_OK)
				return ret;
		}
		// The leftover rows go last and are numbered as packet "loop" of "loop". When all rows fit
		// in one packet, the for loop above has already sent them.
		if (h % packH != 0 && h / packH != 0)// left printing
		{
			dataInput = new byte[range.length % sendLen];
			Log.i("carman", "Printer_Image left packHeight = " + h % packH
					+ "sendLen = " + range.length % sendLen);
			System.arraycopy(range, i * sendLen, dataInput, 0, range.length
					% sendLen);
			ret = sendBmpCmd(loop, loop, dataInput, (byte) algn, h % packH, wByte);
		}
		return ret;
	}
	
	public int Printer_feedPaper(int iFeedLen, int iPixelOrLine)
	{
		int		dRet;
		if ((iFeedLen > 255) || (iFeedLen < 0)) {
			return PRINTER_ERROR_FEEDPAPER_PARA;
		}
		if (iPixelOrLine != 0 && iPixelOrLine != 1) {
			return PRINTER_ERROR_FEEDPAPER_PARA;
		}
		byte[] pbSendPara = new byte[2];
		// iFeedLen is limited to 0..255 because it travels in a single byte.
		pbSendPara[0]=(byte) iFeedLen;
		pbSendPara[1]=(byte) iPixelOrLine;
		logBytesWithTag("Printer_feedPaper para", pbSendPara, pbSendPara.length);
		byte[] pbRetMsg = new byte[4];
		dRet = sendPacket((byte) 6, pbSendPara, pbSendPara.length, pbRetMsg);
		if (dRet < 0)
		{
			return -1;
		}
		Log.i("carman", "Printer_feedPaper");
		logBytes(pbRetMsg);
		return parseResponse(6, pbRetMsg);
	}
	public int Printer_cutPaper()
	{
		int		dRet = PRINTER_OK;		
		byte[] pbRetMsg = new byte[4];
		dRet = sendPacket((byte) 7, null, 0, pbRetMsg);
		if (dRet < 0)
		{
			return -1;
		}
		Log.i("carman", "Printer_cutPaper");
		logBytes(pbRetMsg);
		return parseResponse(7, pbRetMsg);
	}
	public void Printer_CleanBuff()
	{
		offset=2;
	}	

	public int sendESCCommand(byte[] command) throws UnsupportedEncodingException
	{	
		int ret = -1;
		int start = 0;
		int len = 0;
		int i = 0;
		// When the previous call ended on a GS v 0 header with no data, this whole call is treated
		// as raw image data. The image is always centred.
		if (imageDone) {
			imageDone = false;
			if (imgWidth <= 0 || imgHeight <= 0 || (long) imgWidth * imgHeight > command.length)
				return PRINTER_ERROR;
			return sendByteArray(command,imgWidth,imgHeight,1);
		}
		for (i=0;i<command.length;) {
			if (command[i] == 0x1b && byteAt(command, i+1) == 0x40)	//init
			{
				if (len != 0) {	//append pending string
					byte[] pssStr = new byte[len];
					System.arraycopy(command,start,pssStr,0,len);
					// Font size 0 maps to text size 1 and any other value to 3. Text is flushed
					// with the settings in force before the control code that follows it.
					if (fontSize == 0)
						Printer_TextStr(new String(pssStr), 1, fontAttr, alignment);
					else
						Printer_TextStr(new String(pssStr), 3, fontAttr, alignment);
					len = 0;
				}
				ret = Printer_init();
				i += 2;
				continue;
			}
			
			if (command[i] == 0x1b && byteAt(command, i+1) == 0x61)	//alignment
			{
				if (len != 0) {	//append pending string
					byte[] pssStr = new byte[len];
					System.arraycopy(command,start,pssStr,0,len);
					if (fontSize == 0)
						Printer_TextStr(new String(pssStr), 1, fontAttr, alignment);
					else
						Printer_TextStr(new String(pssStr), 3, fontAttr, alignment);
					len = 0;
				}
				alignment = byteAt(command, i+2);
				i += 3;
				ret = PRINTER_OK;
				continue;
			}
			
			if (command[i] == 0x1b && byteAt(command, i+1) == 0x64)	//feed lines
			{
				if (len != 0) {	//append pending string
					byte[] pssStr = new byte[len];
					System.arraycopy(command,start,pssStr,0,len);
					if (fontSize == 0)
						Printer_TextStr(new String(pssStr), 1, fontAttr, alignment);
					else
						Printer_TextStr(new String(pssStr), 3, fontAttr, alignment);
					Printer_Start();
					len = 0;
				}
				// The line count from ESC d is doubled before it is sent as the feed length. A
				// count above 127 then exceeds 255 and is rejected by Printer_feedPaper.
				ret = Printer_feedPaper(byteAt(command, i+2)*2, 0);
				i += 3;
				continue;
			}
			
			if (command[i] == '\n' || command[i] == '\r')	//newline
			{
				byte[] pssStr = new byte[len];
				System.arraycopy(command,start,pssStr,0,len);
				if (fontSize == 0)
					Printer_TextStr(new String(pssStr), 1, fontAttr, alignment);
				else
					Printer_TextStr(new String(pssStr), 3, fontAttr, alignment);
				len = 0;
				ret = Printer_Start();
				i += 1;
				continue;
			}
			
			if (command[i] == 0x1d && byteAt(command, i+1) == 0x21)	//fontSize
			{
				fontSize = byteAt(command, i+2);
				i += 3;
				continue;
			}
			
			if (command[i] == 0x1d && byteAt(command, i+1) == 0x76 && byteAt(command, i+2) == 0x30)	//image
			{
				// The width is in bytes and the height in rows, each little-endian. byteAt returns
				// 0 past the end, so a short header reads as zero.
				imgWidth = (byteAt(command, i+4) & 0xFF) + ((byteAt(command, i+5) & 0xFF) << 8);
				imgHeight = (byteAt(command, i+6) & 0xFF) + ((byteAt(command, i+7) & 0xFF) << 8);
				if (command.length - i < 8 || imgWidth == 0 || imgHeight == 0) {
					ret = PRINTER_ERROR;
				}
				else if (command.length - i == 8) {
					// image data follows in the next call
					imageDone = true;
				}
				else if ((long) imgWidth * imgHeight > command.length - i - 8) {
					ret = PRINTER_ERROR;
				}
				else {
					byte[] bitmap = new byte[imgWidth * imgHeight];
					System.arraycopy(command,i+8,bitmap,0,bitmap.length);
					ret = sendByteArray(bitmap,imgWidth,imgHeight,1);
				}
				// An image ends parsing of this command. Any bytes after it are ignored, and
				// pending text is not flushed.
				break;
			}
			
			if (command[i] == 0x1b)	//move
			{
				if (len != 0) {	//append pending string
					byte[] pssStr = new byte[len];
					System.arraycopy(command,start,pssStr,0,len);
					if (fontSize == 0)
						Printer_TextStr(new String(pssStr), 1, fontAttr, alignment);
					else
						Printer_TextStr(new String(pssStr), 3, fontAttr, alignment);
					len = 0;
				}
				switch (byteAt(command, i+1)) 
				{
				case 0x24:
				case 0x63:
					i += 4;
					break;
				case 0x2a:
					// The length here is read from fixed positions 3 and 4 of the array, not
					// relative to i.
					i += (byteAt(command, 3) & 0xFF)*256+(byteAt(command, 4) & 0xFF) + 5;
					break;
				case 0x74:
				case 0x33:
				case 0x25:
				case 0x21:
				case 0x2d:
				case 0x4d:
				case 0x3f:
				case 0x52:
				case 0x4a:
				case 0x3d:
				case 0x7b:
				case 0x20:
				case 0x5c:
				case 0x56:
					i += 3;
					break;
				case 0x32:
				case 0x40:
					i += 2;
					break;
				case 0x47:
					i += 3;
					break;
				case 0x44:
					i += 2;
					for (int k=0;k<33;k++) {
						if (byteAt(command, i) == 0x00) {
							i += 1;
							break;
						}
						i += 1;
					}
					break;
				case 0x45:
					fontAttr = byteAt(command, i+2);
					i += 3;
					break;
				case 0x70:
					i += 5;
					break;
				default:
					i += 2;
					break;
				}
				ret = PRINTER_OK;
				continue;
			}
			
			if (command[i] == 0x1c)	//move
			{
				switch (byteAt(command, i+1)) {
				case 0x2e:
				case 0x26:
					i += 2;
					break;
				case 0x21:
				case 0x2d:
				case 0x57:
					i += 3;
					break;
				case 0x43:
				case 0x53:
					i += 4;
					break;
				default:
					i += 2;
					break;
				}
				continue;
			}
			
			if (command[i] == 0x1d) {
								
				switch (byteAt(command, i+1)) {
				case 0x4c:
					i += 4;
					break;
				case 0x2a: 
					i += 4 + (byteAt(command, 2) & 0xFF) * (byteAt(command, 3) & 0xFF);
					break;
				case 0x48:
				case 0x68:
				case 0x66:
				case 0x77:
				case 0x2f:
				case 0x49:
				case 0x61:
				case 0x72:
				case 0x42:
				case 0x5a:
					i += 3;
					break;
				case 0x28:
					i += 7;
					break;
				case 0x57:
					i += 4;
					break;
				case 0x3a:
					i += 2;
					break;
				case 0x67:
					i += 6;
					break;
				case 0x50:
					i += 4;
					break;
				case 0x5e:
					i += 5;
					break;
				default:
					i += 2;
					break;
				}
				continue;
			}
			// Plain text bytes gather into one contiguous run starting at start. Any control code
			// ends the run.
			if (len == 0)
				start = i;
			len++;
			i++;
		}
		
		// Trailing text with no newline is still printed.
		if (len != 0) {	//append pending string
			byte[] pssStr = new byte[len];
			System.arraycopy(command,start,pssStr,0,len);
			if (fontSize == 0)
				Printer_TextStr(new String(pssStr), 1, fontAttr, alignment);
			else
				Printer_TextStr(new String(pssStr), 3, fontAttr, alignment);
			ret = Printer_Start();
		}
		return ret;
	}
	
	private int sendBmpCmd(int loop, int i, byte[] dataInput, byte algn,
			int lenRecord, int widthBit) {
		int dRet;
		byte[] pbSendPara = new byte[2];
		pbSendPara[0] = 0x04;
		pbSendPara[1] = 0x05;
		// The 7-byte header is: packet count, packet index, row width in bytes (2 bytes), row
		// count (2 bytes) and alignment. The image data follows it.
		byte[] sendBitmap = new byte[dataInput.length + 7];
		byte[] loopi = new byte[2];
		// The packet count and index are stored as single bytes, so values above 255 wrap.
		loopi[0] = (byte) loop;
		loopi[1] = (byte) i;
		System.arraycopy(loopi, 0, sendBitmap, 0, 2);
		byte[] temp = toPackedBcd(widthBit);
		System.arraycopy(temp, 0, sendBitmap, 2, 2);
		temp = toPackedBcd(lenRecord);
		System.arraycopy(temp, 0, sendBitmap, 4, 2);
		sendBitmap[6] = algn;
		logBytesWithTag("sendPrintBmpCmd para", sendBitmap, 7);
		System.arraycopy(dataInput, 0, sendBitmap, 7, dataInput.length);
		byte[] pbRetMsg = new byte[4];
		dRet = sendPacket((byte) 5, sendBitmap,
				sendBitmap.length, pbRetMsg);
		if (dRet < 0) {
			return -1;
		}
		Log.i("carman", "Printer_Image");
		logBytes(pbRetMsg);
		return parseResponse(5, pbRetMsg);
	}

	private int parseResponse(int cmd, byte[] buf) {
		// The shifts are applied to bytes, not to an int being built up. In effect this sums the
		// four signed bytes, so a status sent in buf[3] alone decodes as that value.
		int respCode = (buf[0] >> 24) + (buf[1] >> 16) + (buf[2] >> 8)
				+ buf[3];
		int dRet = PRINTER_ERROR;
		Log.i("carman", "error_RespMsg respCode = " + respCode);
		if (cmd == 1
				|| cmd == 2) {
			dRet = respCode == 0 ? PRINTER_OK : PRINTER_ERROR;
		} else if (cmd == 6
				|| cmd == 7
				|| cmd == 3
				|| cmd == 5
				|| cmd == 4) {
			switch (respCode) {
			case 0:
				dRet = PRINTER_OK;
				break;
			// Paper, heat and code-3 failures also drop any text still buffered, so it has to be
			// appended again before the next Printer_Start.
			case 1:
				dRet = PRINTER_ERROR_NOPAPER;
				offset = 2;
				break;
			case 2:
				dRet = PRINTER_ERROR_HOT;
				offset = 2;
				break;
			case 3:
				dRet = PRINTER_ERROR;
				offset = 2;
				break;
			default:
				dRet = PRINTER_ERROR;
				break;
			}
		}
		return dRet;
	}

	private int sendPacket(byte msgType, byte[] dataInput, int dataLen,
			byte[] respBuf) {
		int dRet = 0;
		// Message types 4 to 7 (print text, print image, feed, cut) need print voltage switched on
		// around the transfer. It is switched off again whatever the result.
		if (msgType >= 4
				&& msgType <= 7) {

			try {
				Log.i("carman", "SetPrintVoltage open = "
						+ spManager.getIPosManager().SetPrintVoltage("open"));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// While a packet is in flight, Printer_getStatus returns PRINTER_ERROR_BUSY from the
		// static field without touching the link. Because the field is static, this holds across
		// all instances.
		printerStatus = -6;//ERROR_BUSY=-6;
		dRet = spComm.packetComm((byte) 0x04, msgType, (byte) 47,
				dataInput, dataLen, respBuf, 8000);
		printerStatus = 0;
		if (msgType >= 4
				&& msgType <= 7) {
			try {
				Log.i("carman", "SetPrintVoltage close = "
						+ spManager.getIPosManager().SetPrintVoltage("close"));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		Log.e("carman", "packetCommRet = " + dRet);
		return dRet;
	}
	
	/**
	 * Reads past the end of the array yield 0, so a truncated control sequence does not throw.
	 */
	private static byte byteAt(byte[] buf, int index) {
		return (index >= 0 && index < buf.length) ? buf[index] : 0;
	}

	// encodes the low 16 bits as two bytes, one hex nibble at a time, high nibble first
	private static byte[] toPackedBcd(int number) {
		byte[] result = new byte[2];
		result[0] = (byte) ((((number / 16 / 16 / 16) & 0x0F) << 4) + (((number / 16 / 16) & 0x0F)));
		result[1] = (byte) ((((number / 16) & 0x0F) << 4) + (((number % 16) & 0x0F)));
		return result;
	}

	private static void logBytes(byte[] buf) {
		String logStr = "";
		for (int jj = 0; jj < buf.length; jj++) {
			logStr += String.format("%2X", buf[jj]).replace(" ", "0") + " ";
		}
		Log.e("carman", logStr);
	}
	private static void logBytesWithTag(String tag, byte[] buf, int dataLen) {
		String logStr = "";
		byte[] tmpBuf = new byte[dataLen];
		Log.i("carman", tag);
		System.arraycopy(buf, 0, tmpBuf, 0, dataLen);
		for (int jj = 0; jj < dataLen; jj++) {
			logStr += String.format("%2X", tmpBuf[jj]).replace(" ", "0") + " ";
		}
		Log.e("carman", logStr);
	}

}
