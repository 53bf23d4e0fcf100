/*
 * Robolectric tests for MainActivity. Each test gets a fresh activity that has been through its
 * start-up lifecycle, then drives menu items, the up arrow, the back button, touches and the
 * WebAppInterface bridge. Most checks read the shadow of the activity's WebView for the last URL
 * loaded and the last haptic feedback. Page actions show up there as javascript: URLs. The bridge
 * test also drains the main looper, because title changes only land after queued UI work runs.
 */
package com.sysavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Point;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * Shadow of activity.webView, read after each action for the last loaded URL and the last
     * haptic feedback.
     */
    private ShadowWebView web;

    @Before
    public void start() {
        // setup() drives the activity through create, start and resume, so the WebView, bridge and
        // action bar exist before any test touches them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.webView);
    }

    /**
     * A page call counts only if the script was sent as a javascript: URL and the view also gave a
     * virtual-key haptic tick.
     */
    private void assertCalls(String script) {
        assertEquals("javascript:" + script, web.getLastLoadedUrl());
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, web.lastHapticFeedbackPerformed());
    }

    @Test
    public void startShowsTheTitledPageWithItsBridge() {
        ActionBar bar = activity.getActionBar();
        assertEquals("SysaVex", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertNotNull(activity.textViewLine);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertSame(activity.webAppInterface, web.getJavascriptInterface("WebAppInterface"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        // The asset URL is the last one loaded, so at start-up nothing runs on the page after the
        // asset loads.
        assertEquals("file:///android_asset/SysaVexJS.html", web.getLastLoadedUrl());
    }

    @Test
    public void menuItemsCallThePage() {
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_home)));
        assertCalls("collapseExpand('mainMenu', 'mainMenu');");
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        assertCalls("collapseExpand('optionForm', 'mainMenu');");
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_help)));
        assertCalls("helpButtonAction();");
    }

    @Test
    public void upArrowStepsBackInThePage() {
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertCalls("prevButtonAction();");
    }

    @Test
    public void backStepsBackOffTheMainMenuAndLeavesOnIt() {
        // Away from the main menu, back runs the page's own back step and keeps the task in front.
        activity.webAppInterface.setCurrentLoc("optionForm");
        activity.onBackPressed();
        assertEquals("javascript:prevButtonAction();", web.getLastLoadedUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Loading about:blank first makes a no-op visible: with no location, back leaves the URL
        // unchanged instead of loading a script.
        activity.webView.loadUrl("about:blank");
        activity.webAppInterface.setCurrentLoc(null);
        activity.onBackPressed();
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Only at the main menu does back move the task behind other apps.
        activity.webAppInterface.setCurrentLoc("mainMenu");
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * Presses at (100, 200) and lifts 50 ms later at the given point, so the lift point alone sets
     * how far the finger moved.
     */
    private void touch(float upX, float upY) {
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, upX, upY, 0));
    }

    @Test
    public void onlyATapTicks() {
        // A lift offset by (6, 8) is a 10-pixel move and gives no tick, while (3, 4) is 5 pixels
        // and does, so the tap limit lies between those distances.
        touch(106, 208);
        assertNotEquals(HapticFeedbackConstants.VIRTUAL_KEY, web.lastHapticFeedbackPerformed());
        touch(103, 204);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, web.lastHapticFeedbackPerformed());
    }

    @Test
    public void bridgeServesThePage() throws InterruptedException {
        // testAndroid is only checked to return without throwing.
        activity.webAppInterface.testAndroid();
        activity.webAppInterface.showToast("Text size saved: large");
        assertEquals("Text size saved: large", ShadowToast.getTextOfLatestToast());
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Width and height must match the default display's size, taken the same way through the
        // window manager.
        assertEquals(size.x, activity.webAppInterface.getWidth());
        assertEquals(size.y, activity.webAppInterface.getHeight());
        // The page calls the bridge on a worker thread; the titles change on the UI thread.
        Thread page = new Thread(() -> activity.webAppInterface.setTitles("Options", "Options line"));
        page.start();
        page.join();
        // Right after the worker thread ends, the title is still empty because setTitles only
        // queued its update.
        assertEquals("", activity.textView.getText().toString());
        // Idling the main looper runs the queued update so both text views get the titles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Options", activity.textView.getText().toString());
        assertEquals("Options line", activity.textViewLine.getText().toString());
        activity.webAppInterface.setCurrentLoc("optionForm");
        // setCurrentLoc writes activity.loc at once, with no looper step, which is what
        // onBackPressed later reads.
        assertEquals("optionForm", activity.loc);
    }
}
