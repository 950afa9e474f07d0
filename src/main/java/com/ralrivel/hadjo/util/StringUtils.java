/*
 * String helpers for checks on user input (names, hosts, IPs, Unix directories), conversions to
 * file, enum and UI-id forms, text wrapping and sorted joining, and numbered-name generation. Most
 * methods pass null or empty input back unchanged or give a fixed default instead of throwing. The
 * compliance checks all go through isPatternMatch, which trims the input before matching it.
 */
package com.ralrivel.hadjo.util;

import com.ralrivel.hadjo.model.Nameable;

import java.text.MessageFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Function;

public final class StringUtils {

	private StringUtils() {
		// NOP
	}
	
	/**
	 * Whitespace-only strings also count as empty.
	 */
	public static boolean isEmpty(String test) {
		
		return (test == null || test.trim().isEmpty());
	}
	
	/**
	 * The text is trimmed before parsing, so " 42 " gives 42. Null, empty, blank or non-numeric
	 * text gives defaultInt.
	 */
	public static int toInt(String test, int defaultInt) {
		
		if (test == null || test.isEmpty()) {
			return defaultInt;
		}
		
		int parsedInt = defaultInt;
		try {
			parsedInt = Integer.parseInt(test.trim());
		}
		catch (NumberFormatException e) {
			// NOP
		}
		
		return parsedInt;
	}
	
	public static String capitalizeFirstLetter(String string) {
		
		if (isEmpty(string)) {
			return string;
		}
		
		return string.substring(0, 1).toUpperCase() + string.substring(1);
	}
	
	public static String toEnumName(String name) {
		
		return (name == null) ? "" : name.toUpperCase().replace(" ", "_");
	}
	
	/**
	 * Lowercases the text and turns spaces into underscores, for example "My Soft" to "my_soft".
	 * Null becomes "".
	 */
	public static String toFileName(String name) {
		
		return (name == null) ? "" : name.toLowerCase().replace(" ", "_");
	}
	
	public static String toFileName(String name, String replacement) {
		
		return (name == null) ? "" : name.toLowerCase().replace(" ", replacement);
	}
	
	public static String toAlphaLowercase(String text) {
		
		if (text == null || text.isEmpty()) {
			return text;
		}
		
		// NFD splits accented letters into a base letter plus a combining mark, so the filter
		// below keeps the base letter. For example, "Élan 2" becomes "elan".
		String normalized =  Normalizer.normalize(text, Normalizer.Form.NFD);
		
		return normalized.replaceAll("[^A-Za-z]", "").toLowerCase();
	}
	
	public static String toSafeUiId(String text) {
		
		if (text == null || text.isEmpty()) {
			return text;
		}
		
		// The replacement codes contain only letters, so no later replacement can rework an
		// earlier one. For example, "a (b)" becomes "aspobbcb".
		text = text.replace(" ", "SP");
		text = text.replace("(", "OB");
		text = text.replace(")", "CB");
		text = text.replace("#", "DI");
		text = text.replace("$", "DO");
		text = text.replace("%", "PE");
		text = text.replace("&", "AM");
		text = text.replace("?", "QU");
		text = text.replace(".", "DOT");
		
		return text.toLowerCase();
	}
	
	public static <T extends Nameable> String asNamesSorted(List<T> items, Comparator<T> comparator) {
		
		return asNamesSorted(items, comparator, ",");
	}
	
	public static <T extends Nameable> String asNamesSorted(List<T> items, Comparator<T> comparator, String separator) {
		
		return toStringSorted(items, comparator, separator, entity -> entity.asName());
	}
	
	public static <T> String toStringSorted(List<T> items, Comparator<T> comparator, Function<T, String> toStringFunction) {
		
		return toStringSorted(items, comparator, ",", toStringFunction);
		
	}
	
	/**
	 * Only "\n" is replaced. The result can be maxSize + 3 characters long, for example "abcdef"
	 * with 3 gives "abc...".
	 */
	public static String asOneLineFixedSize(String input, int maxSize) {
		
		if (maxSize < 1) {
			throw new IllegalArgumentException("maxSize should be >= 1");
		}
		
		if (input == null || input.isEmpty()) {
			return input;
		}
		
		input = input.replace("\n", " ");
		if (input.length() > maxSize) {
			input = input.substring(0, maxSize) + "...";
		}
		
		return input;
	}
	
	private static <T> String toStringSorted(List<T> items, Comparator<T> comparator, String separator, Function<T, String> toStringFunction) {
		
		Objects.requireNonNull(toStringFunction, "A string conversion Function implementation is mandatory");
		
		separator = (separator == null) ? "," : separator;
		
		if (items == null || items.isEmpty()) {
			return "";
		}
		
		// Sorts a copy, so the caller's list keeps its order.
		items = new ArrayList<>(items);
		Collections.sort(items, comparator);
		StringBuilder bld = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				bld.append(separator);
			}
			
