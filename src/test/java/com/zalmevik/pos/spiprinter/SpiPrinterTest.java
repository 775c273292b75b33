/*
 * Tests the SPI printer driver against the simulated printer pos.printer, which records text
 * lines, image dot rows, feed, cuts and gray. Text from Printer_TextStr waits in a buffer until
 * Printer_Start prints it, while an image reaches the printer within its own call. sendESCCommand
 * parses an ESC/POS byte stream into the same text, feed and image output. Parameters, paper and
 * battery are checked before anything is sent, so a refused call leaves the printer unchanged.
 */
package com.zalmevik.pos.spiprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalmevik.pos.TerminalTest;

/**
 * Native graphics make Bitmap erasing, pixel access and scaling behave as on a device, and the dot
 * rows checked below depend on that.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpiPrinterTest extends TerminalTest {
	/** A bitmap of the given colour with the pixels at (x, y) pairs black. */
	private static Bitmap bitmap(int width, int height, int background, int... blackXy) {
		// ARGB_8888 keeps an alpha channel, which the transparent signature background needs.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(background);
		for (int i = 0; i < blackXy.length; i += 2)
			bmp.setPixel(blackXy[i], blackXy[i + 1], Color.BLACK);
		return bmp;
	}

	private static void assertRows(List<byte[]> rows, byte[]... expected) {
		assertEquals(expected.length, rows.size());
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals("row " + i, expected[i], rows.get(i));
	}

	@Test
	public void aReceiptPrintsTextImageFeedAndCut() throws Exception {
		SpiPrinter printer = new SpiPrinter();
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_init());
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_setGray(5));
		assertEquals(5, pos.printer.gray());
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_getStatus());
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_TextStr("TOTAL 12.50", SpiPrinter.FONT_SIZE_LARGE,
				SpiPrinter.FONT_ATTR_BOLD, SpiPrinter.PRN_CENTER));
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_TextStr("谢谢惠顾", 0, 0, 0));
		// Nothing prints before Printer_Start, and the Chinese line takes the same path as the
		// ASCII one.
		assertTrue(pos.printer.lines().isEmpty());
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_Start());
		assertEquals(List.of("TOTAL 12.50", "谢谢惠顾"), pos.printer.lines());

		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_Image(bitmap(10, 2, Color.WHITE, 0, 0, 7, 0, 9, 1), 1));
		// Ten pixels take 2 bytes a row, with the leftmost pixel in the high bit. Row 0 has pixels
		// 0 and 7, so 0x80 | 0x01 = 0x81; row 1 has pixel 9, bit 1 of the second byte, so 0x40.
		assertRows(pos.printer.dotRows(), new byte[] { (byte) 0x81, 0 }, new byte[] { 0, 0x40 });
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_feedPaper(40, 0));
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_cutPaper());
		assertEquals(40, pos.printer.fed());
		assertEquals(1, pos.printer.cuts());
	}

	@Test
	public void aTallImageGoesInPacketsAndAllItsRowsPrintInOrder() {
		// 48 bytes a row: 39 rows fit in a packet, so 100 rows take three
		int[] black = new int[200];
		for (int y = 0; y < 100; y++) {
			black[2 * y] = y;
			black[2 * y + 1] = y;
		}
		assertEquals(SpiPrinter.PRINTER_OK, new SpiPrinter().Printer_Image(bitmap(384, 100, Color.WHITE, black), 0));
		List<byte[]> rows = pos.printer.dotRows();
		assertEquals(100, rows.size());
		// Row y has its single black pixel in byte y / 8 as bit 0x80 >> y % 8; row 10, for
		// example, is byte 1 = 0x20. Matching every row proves the packets arrive whole and in
		// order.
		for (int y = 0; y < 100; y++) {
			byte[] row = new byte[48];
			row[y / 8] = (byte) (0x80 >> y % 8);
			assertArrayEquals("row " + y, row, rows.get(y));
		}
	}

	@Test
	public void imagesWiderThanThePaperAreShrunk() {
		assertEquals(SpiPrinter.PRINTER_OK, new SpiPrinter().Printer_Image(bitmap(768, 4, Color.BLACK), 0));
		List<byte[]> rows = pos.printer.dotRows();
		// The 768-dot image is halved to the 384 dots of the paper, 48 bytes a row, and its height
		// is halved with it, from 4 rows to 2.
		assertEquals(2, rows.size());
		assertEquals(48, rows.get(0).length);
	}

	@Test
	public void colourAndSignatureImagesTurnIntoDots() {
		SpiPrinter printer = new SpiPrinter();
		Bitmap colour = bitmap(8, 1, Color.rgb(200, 200, 200));
		colour.setPixel(1, 0, Color.rgb(90, 40, 60));
		colour.setPixel(2, 0, Color.rgb(180, 120, 100));
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_ColorImage(colour, 0));
		assertEquals(Color.WHITE, BmpToByte.convertToBlackWhite(colour).getPixel(0, 0));
		// a signature: every pixel drawn on the transparent background prints, whatever its colour
		Bitmap signature = bitmap(8, 1, Color.TRANSPARENT);
		signature.setPixel(0, 0, Color.WHITE);
		signature.setPixel(5, 0, Color.BLUE);
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_SignatureImage(signature, 0, 384));
		// The colour row is 0x40, pixel 1 alone: the dark (90, 40, 60) prints, while the mid-tone
		// (180, 120, 100) and the grey background do not. The signature row is 0x84, pixels 0 and
		// 5, so the white pixel prints too.
		assertRows(pos.printer.dotRows(), new byte[] { 0x40 }, new byte[] { (byte) 0x84 });
	}

	@Test
	public void escCommandsPrintTextFeedAndImages() throws Exception {
		SpiPrinter printer = new SpiPrinter();
		byte[] esc = { 'H', 'i', '\n', 0x1b, 0x64, 3, 'B', 'y', 'e' };
		assertEquals(SpiPrinter.PRINTER_OK, printer.sendESCCommand(esc));
		assertEquals(List.of("Hi", "Bye"), pos.printer.lines());
		assertEquals(6, pos.printer.fed());
		// GB2312 text, and ESC * (m, nL nH = 2 columns) and GS * (0 by 0) with their data skipped
		byte[] gb = "谢谢".getBytes("GB2312");
		byte[] more = { gb[0], gb[1], gb[2], gb[3], '\n', 0x1b, 0x2a, 0, 2, 0, (byte) 0xFF, (byte) 0xFF, 'B', '\n',
				0x1d, 0x2a, 0, 0, 'C' };
		assertEquals(SpiPrinter.PRINTER_OK, printer.sendESCCommand(more));
		// Text left without a newline at the end of a call, such as Bye and C, still prints when
		// that call ends.
		assertEquals(List.of("Hi", "Bye", "谢谢", "B", "C"), pos.printer.lines());
		// GS v 0: 1 byte wide, 2 rows high, then the rows; in one call, or the rows in the next
		assertEquals(SpiPrinter.PRINTER_OK, printer.sendESCCommand(new byte[] { 0x1d, 0x76, 0x30, 0, 1, 0, 2, 0, (byte) 0xAA, 0x55 }));
		assertRows(pos.printer.dotRows(), new byte[] { (byte) 0xAA }, new byte[] { 0x55 });
		// This header asks for one row but brings no data, so the row comes from the next call:
		// 0x18 is taken as image data, not as a command, which makes three rows in all.
		assertEquals(SpiPrinter.PRINTER_OK, printer.sendESCCommand(new byte[] { 0x1d, 0x76, 0x30, 0, 1, 0, 1, 0 }));
		assertEquals(SpiPrinter.PRINTER_OK, printer.sendESCCommand(new byte[] { 0x18 }));
		assertEquals(3, pos.printer.dotRows().size());
	}

	@Test
	public void cleanBuffDropsTheTextNotYetPrinted() throws Exception {
		SpiPrinter printer = new SpiPrinter();
		printer.Printer_TextStr("dropped", 0, 0, 0);
		printer.Printer_CleanBuff();
		printer.Printer_TextStr("kept", 0, 0, 0);
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_Start());
		assertEquals(List.of("kept"), pos.printer.lines());
		// printed text is not printed again
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_Start());
		assertEquals(List.of("kept"), pos.printer.lines());
	}

	@Test
	public void withoutPaperNothingPrints() throws Exception {
		SpiPrinter printer = new SpiPrinter();
		pos.printer.setPaper(false);
		assertEquals(SpiPrinter.PRINTER_ERROR_NOPAPER, printer.Printer_getStatus());
		printer.Printer_TextStr("lost", 0, 0, 0);
		assertEquals(SpiPrinter.PRINTER_ERROR_NOPAPER, printer.Printer_Start());
		assertEquals(SpiPrinter.PRINTER_ERROR_NOPAPER, printer.Printer_Image(bitmap(8, 1, Color.BLACK), 0));
		assertEquals(SpiPrinter.PRINTER_ERROR_NOPAPER, printer.Printer_feedPaper(10, 0));
		assertEquals(SpiPrinter.PRINTER_ERROR_NOPAPER, printer.Printer_cutPaper());
		// Every refused call leaves the simulated printer untouched: no lines, rows, feed or cuts.
		assertTrue(pos.printer.lines().isEmpty() && pos.printer.dotRows().isEmpty());
		assertEquals(0, pos.printer.fed() + pos.printer.cuts());
	}

	@Test
	public void theBatteryDecidesLowPowerAndAutomaticGray() {
		SpiPrinter printer = new SpiPrinter();
		// 99 is accepted, unlike 7, and sets a gray chosen by battery voltage: 3 at the default
		// voltage and 4 at 1 500 000.
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_setGray(99));
		assertEquals(3, pos.printer.gray());
		pos.printer.setBatteryVoltage(1_500_000);
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_setGray(99));
		assertEquals(4, pos.printer.gray());
		pos.printer.setBatteryVoltage(200_000);
		assertEquals(SpiPrinter.PRINTER_ERROR_LOWPOWER, printer.Printer_getStatus());
	}

	@Test
	public void badParametersAreRefusedBeforeAnythingIsSent() throws Exception {
		SpiPrinter printer = new SpiPrinter();
		assertEquals(SpiPrinter.PRINTER_ERROR_GRAYPARA, printer.Printer_setGray(7));
		assertEquals(SpiPrinter.PRINTER_ERROR_FONTSIZE, printer.Printer_TextStr("x", 5, 0, 0));
		assertEquals(SpiPrinter.PRINTER_ERROR_BOLDFONT, printer.Printer_TextStr("x", 0, 2, 0));
		assertEquals(SpiPrinter.PRINTER_ERROR_PATTERN, printer.Printer_TextStr("x", 0, 0, 3));
		assertEquals(SpiPrinter.PRINTER_ERROR_PATTERN, printer.sendESCCommand(new byte[] { 0x1b, 0x61, 5, 'x', '\n' }));
		// A feed of 256 is refused, and so is a second argument of 2, while 40 and 0 pass in the
		// first test.
		assertEquals(SpiPrinter.PRINTER_ERROR_FEEDPAPER_PARA, printer.Printer_feedPaper(256, 0));
		assertEquals(SpiPrinter.PRINTER_ERROR_FEEDPAPER_PARA, printer.Printer_feedPaper(1, 2));
		assertEquals(SpiPrinter.PRINTER_ERROR_BMP_NULL, printer.Printer_Image(null, 0));
		assertEquals(SpiPrinter.PRINTER_ERROR_BMP_NULL, printer.Printer_ColorImage(null, 0));
		assertEquals(SpiPrinter.PRINTER_ERROR_IMG_MODE, printer.Printer_Image(bitmap(8, 1, Color.BLACK), 3));
		// A last argument of 385, one past the 384 dots of a row, is refused.
		assertEquals(SpiPrinter.PRINTER_ERROR, printer.Printer_SignatureImage(bitmap(8, 1, Color.BLACK), 0, 385));
		// The gray is still the default 3, which proves the refused Printer_setGray(7) sent
		// nothing.
		assertEquals(3, pos.printer.gray());
		assertEquals(0, pos.printer.fed());
		assertTrue(pos.printer.dotRows().isEmpty());
	}

	@Test
	public void aFullBufferRefusesTheNextTextAndStillPrintsWhatItHolds() throws Exception {
		SpiPrinter printer = new SpiPrinter();
		// 146-byte records: the seventh would end on a slot's edge, so six go in each of the 20 slots
		String text = "x".repeat(141);
		// a record must end inside one slot
		assertEquals(SpiPrinter.PRINTER_ERROR_MEMORYOUT, printer.Printer_TextStr("x".repeat(1017), 0, 0, 0));
		// Six records in each of the 20 slots make 120 accepted texts.
		for (int i = 0; i < 120; i++)
			assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_TextStr(text, 0, 0, 0));
		assertEquals(SpiPrinter.PRINTER_ERROR_MEMORYOUT, printer.Printer_TextStr(text, 0, 0, 0));
		assertEquals(SpiPrinter.PRINTER_OK, printer.Printer_Start());
		// The refused text is not queued: only the 120 accepted lines print.
		assertEquals(Collections.nCopies(120, text), pos.printer.lines());
	}
}
