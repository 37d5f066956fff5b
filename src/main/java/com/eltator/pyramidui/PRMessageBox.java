/*
 * Builds and shows an alert dialog for native code and reports the chosen button through
 * messageBoxButtonClicked, using the handle given at construction. Callers fill up to three button
 * slots with setButton before calling show. Slot 1 becomes the positive button, slot 2 the
 * negative and slot 0 the neutral. A close that is neither a button press nor a call to dismiss
 * reports index -1, and each click handler clears mAlertDialog so that a press does not report -1
 * as well.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

class PRMessageBox
{
    static class Button
    {
        Button(String title, boolean destructive)
        {
            mTitle = title;
            mDestructive = destructive;
        }

        final String mTitle;
        final boolean mDestructive;
    }

    PRMessageBox(long cObject, String title, String text)
    {
        mCObject = cObject;
        mTitle = title;
        mText = text;
    }

    int setButton(int index, String title, boolean destructive)
    {
        // Out-of-range indices are logged and answered with mButtons.length, which is 3 and
        // matches no slot, so a caller can tell the failure from the index it passed.
        if (index < 0 || index >= mButtons.length)
        {
            PRLog.e("PRMessageBox: Invalid button index " + index);
            return mButtons.length;
        }

        mButtons[index] = new Button(title, destructive);
        return index;
    }

    void show(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(mTitle);
        builder.setMessage(mText);

        if (mButtons[buttonIndexPositive] != null)
        {
            builder.setPositiveButton(mButtons[buttonIndexPositive].mTitle, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Clearing mAlertDialog makes the dismiss listener, which runs when the button
                    // closes the dialog, skip its -1 report.
                    mAlertDialog = null;
                    PyramidUIJNI.messageBoxButtonClicked(mCObject, buttonIndexPositive);
                }
            });
        }
        if (mButtons[buttonIndexNegative] != null)
        {
            builder.setNegativeButton(mButtons[buttonIndexNegative].mTitle, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    mAlertDialog = null;
                    PyramidUIJNI.messageBoxButtonClicked(mCObject, buttonIndexNegative);
                }
            });
        }
        if (mButtons[buttonIndexNeutral] != null)
        {
            builder.setNeutralButton(mButtons[buttonIndexNeutral].mTitle, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    mAlertDialog = null;
                    PyramidUIJNI.messageBoxButtonClicked(mCObject, buttonIndexNeutral);
                }
            });
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A back press or an outside touch leaves both checks passing, so -1 is reported.
                if (!mManuallyDismissed && mAlertDialog != null)
                {
                    PyramidUIJNI.messageBoxButtonClicked(mCObject, -1);
                }
                mAlertDialog = null;
            }
        });
        // builder.show creates, shows and returns the dialog. Keeping it here is what lets dismiss
        // and the dismiss listener tell an open dialog from a closed one.
        mAlertDialog = builder.show();
    }

    void enableTextField(String charset, String secure)
    {
    }

    void dismiss()
    {
        if (mAlertDialog != null)
        {
            // Set before dismissing so that the dismiss listener sends nothing for a close the
            // caller asked for.
            mManuallyDismissed = true;
            mAlertDialog.dismiss();
        }
    }

    private final long mCObject;
    private final Button[] mButtons = new Button[3];
    private String mTitle;
    private String mText;
    private AlertDialog mAlertDialog;
    private boolean mManuallyDismissed = false;

    /**
     * Slot numbers that setButton accepts and that the click handlers report back to native code.
     */
    private static int buttonIndexPositive = 1;
    private static int buttonIndexNegative = 2;
    private static int buttonIndexNeutral = 0;
}
