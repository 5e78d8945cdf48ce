package sts.game.iap.googleplay.util;

/**
 * Base64 without line breaks, done by the platform's android.util.Base64.
 */
public class Base64
{
    public static String encode(byte[] source)
    {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String source)
    {
        return android.util.Base64.decode(source, android.util.Base64.NO_WRAP);
    }
}
