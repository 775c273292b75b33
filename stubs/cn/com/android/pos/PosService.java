/*
 * Stand-in for the terminal: its "pos" system service and the secure processor (SP) behind it.
 * Not the device's code. It keeps the state of each part of the terminal (tty ports, scanner,
 * card readers, PED, printer, LEDs, EMV kernel) and answers the SDK's calls from what it was
 * sent and from what a test or the example hands it through the parts' plain methods. Register
 * it under "pos" with ShadowServiceManager.addBinderService before the first SDK object is made.
 */
package cn.com.android.pos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosService extends IPosManager.Stub {
	/** The status of a command that no part of the stand-in knows. */
	public static final int STATUS_UNKNOWN = 0xFF;

	/** One part of the SP: answers the commands sent under its command bytes. */
	public interface Unit {
		/** The whole reply (see reply), or null for a sub-command that this part does not know. */
		byte[] answer(int cmd, int subCmd, byte[] in);
	}

	public TtyPorts tty;
	public ScanBar scanner;
	public SystemUnit system;
	public LedUnit leds;
	public PrinterUnit printer;
	public PedUnit ped;
	public PinPad pinPad;
	public MagUnit mag;
	public IcUnit ic;
	public PiccUnit picc;
	public EmvUnit emv;

	private final Map<Integer, List<Unit>> units = new HashMap<>();

	public PosService() {
		reset();
	}

	/** Forgets all state: every part starts again as on a terminal just switched on. */
	public synchronized void reset() {
		units.clear();
		tty = new TtyPorts();
		scanner = new ScanBar();
		system = new SystemUnit();
		leds = new LedUnit();
		printer = new PrinterUnit();
		ped = new PedUnit();
		pinPad = new PinPad(ped);
		mag = new MagUnit();
		ic = new IcUnit();
		picc = new PiccUnit();
		emv = new EmvUnit();
		register(system, 0x00, 0xA2, 0xA3);
		register(leds, 0x02);
		register(printer, 0x04);
		register(ped, 0xA3, 0xA4);
		register(mag, 0x03);
		register(ic, 0x01);
		register(picc, 0x02);
		register(emv, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x5A);
	}

	private void register(Unit unit, int... cmds) {
		for (int cmd : cmds)
			units.computeIfAbsent(cmd, k -> new ArrayList<>()).add(unit);
	}

	/** A reply as the SP gives it: the status, 4 bytes big-endian (0 = done), then the payload. */
	public static byte[] reply(int status, byte[]... payload) {
		int len = 4;
		for (byte[] part : payload)
			len += part.length;
		byte[] out = new byte[len];
		out[0] = (byte) (status >> 24);
		out[1] = (byte) (status >> 16);
		out[2] = (byte) (status >> 8);
		out[3] = (byte) status;
		int pos = 4;
		for (byte[] part : payload) {
			System.arraycopy(part, 0, out, pos, part.length);
			pos += part.length;
		}
		return out;
	}

	/** Hands the request to the parts that take its command byte; returns the bytes written to out. */
	@Override
	public synchronized int packetComm(byte cmd, byte subCmd, byte indicator, byte[] in, int inLen, byte[] out,
			int timeout) {
		byte[] request = in == null ? new byte[0] : Arrays.copyOf(in, inLen);
		byte[] answer = null;
		for (Unit unit : units.getOrDefault(cmd & 0xFF, List.of())) {
			answer = unit.answer(cmd & 0xFF, subCmd & 0xFF, request);
			if (answer != null)
				break;
		}
		if (answer == null)
			answer = reply(STATUS_UNKNOWN);
		int len = Math.min(answer.length, out.length);
		System.arraycopy(answer, 0, out, 0, len);
		return len;
	}

	@Override
	public int OpenUsbTtyPort(int port) {
		return tty.open(port);
	}

	@Override
	public void CloseUsbTtyPort(int port) {
		tty.close(port);
	}

	@Override
	public int SetUsbTtyPortParams(int port, byte[] params, int len) {
		return tty.setParams(port, params, len);
	}

	@Override
	public int ReadUsbTtyPort(int port, byte[] buf, int len) {
		return tty.read(port, buf, len);
	}

	@Override
	public int WriteUsbTtyPort(int port, byte[] buf, int len) {
		return tty.write(port, buf, len);
	}

	@Override
	public int FlushUsbTtyPort(int port) {
		return tty.flush(port);
	}

	@Override
	public int TcdrainUsbTtyPort(int port) {
		return tty.drain(port);
	}

	@Override
	public boolean OpenPosScanBar() {
		return scanner.open();
	}

	@Override
	public boolean ClosePosScanBar() {
		return scanner.close();
	}

	@Override
	public int ReadPosScanBar(byte[] buf, int len) {
		return scanner.read(buf, len);
	}

	@Override
	public int SetPosScanBarParams(byte[] params, int len) {
		return scanner.setParams(params, len);
	}

	@Override
	public int GetBatteryVoltage() {
		return printer.batteryVoltage();
	}

	@Override
	public int SetPrintVoltage(String state) {
		return printer.setPrintVoltage(state);
	}

	@Override
	public void setHI98Time(int year, int month, int day, int hour, int minute, int second) {
		system.setTime(year, month, day, hour, minute, second);
	}

	@Override
	public void Ped_GetPin(String title, boolean flag, int keyboardMode, String maskStr, String pan, byte algoMode,
			byte[] initData, byte[] pinData, byte minLen, byte maxLen, int timeOutMs, byte keyIndex, byte pinStyle) {
		pinPad.start(title, flag, keyboardMode, maskStr, pan, algoMode, initData, pinData, minLen, maxLen, timeOutMs,
				keyIndex, pinStyle);
	}

	@Override
	public int getPedPinResult(byte[] pinBlock) {
		return pinPad.result(pinBlock);
	}

	@Override
	public void cancelPedPin() {
		pinPad.cancel();
	}
}
