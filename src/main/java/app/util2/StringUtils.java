/*
 * Tests characters by Unicode block and applies constant regular expressions to pull out the first
 * match or strip all matches.
 */
package app.util2;

import app.core.StringDecoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isCjkChar(char c) {
        Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(c);
        // General punctuation and halfwidth/fullwidth forms count as well, so a dash such as
        // U+2014 returns true; a char is one UTF-16 unit, so supplementary ideographs arrive as
        // surrogate halves.
        if (unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || unicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }

    public static boolean containsCjk(String text) {
        // Stops at the first matching char; empty text gives false.
        char[] charArray = text.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            if (isCjkChar(charArray[i])) {
                return true;
            }
        }
        return false;
    }

    // Returns the first match of the pattern, or the input itself when nothing matches.
    public static String firstMatch(String input) {
        String match = "";
        // The pattern is compiled on each call.
        Matcher matcher = Pattern.compile(StringDecoder.decode(new byte[] {}, new byte[] {})).matcher(input);
        if (matcher.find()) {
            match = matcher.group();
        } else {
            return input;
        }
        return match;
    }

    public static String removeMatches(String input) {
        // Every match is deleted, then trim removes whitespace left at the ends.
        return Pattern.compile(StringDecoder.decode(new byte[] {}, new byte[] {})).matcher(input).replaceAll("").trim();
    }

}
