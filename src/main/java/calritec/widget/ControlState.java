/*
 * Value object for the display state of one widget control. Its constructor converts every
 * byte-array argument to a String through Utils.byteArrayToString. Only the channel serial is
 * final; all other fields are public and mutable.
 */
package calritec.widget;

import calritec.Utils;

public class ControlState {

    public boolean mIsStateless;
    public final String mChannelSerial;
    public String mDisplayName;
    public String mIconName;
    public int mIconColor;
    public String mOverlayName;
    public int mOverlayColor;
    public int mBlendMode;
    public float mGlowValue;
    public boolean mIsEnabled;
    public String mNextDataPointToWriteTo;
    public String mNextValueToWrite;

    public ControlState(boolean isEnabled, byte[] channelSerial, boolean isStateless, byte[] displayName,
                        byte[] iconName, int iconColor, byte[] overlayName, int overlayColor,
                        int blendMode, float glowValue, byte[] nextDataPointToWriteTo, byte[] nextValueToWrite) {
        mIsEnabled = isEnabled;
        mChannelSerial = Utils.byteArrayToString(channelSerial);
        mIsStateless = isStateless;
        mDisplayName = Utils.byteArrayToString(displayName);
        mIconName = Utils.byteArrayToString(iconName);
        mIconColor = iconColor;
        mOverlayName = Utils.byteArrayToString(overlayName);
        mOverlayColor = overlayColor;
        mBlendMode = blendMode;
        mGlowValue = glowValue;
        String nextDataPointToWriteToUTF16 = Utils.byteArrayToString(nextDataPointToWriteTo);
        // The two write fields fall back to an empty string when conversion yields null, so
        // readers of these two need no null check; the other String fields keep whatever the
        // conversion returns.
        mNextDataPointToWriteTo = nextDataPointToWriteToUTF16 != null ? nextDataPointToWriteToUTF16 : "";
        String nextValueToWriteUTF16 = Utils.byteArrayToString(nextValueToWrite);
        mNextValueToWrite = nextValueToWriteUTF16 != null ? nextValueToWriteUTF16 : "";
    }

}
