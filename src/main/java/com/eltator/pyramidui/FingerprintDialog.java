/*
 * Shows a cancelable fingerprint prompt and reports one pass/fail result to native code through
 * PyramidUIJNI.biometricAuthResult, using the long handle given at construction. The constructor
 * builds the view and sets its localized texts, then starts authentication at once. Error and help
 * callbacks only update the help text, while success or failure sends the result and dismisses the
 * dialog. mSentResult makes sure success, failure and onStop together send the result at most
 * once, and dismissNoCallback sets it first so that a close requested by the caller sends nothing.
 */
package com.eltator.pyramidui;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

class FingerprintDialog extends Dialog {
    FingerprintDialog(Context context, String reason, long cCallbackFunc) {
        super(context);
        mReason = reason;
        mCallbackFunc = cCallbackFunc;
        // Closing by back press or outside touch stops the dialog, and onStop then reports a
        // failure.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setContentView(R.layout.fingerprint);
        mHelpText = findViewById(R.id.helpText);
        mUserIdentity = findViewById(R.id.userIdentity);
        mSecondaryText = findViewById(R.id.secondaryText);
        mCancelButton = findViewById(R.id.cancelButton);

        TextView title = findViewById(R.id.title);
        title.setText(PyramidUIContext.getLocalizedString(context, R.string.fingerprint_dlg_title));
        mSecondaryText.setText(PyramidUIContext.getLocalizedString(context, R.string.fingerprint_dlg_secondary_text));
        mCancelButton.setText(PyramidUIContext.getLocalizedString(context, R.string.cancel));
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerprintDialog.this.dismiss();
            }
        });

        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getContext());
        // A null crypto object and zero flags ask for plain fingerprint matching.
        // mCancellationSignal lets onStop end the scan, and the trailing null passes no handler.
        fingerprintManager.authenticate(null, 0, mCancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Errors leave the dialog open. Once the user closes it, onStop reports failure.
                mHelpText.setText(errString);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                mHelpText.setText(helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if (!mSentResult) {
                    mSentResult = true;
                    PyramidUIJNI.biometricAuthResult(mCallbackFunc, true);
                    FingerprintDialog.this.dismiss();
                } else {
                    FingerprintDialog.this.dismiss();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A single unrecognized finger ends the dialog with a false result rather than
                // waiting for another try.
                if (!mSentResult) {
                    mSentResult = true;
                    PyramidUIJNI.biometricAuthResult(mCallbackFunc, false);
                    FingerprintDialog.this.dismiss();
                } else {
                    FingerprintDialog.this.dismiss();
                }
            }
        }, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling ends the scan once the dialog is gone. The report below covers the cancel
        // button, back press and outside touch, since none of these set mSentResult.
        mCancellationSignal.cancel();
        if (!mSentResult) {
            mSentResult = true;
            PyramidUIJNI.biometricAuthResult(mCallbackFunc, false);
        }
    }

    public void dismissNoCallback()
    {
        // Marking the result as sent before dismissing makes the onStop that follows skip the
        // native callback.
        mSentResult = true;
        dismiss();
    }

    private TextView mHelpText;
    private TextView mUserIdentity;
    private TextView mSecondaryText;
    private TextView mCancelButton;
    private final CancellationSignal mCancellationSignal = new CancellationSignal();
    private String mReason;
    private long mCallbackFunc;
    private boolean mAuthResult = false;
    /**
     * Set by whichever path reports first, so that later callbacks only dismiss.
     */
    private boolean mSentResult = false;
}
