// Stand-in for libfreeathome's native event queue: Robolectric runs this in place of
// LibfreeathomeJNI.EmitNextEvent and records the call in the core log.
package standin;

import de.evmevan.calritec.LibfreeathomeJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LibfreeathomeJNI.class, isInAndroidSdk = false)
public class LibfreeathomeCore {
    @Implementation
    protected static void EmitNextEvent(long queue) {
        Core.log("EmitNextEvent", queue, Thread.currentThread() == android.os.Looper.getMainLooper().getThread() ? "main" : "other");
    }
}
