/*
 * Starts the app through its launcher chain against the local stub server, then checks that a
 * first launch ends with the privacy dialog showing.
 */
package cn.vellelor.edu;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.vellelor.edu.paint.ui.PrivacyDialog;
import cn.welrara.stubserver.PaintServer;

/** The README's start command: `mvn -B test -Dtest=AppStartTest` (screens are saved under target/screens). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * A new server for each test, started in setUp and stopped in tearDown, so no state is carried
     * between tests.
     */
    private PaintServer server;

    @Before
    public void setUp() throws Exception {
        server = PaintServer.start(0).useForApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartRestsOnThePrivacyDialog() throws Exception {
        // run starts the launcher activity, follows every activity it starts until none is left,
        // saves a screen of each, and returns the last one.
        Activity rest = new AppStart().run();
        System.out.println("The app rests on " + rest.getClass().getName());
        // The dialog is looked up through Robolectric's record of the latest dialog, because the
        // resting activity does not expose it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both conditions are needed: an earlier dialog of the same type could exist but be
        // dismissed.
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
    }
}
