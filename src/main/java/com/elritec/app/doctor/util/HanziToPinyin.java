package com.elritec.app.doctor.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * Splits a name into tokens: a run of Latin characters is one LATIN token, each Chinese character
 * is one PINYIN token spelled in upper case, and any other character is an UNKNOWN token. For
 * example "Tom张" gives (LATIN, "Tom", "Tom") and (PINYIN, "张", "ZHANG").
 */
public class HanziToPinyin {
	private static HanziToPinyin instance = new HanziToPinyin();

	private HanyuPinyinOutputFormat format;

	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;
		public static final int UNKNOWN = 3;

		public int type;
		public String source;
		public String target;

		public Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	private HanziToPinyin() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static HanziToPinyin getInstance() {
		return instance;
	}

	/**
	 * Whitespace only separates tokens and is dropped. A null or empty input gives an empty list.
	 */
	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (input == null) {
			return tokens;
		}
		StringBuilder latin = new StringBuilder();
		int i = 0;
		while (i < input.length()) {
			int codePoint = input.codePointAt(i);
			String source = input.substring(i, i + Character.charCount(codePoint));
			i += source.length();
			// Latin-1 covers ASCII as well as accented letters such as "é".
			if (codePoint < 256 && !Character.isWhitespace(codePoint)) {
				latin.append(source);
				continue;
			}
			if (latin.length() > 0) {
				tokens.add(new Token(Token.LATIN, latin.toString(), latin.toString()));
				latin.setLength(0);
			}
			if (Character.isWhitespace(codePoint)) {
				continue;
			}
			String[] pinyins = null;
			try {
				// Characters outside the BMP, such as emoji, are never Chinese here.
				if (source.length() == 1) {
					pinyins = PinyinHelper.toHanyuPinyinStringArray(source.charAt(0), format);
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (pinyins != null && pinyins.length > 0) {
				tokens.add(new Token(Token.PINYIN, source, pinyins[0]));
			} else {
				tokens.add(new Token(Token.UNKNOWN, source, source));
			}
		}
		if (latin.length() > 0) {
			tokens.add(new Token(Token.LATIN, latin.toString(), latin.toString()));
		}
		return tokens;
	}
}
