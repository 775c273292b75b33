/*
 * Checks a card number against a BIN list and stores those lists in app-private files.
 * isInCardBinB and isInCardBinC reload their list through loadBinList on every call, so a list
 * saved by SetCardBin takes effect at the next check. Each list is one string of "{length,prefix}"
 * entries. The B list falls back to the built-in string while no B file exists, and the C list
 * falls back to empty. Both lists share a single instance bound to the first Context passed to
 * getInstance.
 */
package com.zalmevik.pos.emvproc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * CardBin数据管理类
 */
public class CardBinData {
	/**
	 * Shared instance; the Context it holds supplies the private files.
	 */
	private static CardBinData instance = null;
	private Context context;
	/**
	 * Built-in B list, used until a B file exists; each entry is a decimal PAN length and a
	 * six-digit prefix, as isInCardBinB parses it.
	 */
	private String binListB = "{16,622622}{16,623683}{16,622618}{16,622617}{16,621691}{16,622619}{16,622620}{16,622616}{19,623058}{16,622535}{16,622536}{16,622538}{16,622539}{16,622983}{16,622986}{16,622989}{19,621626}{16,627066}{16,627067}{16,627068}{16,627069}{16,622298}{18,622908}{18,622909}{16,621492}{16,621491}{16,621490}{16,623155}{16,621489}{16,623156}{16,623157}{16,623158}{16,623159}{16,620518}{16,622661}{16,622662}{16,622663}{16,622665}{16,622666}{16,622668}{16,622673}{16,621771}{16,621773}{16,621768}{16,621769}{19,623686}{19,623218}{19,623219}{19,622180}{19,621582}{19,622182}{19,622187}{19,622189}{19,623038}{19,621439}{18,622439}{19,623595}{16,622448}{19,623128}{19,621727}{19,621469}{19,621625}{19,623688}{19,623665}{19,623113}{19,623627}{19,621463}{16,622322}{19,623189}{19,621363}{19,623576}{16,621777}{16,623110}{17,623123}{19,621458}{16,622391}{19,621403}{19,623119}{19,622937}{19,623101}{18,623130}{19,623116}{19,621200}{19,623007}{19,623078}{19,621737}{19,622147}{19,621633}{19,623057}{19,623093}{18,603367}{18,623061}{18,622878}{18,623209}{19,622309}{16,621028}{19,623083}{19,621775}{19,623203}{17,603601}{19,622877}{19,622879}{19,621067}{19,621068}{19,623098}{19,623099}{16,622275}{16,621269}{18,623165}{19,621448}{19,621296}{19,621551}{16,623017}{16,623213}{16,621517}{19,621366}{19,621388}{16,621497}{19,621498}{19,623060}{19,623193}{19,621766}{19,623139}{18,623167}{16,621268}{16,622449}{16,623067}{19,623039}{18,620522}{18,622267}{18,623185}{18,623183}{18,621005}{16,623020}{16,623021}{16,623022}{16,623023}{16,622630}{16,622631}{16,622632}{16,622633}{16,621222}{16,620552}{19,622363}{19,621455}{19,621728}{19,621518}{19,622992}{19,623133}{17,621456}{19,621562}{17,622856}{17,623221}{19,622979}{19,623037}{16,623505}{19,621748}{19,623160}{19,623138}{16,623660}{19,623132}{19,621449}{19,623537}{16,621495}{19,623162}{19,623552}{19,623072}{16,621453}";
	/**
	 * Empty until a C file is read, so isInCardBinC returns false while no C list has been saved.
	 */
	private String binListC = "";

	private CardBinData(Context context) {
		this.context = context;
	}

	/**
	 * get CardBinData instance
	 * 
	 * @param context
	 * @return CardBinData
	 */
	public static CardBinData getInstance(Context context) {
		// Only the first call creates the instance; Contexts passed later are ignored.
		if (instance == null) {
			instance = new CardBinData(context);
		}
		return instance;
	}

