/*
 * Drives a receipt printer through SPComm packet exchanges. sendPacket sends each one with a
 * command code: 1 init, 2 gray, 3 status, 4 buffered text, 5 image packet, 6 feed, 7 cut. The
 * four-byte answer is turned into a PRINTER_* result by checkResponse or parseResponse.
 * Printer_TextStr does not send text; it appends records to printBuffer, which is split into
 * 1024-byte slots that each carry a two-byte length header, and Printer_Start sends one command 4
 * per slot and then empties the buffer. Images skip the buffer and go out at once as a run of
 * command 5 packets of whole rows, sized to about 1900 data bytes. sendESCCommand parses an
 * ESC/POS-style byte stream into these calls and keeps font, alignment and a pending image header
 * in fields between calls.
 */
package com.zalmevik.pos.spiprinter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.RemoteException;
import android.util.Log;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.spcomm.SPManager;
import com.zalmevik.pos.util.BytesUtil;

import java.io.UnsupportedEncodingException;

public class SpiPrinter 
{
	/**
	 * Font size codes. Printer_TextStr accepts any size from 0 to 4, while sendESCCommand only
	 * ever passes 1 or 3.
	 */
	public static final int FONT_SIZE_SMALL = 0;
	public static final int FONT_SIZE_MEDIUM = 1;
	public static final int FONT_SIZE_LARGE = 2;

	/**
	 * Alignment codes, written into each text record's third byte; Printer_TextStr refuses values
	 * outside 0 to 2.
	 */
	public static final int PRN_LEFT = 0;
	public static final int PRN_CENTER = 1;
	public static final int PRN_RIGHT = 2;

	public static final int FONT_ATTR_NORMAL = 0x00;
	public static final int FONT_ATTR_BOLD = 0x01;
	
	private BmpToByte gs_bmp = null;
	/********************bmp图像转二进制数据类************************/
	private BmpToByte bmpConverter = null;
	private SPComm spComm = null;
	/**
	 * Static, yet every constructor call assigns it again. It supplies battery voltage reads and
	 * the print voltage switch.
	 */
	private static SPManager spManager=null;
	private byte[] iPrintBuffer = null;
	private byte[] printBuffer = null;            // 待打印数据缓冲区，按1024字节分包，每包前两字节为该包数据长度
	/**
	 * Starts at 2, just past slot 0's header. After any successful text write, offset % 1024 lies
	 * between 2 and 1023. Printer_Start, Printer_CleanBuff and a printer code from 1 to 3 all
	 * reset it to 2, which drops any buffered text.
	 */
	private int offset = 2;                       // 缓冲区当前位置
	/**
	 * Every error code is negative, so callers can test for ret < 0 as well as ret != PRINTER_OK.
	 */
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
	// 打印机状态
	private static int printerState = 0;         // 打印机当前状态，0代表正常状态。
	
	/**
	 * sendESCCommand sets these and keeps them between its calls: alignment from ESC a, fontAttr
	 * from ESC E, fontSize from GS !.
	 */
	private int alignment = 0;
	private int fontAttr = 0;
	private int fontSize = 0;
	/**
	 * Set when a call to sendESCCommand ends exactly on an 8-byte GS v 0 header. The next call
	 * then treats its whole argument as image rows, imgWidth bytes wide and imgHeight rows high.
	 */
	private boolean imageDone = false;
	private int imgWidth = 0;
	private int imgHeight = 0;
	
	/*****************************打印方法**************************************/
	public SpiPrinter() {
		bmpConverter = new BmpToByte();
		spComm = SPComm.getInstance();
		// Twenty slots of 1024 bytes each; Printer_TextStr refuses any record that would run past
		// the end.
		printBuffer = new byte[20480];
		spManager = SPManager.getInstance();
		offset = 2;
	}

	/**
	 *   打印机初始化<br>
	 * <p>Description:<p> 开始打印之前，请先调用该函数
	 *
	 * @return State                        <li>=&nbsp;PRINTER_OK         正常<li>=&nbsp;PRINTER_ERROR    一般错误
	 */
	public int Printer_init() {
		int state;
		final byte[] respBuf = new byte[0x04];
		// 对命令参数打包并发送
		if ((state = sendPacket((byte) 1, null, 0/*命令参数长度*/ , respBuf)) < 0) {
			// 发送失败
			return PRINTER_ERROR;
		}
		Log.i("carman", "Printer_init");
		logHex(respBuf);

		// Command 1 succeeds only on a zero code; any other code gives PRINTER_ERROR and leaves
		// the buffer alone.
		return checkResponse(1, respBuf);
	}

