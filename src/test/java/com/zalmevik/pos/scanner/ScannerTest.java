/*
 * Tests the Scanner driver against the simulated scanner pos.scanner. A barcode handed over waits
 * until Scanner_Open, and Scanner_ReadData reads it once, returning its byte count or 0 when
 * nothing waits. A later barcode becomes the next read's, and reading or closing a scanner never
 * opened gives SCANNER_ERROR.
 */
package com.zalmevik.pos.scanner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;

public class ScannerTest extends TerminalTest {
	@Test
	public void aBarcodeInFrontOfTheScannerIsRead() {
		Scanner scanner = new Scanner();
		// This barcode is handed over before Scanner_Open and is still read after it, so opening
		// keeps a barcode that is already waiting.
		pos.scanner.scan("6901234567892");
		assertEquals(scanner.SCANNER_OK, scanner.Scanner_Open());
		byte[] buf = new byte[128];
		assertEquals(13, scanner.Scanner_ReadData(buf, 128));
		assertEquals("6901234567892", new String(buf, 0, 13));
		// read once: the next scan finds nothing
		assertEquals(0, scanner.Scanner_ReadData(buf, 128));
		// polled: a barcode handed over between two reads is the next read's
		pos.scanner.scan("4006381333931");
		assertEquals(13, scanner.Scanner_ReadData(buf, 128));
		assertEquals("4006381333931", new String(buf, 0, 13));
		assertEquals(scanner.SCANNER_OK, scanner.Scanner_Close());
	}

	@Test
	public void aScannerThatIsNotOpenGivesAnError() {
		Scanner scanner = new Scanner();
		pos.scanner.scan("123");
		assertEquals(scanner.SCANNER_ERROR, scanner.Scanner_ReadData(new byte[128], 128));
		assertEquals(scanner.SCANNER_ERROR, scanner.Scanner_Close());
	}
}
