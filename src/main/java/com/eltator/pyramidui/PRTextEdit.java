/*
 * A single-line edit field without a background that reports text changes, focus changes and
 * editor actions to native code, using the native handle stored in the view's tag.
 * setTextWithoutEvent silences the text-change report around programmatic setText, and setType
 * maps small integer codes to Android input types.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class PRTextEdit extends AppCompatEditText implements View.OnFocusChangeListener {

    public PRTextEdit(Context context, float fontSize) {
        super(context);
        this.setMaxLines(1);
        this.setLines(1);
        // The font size is given in raw pixels.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        this.setPadding(0, 0, 0, 0);

        // Removing the background drops the default underline and its insets.
        this.setBackground(null);

        setType(0);
        setOnFocusChangeListener(this);

        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(final Editable s)
            {
                // afterTextChanged runs inside setText, so the flag cleared in setTextWithoutEvent
                // suppresses this report. The text is passed as a byte array built by
                // stringToByteArray.
                if (mEnableEvents)
                    PyramidUIJNI.texteditTextChanged(getCObject(), PyramidUIJNI.stringToByteArray(s.toString()));
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
            }
        });

        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The native result decides whether the action is consumed, and false lets the
                // default editor action run.
                return PyramidUIJNI.texteditEnterPressed((long)v.getTag(PRUtils.viewCObjectTag()));
            }
        });
    }

    @ViewDebug.ExportedProperty(category = "pyramidui_cpp", formatToHexString = true)
    public long getCObject() {
        // Returns 0 when no handle is tagged yet, and throws if the tag holds anything but a Long.
        // The value is exported for view debugging in hex.
        Object value = getTag(PRUtils.viewCObjectTag());
        if (value == null)
            return 0;
        else if (value instanceof Long)
            return(long)value;
        else {
            throw new RuntimeException("Unexpected type for CObject tag of " + this);
        }
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus)
    {
        if (v == this)
            PyramidUIJNI.texteditFocusChanged((long)getTag(PRUtils.viewCObjectTag()), hasFocus);
    }

    // Types 2 and 3 leave the input type unchanged.
    public void setType(final int type)
    {
        // Type 1 hides the characters as a password, 4 allows decimal numbers, 5 allows whole
        // numbers only, and 0 is plain text with suggestions off.
        switch (type) {
            case 0:
                setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case 1:
                setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case 4:
                setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case 5:
                setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                break;
        }
    }

    public void setTextWithoutEvent(final String text)
    {
        mEnableEvents = false;
        // An EDITABLE buffer keeps the text open to later user edits.
        setText(text, BufferType.EDITABLE);
        mEnableEvents = true;
    }

    boolean mEnableEvents = true;
}
