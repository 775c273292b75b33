/*
 * Tests Sys and LocalSys against the simulated system unit pos.system, whose setters fix the
 * serial numbers, keys, version, status word and clocks that these methods read. Most readers fill
 * the caller's buffer and return its byte count or an error code. Times travel as BCD bytes from
 * year to second, and when read back a Calendar day of week is appended. A fresh Sys is made for
 * each test from Robolectric's application, while LocalSys comes from getInstance.
 */
package com.zalmevik.pos.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.os.Build;
import android.provider.Settings;

import com.zalmevik.pos.TerminalTest;

import cn.com.android.pos.SystemUnit;

public class SysTest extends TerminalTest {
	private Sys sys;

	@Before
	public void makeSys() {
		sys = new Sys(RuntimeEnvironment.getApplication());
	}

	private static String text(byte[] buf, int len) {
		return new String(buf, 0, len);
	}

	@Test
	public void theSystemAnswersFromWhatTheTerminalHolds() {
		SystemUnit sp = pos.system;
		sp.setSerialNumber("N98S1234");
		sp.setCustomerSn("CUST-77");
		sp.setCustomerKsn("FFFF0011223344E00001");
		sp.setVersion("SP V2.10 240315");
		sp.setMagCardFeature(2);
		assertEquals(1, sys.Sys_checkSPStatus());

		byte[] buf = new byte[32];
		assertEquals(8, sys.Sys_ReadSN(buf));
		assertEquals("N98S1234", text(buf, 8));
		assertEquals(7, sys.Sys_ReadCustomerSN(buf));
		assertEquals("CUST-77", text(buf, 7));
		assertEquals(20, sys.Sys_ReadCustomerKSN(buf));
		assertEquals("FFFF0011223344E00001", text(buf, 20));
		assertEquals(0, sys.Sys_ReadVerInfo("SP", buf));
		// The 15-character version is padded with spaces to fill 20 bytes, and a 19-byte buffer is
		// refused.
		assertEquals("SP V2.10 240315     ", text(buf, 20));
		assertEquals(16, sys.Sys_GetCUPDeviceSn(buf, (byte) 0));
		// Type 0 puts the prefix 00002204 before the 8-character serial number, giving 8 + 8 = 16
		// bytes.
		assertEquals("00002204N98S1234", text(buf, 16));
		byte[] type = new byte[2], model = new byte[4];
		assertEquals(4, sys.Sys_GetDeviceTypeAndModel(type, model));
		assertEquals("04HI98", text(type, 2) + text(model, 4));
		assertEquals(2, Firmware.getMagCardFeature());

		assertEquals(Sys.SYSTEM_OK, sys.Sys_Beep(1, 3000));
		// Beep type 1 runs the simulated beeper at 1300 and stopping sets it back to 0; type 4 is
		// refused later.
		assertEquals(1300, sp.beepFrequency());
		assertEquals(Sys.SYSTEM_OK, sys.Sys_StopBeep());
		assertEquals(0, sp.beepFrequency());
	}

	@Test
	public void theCupSnGetsItsPrefixOnce() {
		byte[] buf = new byte[32];
		pos.system.setSerialNumber("00002204ABC");
		// A serial number that already starts with 00002204 comes back as it is, 11 bytes, without
		// a second prefix.
		assertEquals(11, sys.Sys_GetCUPDeviceSn(buf, (byte) 0));
		assertEquals("00002204ABC", text(buf, 11));
		pos.system.setCustomerSn("C1");
		// Type 1 takes the customer serial number instead, giving 8 + 2 = 10 bytes.
		assertEquals(10, sys.Sys_GetCUPDeviceSn(buf, (byte) 1));
		assertEquals("00002204C1", text(buf, 10));
	}

	@Test
	public void theCupSnIsEncryptedWithDesUnderTheSnKey() {
		// FIPS 81's example: DES of "Now is t" under 0123456789ABCDEF
		pos.system.setSnKey(new byte[] { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF });
		assertTrue(sys.Sys_IsExist_Snkey());
		// The two 4-byte halves join into one 8-byte DES block, which is enciphered under the SN
		// key.
		byte[] mac = sys.Sys_GetEncryptCUPDeviceSn("Now ".getBytes(), "is t".getBytes(), 4);
		assertArrayEquals(new byte[] { 0x3F, (byte) 0xA4, 0x0E, (byte) 0x8A, (byte) 0x98, 0x4D, 0x48, 0x15 }, mac);

		pos.system.setSnKey(null);
		assertFalse(sys.Sys_IsExist_Snkey());
		// Without an SN key the method returns null rather than throwing.
		assertNull(sys.Sys_GetEncryptCUPDeviceSn("Now ".getBytes(), "is t".getBytes(), 4));
	}

