/*
 * Small string helpers: character-for-character substitution, joining arrays or iterables with a
 * delimiter, null and empty checks, and URI parsing that returns null instead of throwing on bad
 * syntax.
 */
package com.daldalia.capi.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

public class StringUtils {

    static public String replaceChars(String input, String selected, String replacements) {
        StringBuilder source = new StringBuilder(input);

        for(int position = 0; position < source.length(); ++position) {
            // A char's position in selected picks the replacement at the same position, so
            // replaceChars("a-b", "-", "_") gives "a_b". A repeated selected char uses its first
            // index, and replacements shorter than that index make substring throw.
            int selectedIndex = selected.indexOf(source.charAt(position));
            if(selectedIndex != -1) {
                String replacementChar = replacements.substring(selectedIndex, selectedIndex + 1);
                source.replace(position, position + 1, replacementChar);
            }
        }
        return source.toString();
    }

    public static <T> String join(String delimiter, T[] elements)
    {
        StringBuilder sb = new StringBuilder();
        // The delimiter goes in front of every element except the first, so three elements get two
        // delimiters and an empty array yields "".
        String loopDelim = "";

        for(int i = 0; i < elements.length; i++)
        {
            sb.append(loopDelim);
            sb.append(elements[i] == null ? "" : elements[i].toString());

            loopDelim = delimiter;
        }
        return sb.toString();
    }

    public static <T> String join(String delimiter, Iterable<T> elements)
    {
        StringBuilder sb = new StringBuilder();
        Iterator<T> iterator = elements.iterator();
        String loopDelim = "";

        while (iterator.hasNext())
        {
            sb.append(loopDelim);
            // Unlike the array version, a null element is appended as the text "null" by
            // StringBuilder.
            sb.append(iterator.next());
            loopDelim = delimiter;
        }
        return sb.toString();
    }

    public static boolean isNullOrEmpty(String value)
    {
        return (value == null || value.length() == 0);
    }

    public static URI tryParseURI(String str) {
        try
        {
            return new URI(str);
        }
        catch (URISyntaxException ex)
        {
            return null;
        }
    }

    public static String nonNull(String value)
    {
        return value == null ? "" : value;
    }
}