			bld.append(toStringFunction.apply(items.get(i)));
		}
		
		return bld.toString();
	}

	public static boolean isPasswordCompliant(String test) {
		
		if (test == null) {
			return false;
		}
		
		// Needs at least three characters after trimming.
		return test.trim().length() > 2;
	}
	
	public static boolean isUsernameCompliant(String test) {
		
		return isPatternMatch(test, "^[a-zA-Z]{3,10}$");
	}
	
	public static boolean isHostnameCompliant(String test) {
		
		return isPatternMatch(test, "^[a-zA-Z0-9_-]{3,40}$");
	}
	
	public static boolean isWorkspaceNameCompliant(String test) {
		
		return isPatternMatch(test, "^[a-zA-Z0-9_-]{3,40}$");
	}
	
	public static boolean isIpAddressCompliant(String test) {
		
		return isPatternMatch(test, "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	}
	
	public static boolean isIpAddressRangeCompliant(String test) {
		
		if (StringUtils.isEmpty(test)) {
			return false;
		}
		
		int index = test.lastIndexOf('/');
		if (index == -1) {
			return isIpAddressCompliant(test);
		}
		
		if (!isIpAddressCompliant(test.substring(0, index))) {
			return false;
		}
		
		int range = 0;
		try {
			range = Integer.parseInt(test.substring(index + 1).trim());
		}
		catch (NumberFormatException nfe) {
			range = -1;
		}
		
		return (range > -1 && range < 33);
	}
	
	public static boolean isUnixDirectoryCompliant(String test) {
		
		// Accepts only absolute paths other than "/" and "/root". Doubled and trailing slashes are
		// dropped first, so "//" and "/root/" are refused as well.
		if (test != null) {
			test = test.replaceAll("/+", "/").replaceAll("(.)/$", "$1");
		}
		if (isEmpty(test) || test.equals("/") || test.equals("/root") || !test.startsWith("/")) {
			return false;
		}
		
		if (test.contains("\\")) {
			return false;
		}
		
		StringTokenizer st = new StringTokenizer(test, "/");
		while (st.hasMoreTokens()) {
			// Dots are removed before each segment is checked, so "/opt/my.app" passes as "opt"
			// and "myapp". A segment shorter than three characters fails, for example "/ab".
			String dirTest = st.nextToken().replace(".", "");
			if (dirTest.isEmpty() || !isWorkspaceNameCompliant(dirTest)) {
				return false;
			}
		}
		
		return true;
	}
	
	public static String splitIntoLinesIfExceeds(String text, int maxCharsPerLine) {
		
		maxCharsPerLine = (maxCharsPerLine < 1) ? 1 : maxCharsPerLine;
		
		if (text == null || text.length() <= maxCharsPerLine) {
			return text;
		}
		
		StringBuilder bld = new StringBuilder();
		
		int currentIndex = 0;
		// Cuts the text into chunks of maxCharsPerLine, with a line separator only between chunks.
		// For example, "abcdefg" with 3 gives "abc", "def" and "g" on separate lines.
		while(currentIndex <= text.length()) {
			int toIndex = currentIndex + maxCharsPerLine;
			if (toIndex > text.length()) {
				toIndex = text.length(); 
			}
			bld.append(text.substring(currentIndex, toIndex));
			if (toIndex < text.length()) {
				bld.append(System.getProperty("line.separator"));
			}
			currentIndex += maxCharsPerLine;
		}
		
		return bld.toString();
	}
	
	public static String splitIntoLinesIfExceedsMinSize(String text, int minSize, String... splitAt) {
		
		minSize = (minSize < 1) ? 1 : minSize;
		if (text == null || text.length() <= minSize || splitAt == null) {
			return text;
		}
		
		// Each token gets a line separator added after every place it occurs. The tokens are
		// applied in the order given.
		for (String split : splitAt) {
			text = text.replace(split, split + System.getProperty("line.separator"));
		}
		
		return text;
	}
	
	public static String getFormattedText(ResourceBundle rb, String key, Object... arguments) {
		
		// MessageFormat treats single quotes in the bundle text as escapes.
		return MessageFormat.format(rb.getString(key), arguments);
	}
	
	// Appends "_<n>" to the base name, n being one above the highest suffix found in the name or the collection
	public static String getWithSuffixIncremental(String fromName, Collection<String> scanCollection) {
		
		if (fromName == null || fromName.trim().isEmpty()) {
			return fromName;
		}
		
		Set<Integer> suffixSet = new HashSet<>();
		int nameSuffixValue = 0;
		
		// A suffix counts only if it is a positive number after an underscore that is not the
		// first character. For example, "node_x" is treated as having no suffix, so its pattern
		// becomes "node_x_".
		int idx = fromName.lastIndexOf('_');
		if (idx > 0) {
			int suffixValue = StringUtils.toInt(fromName.substring(idx + 1), 0);
			if (suffixValue < 1) {
				idx = -1;
			}
			else {
				nameSuffixValue = suffixValue;
			}
		}
		
		String pattern = (idx > 0) ? fromName.substring(0, idx + 1) : fromName + "_";
		
		// The name's own suffix, or 0, is always in the set, so max() below always has a value.
		// For example, "node_2" with ["node_5", "other"] gives {2, 5}, and the result is "node_6".
		// "node" with no matches gives "node_1".
		suffixSet.add(nameSuffixValue);
		
		if (scanCollection != null) {
			scanCollection.stream().forEach(s -> {
				// The base pattern is removed from each entry, and the rest must parse as a
				// positive number to count.
				s = s.replace(pattern, "");
				int potential = toInt(s, 0);
				if (potential > 0) {
					suffixSet.add(potential);
				}
			});
		}
		
		OptionalInt max = suffixSet.stream().mapToInt(v -> v).max();
		int newVal = max.getAsInt() + 1;
		
		return (idx > 0) ? fromName.substring(0, idx) + "_" + newVal : fromName + "_" + newVal;
	}
	
	/**
	 * Null or blank input never matches. The trim means surrounding spaces do not make an input
	 * fail.
	 */
	private static boolean isPatternMatch(String test, String pattern) {
		
		if (isEmpty(test)) {
			return false;
		}
		
		return test.trim().matches(pattern);
	}
}