	@Test
	public void setTimeMovesTheRtcAndTheSystemClock() {
		byte[] friday = { 0x24, 0x03, 0x15, 0x10, 0x20, 0x30 };
		assertEquals(Sys.SYSTEM_OK, sys.Sys_SetTime(friday));
		LocalDateTime set = LocalDateTime.of(2024, 3, 15, 10, 20, 30);
		assertTrue(Math.abs(Duration.between(set, pos.system.systemTime()).getSeconds()) <= 1);
		byte[] rtc = new byte[7];
		assertEquals(0, LocalSys.getInstance().Sys_GetRTCTime(rtc));
		// Seconds are left out of the exact match because the clock may tick from 30 to 31 between
		// setting and reading; the seventh byte is Calendar's day of week, here Friday.
		assertArrayEquals(Arrays.copyOf(friday, 5), Arrays.copyOf(rtc, 5));
		assertTrue(rtc[5] == 0x30 || rtc[5] == 0x31);
		assertEquals(Calendar.FRIDAY, rtc[6]);

		// LocalSys sets only the RTC
		assertEquals(0, LocalSys.getInstance().Sys_SetRTCTime(new byte[] { 0x31, 0x12, 0x31, 0x23, 0x59, 0x00 }));
		LocalSys.getInstance().Sys_GetRTCTime(rtc);
		assertArrayEquals(new byte[] { 0x31, 0x12, 0x31, 0x23, 0x59 }, Arrays.copyOf(rtc, 5));
		// The system clock keeps 2024 although the RTC now reads 2031.
		assertEquals(2024, pos.system.systemTime().getYear());
	}

	@Test
	public void aTimeThatIsNotADateIsRefusedAndMovesNoClock() {
		LocalDateTime before = pos.system.rtcTime();
		// February 30 is not a date and 0x1A is no BCD month, so both are refused before either
		// clock moves.
		assertEquals(Sys.SYSTEM_ERROR_SETTIME_PARA, sys.Sys_SetTime(new byte[] { 0x24, 0x02, 0x30, 0x10, 0x00, 0x00 }));
		assertEquals(Sys.SYSTEM_ERROR_SETTIME_PARA, sys.Sys_SetTime(new byte[] { 0x24, 0x1A, 0x01, 0x10, 0x00, 0x00 }));
		assertEquals(LocalSys.SYSTEM_ERROR_SETTIME_PARA, LocalSys.getInstance().Sys_SetRTCTime(new byte[] { 0x24, 0x01 }));
		assertTrue(Duration.between(before, pos.system.rtcTime()).getSeconds() <= 1);
		assertTrue(Duration.between(before, pos.system.systemTime()).getSeconds() <= 1);
	}

	@Test
	public void randomHasTheLengthAsked() {
		LocalSys local = LocalSys.getInstance();
		byte[] a = new byte[65], b = new byte[65];
		Arrays.fill(a, (byte) 0x5A);
		Arrays.fill(b, (byte) 0x5A);
		// Each call fills exactly the length asked, so a[64] keeps its 0x5A, and 64 is the most
		// allowed.
		assertEquals(0, local.localSys_GetRandom(a, 64));
		assertEquals(0, local.localSys_GetRandom(b, 64));
		assertEquals(0x5A, a[64]);
		assertFalse(Arrays.equals(a, b));
		assertEquals(LocalSys.SYSTEM_ERROR, local.localSys_GetRandom(a, 65));

		byte[] r = new byte[9];
		r[8] = 0x5A;
		assertEquals(Sys.SYSTEM_OK, sys.Sys_GetRandom(r));
		// Sys_GetRandom fills 8 bytes and leaves the ninth alone.
		assertEquals(0x5A, r[8]);
	}

