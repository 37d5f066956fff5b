package de.evmevan.calritec;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Collection of various utility functions.
 */
public class Utils
{
    /**
     * Convert UTF8 encoded byte array to a string.
     *
     * @param byteArray Byte array to convert to a {@link String}, may be {@code null}
     *
     * @return Byte array as {@link String} or {@code null} if byteArray is {@code null}
     */
    @Nullable
    public static String byteArrayToString(@Nullable byte[] byteArray)
    {
        if (byteArray == null) return null;
        try
        {
            // UTF-8 is always available, so the catch does not trigger in practice. Invalid byte
            // sequences are replaced, not rejected.
            return new String(byteArray, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
    }

    /**
     * Convert a string to a UTF8 byte array.
     *
     * @param str String to convert, may be {@code null}
     *
     * @return String as UTF8 byte array or {@code null} if str is {@code null}
     */
    @Nullable
    public static byte[] stringToByteArray(@Nullable String str)
    {
        if (str == null) return null;
        try
        {
            return str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Like {@link #stringToByteArray(String)} for multiple strings.
     *
     * The string array is stored as a big byte array where all strings are separated
     * by a single nullbyte 0x00, including the last string.
     * After the last string there is an additional nullbyte indicating the end of
     * the array.
     *
     * @param strings String array
     *
     * @return Byte array for all strings in the array, must not be {@code null}
     *
     * @see #stringToByteArray(String)
     */
    public static byte[] stringArrayToByteArray(@NonNull String[] strings)
    {
        // Counts UTF-8 bytes plus one terminator per string, plus one final terminator. For
        // "ä","b": (2+1)+(1+1)+1 = 6.
        int byteCount= 0;
        for (int i= 0; i < strings.length; ++i)
        {
            // Count encoded UTF-8 bytes, not characters
            byte[] stringBytes= stringToByteArray(strings[i]);
            // A null entry contributes only its terminator and reads back as an empty string.
            byteCount+= (stringBytes != null ? stringBytes.length : 0) + 1;
        }
        ++byteCount;

        byte[] bytes= new byte[byteCount];

        int counter= 0;
        byte[] currentBytes;
        for (int i= 0; i < strings.length; ++i)
        {
            currentBytes= stringToByteArray(strings[i]);
            if (currentBytes != null)
            {
                System.arraycopy(currentBytes, 0, bytes, counter, currentBytes.length);
                counter+= currentBytes.length;
            }
            bytes[counter++]= 0;
        }
        // Lands in the last slot, because counter equals byteCount - 1 here. An empty array yields
        // the single byte 0.
        bytes[counter]= 0;

        return bytes;
    }

    @Nullable
    public static String readFileFromAssets(Context ctx, String fn)
    {
        // Any failure returns null. Every line gets "\n", so CRLF becomes LF and a trailing
        // newline is always present.
        String result= null;
        try
        {
            InputStream is= ctx.getAssets().open(fn);
            BufferedReader br= new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb= new StringBuilder();
            String line;
            while ((line= br.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
            br.close();

            result= sb.toString();
        }
        catch (Exception ignored)
        {
        }

        return result;
    }
}
