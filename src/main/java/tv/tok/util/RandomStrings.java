/*
 * Random strings made of digits and ASCII letters, drawn with SecureRandom.
 */
package tv.tok.util;

import java.security.SecureRandom;

public class RandomStrings
{

    /**
     * 62 characters, each equally likely to be drawn.
     */
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom random = new SecureRandom();

    /**
     * length letters and digits, e.g. for a multipart boundary.
     */
    public static String randomString(int length)
    {
        // A length of 0 gives "", and a negative length makes the StringBuilder constructor throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            // nextInt(62) gives an index from 0 to 61, so every position is picked uniformly from
            // CHARS.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