	@Test
	public void spStatusFollowsTheStatusWord() {
		pos.system.setSpStatus(0xFFFF0000);
		assertEquals(0, sys.Sys_checkSPStatus());
		pos.system.setSpStatus(0xFFFF2001);
		assertEquals(2, sys.Sys_checkSPStatus());
	}

	@Test
	public void whatTheTerminalLacksOrTheCallerGetsWrongIsAnError() {
		pos.system.setSerialNumber(null);
		assertEquals(Sys.SYSTEM_ERROR_SNLEN, sys.Sys_ReadSN(new byte[16]));
		// With no serial number the CUP SN has length 0 rather than an error code.
		assertEquals(0, sys.Sys_GetCUPDeviceSn(new byte[16], (byte) 0));
		assertEquals(Sys.SYSTEM_ERROR_TYPE, sys.Sys_ReadLaKaLaVer((byte) 3, new byte[32]));
		assertEquals(Sys.SYSTEM_ERROR, sys.Sys_Beep(4, 100));
		assertEquals(-1, sys.Sys_ReadVerInfo("XX", new byte[20]));
		assertEquals(-1, sys.Sys_ReadVerInfo("SP", new byte[19]));
		pos.system.setMagCardFeature(3);
		// A feature value of 3 is not passed through but reported as -10002.
		assertEquals(-10002, Firmware.getMagCardFeature());
	}

	@Test
	public void lakalaSnAndKsnAreReadOnceThenKept() {
		byte[] buf = new byte[32];
		pos.system.setCustomerSn("FIRST");
		assertEquals(5, sys.Sys_ReadLaKaLaVer(Sys.SYSTEM_LAKALA_SN, buf));
		pos.system.setCustomerSn("SECOND");
		// The first customer SN read is kept, so after it changes the read still gives FIRST, 5
		// bytes.
		assertEquals(5, sys.Sys_ReadLaKaLaVer(Sys.SYSTEM_LAKALA_SN, buf));
		assertEquals("FIRST", text(buf, 5));
		pos.system.setCustomerKsn("KSN1");
		assertEquals(4, sys.Sys_ReadLaKaLaVer(Sys.SYSTEM_LAKSLA_KSN, buf));
		assertEquals("KSN1", text(buf, 4));
	}

	@Test
	public void androidVersionsAndTimeComeFromTheSystem() throws Exception {
		assertEquals(Build.VERSION.RELEASE, sys.Sys_GetAndroidOsVersion());
		byte[] buf = new byte[20];
		assertEquals(0, sys.Sys_ReadVerInfo("AP", buf));
		assertEquals(Build.VERSION.RELEASE, text(buf, Build.VERSION.RELEASE.length()));
		String kernel = sys.Sys_GetAndroidKernelVersion();
		// The kernel version is checked against the /proc/version of the machine running the test,
		// as the word after "version".
		assertTrue(new String(Files.readAllBytes(Paths.get("/proc/version"))).contains("version " + kernel + " "));

		// a zone where it is afternoon now, so that a 12-hour hour would differ
		TimeZone zone = TimeZone.getDefault();
		// An offset of 15 minus the UTC hour makes the local hour 15 now: at 09 UTC, for example,
		// the zone is GMT+06:00. An hour of 15 reads as 3 on a 12-hour clock, so the two settings
		// would show different hours.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 15 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		try {
			Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
			byte[] now = new byte[7];
			assertEquals(0, sys.Sys_GetTime(now));
			Calendar c = Calendar.getInstance();
			// Each BCD byte is decoded as high nibble times 10 plus low nibble, so 0x24 gives 24.
			assertEquals(c.get(Calendar.YEAR) % 100, (now[0] >> 4) * 10 + (now[0] & 0x0F));
			assertEquals(c.get(Calendar.DAY_OF_WEEK), now[6]);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			assertEquals(hour, (now[3] >> 4) * 10 + (now[3] & 0x0F));
			Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
			sys.Sys_GetTime(now);
			// Under the 12-hour setting the hour still decodes as 15, not 3, so Sys_GetTime gives
			// the 24-hour hour under either setting.
			assertEquals(hour, (now[3] >> 4) * 10 + (now[3] & 0x0F));
		} finally {
			// The default zone is put back so that later tests run in the machine's own zone.
			TimeZone.setDefault(zone);
		}
	}
}
