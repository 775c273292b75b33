/*
 * Stand-in (terminal, not the device's code): the EMV kernel (cmd 0x10 to 0x16, 0x5A).
 * Part of PosService; see its header. Its stores are in EmvStore: CAPKs (0x10), AIDs (0x11),
 * revoked issuer keys (0x12), data objects, terminal data and the kernel log (0x13, 0x15) and
 * parameter groups by name (0x16, 0x5A). The transaction steps (0x14) and the reads of the card's
 * data and logs are EmvKernel's, with the card a test hands over by insertCard or tapCard.
 * Statuses are the kernel's own; EmvL2 adds -8000.
 */
package cn.com.android.pos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.com.android.pos.EmvStore.Card;

/**
 * Dispatches each request on cmd and subCmd joined into one 16-bit value, answering from EmvStore
 * and handing every code no case takes to EmvKernel.answer, so a command handled there is reached
 * only when nothing here matches it. Replies go through ok and status to PosService.reply, with
 * payloads built from length2 prefixes and concat. Record commands check the exact record size
 * before storing and read by a zero-based index byte. Deleting the selected group, or clearing all
 * groups, falls back to the unnamed group.
 */
public class EmvUnit implements PosService.Unit {
	public static final int ERR_NOTFOUND = -13, ERROR_PARAM = -43;

	public final EmvStore store = new EmvStore();
	public final EmvKernel kernel = new EmvKernel(store);
	/** The tags of field 55: a request for no tags (getIc55Data names none) gets those of them held. */
	private static final int[] FIELD55 = { 0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A,
			0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41 };

	/** Puts a card with this AC key and these EMV data (TLVs, see Card) in the IC slot. */
	public Card insertCard(byte[] key, byte[] tlvs) {
		return kernel.slot = new Card(key, tlvs);
	}

