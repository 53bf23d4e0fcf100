/*
 * Loads the asset file from the source tree into HtmlUnit with a script that defines
 * WebAppInterface placed ahead of the page's own scripts. Every bridge call the page makes is
 * recorded, and each test compares those records and element visibility after running page
 * functions. A shared WebClient lets one test reload the page and check that a saved setting comes
 * back.
 */
package com.sysavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the asset that MainActivity loads, with a script stand-in for its WebAppInterface bridge. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Each bridge method pushes its name plus its second argument, or else its first, and returns
     * 800 so getWidth and getHeight get numbers; for example setCurrentLoc('optionForm') records
     * "setCurrentLoc optionForm".
     */
    private static final String BRIDGE = "<head><script>var calls = [];"
            + " function record(name) { return function (a, b) { calls.push(name + ' ' + (b || a)); return 800; }; }"
            + " var WebAppInterface = { testAndroid: record('testAndroid'), showToast: record('showToast'),"
            + " getWidth: record('getWidth'), getHeight: record('getHeight'),"
            + " setTitles: record('setTitles'), setCurrentLoc: record('setCurrentLoc') };</script>";
    /**
     * One client per test instance, reused by load() so a reload within a test keeps the client's
     * state.
     */
    private final WebClient client = new WebClient();
    private HtmlPage page;

    @Before
    public void load() throws Exception {
        String html = new String(Files.readAllBytes(Paths.get("src/main/assets/SysaVexJS.html")), StandardCharsets.UTF_8);
        MockWebConnection connection = new MockWebConnection();
        // Replacing "<head>" with BRIDGE keeps the tag, because BRIDGE starts with it, and puts
        // the bridge script first. The default response answers any URL, including a reload.
        connection.setDefaultResponse(html.replace("<head>", BRIDGE));
        client.setWebConnection(connection);
        page = client.getPage(new URL("http://localhost/SysaVexJS.html"));
    }

    private String eval(String script) {
        return String.valueOf(page.executeJavaScript(script).getJavaScriptResult());
    }

    /**
     * Clears the record first, so the result holds only this script's calls, joined by "|", such
     * as "setCurrentLoc mainMenu|setTitles Main menu".
     */
    private String run(String script) {
        return eval("calls = []; " + script + "; calls.join('|')");
    }

    private boolean shown(String id) {
        return page.getHtmlElementById(id).isDisplayed();
    }

    @Test
    public void opensAtTheMainMenuAndSettingsShowsTheOptionForm() {
        assertTrue(shown("mainMenu"));
        assertFalse(shown("optionForm"));
        assertEquals("setCurrentLoc optionForm|setTitles Options", run("collapseExpand('optionForm', 'mainMenu')"));
        assertTrue(shown("optionForm"));
        assertFalse(shown("mainMenu"));
    }

    @Test
    public void prevButtonReturnsToTheMainMenu() {
        run("collapseExpand('optionForm', 'mainMenu')");
        assertEquals("setCurrentLoc mainMenu|setTitles Main menu", run("prevButtonAction()"));
        assertTrue(shown("mainMenu"));
        assertFalse(shown("optionForm"));
    }

    @Test
    public void helpToastsTheSectionsHelp() {
        // Help text follows the shown section: the main menu gives one text, the option form
        // another.
        assertTrue(run("helpButtonAction()").startsWith("showToast Options"));
        run("collapseExpand('optionForm', 'mainMenu')");
        assertTrue(run("helpButtonAction()").startsWith("showToast Pick a text size"));
    }

    @Test
    public void savedTextSizeSurvivesAReload() throws Exception {
        String normal = page.getBody().getAttribute("style");
        assertEquals("showToast Text size saved: large",
                run("document.getElementById('textSize').value = 'large'; saveOptions()"));
        String large = page.getBody().getAttribute("style");
        assertNotEquals(normal, large);
        // load() fetches a new page from the same client, so the larger text size must be restored
        // on load rather than left over in the old page.
        load();
        assertEquals(large, page.getBody().getAttribute("style"));
        assertEquals("large", eval("document.getElementById('textSize').value"));
    }
}
