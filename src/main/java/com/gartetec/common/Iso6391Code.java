/*
 * Maps two-letter ISO 639-1 language codes to numeric indexes and back, through tables that the
 * static initializer fills from LANGUAGES. fromIndex gets each code wrapped in double quotes, and
 * fromCode gets each index at the cell picked by its two letters. The code "zt" sits outside the
 * tables and is tied to its own index in both directions and in LANGUAGECODE_SET.
 */
package com.gartetec.common;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public final class Iso6391Code {

	public record L(byte index, String code) {
	};

	public static L[] LANGUAGES = { new L((byte) 4, "zh"), new L((byte) 5, "cs"), new L((byte) 6, "da"),
			new L((byte) 7, "de"), new L((byte) 8, "el"), new L((byte) 9, "en"), new L((byte) 10, "es"),
			new L((byte) 11, "fi"), new L((byte) 12, "fr"), new L((byte) 13, "he"), new L((byte) 14, "hu"),
			new L((byte) 16, "it"), new L((byte) 17, "ja"), new L((byte) 18, "ko"), new L((byte) 19, "nl"),
			new L((byte) 20, "no"), new L((byte) 21, "pl"), new L((byte) 22, "pt"), new L((byte) 24, "ro"),
			new L((byte) 25, "ru"), new L((byte) 27, "sk"), new L((byte) 29, "sv"), new L((byte) 31, "tr"),
			new L((byte) 33, "id"), new L((byte) 34, "uk"), new L((byte) 36, "sl"), new L((byte) 42, "vi"),
			new L((byte) 47, "mk"), new L((byte) 57, "hi"),
			new L((byte) 2, "bg"), new L((byte) 30, "th") };

	/**
	 * Sized 58 so that 57, the largest index in LANGUAGES, fits; unused slots stay null.
	 */
	static byte[][] fromIndex = new byte[58][];
	/**
	 * Indexed by each letter minus 'a', so "de" lands at [3][4].
	 */
	static byte[][] fromCode = new byte[26][26];

	final static int INDEX_OF_SMALL_LETTER_A = 'a';

	static byte[] TRADITIONAL_CHINESE;
	static int TRADITIONAL_CHINESE_WINDOWS_INDEX;
	
	
	public final static Set<String> LANGUAGECODE_SET;

	static {
		for (L l : LANGUAGES) {
			byte[] quotedCode = new byte[4];
			quotedCode[0] = (byte) '"';
			quotedCode[1] = (byte) l.code.charAt(0);
			quotedCode[2] = (byte) l.code.charAt(1);
			quotedCode[3] = (byte) '"';
			fromIndex[l.index] = quotedCode;
		}
		for (int i = 0; i < 26; i++) {
			// -1 marks a letter pair with no language, which getWindowsLanguageIndex reports as an
			// error.
			Arrays.fill(fromCode[i], (byte) -1);
		}
		for (L l : LANGUAGES) {
			byte first = (byte) (l.code.charAt(0) - INDEX_OF_SMALL_LETTER_A);
			byte second = (byte) (l.code.charAt(1) - INDEX_OF_SMALL_LETTER_A);
			fromCode[first][second] = l.index;
		}
		TRADITIONAL_CHINESE = new byte[] { (byte) '"', (byte) 'z', (byte) 't', (byte) '"' };
		TRADITIONAL_CHINESE_WINDOWS_INDEX = 1028;
		
		final Set<String> languagecodeSet = Arrays.stream(LANGUAGES).map(l -> l.code()).collect(Collectors.toSet());
		languagecodeSet.add("zt");
		LANGUAGECODE_SET = Set.copyOf(languagecodeSet);
	}

	private Iso6391Code() {
	}

	/**
	 * Returns the quoted code bytes, so index 7 gives '"','d','e','"'. An index without an entry
	 * throws, and the index must be under 58 unless it is the special one.
	 */
	public static byte[] getIsoCode(int index) {
		if (TRADITIONAL_CHINESE_WINDOWS_INDEX == index) {
			return TRADITIONAL_CHINESE;
		}
		byte[] code = fromIndex[index];
		if (code == null) {
			throw new IllegalArgumentException("No code for index " + index);
		}
		return code;
	}

	/**
	 * Both bytes must be 'a' to 'z' so the subtraction stays inside the 26x26 table.
	 */
	public static int getWindowsLanguageIndex(byte codeByte1, byte codeByte2) {
		if ('z' == codeByte1 && 't' == codeByte2) {
			return TRADITIONAL_CHINESE_WINDOWS_INDEX;
		}
		byte index = fromCode[codeByte1 - INDEX_OF_SMALL_LETTER_A][codeByte2 - INDEX_OF_SMALL_LETTER_A];
		if (index == -1) {
			throw new IllegalArgumentException("No code for code bytes " + codeByte1 + ", " + codeByte2);
		}
		return index;
	}

	public static boolean isSupportedLanguageCode(final String code) {
		if ((code == null) || (code.length() != 2)) {
			return false;
		}
		
		if ((code.charAt(0) < 'a') || (code.charAt(0) > 'z') ||
				(code.charAt(1) < 'a') || (code.charAt(1) > 'z')) {
			return false;
		}
		
		return LANGUAGECODE_SET.contains(code);
	}
}
