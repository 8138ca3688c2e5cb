package com.torrotix.ds.client;

import org.apache.commons.lang3.StringUtils;

/**
 * Layout of help text.
 */
public final class HelpUtil {

    private HelpUtil() {
    }

    /**
     * Appends the text word by word to the current line of sb, breaking before a word that would
     * pass the given number of columns. Each new line is indented by indent spaces. No line
     * separator is appended at the end.
     */
    public static void manageLineWrapping(StringBuilder sb, String text, int indent, int columns) {
        // The column is the length after the last '\n', or the whole length when there is none,
        // since lastIndexOf gives -1. For example, "ab\ncd" gives 2.
        int column = sb.length() - sb.lastIndexOf("\n") - 1;
        boolean firstWord = true;
        for (String word : StringUtils.split(StringUtils.defaultString(text))) {
            // The first word always goes on the current line, even past the limit. A word longer
            // than the line is never split.
            if (!firstWord && column + 1 + word.length() > columns) {
                sb.append(System.lineSeparator()).append(StringUtils.repeat(' ', indent));
                column = indent;
            }
            else if (!firstWord) {
                sb.append(' ');
                column++;
            }
            sb.append(word);
            column += word.length();
            firstWord = false;
        }
    }
}
