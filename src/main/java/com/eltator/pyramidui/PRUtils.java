package com.eltator.pyramidui;

/**
 * Helpers shared by the PyramidUI views.
 */
public class PRUtils {
    /**
     * The tag key under which each view keeps its core handle. View.setTag(int, Object) takes only
     * an application resource id as key.
     */
    public static int viewCObjectTag() {
        return R.id.view_cobject_tag;
    }

    public static byte[] stringToByteArray(String s) {
        return PyramidUIJNI.stringToByteArray(s);
    }

    // Null and empty input both become "".
    public static String byteArrayToString(byte[] a) {
        return PyramidUIJNI.byteArrayToString(a);
    }
}