	/**
	 * <p>Description:打印机设置灰度<p>
	 *
	 * @param val 灰度值0~6，99表示根据电池电压自动选择
	 * @return State                        <li>=&nbsp;PRINTER_OK         正常<li>=&nbsp;PRINTER_ERROR    一般错误
	 * <li>=&nbsp;PRINTER_ERROR_GRAYPARA    灰度参数错误
	 */
	public int Printer_setGray(int val) {
		if (0 <= val && val <= 6 || val == 99) {
			// Two bytes are allocated, but only buf[0] is sent, because the parameter length
			// passed is 1.
			byte[] buf = new byte[0x02];
			buf[0] = (byte) val;
			int ret = 0;

			// The do/while(false) only gives break a block to leave. A fixed level skips straight
			// to sending; 99 falls through to the voltage choice.
			do{
				if (val != 99) {
					break;
				}
				// 自动灰度
				buf[0] = 4;

				// Level 4 is the default for 99. A reading of 1890000 or more lowers it to 3, and
				// a failed read keeps 4. For example, 2000000 sends 3 and 1500000 sends 4.
				int iBatteryV = 0;
				try {
					iBatteryV = spManager.getIPosManager().GetBatteryVoltage();
					Log.i("carman", "batteryV = " + iBatteryV);
					if(iBatteryV >= 1890000){
						buf[0] = 3;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}while (false);

			// 设置打印灰度
			final byte[] respBuf = new byte[0x04];
			// 对命令参数打包并发送
			if ((ret = sendPacket((byte) 2, buf, 1/*命令参数长度*/ , respBuf)) < 0) {
				// 发送失败
				return PRINTER_ERROR;
			}
			Log.i("carman", "Printer_setGray");
			logHex(respBuf);

			return checkResponse(2, respBuf);
		} else {
			return PRINTER_ERROR_GRAYPARA;
		}
	}

	/**
	 * <p>Description:	获取打印机状态<p>
	 *
	 * @return State                        <li>=&nbsp;PRINTER_OK         正常
	 */
	public int Printer_getStatus() {
		// printerState is static and is PRINTER_ERROR_BUSY only while sendPacket waits for an
		// answer. A nonzero value therefore means an exchange from any instance is under way, and
		// no status command is sent.
		int state;

		// 判断底层状态标志
		if (printerState != 0) {
			return printerState;
		}
		// 发送指令获取打印机状态
		final byte[] respBuf = new byte[0x04];
		// 对命令参数打包并发送
		if ((state = sendPacket((byte) 3, null, 0x00, respBuf)) < 0) {
			// 发送失败
			return PRINTER_ERROR;
		}

		Log.i("carman", "Printer_getStatus");
		logHex(respBuf);

		// Codes 1 to 3 from the status command also reset offset, which discards buffered text.
		if ((state = checkResponse(3, respBuf)) != 0) {
			return state;
		}

		// Battery is checked only after the printer answers OK; a reading below 210000 gives
		// PRINTER_ERROR_LOWPOWER. A failed read leaves 0 here, so it also reports low power.
		int iBatteryV = 0;
		try {
			iBatteryV = spManager.getIPosManager().GetBatteryVoltage();
			Log.i("carman", "batteryV = " + iBatteryV);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if(iBatteryV < 210000){
			return PRINTER_ERROR_LOWPOWER;
		}

		return PRINTER_OK;
	}

	/**
	 * <p>Description: 将文本加入打印缓冲区<p>
	 *
	 * @return State                        <li>=&nbsp;PRINTER_OK         正常<li>=&nbsp;PRINTER_ERROR    一般错误
	 */
	public int Printer_TextStr(String str/*要打印的文字*/, int fontSize/*显示大小*/, int Attr/*是否加粗*/, int align) throws UnsupportedEncodingException {
		// Each failed check returns before printBuffer or offset is touched.
		if (fontSize < FONT_SIZE_SMALL || fontSize > 4) {
			return PRINTER_ERROR_FONTSIZE;
		}

		if (Attr != FONT_ATTR_NORMAL && Attr != FONT_ATTR_BOLD) {
			return PRINTER_ERROR_BOLDFONT;
		}
		if (align < PRN_LEFT || align > 2) {
			return PRINTER_ERROR_PATTERN;
		}

		if (str == null) {
			return PRINTER_ERROR;
		}

		// The record is five header bytes followed by the GB2312 text: size, attribute, alignment,
		// then the text length high byte and low byte. For "AB" in bold, centred, size 1, the
		// record is 01 01 01 00 02 41 42.
		int textLength = str.getBytes("GB2312").length;
		byte[] tmpBuf = new byte[5 + textLength];
		tmpBuf[0] = (byte) fontSize;
		tmpBuf[1] = (byte) Attr;
		tmpBuf[2] = (byte) align;
		tmpBuf[3] = (byte) ((textLength >> 8) & 0xFF);
		tmpBuf[4] = (byte) (textLength);
		System.arraycopy(str.getBytes("GB2312"), 0, tmpBuf, 5, str.getBytes("GB2312").length);

		// 当前包序号
		int pageCount = (offset + textLength + 5) / 1024;
		// The check is made where the record will be written, after any move to the next slot,
		// so a refused record leaves the buffer and offset as they were. A record must also end
		// inside one slot: one of more than 1021 bytes would reach the slot's edge or cross it.
		if (textLength + 5 > 1021 || (pageCount != offset / 1024 ? pageCount * 1024 + 2 : offset) + textLength + 5 > printBuffer.length) {
			return PRINTER_ERROR_MEMORYOUT;
		}
		// pageCount is the slot where the record's end would fall. If that is past the current
		// slot, writing resumes just after the next slot's header. Example: offset 1000 and a
		// 40-byte record give 1040 / 1024 = 1, so the record goes to 1026 and ends at 1066; the
		// old slot keeps the header it already has.
		if (pageCount != offset / 1024) {
			offset = pageCount * 1024 + 2;
		}

		// 添加数据
		System.arraycopy(tmpBuf, 0, printBuffer, offset, tmpBuf.length);
		offset = offset + textLength + 5;
		// 更新每包实际长度
		byte[] lenBuf = toBcdBytes(offset % 1024 - 2);
		// The slot header is rewritten after each record with the bytes used in the slot, offset %
		// 1024 - 2, as two big-endian bytes. After the 1066 example, slot 1 holds 40, written as
		// 00 28.
		System.arraycopy(lenBuf, 0, printBuffer, (offset / 1024) << 10, 2);

		// 日志
		logHexLabeled("Printer_TextStr para", tmpBuf, 5);

		return PRINTER_OK;
	}

	/**
	 * <p>Description: 发送缓冲区中的数据开始打印<br>
	 *
	 * @return State                        <li>=&nbsp;PRINTER_OK         正常<li>=&nbsp;PRINTER_ERROR    一般错误
	 * <li>=&nbsp;PRINTER_ERROR_NOPAPER    缺纸<li>=&nbsp;PRINTER_ERROR_HOT    打印机过热
	 */
	public int Printer_Start(){
		int state;
		// 逐包发送缓冲区数据
		final byte[] respBuf = new byte[0x04];
		// One command 4 goes out per slot, from slot 0 through the slot that holds offset.
		int allPackNum = 0;
		// The number of slots comes from offset. An offset of 1026 means two slots. The reset
		// value 2 sends slot 0 with no record in it, whatever its header held before.
		if (offset == 2)
			printBuffer[0] = printBuffer[1] = 0;
		// Text writes never leave offset on a multiple of 1024, so in practice the count is offset
		// / 1024 + 1.
		allPackNum = (offset % 1024 == 0) ? offset / 1024 : offset / 1024 + 1;
		for (int i = 0; i < allPackNum; i++) {
			int bmpWidth = 0;
			int bmpHeight = 0;
			int bmpPara = 0;
			// 每包前两字节为该包数据长度
			bmpPara = printBuffer[i << 10];
			bmpWidth = bmpPara;
			bmpPara = printBuffer[(i << 10) + 1];
			// bmpHeight becomes the slot's data length: the first header byte times 256 plus the
			// second byte read unsigned. Header 00 28 sends 40 bytes from the slot's offset 2. The
			// first byte is sign-extended, which has no effect because a slot never holds more
			// than 1021 bytes.
			bmpHeight = ((bmpWidth << 8) + ((bmpPara & 0xF0) >> 4 << 4) + (bmpPara & 0xF));
			byte[] bmpBuf = new byte[bmpHeight];
			System.arraycopy(printBuffer, (i << 10) + 2, bmpBuf, 0, bmpBuf.length);
			// A send failure or a nonzero printer code stops the loop and later slots stay unsent.
			// offset keeps its value unless checkResponse reset it.
			if ((state = sendPacket((byte) 4, bmpBuf, bmpBuf.length, respBuf)) < 0) {
				//发送失败
				return PRINTER_ERROR;
			}
			logHex(respBuf);
			if ((state = checkResponse(4, respBuf)) != 0) {
				return state;
			}
		}

		Log.i("carman","Printer_Start");
		// 清空缓冲区
		offset = 2;
		return PRINTER_OK;
	}

	/**
	 * <p>Description:   打印单据图片<br>
	 *
	 * @return State                        <li>=&nbsp;PRINTER_OK         正常<li>=&nbsp;PRINTER_ERROR_BMP_NULL    图像位图为空<li>=
	 * &nbsp;PRINTER_ERROR_IMG_MODE    图像打印模式错误
	 */
	public int Printer_Image(Bitmap bmp, int imgMode) {
		int ret = -1;
		if (bmp == null) {
			System.out.println("Printer_appendImage PRINTER_ERROR_BMP_NULL");
			return PRINTER_ERROR_BMP_NULL;
		}
		if (imgMode < 0 || imgMode > 2) {
			return PRINTER_ERROR_IMG_MODE;
		}
		// Everything below works on the bitmap returned by compMat.
		bmp = bmpConverter.compMat(bmp);
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		Log.i("carman", "w = " + bmpWidth + " h = " + bmpHeight);
		// Row width in bytes at one bit per dot, rounded up: 384 dots give 48 bytes and 385 give
		// 49.
		int bmpWByte;
		if ((bmpWidth % 8) == 0) {
			bmpWByte = bmpWidth / 8;
		} else {
			bmpWByte = (bmpWidth / 8) + 1;
		}
		byte[] bmpBuffer = new byte[bmpWByte * bmpHeight];
		bmpConverter.bmpWriteBuf(bmp, bmpBuffer, true);

		// A packet holds as many rows as fit in 1900 bytes, unless the whole image is smaller, in
		// which case it goes in one packet. Example: 48-byte rows give 1900 / 48 = 39 rows, or
		// 1872 bytes per packet, so a 100-row image needs 3 packets.
		int packHeight = 1900 / bmpWByte; //本包传送高度
		if(bmpBuffer.length < 1900){
			packHeight = bmpHeight;
		}
		int pageCount = (bmpHeight % packHeight == 0) ? (bmpHeight / packHeight) : (bmpHeight / packHeight + 1);
		int sendSize = packHeight * bmpWByte;
		Log.i("carman", "Printer_Image packHeight = " + packHeight + "sendLen = " + sendSize + "wByte = " + bmpWByte);

		// 打印包
		byte[] packBuf = new byte[sendSize];
		int i = 0;
		// Full packets go out first, numbered from 1; the first nonzero result ends the image.
		for (i = 0; i < bmpHeight / packHeight; i++) {
			System.arraycopy(bmpBuffer, i * sendSize, packBuf, 0, sendSize);
			if ((ret = sendBmpPacket(pageCount, i + 1, packBuf, (byte) imgMode, packHeight, bmpWByte)) != 0) {
				return ret;
			}
		}

		// Leftover rows form the last packet, numbered pageCount. In the example, 100 % 39 = 22
		// rows remain, and 4800 % 1872 = 1056 bytes, which is 22 rows of 48. An image that fits in
		// one packet has a remainder of 0 and skips this step.
		if( (bmpHeight % packHeight != 0) && (bmpHeight / packHeight )!=0 ){
			packBuf = new byte[bmpBuffer.length % sendSize];
			Log.i("carman", "Printer_Image left packHeight = " + (bmpHeight % packHeight) + "sendLen = " + packBuf.length );
			System.arraycopy(bmpBuffer, i * sendSize, packBuf, 0, packBuf.length);
			ret = sendBmpPacket(pageCount, pageCount, packBuf, (byte) imgMode, bmpHeight % packHeight, bmpWByte);
		}

		// With no leftover rows, ret is the last full packet's result. Images write nothing into
		// printBuffer.
		return ret;
	}

	/**
	 * <p>Description: 打印彩色图片编成黑白点数<br>
	 *
	 * @return State                        <li>=&nbsp;PRINTER_OK                    正常 <li>=&nbsp;PRINTER_ERROR_BMP_NULL            图像位图为空
	 * <li>=&nbsp;PRINTER_ERROR_IMG_MODE            图像打印模式错误
	 */
	public int Printer_ColorImage(Bitmap bmp, int imgMode) {
		// A null bitmap goes on to Printer_Image, which answers PRINTER_ERROR_BMP_NULL.
		bmp = (bmp == null) ? null : BmpToByte.convertToBlackWhite(bmp);
		return Printer_Image(bmp, imgMode);
	}

	/**
	 * <p>Description:   签名打印(横向压缩)<br>
	 *
	 * @return State                        <li>=&nbsp;PRINTER_OK         正常<li>=&nbsp;PRINTER_ERROR_BMP_NULL    图像位图为空<li>=
	 * &nbsp;PRINTER_ERROR    宽度参数错误<li>=&nbsp;PRINTER_ERROR_IMG_MODE    图像打印模式错误
	 */
	public int Printer_SignatureImage(Bitmap sourceBitmap, int imgMode, float maxWith) {
		int ret = -1;
		if (sourceBitmap == null) {
			System.out.println("Printer_appendImage PRINTER_ERROR_BMP_NULL");
			return PRINTER_ERROR_BMP_NULL;
		}
		if (imgMode < 0 || imgMode > 2) {
			return PRINTER_ERROR_IMG_MODE;
		}
		// maxWith must lie in (0, 384]; otherwise the method returns -1, the same value as
		// PRINTER_ERROR.
		if (maxWith > 384 || maxWith <= 0) {
			return -1;
		}

		Bitmap bmp = sourceBitmap;
		// Only images wider than 384 dots are scaled, by maxWith / width on both axes, so the
		// shape is kept: 768 by 200 with maxWith 384 becomes 384 by 100. Narrower images keep
		// their size whatever maxWith is.
		if (bmp.getWidth() > 384) {
			float scaleWidth = maxWith / (float) bmp.getWidth();
			Matrix matrix = new Matrix();
			matrix.setScale(scaleWidth, scaleWidth);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}

		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		Log.i("carman", "w = " + bmpWidth + " h = " + bmpHeight);
		int bmpWByte;
		if ((bmpWidth % 8) == 0) {
			bmpWByte = bmpWidth / 8;
		} else {
			bmpWByte = (bmpWidth / 8) + 1;
		}
		byte[] bmpBuffer = new byte[bmpWByte * bmpHeight];

		// There is no compMat step here, unlike Printer_Image, and bmpWriteBuf gets false instead
		// of true.
		bmpConverter.bmpWriteBuf(bmp, bmpBuffer, false);

		// From here on, packets are split as in Printer_Image: full 1900-byte-sized packets first,
		// then the leftover rows.
		int packHeight = 1900 / bmpWByte; //本包传送高度
		if(bmpBuffer.length < 1900){
			packHeight = bmpHeight;
		}
		int pageCount = (bmpHeight % packHeight == 0) ? (bmpHeight / packHeight) : (bmpHeight / packHeight + 1);
		int sendSize = packHeight * bmpWByte;
		Log.i("carman", "Printer_Image packHeight = " + packHeight + "sendLen = " + sendSize + "wByte = " + bmpWByte);

		// 打印包
		byte[] packBuf = new byte[sendSize];
		int i = 0;
		for (i = 0; i < bmpHeight / packHeight; i++) {
			System.arraycopy(bmpBuffer, i * sendSize, packBuf, 0, sendSize);
			if ((ret = sendBmpPacket(pageCount, i + 1, packBuf, (byte) imgMode, packHeight, bmpWByte)) != 0) {
				return ret;
			}
		}

		if( (bmpHeight % packHeight != 0) && (bmpHeight / packHeight )!=0 ){
			packBuf = new byte[bmpBuffer.length % sendSize];
			Log.i("carman", "Printer_Image left packHeight = " + (bmpHeight % packHeight) + "sendLen = " + packBuf.length );
			System.arraycopy(bmpBuffer, i * sendSize, packBuf, 0, packBuf.length);
			ret = sendBmpPacket(pageCount, pageCount, packBuf, (byte) imgMode, bmpHeight % packHeight, bmpWByte);
		}

		return ret;
	}
	
	/**
	 * Sends raw row data from an ESC/POS image as command 5 packets through sendBmpCmd, split as
	 * in Printer_Image: wByte bytes per row, h rows, and algn as the header's last byte.
	 * sendESCCommand checks that range holds at least wByte * h bytes before calling.
	 */
	private int sendByteArray(byte[] range, int wByte, int h, int algn) {
		int packH = 1900 / wByte;// one packet
		if (range.length < 1900)
			packH = h;

		// At least one row per packet keeps the divisions below defined when a row is wider than
		// 1900 bytes; such a packet then carries more than 1900 bytes.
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
	
	/**
	 * <p>Description: 进纸函数<br>
	 *
	 * @param feedLen  步进纸距离(0~255)
	 * @param feedMode 进纸方式(0或1)
	 * @return PRINTER_ERROR_FEEDPAPER_PARA 参数错误, PRINTER_ERROR 发送失败, 否则为打印机应答结果
	 */
	public int Printer_feedPaper(int feedLen, int feedMode) {
		int state;
		if (feedLen > 0xFF || feedLen < 0) {
			return PRINTER_ERROR_FEEDPAPER_PARA;
		}

		if (feedMode != 0 && feedMode != 1) {
			return PRINTER_ERROR_FEEDPAPER_PARA;
		}
		// The two parameter bytes are the length, then the mode.
		byte feedBuf[] = new byte[2];
		feedBuf[0] = (byte) feedLen;
		feedBuf[1] = (byte) feedMode;
		logHexLabeled("Printer_feedPaper para", feedBuf, feedBuf.length);
		final byte[] respBuf = new byte[0x04];
		// 对命令参数打包并发送
		if ((state = sendPacket((byte) 6, feedBuf, feedBuf.length/*命令参数长度*/ , respBuf)) < 0) {
			// 发送失败
			return PRINTER_ERROR;
		}
		Log.i("carman", "Printer_feedPaper");
		logHex(respBuf);
		return checkResponse(6, respBuf);
	}

	/**
	 * <p>Description: 切纸函数<br>
	 *
	 * @return PRINTER_OK 正常<li>=&nbsp;PRINTER_ERROR    发送失败或一般错误
	 * <li>=&nbsp;PRINTER_ERROR_NOPAPER          未装纸或打印结束，无法打印<li>=&nbsp;
	 * PRINTER_ERROR_HOT                  打印机过热
	 */
	public int Printer_cutPaper() {
		int state;
		final byte[] respBuf = new byte[0x04];
		// 对命令参数打包并发送
		if ((state = sendPacket((byte) 7, null, 0x00, respBuf)) < 0) {
			// 发送失败
			return PRINTER_ERROR;
		}
		Log.i("carman", "Printer_cutPaper");
		logHex(respBuf);
		return checkResponse(7, respBuf);
	}

	/*****************************其他方法**************************************/
	/**
	 * <p>Description:清空当前缓冲区内容<br>
	 */
	public void Printer_CleanBuff() {
		// Only offset is reset. Old bytes stay in printBuffer, but Printer_Start reads each slot's
		// header and zeroes slot 0's header when nothing was added.
		offset = 2;
	}

	/**
	 * Walks the stream byte by byte. Plain bytes collect as a run (start, len) and are buffered as
	 * one Printer_TextStr record when a control code, a newline or the end arrives. Newlines, ESC
	 * d, images and the end also print the buffer with Printer_Start. Other codes are skipped by
	 * fixed or stated lengths. The result is that of the last step, or -1 for an empty command.
	 */
	public int sendESCCommand(byte[] command) throws UnsupportedEncodingException
	{	
		int ret = -1;
		int start = 0;
		int len = 0;
		int i = 0;
		// The flag is cleared before the size check, so a refused size does not carry over to a
		// later call.
		if (imageDone) {
			imageDone = false;
			// The long cast stops a large width times height from overflowing before the
			// comparison.
			if (imgWidth <= 0 || imgHeight <= 0 || (long) imgWidth * imgHeight > command.length)
				return PRINTER_ERROR;
			return sendByteArray(command,imgWidth,imgHeight,1);
		}
		for (i=0;i<command.length;) {
			// byteAt gives 0 past the end, so a lone trailing 0x1b reads no further and falls to
			// the generic ESC branch.
			if (command[i] == 0x1b && byteAt(command, i+1) == 0x40)	//init
			{
				// Text gathered before ESC @ is only buffered. Printer_init does not touch
				// printBuffer, so that text prints at the next Printer_Start.
				if (len != 0) {	//append pending string
					byte[] pssStr = new byte[len];
					System.arraycopy(command,start,pssStr,0,len);
					if (fontSize == 0)
						ret = Printer_TextStr(new String(pssStr, "GB2312"), 1, fontAttr, alignment);
					else
						ret = Printer_TextStr(new String(pssStr, "GB2312"), 3, fontAttr, alignment);
					if (ret != PRINTER_OK)
						return ret;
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
						ret = Printer_TextStr(new String(pssStr, "GB2312"), 1, fontAttr, alignment);
					else
						ret = Printer_TextStr(new String(pssStr, "GB2312"), 3, fontAttr, alignment);
					if (ret != PRINTER_OK)
						return ret;
					len = 0;
				}
				// The byte is used as is. ESC a with 0, 1 or 2 is accepted, while ASCII '0' to '2'
				// (0x30 to 0x32) make the next text flush fail with PRINTER_ERROR_PATTERN.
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
						ret = Printer_TextStr(new String(pssStr, "GB2312"), 1, fontAttr, alignment);
					else
						ret = Printer_TextStr(new String(pssStr, "GB2312"), 3, fontAttr, alignment);
					if (ret != PRINTER_OK)
						return ret;
					Printer_Start();
					len = 0;
				}
				// ESC d n feeds n * 2 in mode 0. n is read as a signed byte, so any n above 127 is
				// negative and Printer_feedPaper refuses it.
				ret = Printer_feedPaper(byteAt(command, i+2)*2, 0);
				i += 3;
				continue;
			}
			
			if (command[i] == '\n' || command[i] == '\r')	//newline
			{
				// The run is flushed even when it is empty, so a bare newline adds a 5-byte record
				// with no text and prints the buffer at once.
				byte[] pssStr = new byte[len];
				System.arraycopy(command,start,pssStr,0,len);
				if (fontSize == 0)
					ret = Printer_TextStr(new String(pssStr, "GB2312"), 1, fontAttr, alignment);
				else
					ret = Printer_TextStr(new String(pssStr, "GB2312"), 3, fontAttr, alignment);
				if (ret != PRINTER_OK)
					return ret;
				len = 0;
				ret = Printer_Start();
				// "\r\n" ends one line, not two
				i += (command[i] == '\r' && byteAt(command, i+1) == '\n') ? 2 : 1;
				continue;
			}
			
			if (command[i] == 0x1d && byteAt(command, i+1) == 0x21)	//fontSize
			{
				// Any nonzero value later maps to text size 3 and zero maps to size 1, so GS !
				// only chooses between two sizes.
				fontSize = byteAt(command, i+2);
				i += 3;
				continue;
			}
			
			if (command[i] == 0x1d && byteAt(command, i+1) == 0x76 && byteAt(command, i+2) == 0x30)	//image
			{
				if (len != 0) {	//print pending string before the image
					byte[] pssStr = new byte[len];
					System.arraycopy(command,start,pssStr,0,len);
					if (fontSize == 0)
						ret = Printer_TextStr(new String(pssStr, "GB2312"), 1, fontAttr, alignment);
					else
						ret = Printer_TextStr(new String(pssStr, "GB2312"), 3, fontAttr, alignment);
					if (ret != PRINTER_OK)
						return ret;
					Printer_Start();
					len = 0;
				}
				// imgWidth is in bytes per row and imgHeight in rows, each read little-endian from
				// GS v 0 m xL xH yL yH; the mode byte at i+3 is not read. Example: 30 00 40 00
				// gives 48 by 64, which needs 3072 data bytes.
				imgWidth = (byteAt(command, i+4) & 0xFF) + ((byteAt(command, i+5) & 0xFF) << 8);
				imgHeight = (byteAt(command, i+6) & 0xFF) + ((byteAt(command, i+7) & 0xFF) << 8);
				// byteAt keeps the reads above within bounds for a short header, and this check
				// then refuses it.
				if (command.length - i < 8 || imgWidth == 0 || imgHeight == 0) {
					ret = PRINTER_ERROR;
				}
				else if (command.length - i == 8) {
					// image data follows in the next call
					imageDone = true;
					ret = PRINTER_OK;
				}
				else if ((long) imgWidth * imgHeight > command.length - i - 8) {
					ret = PRINTER_ERROR;
				}
				else {
					byte[] bitmap = new byte[imgWidth * imgHeight];
					System.arraycopy(command,i+8,bitmap,0,bitmap.length);
					// Alignment byte 1 is always passed here, whatever the alignment field holds.
					ret = sendByteArray(bitmap,imgWidth,imgHeight,1);
				}
				// An image ends parsing of this command. Any bytes after it are ignored; text before
				// it was printed first.
				break;
			}
			
			// Any other ESC code buffers pending text without printing it, then is skipped by a
			// length chosen from its second byte. Only ESC E changes state.
			if (command[i] == 0x1b)	//move
			{
				if (len != 0) {	//append pending string
					byte[] pssStr = new byte[len];
					System.arraycopy(command,start,pssStr,0,len);
					if (fontSize == 0)
						ret = Printer_TextStr(new String(pssStr, "GB2312"), 1, fontAttr, alignment);
					else
						ret = Printer_TextStr(new String(pssStr, "GB2312"), 3, fontAttr, alignment);
					if (ret != PRINTER_OK)
						return ret;
					len = 0;
				}
				switch (byteAt(command, i+1)) 
				{
				case 0x24:
				case 0x63:
					i += 4;
					break;
				case 0x2a:
					// ESC * m nL nH: nL + nH*256 data bytes follow.
					i += (byteAt(command, i+3) & 0xFF)+(byteAt(command, i+4) & 0xFF)*256 + 5;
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
					// ESC D scans at most 33 bytes after the two-byte code and stops just past the
					// first 0x00.
					for (int k=0;k<33;k++) {
						if (byteAt(command, i) == 0x00) {
							i += 1;
							break;
						}
						i += 1;
					}
					break;
				case 0x45:
					// fontAttr takes the byte as is, so only 0 or 1 keeps later text records
					// valid; any other value makes the next flush return PRINTER_ERROR_BOLDFONT.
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
			
			// FS codes, and in the next branch the remaining GS codes, only move i by a length set
			// by their second byte; they neither flush text nor change state.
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
					// GS * skips four code bytes plus the product of the next two bytes read
					// unsigned: 02 03 skips 4 + 6 = 10.
					i += 4 + (byteAt(command, i+2) & 0xFF) * (byteAt(command, i+3) & 0xFF);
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
			// A plain byte opens a run if none is open, then extends it.
			if (len == 0)
				start = i;
			len++;
			i++;
		}
		
		// Text left at the end is buffered and printed. With no pending text, nothing is printed
		// and ret keeps the last step's result.
		if (len != 0) {	//append pending string
			byte[] pssStr = new byte[len];
			System.arraycopy(command,start,pssStr,0,len);
			if (fontSize == 0)
				ret = Printer_TextStr(new String(pssStr, "GB2312"), 1, fontAttr, alignment);
			else
				ret = Printer_TextStr(new String(pssStr, "GB2312"), 3, fontAttr, alignment);
			if (ret != PRINTER_OK)
				return ret;
			ret = Printer_Start();
		}
		return ret;
	}
	
	/**
	 * Builds one command 5 packet from a 7-byte header and the row data. The header holds the
	 * packet count, the packet number from 1, the row width in bytes and the rows in this packet
	 * (each of these two bytes, big-endian), then algn. Example: packet 2 of 3, 48 bytes, 39 rows,
	 * algn 1 gives 03 02 00 30 00 27 01. loop and i above 255 keep only their low byte.
	 */
	private int sendBmpCmd(int loop, int i, byte[] dataInput, byte algn,
			int lenRecord, int widthBit) {
		int dRet;
		byte[] pbSendPara = new byte[2];
		pbSendPara[0] = 0x04;
		pbSendPara[1] = 0x05;
		byte[] sendBitmap = new byte[dataInput.length + 7];
		byte[] loopi = new byte[2];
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
		// parseResponse maps codes the same way as checkResponse, including the offset reset on
		// codes 1 to 3.
		return parseResponse(5, pbRetMsg);
	}

	/**
	 * Same packet layout as sendBmpCmd, but built with toBcdBytes and checked by checkResponse.
	 * The Bitmap image methods use it, with printPara carrying the image mode.
	 */
	private int sendBmpPacket(int allPack, int curPack, byte[] bmpBuf, byte printPara, int bmpHeight , int bmpWidth) {
		int ret;
		//命令包
		byte[] commandPara = new byte[0x02];
		commandPara[0] = 4;
		commandPara[1] = 5;

		byte[] printPara_bmp = new byte[0x07 + bmpBuf.length];
		byte[] buf4 = new byte[2];

		buf4[0] = (byte) allPack;
		buf4[1] = (byte) curPack;
		System.arraycopy(buf4, 0, printPara_bmp, 0, 2);
		buf4 = toBcdBytes(bmpWidth);
		System.arraycopy(buf4, 0, printPara_bmp, 2, 2);
		buf4 = toBcdBytes(bmpHeight);
		System.arraycopy(buf4, 0, printPara_bmp, 4, 2);
		printPara_bmp[6] = printPara;

		logHexLabeled("sendPrintBmpCmd para", printPara_bmp, 0x07);
		System.arraycopy(bmpBuf, 0, printPara_bmp, 7, bmpBuf.length);
		final byte[] respBuf = new byte[0x04];
		if ((ret = sendPacket((byte) 5, printPara_bmp, printPara_bmp.length, respBuf)) < 0) {
			return PRINTER_ERROR;
		}

		Log.i("carman", "Printer_Image");
		logHex(respBuf);

		return checkResponse(5, respBuf);
	}

	/**
	 * For commands 1 and 2, only a zero code is success. For commands 3 to 7, code 0 is OK, 1 no
	 * paper, 2 overheating and 3 a general error; codes 1 to 3 also discard buffered text by
	 * resetting offset. Any other code or command gives PRINTER_ERROR.
	 */
	private int parseResponse(int cmd, byte[] buf) {
		// The four bytes are the code, high byte first.
		int respCode = BytesUtil.bytes2Int(buf);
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

	/*****************************私有方法**************************************/

	/**
	 * <p>Description: 解析通讯应答信息错误码<br>
	 *
	 * @param curCmd  发送命令
	 * @param respBuf 响应包
	 * @return State                        <li>=&nbsp;PRINTER_OK                        执行成功
	 * <li>=&nbsp;PRINTER_ERROR_NOPAPER    缺纸<li>=&nbsp;PRINTER_ERROR_HOT    过热<li>=&nbsp;PRINTER_ERROR    其他错误
	 */
	private int checkResponse(int curCmd, byte[] respBuf) {
		// ret starts at -1, the value of PRINTER_ERROR, which is what unknown codes and commands
		// return. The mapping otherwise matches parseResponse.
		int ret = -1;
		int errorCode = 0;

		// The four bytes are the code, high byte first.
		errorCode = BytesUtil.bytes2Int(respBuf);
		Log.i("carman", "error_RespMsg respCode = " + errorCode);

		switch(curCmd){
			case 1 :    // 初始化
			case 2:     // 设置灰度
				ret = (errorCode == 0 ? PRINTER_OK : PRINTER_ERROR);
				break;
			case 6:     // 进纸
			case 7 :    // 切纸
			case 3:     // 查询状态
			case 5:     // 打印图像
			case 4 :    // 打印
				switch (errorCode) {
					case 0 :    // 就绪
						ret = PRINTER_OK;
						break;
					case 1 :    // 缺纸
						offset = 2;
						ret = PRINTER_ERROR_NOPAPER;
						break;
					case 2 :    // 过热
						offset = 2;
						ret = PRINTER_ERROR_HOT;
						break;
					case 3 :
						offset = 2;
						ret = PRINTER_ERROR;
						break;
				}
				break;

			default:
		}
		return ret;
	}

	/**
	 * <p>Description: 发送命令并接收应答，打印相关命令前后开关打印电源<br>
	 *
	 * @return 通讯结果，小于0表示失败
	 */
	private int sendPacket(byte cmdType, byte[] para, int len, byte[] respBuf) {
		int ret = 0;
		boolean volOnOff = true;
		// Print voltage is switched on before, and off after, the print, image, feed and cut
		// commands only. A RemoteException is logged and the command is still sent.
		if(cmdType >= 4 && cmdType <= 7 ){
			volOnOff = true;
		}else{
			volOnOff = false;
		}
		if(volOnOff){
			try {
				int volRet = spManager.getIPosManager().SetPrintVoltage("open");
				Log.i("carman", "SetPrintVoltage open = " + volRet);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// printerState stays PRINTER_ERROR_BUSY for the whole exchange, which passes 8000 as its
		// last argument. Printer_getStatus returns that value unchanged in the meantime.
		printerState = PRINTER_ERROR_BUSY;
		// 对命令参数打包并发送
		ret = spComm.packetComm((byte) 4, cmdType, (byte) 47,
				para, len, respBuf, 8000);
		printerState = PRINTER_OK;

		if(volOnOff){
			try {
				int volRet = spManager.getIPosManager().SetPrintVoltage("close");
				Log.i("carman", "SetPrintVoltage close = " + volRet);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		Log.e("carman", "packetCommRet = " + ret);
		// Callers treat only a negative value as a failed exchange; the printer's answer itself is
		// read from respBuf.
		return ret;
	}
	
	/**
	 * Out-of-range reads, including negative indexes, give 0, so lookahead past the end of a
	 * command acts like a 0x00 byte instead of throwing.
	 */
	private static byte byteAt(byte[] buf, int index) {
		return (index >= 0 && index < buf.length) ? buf[index] : 0;
	}

	// encodes the low 16 bits as two bytes, one hex nibble at a time, high nibble first
	private static byte[] toPackedBcd(int number) {
		byte[] result = new byte[2];
		// Example: 300 is 0x012C and gives 01 2C.
		result[0] = (byte) ((((number / 16 / 16 / 16) & 0x0F) << 4) + (((number / 16 / 16) & 0x0F)));
		result[1] = (byte) ((((number / 16) & 0x0F) << 4) + (((number % 16) & 0x0F)));
		return result;
	}

	// 将整数转换成两个字节，高字节在前, 比如55 转成{0x00, 0x37}
	private static byte[] toBcdBytes(int number) {
		byte[] bcd = new byte[0x02];
		// Numbers above 0xFFFF keep only their low 16 bits, so for non-negative input this matches
		// toPackedBcd byte for byte.
		bcd[0] = (byte) (((((number / 0x10) / 0x10 / 0x10) & 0x0F) << 0x04) + (((number / 0x10) / 0x10) & 0x0F));
		bcd[1] = (byte) ((((number / 0x10) & 0x0F) << 0x04) + ((number % 0x10) & 0x0F));
		return bcd;
	}

	/**
	 * Each byte becomes two uppercase hex digits and a space; a negative byte prints as its
	 * unsigned value, so -1 prints as FF.
	 */
	private static void logBytes(byte[] buf) {
		String logStr = "";
		for (int jj = 0; jj < buf.length; jj++) {
			logStr += String.format("%2X", buf[jj]).replace(" ", "0") + " ";
		}
		Log.e("carman", logStr);
	}
	/**
	 * Logs the tag, then the first dataLen bytes of buf in the same hex form; a dataLen larger
	 * than buf makes arraycopy throw.
	 */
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

	/***************************log日志打印**********************************/
	private static void logHex(byte[] buffer) {
		// Output matches logBytes.
		String fmtStr = "";
		int i = 0;
		for (i = 0; i < buffer.length; i++) {
			fmtStr += String.format("%2X", buffer[i]).replace(" ", "0");
			fmtStr += " ";
		}
		Log.e("carman", fmtStr);
	}

	private static void logHexLabeled(String label, byte[] buffer, int length) {
		// Output matches logBytesWithTag.
		String fmtStr = "";
		byte[] tmpBuf = new byte[length];
		int i = 0;
		Log.i("carman", label);
		System.arraycopy(buffer, 0, tmpBuf, 0, length);
		for (i = 0; i < tmpBuf.length; i++) {
			fmtStr += String.format("%2X", tmpBuf[i]).replace(" ", "0");
			fmtStr += " ";
		}
		Log.e("carman", fmtStr);
	}

}
