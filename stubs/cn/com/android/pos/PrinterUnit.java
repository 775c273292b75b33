/*
 * Stand-in (terminal, not the device's code): the printer (cmd 0x04), its paper and the battery.
 * Part of PosService; see its header.
 * Subs: 1 init, 2 gray (0..6), 3 status, 4 text records (font size, attribute, alignment, a
 * 16-bit length, the GB2312 text), 5 a bitmap packet (packet count and number, bytes per row and
 * rows in 16 bits each, mode, then the rows), 6 feed (dots, mode), 7 cut. The printer keeps the
 * text lines, dot rows, feeds and cuts it printed. Status: 0 done, 1 no paper, 3 refused (print
 * voltage off, or a request it cannot read).
 */
package cn.com.android.pos;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterUnit implements PosService.Unit {
	private static final int NO_PAPER = 1, REFUSED = 3;

	private boolean paper = true;
	private int batteryVoltage = 3_800_000;
	private boolean printVoltage;
	private int gray = 3;
	private final List<String> lines = new ArrayList<>();
	private final List<byte[]> dotRows = new ArrayList<>();
	private int fed;
	private int cuts;

	public synchronized void setPaper(boolean paper) {
		this.paper = paper;
	}

	public synchronized void setBatteryVoltage(int batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	public synchronized int gray() {
		return gray;
	}

	/** The text lines printed, in order. */
	public synchronized List<String> lines() {
		return new ArrayList<>(lines);
	}

	/** The dot rows printed from bitmaps, in order: a set bit is a black dot, the left one the high bit. */
	public synchronized List<byte[]> dotRows() {
		return new ArrayList<>(dotRows);
	}

	/** The dots fed in all. */
	public synchronized int fed() {
		return fed;
	}

	public synchronized int cuts() {
		return cuts;
	}

	@Override
	public synchronized byte[] answer(int cmd, int subCmd, byte[] in) {
		switch (subCmd) {
		case 1:
			return PosService.reply(0);
		case 2:
			if (in.length != 1 || in[0] < 0 || in[0] > 6)
				return PosService.reply(REFUSED);
			gray = in[0];
			return PosService.reply(0);
		case 3:
			return PosService.reply(paper ? 0 : NO_PAPER);
		case 4:
		case 5:
		case 6:
		case 7:
			if (!printVoltage)
				return PosService.reply(REFUSED);
			if (!paper)
				return PosService.reply(NO_PAPER);
			return PosService.reply(print(subCmd, in) ? 0 : REFUSED);
		default:
			return null;
		}
	}

	private boolean print(int subCmd, byte[] in) {
		switch (subCmd) {
		case 4:
			List<String> text = new ArrayList<>();
			for (int i = 0; i < in.length; i += 5 + word(in, i + 3)) {
				if (i + 5 > in.length || i + 5 + word(in, i + 3) > in.length)
					return false;
				text.add(new String(in, i + 5, word(in, i + 3), Charset.forName("GB2312")));
			}
			lines.addAll(text);
			return true;
		case 5:
			if (in.length < 7)
				return false;
			int rowBytes = word(in, 2), rows = word(in, 4);
			if (rowBytes == 0 || in.length != 7 + rowBytes * rows)
				return false;
			for (int r = 0; r < rows; r++)
				dotRows.add(Arrays.copyOfRange(in, 7 + r * rowBytes, 7 + (r + 1) * rowBytes));
			return true;
		case 6:
			if (in.length != 2)
				return false;
			fed += in[0] & 0xFF;
			return true;
		default:
			cuts++;
			return true;
		}
	}

	int batteryVoltage() {
		return batteryVoltage;
	}

	/** "open" switches the print head's voltage on, "close" off. */
	int setPrintVoltage(String state) {
		if (!state.equals("open") && !state.equals("close"))
			return -1;
		printVoltage = state.equals("open");
		return 0;
	}

	private static int word(byte[] b, int i) {
		return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
	}
}
