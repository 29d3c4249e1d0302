/*
 * Null-safe string helpers for emptiness checks, trimming, conversion between null and "",
 * equality, stripping control characters and whitespace, XML unescaping, HTML rendering and
 * encoding, and input checks. Many methods are aliases that delegate to isEmpty, emptyToNull,
 * nullToEmpty or equalsNullSafe, so a change to one of those changes every alias as well. The
 * combined helpers are built from trim, sanitize and clean, and the order in which they are called
 * decides the result.
 */
package tv.tok.util;

import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.Normalizer;

/**
 * Null-safe string helpers. Unless stated otherwise, null in gives null out.
 */
public class StringUtils
{

    /**
     * Whitespace counts as content here, so " " is not empty; isBlank is the check that trims
     * first.
     */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s)
    {
        return isEmpty(s);
    }

    public static boolean isNotEmpty(String s)
    {
        return !isEmpty(s);
    }

    /**
     * True for null, "" and whitespace only.
     */
    public static boolean isBlank(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    public static String trim(String s)
    {
        return s == null ? null : s.trim();
    }

    /**
     * " ab " gives "ab"; "  " and null give null.
     */
    public static String trimToNull(String s)
    {
        return emptyToNull(trim(s));
    }

    public static String emptyToNull(String s)
    {
        return isEmpty(s) ? null : s;
    }

    public static String nullIfEmpty(String s)
    {
        return emptyToNull(s);
    }

    public static String nullToEmpty(String s)
    {
        return s == null ? "" : s;
    }

    public static String emptyIfNull(String s)
    {
        return nullToEmpty(s);
    }

    public static String orEmpty(String s)
    {
        return nullToEmpty(s);
    }

    /**
     * Both null counts as equal.
     */
    public static boolean equalsNullSafe(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b)
    {
        return equalsNullSafe(a, b);
    }

    public static boolean areEqual(String a, String b)
    {
        return equalsNullSafe(a, b);
    }

    public static boolean equalsSafe(String a, String b)
    {
        return equalsNullSafe(a, b);
    }

    /**
     * Trimmed and in Unicode NFC form, so composed and decomposed accents compare equal.
     */
    public static String normalize(String s)
    {
        return s == null ? null : Normalizer.normalize(s.trim(), Normalizer.Form.NFC);
    }

    /**
     * Trimmed; blank gives null.
     */
    public static String normalizeUrl(String s)
    {
        return trimToNull(s);
    }

    /**
     * Drops control characters such as NUL, tabs and line breaks.
     */
    public static String clean(String s)
    {
        if (s == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F, so "a\tb" gives "ab".
            if (!Character.isISOControl(c))
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Like clean, with each run of whitespace turned into one space, e.g. "a \t b" gives "a b".
     */
    public static String sanitize(String s)
    {
        if (s == null)
        {
            return null;
        }

        // Whitespace is collapsed before clean runs, so tabs and line breaks become spaces instead
        // of being dropped: "a\nb" gives "a b", while clean alone gives "ab".
        return clean(s.replaceAll("\\s+", " "));
    }

    /**
     * Reverses XML escaping of the five predefined entities; "&amp;lt;" gives "&lt;".
     */
    public static String unescape(String s)
    {
        // With no '&' there is nothing to decode, so the same instance is returned.
        if (s == null || s.indexOf('&') < 0)
        {
            return s;
        }

        return s.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /**
     * Renders simple HTML markup such as &lt;b&gt; or &lt;a href&gt;; null gives "".
     */
    @SuppressWarnings("deprecation")
    public static CharSequence format(String s)
    {
        return Html.fromHtml(nullToEmpty(s));
    }

    /**
     * Trimmed, with inner whitespace runs turned into one space; null gives "".
     */
    public static CharSequence formatName(String s)
    {
        // Trimming comes first because sanitize turns outer whitespace into a single space and
        // does not remove it: " a \t b " gives "a b".
        return nullToEmpty(sanitize(trim(s)));
    }

    /**
     * Plain text of a value that may hold HTML markup or entities; null gives "".
     */
    @SuppressWarnings("deprecation")
    public static String toDisplayText(String s)
    {
        return Html.fromHtml(nullToEmpty(s)).toString();
    }

    /**
     * Plain text as an HTML page: markup characters escaped and line breaks kept.
     */
    public static String toHtml(String s)
    {
        // Encoding happens before the <br> tags are inserted, so those tags are not escaped:
        // "a<b\nc" gives "<html><body>a&lt;b<br>c</body></html>".
        return "<html><body>" + TextUtils.htmlEncode(nullToEmpty(s)).replace("\n", "<br>") + "</body></html>";
    }

    /**
     * The trimmed name, or null when blank, so no initials are shown.
     */
    public static String toInitialsText(String s)
    {
        // The order is sanitize, then trim: "\t " becomes " " and then null.
        return trimToNull(sanitize(s));
    }

    public static boolean isValidEmail(String s)
    {
        // The whole string has to match Patterns.EMAIL_ADDRESS; null and "" are false without
        // running the matcher.
        return !isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * Any non-empty password is accepted; the server does the real check.
     */
    public static boolean isValidPassword(String s)
    {
        return !isEmpty(s);
    }

    public static boolean isValidUrl(String s)
    {
        // As with isValidEmail, the pattern has to match the whole string, so surrounding spaces
        // make it fail.
        return !isEmpty(s) && Patterns.WEB_URL.matcher(s).matches();
    }
}
