/*
 * Computes an MD5 digest of a string or byte array and returns it as 32 lowercase hex digits. Null
 * input, or a runtime without an MD5 provider, yields an empty string.
 */
package tv.tok.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils
{
    public static String md5(final String s)
    {
        if (s == null)
        {
            return "";
        }

        // The string is encoded with the platform default charset, so non-ASCII text hashes
        // according to that setting.
        return md5(s.getBytes());
    }

    public static String md5(byte[] data)
    {
        if (data == null)
        {
            return "";
        }

        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data);

            byte[] messageDigest = md5.digest();
            // Signum 1 keeps the value positive. %032x left-pads it, so a digest whose first byte
            // is 0x00 still gives 32 digits.
            BigInteger bigInt = new BigInteger(1, messageDigest);
            String md5Hex = String.format("%032x", new Object[]{ bigInt });
            return md5Hex;
        } catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return "";
        }
    }
}
