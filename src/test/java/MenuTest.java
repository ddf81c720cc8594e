/*
 * Drives the URL menu end to end. Each test starts the MIDlet with a JAD through Phone, presses
 * keys as a user would, and checks UrlMenuScreen's static fields or the URLs the MIDlet passed to
 * platformRequest. GameCanvas.keyPressed maps -6 and -7 itself and the other negative codes
 * through getGameAction, while digits go in as their characters. Phone.key returns only once a key
 * has been taken and a frame drawn, so a field can be read right after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The URL menu's jobs, from the MIDlet's start and the keys a user presses. */
public class MenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    static Object menu(String field) throws Exception {
        return Phone.get("UrlMenuScreen", field);
    }

    static int[] listed() throws Exception {
        // visibleItems is longer than the list; only its first itemCount entries are live, so the
        // copy keeps just the listed item ids.
        return Arrays.copyOf((int[]) menu("visibleItems"), (Integer) menu("itemCount"));
    }

    static void ends(String... urls) throws Exception {
        // Waits for the MIDlet to end, then checks that exactly these URLs were opened, in this
        // order.
        Phone.until(() -> !Phone.running());
        assertEquals(Arrays.asList(urls), Phone.requests);
    }

    @Test
    public void startShowsTheFirstItemAndConfirmOpensItsUrl() throws Exception {
        Phone.menu("GloftDRVR.jad");
        assertEquals(0, menu("currentItemId"));
        // -6 is the left soft key, which GameCanvas maps to the same code as FIRE.
        Phone.key(-6);
        ends("http://localhost/game1");
    }

    @Test
    public void leftAndRightWrapAndStepOverItem8() throws Exception {
        Phone.menu("GloftDRVR.jad");
        Phone.key(RIGHT);
        assertEquals(1, menu("currentItemId"));
        Phone.key(LEFT);
        assertEquals(0, menu("currentItemId"));
        // Left from item 0 wraps to 7, and right from 7 goes back to 0, so stepping never lands on
        // item 8.
        Phone.key(LEFT);
        assertEquals(7, menu("currentItemId"));
        Phone.key(RIGHT);
        assertEquals(0, menu("currentItemId"));
    }

    @Test
    public void propertiesDecideTheItemsAndConfirmWithoutUrlStays() throws Exception {
        Phone.menu("src/test/resources/listing.jad");
        assertArrayEquals(new int[] {0, 1, 4}, listed());
        // Neither confirm opens a URL here, so the menu keeps running with nothing requested.
        Phone.keys(FIRE, RIGHT, FIRE);
        assertEquals(1, menu("currentItemId"));
        assertTrue(Phone.running());
        assertTrue(Phone.requests.isEmpty());
    }

    @Test
    public void optionGroupMovesWithinUsableValuesAndOpensTheSelectedOne() throws Exception {
        Phone.menu("src/test/resources/options.jad");
        assertArrayEquals(new int[] {3, 7, 8}, listed());
        assertEquals("sms:1234", ((String[]) menu("itemUrls"))[7]);
        // The selection stays within the usable values: three downs end on 2, and three ups then a
        // down end on 1.
        Phone.keys(DOWN, DOWN, DOWN);
        assertEquals(2, menu("selectedOption"));
        Phone.keys(UP, UP, UP, DOWN);
        assertEquals(1, menu("selectedOption"));
        Phone.key(FIRE);
        ends("http://localhost/c");
    }

    @Test
    public void tellAFriendTypesANumberAndSendsItAsLetters() throws Exception {
        Phone.menu("GloftDRVR.jad");
        // Confirming on item 7 is what moves to item 8.
        Phone.keys(LEFT, FIRE);
        assertEquals(8, menu("currentItemId"));
        Phone.key(FIRE);
        assertEquals(22, menu("boxLabel"));
        // Twenty presses of 9 followed by LEFT leave 18 nines in inputText.
        for (int i = 0; i < 20; i++) {
            Phone.key('9');
        }
        Phone.key(LEFT);
        assertEquals("999999999999999999", menu("inputText"));
        // BACK leaves the box and returns to item 7.
        Phone.key(BACK);
        assertEquals(7, menu("currentItemId"));
        // The typed digits 305 reach the URL as the SMSF value DAF.
        Phone.keys(FIRE, '3', '0', '5', FIRE);
        ends("http://localhost/recommend?id=1&GIFT=yes&SMSF=DAF");
    }

    @Test
    public void orangeModeListsItem6WithTheOperatorUrl() throws Exception {
        Phone.menu("src/test/resources/orange.jad");
        // orange.jad's properties add item 6 to the list.
        assertArrayEquals(new int[] {0, 1, 2, 6}, listed());
        Phone.key(LEFT);
        // The blinking box is laid out again when drawn: lifted 62 pixels above the usual 2.
        Thread.sleep(1100);
        assertEquals(66, (Integer) menu("boxY") + (Integer) menu("boxHeight"));
        Phone.key(FIRE);
        ends("http://localhost/op");
    }

    @Test
    public void backReleasesTheMenuAndEndsWithoutUrl() throws Exception {
        Phone.menu("GloftDRVR.jad");
        Phone.key(BACK);
        // Back ends the MIDlet with no URL, and the release empties bank 7 and the icons.
        ends();
        assertNull(((Object[]) Phone.get("SoundArchive", "banks"))[7]);
        assertNull(menu("icons"));
    }

    @Test
    public void resumeShowsTheSameCanvasAgain() throws Exception {
        Phone.menu("GloftDRVR.jad");
        Phone.key(RIGHT);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another screen and then calling startApp again acts as a pause and resume.
        display.setCurrent(new Form("other"));
        Phone.until(() -> display.getCurrent() instanceof Form);
        MIDletBridge.getMIDletAccess().startApp();
        // The same canvas object must come back, still on item 1.
        Phone.until(() -> display.getCurrent() == Phone.get("GloftDRVR", "canvas"));
        assertEquals(1, menu("currentItemId"));
    }

    @Test
    public void menuWithoutItemsEndsAtOnce() throws Exception {
        // Uses start rather than menu, because the MIDlet ends at once here.
        Phone.start("src/test/resources/empty.jad");
        ends();
        assertFalse((Boolean) menu("menuActive"));
    }
}
