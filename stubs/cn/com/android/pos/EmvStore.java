/*
 * Stand-in (terminal, not the device's code): the stores of the EMV kernel and the card a test hands
 * it. EmvUnit fills the stores from the SDK's commands; EmvKernel's steps read them. Part of
 * PosService; see its header.
 */
package cn.com.android.pos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Holds plain in-memory state. Records keeps records in a list keyed by a function over each
 * record: find scans in order, and put replaces a record whose key bytes match. Group pairs the
 * AID and CAPK Records, and aids() and capks() always go to the selected group. tlv looks in the
 * tag map first and only then cuts a fixed slice out of termMemory, so a tag set through setTlv
 * hides the terminal-data copy. The static parse and tlv decode and encode the BER-TLV that both
 * Card and EmvUnit use.
 */
public class EmvStore {
	/**
	 * An AID record as EmvL2.addAid sends it (464 bytes). Offsets of the fields a kernel reads: AID
	 * length 0, AID 1 (16), ASI 17, priority 18, app version 19 (2), TDOL length 21 and TDOL 22 (40),
	 * DDOL length 62 and DDOL 63 (40), max target % 103, target % 104, then these.
	 */
	public static final int AID_SIZE = 464, AID_ASI = 17, AID_FLOOR_LIMIT = 105, AID_THRESHOLD = 109,
			AID_TAC_DEFAULT = 113, AID_TAC_DENIAL = 118, AID_TAC_ONLINE = 123, AID_TERM_TYPE = 128, AID_TERM_CAP = 129,
			AID_ADD_TERM_CAP = 132, AID_COUNTRY_CODE = 137, AID_CURRENCY_CODE = 139, AID_CURRENCY_EXP = 141,
			AID_EC_TFL = 145, AID_RF_CVM_LIMIT = 149, AID_RF_OFFLINE_LIMIT = 153, AID_RF_TRANS_LIMIT = 157,
			AID_TRANS_PROP = 161, AID_STATUS_CHECK = 165;
	/** A CAPK record as EmvL2.addCAPKey sends it: RID (5), index, hash and key algorithms, modulus
	 *  length and modulus (248), exponent length and exponent (3), expiry YYMMDD (3), checksum (32). */
	public static final int CAPK_SIZE = 296, CAPK_MODULUS = 9, CAPK_EXPONENT = 258, CAPK_EXPIRY = 261;
	/** Terminal data as EmvL2.writeTermData sends it and readTermData reads it back. */
	public static final int TERM_SIZE = 306;
	/** Data objects read from the running terminal data: tag, offset, length. */
	private static final int[][] TERM_TAGS = { { 0x9F16, 256, 15 }, { 0x9F1C, 271, 8 }, { 0x9F35, 280, 1 },
			{ 0x9F33, 281, 3 }, { 0x9F40, 284, 5 }, { 0x9F1E, 295, 8 } };

	/**
	 * A card in the IC slot or the contactless field: its EMV data by tag, one directory entry (61:
	 * 4F AID, 50 label, 87 priority) per application, the key its cryptograms are made with (3DES,
	 * 16 bytes) and its transaction and load log records, the first the newest.
	 */
	public static class Card {
		public final Map<Integer, byte[]> data = new LinkedHashMap<>();
		public final List<Map<Integer, byte[]>> apps = new ArrayList<>();
		public final byte[] key;
		public final List<byte[]> transLog = new ArrayList<>(), loadLog = new ArrayList<>();

		public Card(byte[] key, byte[] tlvs) {
			this.key = key;
			boolean parsed = parse(tlvs, (tag, value) -> {
				if (tag == 0x61) {
					Map<Integer, byte[]> app = new LinkedHashMap<>();
					parse(value, app::put);
					apps.add(app);
				} else
					data.put(tag, value);
			});
			if (!parsed)
				throw new IllegalArgumentException("malformed card data");
		}
	}

	/** Records of one kind, each kept as sent; a record sent again under the same key replaces it. */
	public static class Records extends ArrayList<byte[]> {
		private final Function<byte[], byte[]> key;

		Records(Function<byte[], byte[]> key) {
			this.key = key;
		}

