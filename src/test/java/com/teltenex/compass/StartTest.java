/*
 * Robolectric tests of how the app starts: the splash screen's first-run dialog and its three
 * answers, the main screen's tabs and pages, the first permission request, guest mode's privacy
 * dialog and the back key. Each test builds its activities through Robolectric and reads results
 * back from three places: the stored preferences through prefs(), the latest dialog Robolectric
 * recorded, and the intents the activities started. The splash tests answer the dialog, then check
 * what is stored and whether MainActivity is started. The main-screen tests click tabs and buttons
 * and compare the checked tab with the ViewPager's page. The guest-mode test needs visitor mode
 * stored before MainActivity starts, and the back-key test swaps the JVM's security manager so the
 * app's exit can be caught.
 */
package com.teltenex.compass;

import static com.teltenex.compass.AppRun.nextStarted;
import static com.teltenex.compass.AppRun.prefs;
import static com.teltenex.compass.AppRun.startMain;
import static com.teltenex.compass.AppRun.tick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    /**
     * Builds SplashActivity through its start-up lifecycle and hands it back through splash[0], so
     * the caller gets both the activity and the dialog; the dialog is whichever one Robolectric
     * recorded last, which these tests take to be the splash screen's.
     */
    private static Dialog launch(SplashActivity[] splash) {
        splash[0] = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Tab ids in the order of the ViewPager's pages as the tests assert them: compass is page 0,
     * map page 1, level page 2.
     */
    private static final int[] TABS = {R.id.compass_tab, R.id.map_tab, R.id.level_tab, R.id.setting_tab};

    /** The one tab that is marked; fails when none or several are. */
    private static int markedTab(MainActivity main) {
        // Holds the id of the checked tab found so far; 0 stands for none, which works because
        // generated resource ids are never 0.
        int marked = 0;
        for (int id : TABS) {
            if (((RadioButton) main.findViewById(id)).isChecked()) {
                // A second checked tab fails here, since marked was already set by the first.
                assertEquals(0, marked);
                marked = id;
            }
        }
        assertTrue(marked != 0);
        return marked;
    }

    @Test
    public void launcherAnswersGuestDialogAndOpensCompassPage() {
        SplashActivity[] splash = new SplashActivity[1];
        Dialog dialog = launch(splash);
        assertTrue(dialog.isShowing());
        // The full-function answer: the splash screen finishes, visitor mode stays off and
        // MainActivity is the next activity started.
        dialog.findViewById(R.id.tv_open_all_function).performClick();
        assertTrue(splash[0].isFinishing());
        assertFalse(prefs().isVisitorMode());
        Intent next = nextStarted(splash[0]);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = AppRun.launchMain(next).get();
        for (int id : TABS) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // On arrival the compass tab is the one checked and the pager is on page 0, whose
        // direction text is on screen.
        assertEquals(R.id.compass_tab, markedTab(main));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        assertTrue(main.findViewById(R.id.direction_text).isShown());
        main.findViewById(R.id.level_tab).performClick();
        assertEquals(R.id.level_tab, markedTab(main));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void guestModeOpensMainAndLaterStartsSkipTheDialog() {
        SplashActivity[] splash = new SplashActivity[1];
        launch(splash).findViewById(R.id.tv_guest_mode).performClick();
        assertTrue(prefs().isVisitorMode());
        assertEquals(MainActivity.class.getName(), nextStarted(splash[0]).getComponent().getClassName());

        // A second splash screen, built while the stored choice remains, finishes at once and
        // starts MainActivity with no dialog answered.
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(later.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(later).getComponent().getClassName());
    }

    @Test
    public void closeLeavesWithoutAnswering() {
        SplashActivity[] splash = new SplashActivity[1];
        // Closing finishes the splash screen without starting any activity, and the agreement flag
        // stays set, so the dialog is still due next time.
        launch(splash).findViewById(R.id.tv_close).performClick();
        assertTrue(splash[0].isFinishing());
        assertNull(nextStarted(splash[0]));
        assertTrue(prefs().isShowAgreement());
    }

    @Test
    public void firstStartAsksForThePermissionsOfTheFlags() {
        MainActivity main = startMain();
        // assertArrayEquals compares element by element, so the request must hold exactly these
        // two permissions in this order.
        tick(300);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void guestModeGuardsTabsAndControlsUntilConsent() {
        prefs().setVisitorMode(true);
        MainActivity main = startMain();
        // In guest mode the map tab does not switch: the pager stays on page 0, the compass tab
        // stays checked and a privacy dialog opens instead.
        main.findViewById(R.id.map_tab).performClick();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        assertEquals(R.id.compass_tab, markedTab(main));
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.findViewById(R.id.tv_cancel).performClick();

        main.findViewById(R.id.lock_btn).performClick();
        assertEquals("锁定", ((TextView) main.findViewById(R.id.lock_text)).getText().toString());
        privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());

        TextView content = privacy.findViewById(R.id.content);
        // The dialog's text carries its links as ClickableSpans; the test expects the first to
        // open the privacy page and the second the user agreement, each through WebViewActivity
        // with the address in the KEY_URL extra.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        links[0].onClick(content);
        // Each getNextStartedActivity call removes the intent it returns, so the second link's
        // intent is read fresh below.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://www.compassapp.example/appchanneldata/compass_privacy?source=baidu&aidx=14_",
                page.getStringExtra("KEY_URL"));
        links[1].onClick(content);
        assertEquals("http://www.compassapp.example/compass/userAgreement.html",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("KEY_URL"));

        // Confirming clears visitor mode, after which the map tab works: page 1, with the map tab
        // checked.
        privacy.findViewById(R.id.tv_confirm).performClick();
        assertFalse(prefs().isVisitorMode());
        main.findViewById(R.id.map_tab).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        assertEquals(R.id.map_tab, markedTab(main));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity main = startMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first press only shows the toast; the activity keeps running.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        tick(1500);
        // The app leaves through System.exit, which would end the test JVM; this manager's
        // checkExit turns the exit into a SecurityException carrying the status, and its empty
        // checkPermission lets every other check pass, including setting the manager back in
        // finally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored even when an assertion fails, so later tests run under the previous
            // manager.
            System.setSecurityManager(previous);
        }
        // finish() ran before the exit call, since the thrown exception stopped the method at the
        // exit.
        assertTrue(main.isFinishing());
    }
}
