/*
 * Supplies the log files attached to ACRA crash reports, and CrashLogHelper registers this class
 * as the attachment provider. Two logs are looked up in the external storage root and three in the
 * app's private files directory.
 */
package calritec.crashlog;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.acra.attachment.AttachmentUriProvider;
import org.acra.config.CoreConfiguration;

public class AcraAttachmentUriProvider implements AttachmentUriProvider {
    @Override
    public List<Uri> getAttachments(Context context, CoreConfiguration config) {


        File logPathExternal = Environment.getExternalStorageDirectory();
        String logPathInternal = context.getFilesDir().getAbsolutePath();
        File logfileMain = new File(logPathExternal, "calritec_android.log");
        File logfileWidget = new File(logPathInternal, "widget.log");
        File logfileGeofencing = new File(logPathInternal, "geofencing.log");
        File logfileGeofencingService = new File(logPathInternal, "geofencing_service.log");
        File logfileWeb = new File(logPathExternal, "weblog.json");

        // Only files that exist are listed, in fixed order, so the result is empty when no log has
        // been written yet.
        List<Uri> list = new ArrayList<>();

        if (logfileMain.exists()) {
            list.add(Uri.fromFile(logfileMain));
        }
        if (logfileWidget.exists()) {
            list.add(Uri.fromFile(logfileWidget));
        }
        if (logfileGeofencing.exists()) {
            list.add(Uri.fromFile(logfileGeofencing));
        }
        if (logfileGeofencingService.exists()) {
            list.add(Uri.fromFile(logfileGeofencingService));
        }
        if (logfileWeb.exists()) {
            list.add(Uri.fromFile(logfileWeb));
        }

        return list;
    }
}
