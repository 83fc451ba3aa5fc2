/*
 * Decodes HTML character references in API text. A regex finds each reference, hex and decimal
 * ones become the character of their code point, named ones are looked up in a small table, and
 * appendReplacement with appendTail stitch the result together from the pieces between matches.
 */
package com.melvotro.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for the API data.
 */
public class StringUtils {

    /**
     * Group 1 is the reference without & and ;, such as "#x27", "#39" or "uuml"; a bare "&" or one
     * with no closing ";" never matches and stays.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");
    private static final Map<String, String> NAMED = new HashMap<String, String>();

    static {
        // Alternating name and character; the loop pairs index i with i + 1, so the array must
        // keep an even length.
        String[] pairs = {"amp", "&", "quot", "\"", "apos", "'", "lt", "<", "gt", ">", "nbsp", "\u00a0",
                "auml", "\u00e4", "ouml", "\u00f6", "uuml", "\u00fc", "Auml", "\u00c4", "Ouml", "\u00d6",
                "Uuml", "\u00dc", "szlig", "\u00df", "euro", "\u20ac", "ndash", "\u2013", "eacute", "\u00e9"};
        for (int i = 0; i < pairs.length; i += 2) {
            NAMED.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * Turns the HTML entities of a text (&amp;amp;, &amp;uuml;, &amp;#39;, &amp;#x27; …) into their
     * characters; an unknown name stays as it is.
     */
    public static String unescapeHTML(String source) {
        if (source == null) {
            return null;
        }
        Matcher matcher = ENTITY.matcher(source);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String text;
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                // Example: "&#x27;" parses "27" in base 16 as 39 and gives "'".
                text = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            } else if (entity.startsWith("#")) {
                // Example: "&#39;" parses 39 and gives "'" as well.
                text = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            } else {
                text = NAMED.containsKey(entity) ? NAMED.get(entity) : matcher.group();
            }
            // quoteReplacement keeps a decoded "$" or "\" from being read by appendReplacement as
            // a group reference or an escape.
            matcher.appendReplacement(result, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