		/** The record with this key, or null. */
		public byte[] find(byte[] k) {
			for (byte[] record : this)
				if (Arrays.equals(key.apply(record), k))
					return record;
			return null;
		}

		void put(byte[] record) {
			byte[] old = find(key.apply(record));
			if (old == null)
				add(record);
			else
				set(indexOf(old), record);
		}

		boolean delete(byte[] k) {
			byte[] record = find(k);
			return record != null && remove(record);
		}
	}

	/** AIDs and CAPKs stored while a parameter group is selected. */
	public static class Group {
		/** Keyed by AID length and AID, the form EmvL2.delAid sends. */
		public final Records aids = new Records(r -> Arrays.copyOf(r, 1 + (r[0] & 0xFF)));
		/** Keyed by RID and index. */
		public final Records capks = new Records(r -> Arrays.copyOf(r, 6));
	}

	/** Parameter groups by name, in the order added; the unnamed group serves while none is selected. */
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final Group unnamed = new Group();
	public Group selected = unnamed;
	/** Revoked issuer keys, each RID (5), CAPK index, certificate serial number (3). */
	public final Records revoked = new Records(r -> r);
	/** The kernel's data objects by tag (0x57, 0x9F26): what setTLVData sets and getTLVData reads. */
	public final Map<Integer, byte[]> tlvs = new LinkedHashMap<>();
	/** Terminal data: the running copy and the one saved in flash; null until written. */
	public byte[] termMemory, termFlash;
	/** The kernel log: the APDUs exchanged, each flag 'W' (sent to the card) or 'R' then the bytes. */
	public final List<byte[]> log = new ArrayList<>();
	public String kernelVersion = "EMV L2 stand-in 1.0";

	public Records aids() {
		return selected.aids;
	}

	public Records capks() {
		return selected.capks;
	}

	/** A data object the kernel holds; those of the terminal data come from its running copy. */
	public byte[] tlv(int tag) {
		byte[] value = tlvs.get(tag);
		for (int[] term : TERM_TAGS)
			if (value == null && termMemory != null && term[0] == tag)
				value = Arrays.copyOfRange(termMemory, term[1], term[1] + term[2]);
		return value;
	}

	public void setTlv(int tag, byte[] value) {
		tlvs.put(tag, value);
	}

	/** Adds an APDU to the kernel log. */
	public void logApdu(boolean sent, byte[] apdu) {
		byte[] entry = new byte[apdu.length + 1];
		entry[0] = (byte) (sent ? 'W' : 'R');
		System.arraycopy(apdu, 0, entry, 1, apdu.length);
		log.add(entry);
	}

	/**
	 * Hands each BER-TLV of the data to each (tag of one or two bytes; length in 1 byte or the 0x81,
	 * 0x82 forms). False when the data is malformed; the TLVs before the fault were handed on.
	 */
	public static boolean parse(byte[] in, BiConsumer<Integer, byte[]> each) {
		int pos = 0;
		while (pos < in.length) {
			int tag = in[pos++] & 0xFF;
			if ((tag & 0x1F) == 0x1F && pos < in.length)
				tag = tag << 8 | in[pos++] & 0xFF;
			if (pos >= in.length)
				return false;
			int len = in[pos++] & 0xFF;
			if (len > 0x82 || len == 0x80)
				return false;
			if (len > 0x80) {
				int n = len - 0x80;
				len = 0;
				for (int i = 0; i < n && pos < in.length; i++)
					len = len << 8 | in[pos++] & 0xFF;
			}
			if (len > in.length - pos)
				return false;
			each.accept(tag, Arrays.copyOfRange(in, pos, pos + len));
			pos += len;
		}
		return true;
	}

	/** A data object in BER-TLV: its tag (one or two bytes), length and value. */
	public static byte[] tlv(int tag, byte[] value) {
		byte[] t = tag > 0xFF ? new byte[] { (byte) (tag >> 8), (byte) tag } : new byte[] { (byte) tag };
		int n = value.length;
		byte[] len = n < 0x80 ? new byte[] { (byte) n }
				: n < 0x100 ? new byte[] { (byte) 0x81, (byte) n }
						: new byte[] { (byte) 0x82, (byte) (n >> 8), (byte) n };
		return EmvUnit.concat(t, len, value);
	}
}