	/** Holds a card with this AC key and these EMV data (TLVs, see Card) in the contactless field. */
	public Card tapCard(byte[] key, byte[] tlvs) {
		return kernel.field = new Card(key, tlvs);
	}

	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		switch (cmd << 8 | subCmd) {
		case 0x1001:
			return add(store.capks(), in, EmvStore.CAPK_SIZE);
		case 0x1002:
			return read(store.capks(), in);
		case 0x1003: // index, RID: the key is RID, index
			return delete(store.capks(), concat(Arrays.copyOfRange(in, 1, 6), new byte[] { in[0] }));
		case 0x1004:
			store.capks().clear();
			return ok();
		case 0x1101:
			return add(store.aids(), in, EmvStore.AID_SIZE);
		case 0x1102:
			return read(store.aids(), in);
		case 0x1103:
			return delete(store.aids(), in);
		case 0x1104:
			store.aids().clear();
			return ok();
		case 0x1201:
		case 0x1202: { // serial number (1 to 3 bytes), CAPK index, RID (5)
			if (in.length < 7 || in.length > 9)
				return status(ERROR_PARAM);
			byte[] record = revoked(in);
			return subCmd == 0x01 ? add(store.revoked, record, 9) : delete(store.revoked, record);
		}
		case 0x1203:
			return read(store.revoked, in);
		case 0x1204:
			store.revoked.clear();
			return ok();
		case 0x1301:
			return setTlvs(in);
		case 0x1302: {
			byte[] value = store.tlv(tag(in, 0));
			return value == null ? status(ERR_NOTFOUND) : ok(length2(value.length), value);
		}
		case 0x1303: {
			byte[] version = store.kernelVersion.getBytes(StandardCharsets.US_ASCII);
			return ok(new byte[] { (byte) version.length }, version);
		}
		case 0x1304:
			store.log.clear();
			return ok();
		case 0x1307:
		case 0x130F:
			if (in.length != EmvStore.TERM_SIZE)
				return status(ERROR_PARAM);
			store.termMemory = in;
			if (subCmd == 0x07)
				store.termFlash = in;
			return ok();
		case 0x1308:
			store.tlvs.clear();
			store.termMemory = store.termFlash;
			return ok();
		case 0x1309:
			store.tlvs.clear();
			return ok();
		case 0x130A:
		case 0x1310: {
			byte[] term = subCmd == 0x0A ? store.termFlash : store.termMemory;
			return term == null ? status(ERR_NOTFOUND) : ok(term);
		}
		case 0x130E: { // a count and the tags (two bytes each); the found ones come back as TLVs
			ByteArrayOutputStream found = new ByteArrayOutputStream();
			int[] tags = FIELD55;
			if (in[0] != 0) {
				tags = new int[in[0] & 0xFF];
				for (int i = 0; i < tags.length; i++)
					tags[i] = tag(in, 1 + 2 * i);
			}
			for (int tag : tags)
				if (store.tlv(tag) != null)
					found.writeBytes(EmvStore.tlv(tag, store.tlv(tag)));
			return ok(length2(found.size()), found.toByteArray());
		}
		case 0x130D:
			return ok(new byte[] { (byte) store.capks().size(), (byte) store.aids().size(), (byte) store.revoked.size() });
		case 0x1505:
			return apduLog();
		case 0x1601:
			store.groups.putIfAbsent(name(in), new EmvStore.Group());
			return ok();
		case 0x1602: {
			byte[] names = String.join(";", store.groups.keySet()).getBytes(StandardCharsets.UTF_8);
			return ok(new byte[] { (byte) store.groups.size() }, length2(names.length), names);
		}
		case 0x1603: {
			EmvStore.Group group = store.groups.remove(name(in));
			if (group == null)
				return status(ERR_NOTFOUND);
			if (group == store.selected)
				store.selected = store.unnamed;
			return ok();
		}
		case 0x1604:
			store.groups.clear();
			store.selected = store.unnamed;
			return ok();
		case 0x1605: {
			EmvStore.Group group = store.groups.get(name(in));
			if (group == null)
				return status(ERR_NOTFOUND);
			store.selected = group;
			return ok();
		}
		case 0x1606:
			for (String name : store.groups.keySet())
				if (store.groups.get(name) == store.selected) {
					byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
					return ok(new byte[] { (byte) bytes.length }, bytes);
				}
			return status(ERR_NOTFOUND);
		case 0x5A5A:
			store.groups.clear();
			store.selected = store.unnamed;
			store.unnamed.aids.clear();
			store.unnamed.capks.clear();
			return ok();
		default:
			return kernel.answer(cmd, subCmd, in);
		}
	}

	/** A tag sent in two bytes: a one-byte tag is followed by 0. */
	static int tag(byte[] in, int pos) {
		int first = in[pos] & 0xFF;
		return (first & 0x1F) != 0x1F && in[pos + 1] == 0 ? first : first << 8 | in[pos + 1] & 0xFF;
	}

	private static byte[] add(EmvStore.Records records, byte[] record, int size) {
		if (record.length != size)
			return status(ERROR_PARAM);
		records.put(record);
		return ok();
	}

	/** The record at the index the request's one byte gives, counted from 0. */
	private static byte[] read(EmvStore.Records records, byte[] in) {
		int index = in[0] & 0xFF;
		return index < records.size() ? ok(records.get(index)) : status(ERR_NOTFOUND);
	}

	private static byte[] delete(EmvStore.Records records, byte[] key) {
		return records.delete(key) ? ok() : status(ERR_NOTFOUND);
	}

	/** The request as getIPKRevoke reads it back: RID, CAPK index, serial number (3). */
	private static byte[] revoked(byte[] in) {
		int sn = in.length - 6;
		return concat(Arrays.copyOfRange(in, sn + 1, sn + 6), new byte[] { in[sn] }, Arrays.copyOf(Arrays.copyOf(in, sn), 3));
	}

	/** Stores each BER-TLV of the request under its tag; none when one is malformed. */
	private byte[] setTlvs(byte[] in) {
		Map<Integer, byte[]> found = new LinkedHashMap<>();
		if (!EmvStore.parse(in, found::put))
			return status(ERROR_PARAM);
		store.tlvs.putAll(found);
		return ok();
	}

	/** getApduTraceLog's layout: total length (2), then each entry's flag, length (2) and bytes. */
	private byte[] apduLog() {
		byte[] entries = new byte[0];
		for (byte[] entry : store.log)
			entries = concat(entries, new byte[] { entry[0] }, length2(entry.length - 1),
					Arrays.copyOfRange(entry, 1, entry.length));
		return ok(length2(entries.length), entries);
	}

	/** ApkMng sends a name as its length (1) and bytes. */
	private static String name(byte[] in) {
		return new String(in, 1, in[0] & 0xFF, StandardCharsets.UTF_8);
	}

	static byte[] length2(int len) {
		return new byte[] { (byte) (len >> 8), (byte) len };
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	static byte[] ok(byte[]... payload) {
		return PosService.reply(0, payload);
	}

	static byte[] status(int status) {
		return PosService.reply(status);
	}
}
