/*
 * Stand-in (terminal, not the device's code): the SP's system commands (cmd 0x00, 0xA2, 0xA3 0x21) and the service's clock.
 * Part of PosService; see its header.
 * It holds the SP's status word, its version, the serial numbers and the SN key, the mag-card
 * feature, the beeper, and two clocks: the SP's RTC (cmd 0x00 sub 0x01/0x02) and the service's
 * system clock (setHI98Time). A clock keeps running from the time it was set to.
 * Status 1 answers a request the SP cannot serve (nothing held), 2 a request with bad parameters.
 */
package cn.com.android.pos;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SystemUnit implements PosService.Unit {
	private static final int FAILED = 1, BAD_PARAMS = 2;

	private int spStatus;
	private String version = "HI98 SP V1.00.00";
	private String serialNumber = "N98S00000001";
	private String customerSn = "C0000001";
	private String customerKsn = "FFFF9876543210E00000";
	private byte[] snKey = { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF };
	private int magCardFeature = 1;
	private Duration rtcOffset = Duration.ZERO, systemOffset = Duration.ZERO;
	private int beepFrequency;
	private long beepEnd;
	private final SecureRandom random = new SecureRandom();

	/** The 4 bytes the SP answers to a status query (result, value, type, state); 0 when it works. */
	public void setSpStatus(int word) {
		spStatus = word;
	}

	/** The SP's version, answered to the handshake in 20 bytes (padded with spaces). */
	public void setVersion(String version) {
		this.version = version;
	}

	/** The serial number; null when none is written. */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setCustomerSn(String customerSn) {
		this.customerSn = customerSn;
	}

	public void setCustomerKsn(String customerKsn) {
		this.customerKsn = customerKsn;
	}

	/** The DES key (8 bytes) that encrypts the CUP SN; null when none is loaded. */
	public void setSnKey(byte[] snKey) {
		this.snKey = snKey;
	}

	/** The magnetic card reader's feature byte (1 or 2). */
	public void setMagCardFeature(int feature) {
		magCardFeature = feature;
	}

	public LocalDateTime rtcTime() {
		return LocalDateTime.now().plus(rtcOffset);
	}

	/** The service's system clock, as setHI98Time set it. */
	public LocalDateTime systemTime() {
		return LocalDateTime.now().plus(systemOffset);
	}

	/** The beeper's frequency while it sounds, else 0. */
	public int beepFrequency() {
		return System.nanoTime() < beepEnd ? beepFrequency : 0;
	}

	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		if (cmd == 0x00)
			return system(subCmd, in);
		if (cmd == 0xA2)
			return serials(subCmd, in);
		if (cmd == 0xA3 && subCmd == 0x21)
			return encryptCupSn(in);
		return null;
	}

	private byte[] system(int subCmd, byte[] in) {
		switch (subCmd) {
		case 0x00: // handshake: BE EF ED, answered with the 20-byte version
			if (!Arrays.equals(in, new byte[] { (byte) 0xBE, (byte) 0xEF, (byte) 0xED }))
				return PosService.reply(BAD_PARAMS);
			return PosService.reply(0, String.format("%-20.20s", version).getBytes());
		case 0x01: // RTC: yy MM dd HH mm ss in BCD, then the day of the week (1 = Sunday)
			LocalDateTime now = rtcTime();
			int[] fields = { now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth(), now.getHour(),
					now.getMinute(), now.getSecond() };
			byte[] rtc = new byte[7];
			for (int i = 0; i < 6; i++)
				rtc[i] = (byte) (fields[i] / 10 << 4 | fields[i] % 10);
			rtc[6] = (byte) (now.getDayOfWeek().getValue() % 7 + 1);
			return PosService.reply(0, rtc);
		case 0x02: // set the RTC from yy MM dd HH mm ss in BCD
			LocalDateTime time = bcdTime(in);
			if (time == null)
				return PosService.reply(BAD_PARAMS);
			rtcOffset = Duration.between(LocalDateTime.now(), time);
			return PosService.reply(0);
		case 0x03: // beep: frequency, two words the beeper does not need here, duration (ms); 16 bits each
			if (in.length != 8)
				return PosService.reply(BAD_PARAMS);
			beepFrequency = word(in, 0);
			beepEnd = System.nanoTime() + word(in, 6) * 1_000_000L;
			return PosService.reply(0);
		case 0x12: // stop the beep
			beepEnd = 0;
			return PosService.reply(0);
		case 0x05: // random bytes of the length asked (16 bits), answered after that length
			if (in.length != 2)
				return PosService.reply(BAD_PARAMS);
			byte[] bytes = new byte[word(in, 0)];
			random.nextBytes(bytes);
			return PosService.reply(0, Arrays.copyOf(in, 2), bytes);
		case 0x0b: // SP status
			return PosService.reply(spStatus);
		case 0x0d: // mag card feature: a 16-bit length, then the feature byte
			return PosService.reply(0, new byte[] { 0, 1, (byte) magCardFeature });
		default:
			return null;
		}
	}

	/** cmd 0xA2: the SN (sub 0x02), the customer SN or KSN (sub 0x07, type 1 or 2), the SN key (sub 0x13). */
	private byte[] serials(int subCmd, byte[] in) {
		switch (subCmd) {
		case 0x02:
			return lengthAndValue(serialNumber);
		case 0x07:
			if (in.length != 1 || (in[0] != 1 && in[0] != 2))
				return PosService.reply(BAD_PARAMS);
			return lengthAndValue(in[0] == 1 ? customerSn : customerKsn);
		case 0x13:
			return PosService.reply(snKey == null ? FAILED : 0);
		default:
			return null;
		}
	}

	private static byte[] lengthAndValue(String value) {
		if (value == null)
			return PosService.reply(FAILED);
		return PosService.reply(0, new byte[] { (byte) value.length() }, value.getBytes());
	}

	/**
	 * The request is a length and the device SN, then a length and the factor. The answer is the
	 * DES CBC-MAC (ANSI X9.9) under the SN key of the SN then the factor, zero padded: 8 bytes.
	 */
	private byte[] encryptCupSn(byte[] in) {
		int snLen = in.length > 0 ? in[0] & 0xFF : 0;
		if (snLen == 0 || in.length < snLen + 2 || in.length != snLen + 2 + (in[snLen + 1] & 0xFF))
			return PosService.reply(BAD_PARAMS);
		if (snKey == null)
			return PosService.reply(FAILED);
		byte[] data = new byte[(in.length - 2 + 7) / 8 * 8];
		System.arraycopy(in, 1, data, 0, snLen);
		System.arraycopy(in, snLen + 2, data, snLen, in.length - snLen - 2);
		try {
			Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(snKey, "DES"), new IvParameterSpec(new byte[8]));
			byte[] cipher = des.doFinal(data);
			return PosService.reply(0, Arrays.copyOfRange(cipher, cipher.length - 8, cipher.length));
		} catch (GeneralSecurityException e) {
			return PosService.reply(FAILED);
		}
	}

	/** The service's setHI98Time: sets the system clock. */
	void setTime(int year, int month, int day, int hour, int minute, int second) {
		systemOffset = Duration.between(LocalDateTime.now(), LocalDateTime.of(year, month, day, hour, minute, second));
	}

	/** yy MM dd HH mm ss in BCD (more bytes, e.g. a day of the week, are left alone); null if not a date. */
	private static LocalDateTime bcdTime(byte[] in) {
		if (in.length < 6)
			return null;
		int[] v = new int[6];
		for (int i = 0; i < 6; i++) {
			int hi = (in[i] >> 4) & 0x0F, lo = in[i] & 0x0F;
			if (hi > 9 || lo > 9)
				return null;
			v[i] = hi * 10 + lo;
		}
		try {
			return LocalDateTime.of(2000 + v[0], v[1], v[2], v[3], v[4], v[5]);
		} catch (DateTimeException e) {
			return null;
		}
	}

	private static int word(byte[] b, int i) {
		return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
	}
}