	/**
	 * whether inCardBinB
	 * 
	 * @param pan
	 * @return
	 */
	public boolean isInCardBinB(String pan) {
		// Returns false for null or empty input before any file is touched.
		if (pan == null || pan.isEmpty()) {
			return false;
		}

		// Reloads on every call, replacing the field with the file content whenever the file
		// exists.
		binListB = loadBinList(true);
		if (binListB.isEmpty()) {
			return false;
		}

		// The two replacements turn "{16,123456}{19,654321}" into "16,123456|19,654321|", and
		// split drops the trailing empty piece, giving "16,123456" and "19,654321".
		String tmpCardBinList = binListB.replaceAll("\\{", "");
		tmpCardBinList = tmpCardBinList.replaceAll("\\}", "|");
		String[] bins = tmpCardBinList.split("\\|");
		for (int i = 0; i < bins.length; i++) {
			String[] bin = bins[i].split("\\,");
			// Prefix and exact length must both match: entry {16,123456} accepts a 16-digit PAN
			// starting 123456 but rejects a 19-digit one with the same start.
			if (pan.startsWith(bin[1]) && (pan.length() == Integer.parseInt(bin[0]))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * whether inCardBinC
	 * 
	 * @param pan
	 * @return
	 */
	public boolean isInCardBinC(String pan) {
		if (pan == null || pan.isEmpty()) {
			return false;
		}

		// Same parsing as the B check, but with the C file and no built-in fallback, so an absent
		// or empty C file gives false.
		binListC = loadBinList(false);
		if (binListC.isEmpty()) {
			return false;
		}

		String tmpCardBinList = binListC.replaceAll("\\{", "");
		tmpCardBinList = tmpCardBinList.replaceAll("\\}", "|");
		String[] bins = tmpCardBinList.split("\\|");
		for (int i = 0; i < bins.length; i++) {
			String[] bin = bins[i].split("\\,");
			if (pan.startsWith(bin[1]) && (pan.length() == Integer.parseInt(bin[0]))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 写入Bin数据
	 * 
	 * @param data
	 * @param binB
	 * @return
	 */
	private boolean writeBinData(String data, boolean binB) {
		BufferedWriter writer = null;
		try {
			if (binB) {
				// MODE_PRIVATE replaces any earlier content, so each save holds only the newest
				// list.
				FileOutputStream out = context.openFileOutput("CardBinBData", Context.MODE_PRIVATE);
				writer = new BufferedWriter(new OutputStreamWriter(out));
			} else {
				FileOutputStream out = context.openFileOutput("CardBinCData", Context.MODE_PRIVATE);
				writer = new BufferedWriter(new OutputStreamWriter(out));
			}
			writer.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			// Returns false when the write fails and also when closing fails, because buffered
			// data is only written out on close.
			return false;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * 读取Bin数据
	 * 
	 * @param binB
	 * @return
	 */
	private String readBinData(boolean binB) {
		BufferedReader reader = null;
		StringBuilder content = new StringBuilder();
		try {
			if (binB) {
				FileInputStream in = context.openFileInput("CardBinBData");
				reader = new BufferedReader(new InputStreamReader(in));
			} else {
				FileInputStream in = context.openFileInput("CardBinCData");
				reader = new BufferedReader(new InputStreamReader(in));
			}
			String line = null;
			// Lines are joined with no separator; the single-line string from SetCardBin reads
			// back unchanged.
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
		} catch (IOException e) {
			// A read error is only printed, so the caller gets whatever was read before it,
			// possibly an empty string.
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content.toString();
	}

	/**
	 * 判断Bin文件是否存在
	 * 
	 * @param binB
	 * @return
	 */
	private boolean binFileExists(boolean binB) {
		try {
			if (binB) {
				// Tests existence by opening and closing the file; a missing file raises
				// FileNotFoundException, an IOException, which gives false.
				context.openFileInput("CardBinBData").close();
			} else {
				context.openFileInput("CardBinCData").close();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * 保存Bin列表
	 * 
	 */
	public boolean SetCardBin(byte[][] binsList, boolean binB) {
		String binListString = "";
		// A null or empty list writes nothing and reports success, so a previously saved file
		// stays in place.
		if (binsList == null || binsList.length <= 0) {
			return true;
		}

		for (int i = 0; i < binsList.length; i++) {
			Log.i("--------SetCardBin--------", new String(binsList[i]));
			// Each entry is decoded with the platform charset and must hold at least eight
			// characters: the first two become the length and the next six the prefix, so
			// "19123456" becomes "{19,123456}".
			String strtmp = "{" + new String(binsList[i]).substring(0, 2) + "," + new String(binsList[i]).substring(2, 8)
					+ "}";
			binListString += strtmp;
		}

		if (writeBinData(binListString, binB) == true) {
			return true;
		}
		return false;
	}

	/**
	 * get read CardBin string
	 * 
	 * @return String
	 */
	private String loadBinList(boolean binB) {
		String binData = "";

		// Without a file the field is left as it was: the built-in B list, empty C, or the last
		// content read.
		if (binFileExists(binB)) {
			binData = readBinData(binB);
			if (binB) {
				binListB = binData;
			} else {
				binListC = binData;
			}
		}

		if (binB) {
			Log.i("--------GetCardBin--------", binListB);
			return binListB;
		} else {
			Log.i("--------GetCardBin--------", binListC);
			return binListC;
		}
	}
}
