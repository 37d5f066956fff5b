/*
 * Checks what MainActivity builds on a normal start: a MainLayout as the content view, whose
 * navigation view shows the SysAP name, and the order of the native initialisation calls in the
 * test log. It also checks the init flags under a tablet-sized landscape configuration. Through a
 * shadow whose context creation returns 0, it checks that a failed UI context shows an error
 * dialog instead of any layout and skips FH_Init.
 */
package calritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import calritec.ui.MainLayout;

import com.eltator.pyramidui.PRLabel;
import com.eltator.pyramidui.PyramidUIJNI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        setUpApp("{\"GeoFencingEnabled\": false}", "{\"name\": \"Home\"}");
    }

    @Test
    public void startInitialisesTheCoreAndShowsItsNavigationView() {
        MainActivity activity = start(null).get();

        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof MainLayout);
        ViewGroup nav = (ViewGroup) ((MainLayout) content).getChildAt(0);
        assertEquals("System Access Point: Home", ((PRLabel) nav.getChildAt(0)).getText());

        String filesDir = app.getFilesDir().getAbsolutePath();
        String log = log();
        // Fragments that must appear in the log in this order; other log lines may lie between
        // them.
        String[] expected = {"FH_InitJNI()", "CfgInit(" + filesDir + ")", "FH_InitLangTable([en], 0x17)",
                "createContext(MainActivity, ", "FH_Init(", ", [en], " + filesDir + ", 3.0.6-179, 0x17)",
                "createNavigationManagerView(", "NetworkChanged(", "AppWillEnterForeground(null)"};
        int at = 0;
        for (String e : expected) {
            // Each search starts after the end of the previous match, so a fragment that appears
            // only earlier in the log fails the assertion.
            int found = log.indexOf(e, at);
            assertTrue(e + " in order in\n" + log, found >= 0);
            at = found + e.length();
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletInitFlagsAddTheTabletBit() {
        start(null);
        // With the tablet qualifiers the init flags end in 0x1f instead of 0x17, so 0x08 is set as
        // well.
        assertTrue(log(), log().contains("FH_Init(") && log().contains("0x1f)"));
    }

    /**
     * Public so that other tests can reuse it; it replaces createContext with a version returning
     * 0, which the activity treats as a failed context.
     */
    @Implements(value = PyramidUIJNI.class, isInAndroidSdk = false)
    public static class NoUIContext {
        @Implementation
        protected static long createContext(Activity activity) {
            return 0;
        }
    }

    @Test
    @Config(shadows = NoUIContext.class)
    public void failingUIContextShowsItsDialogInsteadOfALayout() {
        MainActivity activity = start(null).get();
        assertNull(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Failed create UI context - quitting"));
        assertTrue(!log().contains("FH_Init("));
    }
}
