package calritec.crashlog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import calritec.BuildConfig;
import calritec.MyLog;
import calritec.R;
import calritec.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class CrashLogHelper {

    /**
     * Sending with UserDidAuthorizeSendingReport skips ACRA's own dialog, because the user has
     * already agreed.
     */
    private enum UserDidAuthorizeType {
        UserDidAuthorizeSendingReport,
        DidNotAskYet
    }

    private final JniInterface mJniInterface;
    /**
     * Created together with this object, so it must be constructed on a thread with a Looper; the
     * delayed check posts to that thread and shows a dialog from it.
     */
    private final Handler mHandler = new Handler();
    private boolean mCrashLogReportingIsEnabled = false;
    private boolean mLibfreeAtHomeLoaded = false;

    public interface JniInterface {
        void enableNativeCrashReports(byte[] crashLogDirectory);
        String LangStringByName(String name);
    }

    public CrashLogHelper(JniInterface jni) {
        mJniInterface = jni;
    }

    /**
     * Native reporting is set up when the library loads; enableCrashLogReporting does the same
     * step itself if the library is already loaded.
     */
    public void reportLibfreeathomeIsLoaded(Context context, Activity activity) {
        mLibfreeAtHomeLoaded = true;
        MyLog.i("Enable native crash log reporting");
        enableNativeCrashReports(context, activity);
    }

    /**
     * Checks whether the app requests crash log reporting to be enabled.
     *
     * The check is done by reading the flag "EnableAndroidCrashlogs" from the app config.
     *
     * @return True if crash log reporting shall be enabled.
     */
    public static boolean checkEnableCrashLog(Context context) {
        // A missing flag (null) counts as disabled.
        Boolean enable = Utils.readBooleanFlagFromConfigAllowNull(context, "EnableAndroidCrashlogs", null);
        if ((enable != null) && enable) {
            MyLog.i("CrashLogHelper.checkEnableCrashLog(): Want to enable crash log reporting (enabled in preferences)");
            return true;
        }

        return false;
    }

    public void enableCrashLogReporting(Application application, Activity activity) {

        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(application);
        builder.setBuildConfigClass(BuildConfig.class).setReportFormat(StringFormat.JSON);
        builder.setEnabled(true);

        builder.setApplicationLogFileLines(1000);
        // Reports include the user's IP address.
        builder.setReportField(ReportField.USER_IP, true);

        // attach any files that we want to report to the acra server
        builder.setAttachmentUriProvider(AcraAttachmentUriProvider.class);

        //Configuring Dialog -------------------------------
        builder.getPluginConfigurationBuilder(DialogConfigurationBuilder.class)
                .setResText(R.string.acra_res_text)
                .setResCommentPrompt(R.string.acra_res_comment_prompt)
                .setResEmailPrompt(R.string.acra_res_email_prompt)
                .setEnabled(true);

        //Configuring Http sender --------------------------
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .setEnabled(true)
                .setUri("https://crashreports.example/fhcrashupload/upload.php")
                .setHttpMethod(HttpSender.Method.POST);

        // and finally do a kickstart
        ACRA.init(application, builder);

        // Set only after ACRA.init, so the send paths that check this flag never reach ACRA's
        // error reporter before it exists.
        mCrashLogReportingIsEnabled = true;

        // app level crash reports are now enabled. what about native reports?

        // not yet loaded -> wait with enabling the native log reporting until later.
        if (false == mLibfreeAtHomeLoaded) {
            MyLog.i("libfreeathome not yet loaded - delaying initialization of native crash reports.");
            return;
        } else {
            enableNativeCrashReports(application, activity);
        }
    }

    /**
     * This is the worker function that enables the native crash report feature.
     * It retrieves the directory name where the reports are to be stored, gives
     * it to the jni interface, and then makes sure to recollect "dumped" crash
     * reports.
     */
    private void enableNativeCrashReports(Context context, Activity activity)
    {
        // Falls back to the files directory itself if the subdirectory cannot be created; the same
        // path is given to native code and scanned for dumps later.
        String crashReportDirectory = context.getFilesDir().getAbsolutePath();

        File nativeCrashLogDir = new File(context.getFilesDir(), "fh_native_crash_logs");

        if(!nativeCrashLogDir.exists()) {
            try {
                if (nativeCrashLogDir.mkdirs()) {
                    crashReportDirectory = nativeCrashLogDir.getAbsolutePath();
                } else {
                    MyLog.w("Failed to create directory " + nativeCrashLogDir.getAbsolutePath());
                }
            } catch (SecurityException e) {
                MyLog.e("Failed to create dir " + nativeCrashLogDir.getAbsolutePath() + ": " +e);
            }
        } else {
            crashReportDirectory = nativeCrashLogDir.getAbsolutePath();
        }

        mJniInterface.enableNativeCrashReports(Utils.stringToByteArray(crashReportDirectory));

        // check for any left over reports after the app has fully started up
        if (activity != null) {
            final String nativeCrashLogsDirPath = crashReportDirectory;
            // A delay of 0 still queues the check behind the work already waiting on the handler's
            // thread, so the dialog comes after startup.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkForNativeCrashReportsAndAskToSend(nativeCrashLogsDirPath, activity);
                }
            }, 0);
        }
    }

    /**
     * Check for native crash reports left over from previous app sessions (crash sessions).
     * If encountered, the user is asked to send the logs to us.
     *
     * @param activity The main android activity
     */
    private void checkForNativeCrashReportsAndAskToSend(final String crashLogDir, final Activity activity) {

        // Native setup can run before ACRA is initialised; without ACRA there is nowhere to send
        // the dumps.
        if (false == mCrashLogReportingIsEnabled) {
            return;
        }

        File f = new File(crashLogDir);

        if (false == f.exists() || false == f.isDirectory()) {
            return;
        }

        // find all possible crash reports files
        final String[] dmpFileNames = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".dmp");
            }
        });

        // With no .dmp files, no dialog is shown.
        if (dmpFileNames.length > 0) {
            String alertText = activity.getString(R.string.acra_text_previous_session_crashed);
            String deleteActionText = activity.getString(R.string.acra_delete_log_files_button);

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(alertText);

            builder.setPositiveButton(mJniInterface.LangStringByName("DebugSendLog"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    sendNativeCrashLogFiles(crashLogDir, dmpFileNames, UserDidAuthorizeType.UserDidAuthorizeSendingReport);
                }
            });

            // Abort keeps the files, so the user is asked again on the next start.
            builder.setNegativeButton(mJniInterface.LangStringByName("Abort"), null);

            builder.setNeutralButton(deleteActionText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    deleteNativeCrashLogFiles(crashLogDir, dmpFileNames);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Attach a native crash report to ACRA (crash logger) and immediately send it to the server.
     * To avoid sending a report twice, the native log is deleted when reading it.
     */
    private void sendNativeCrashLogFiles(final String crashLogDir, String[] dmpFileNames, UserDidAuthorizeType type) {

        if (false == mCrashLogReportingIsEnabled) {
            MyLog.i("Not sending native crash log file, native crash reporting is disabled.");
            return;
        }

        // Each dump goes into custom data under "native_crash_log-" plus the file name, base64
        // encoded, or a failure note if it cannot be read.
        for (String dmpFileName : dmpFileNames) {

            File readFromFile = new File(crashLogDir, dmpFileName);

            if (null == Utils.readFile(readFromFile)) {

                MyLog.w("Failed to read native crash log file " + dmpFileName);

                ACRA.getErrorReporter().putCustomData("native_crash_log-" + dmpFileName, "(failed, unable to read file)");
            } else {
                byte[] encoded = Base64.encode(Utils.readFile(readFromFile), Base64.DEFAULT);
                ACRA.getErrorReporter().putCustomData("native_crash_log-" + dmpFileName, new String(encoded, StandardCharsets.UTF_8));
            }

            // Deleted even when reading failed, so the same dump is not offered again; if deletion
            // fails, it is offered again on the next start.
            if (!readFromFile.delete()) {
                MyLog.w("About to send crash report, but failed to delete log file "
                        + readFromFile.getAbsolutePath()
                        + " from the device. User will be prompted to send again.");
            }
        }

        if (type.equals(UserDidAuthorizeType.UserDidAuthorizeSendingReport)) {
            // The silent path sends without asking; handleException goes through the dialog
            // configured in enableCrashLogReporting.
            ACRA.getErrorReporter().handleSilentException(null);
        } else {
            ACRA.getErrorReporter().handleException(null);
        }
    }

    private void deleteNativeCrashLogFiles(final String crashLogDir, final String[] dmpFileNames) {
        // simply delete all crash log files from device
        for (String dmpFileName : dmpFileNames) {
            File deleteFile = new File(crashLogDir, dmpFileName);
            if (false == deleteFile.delete()) {
                MyLog.w("Failed to delete native crash log file "
                        + deleteFile.getAbsolutePath());
            }
        }
    }

}
