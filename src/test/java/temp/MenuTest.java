/*
 * Drives the menu screens by key presses through the GameHarness helpers, then checks the screen
 * number, the scroll window, the preferences and the texts a frame draws. shown() records those
 * texts by painting one frame into a Graphics that only appends each drawString text, so a test
 * can check the order of the texts with startsWith or contains. Every test starts with
 * toMainMenu(). The game object and the static language are shared between tests, so a test that
 * changes the font's string table, best-score slots or the language puts the old values back in a
 * finally block.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens reached from the main menu: about, rules, options, best scores and exit. */
public class MenuTest extends GameHarness {

    /** The texts one frame draws, each followed by '|'. */
    private static String shown() {
        // Declared final so the anonymous Graphics below can append to it; the '|' after each text
        // keeps neighbouring texts apart, so "About|About word1" matches only that sequence.
        final StringBuffer texts = new StringBuffer();
        // Only drawString is overridden, so only the text calls of one paint pass are recorded.
        game.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                texts.append(s).append('|');
            }
        });
        return texts.toString();
    }

    /** A text of many lines: the placeholder texts all fit on one screen. */
    private static String longText(String first) {
        StringBuffer text = new StringBuffer(first);
        // Appends " word1" to " word80" after first, e.g. "About word1 word2 … word80", which is
        // too long for one screen and so forces the text to scroll.
        for (int i = 1; i <= 80; i++)
            text.append(" word").append(i);
        return text.toString();
    }

    private static String text(int id) {
        // Reads entry id of the loaded language's string table; the tests use it to keep the
        // original text before replacing it.
        return game.midlet.font.strings[id];
    }

    @Test
    public void aboutTextScrollsAndStopsAtItsFirstAndLastLine() {
        toMainMenu();
        // The original text 52 is kept so the finally block can restore it for later tests that
        // share this game.
        String about = text(52);
        game.midlet.font.strings[52] = longText("About");
        try {
            // Four DOWNs reach the fifth menu entry, which opens screen 8 showing the replaced
            // text 52.
            press(DOWN, DOWN, DOWN, DOWN, FIRE);
            assertEquals(8, game.screen);
            assertTrue(shown().startsWith("About|About word1"));
            // UP at the start leaves scrollFirst at 1, so the window cannot go above the first
            // line; each DOWN then moves it by one, 1 → 3.
            press(UP);
            assertEquals(1, game.scrollFirst);
            press(DOWN, DOWN);
            assertEquals(3, game.scrollFirst);
            // No drawn text holds "word1 " any more, so the line that began with word1 has
            // scrolled out of view.
            assertFalse(shown().contains("word1 "));
            // Forty DOWNs are more than the lines left; the window stops where scrollLast equals
            // scrollTotal and the last word is drawn.
            for (int i = 0; i < 40; i++)
                press(DOWN);
            assertEquals(game.scrollTotal, game.scrollLast);
            assertTrue(shown().contains("word80|"));
            // SOFT_LEFT leaves the text for screen 5.
            press(SOFT_LEFT);
            assertEquals(5, game.screen);
        } finally {
            game.midlet.font.strings[52] = about;
        }
    }

    @Test
    public void rulesGoThroughTheVariantsScrollAndOpenTheControls() {
        toMainMenu();
        // Text 53 is kept for the finally block, which restores it after it is replaced by a long
        // text.
        String klondike = text(53);
        game.midlet.font.strings[53] = longText("Klondike");
        try {
            // The fourth menu entry opens screen 9, the rules, starting on the variant named
            // Klondike.
            press(DOWN, DOWN, DOWN, FIRE);
            assertEquals(9, game.screen);
            assertTrue(shown().startsWith("Rules|Klondike|Klondike word1"));
            // The first variant's long text scrolls from the start.
            press(DOWN);
            assertEquals(2, game.scrollFirst);
            press(RIGHT);
            assertTrue(shown().contains("|Spider|Spider: build down"));
            assertEquals(1, game.scrollFirst);
            // Two LEFTs go from Spider back to Klondike and then wrap to Pairs.
            press(LEFT, LEFT);
            assertTrue(shown().contains("|Pairs|Pairs: remove two face up cards"));
            // SOFT_RIGHT opens screen 16 with the controls of the variant on display, here Pairs.
            press(SOFT_RIGHT);
            assertEquals(16, game.screen);
            assertTrue(shown().startsWith("Controls|Pairs: arrows move"));
            // SOFT_RIGHT returns to screen 9 with the same variant still chosen.
            press(SOFT_RIGHT);
            assertEquals(9, game.screen);
            assertTrue(shown().contains("|Pairs|"));
            // From the rules, these two soft keys end on screen 5.
            press(SOFT_RIGHT, SOFT_LEFT);
            assertEquals(5, game.screen);
        } finally {
            game.midlet.font.strings[53] = klondike;
        }
    }

    @Test
    public void soundOptionSetsThePreferenceAndStartsOrStopsTheMusic() {
        toMainMenu();
        // The third menu entry opens screen 10; its first line opens screen 4.
        press(DOWN, DOWN, FIRE);
        assertEquals(10, game.screen);
        press(FIRE);
        assertEquals(4, game.screen);
        // The second entry of screen 4 turns sound on and returns to screen 10; game.player is now
        // set.
        press(DOWN, FIRE);
        assertEquals(10, game.screen);
        assertTrue(game.midlet.pref.soundOn);
        assertNotNull(game.player);
        // Opening screen 4 again and taking its first entry turns sound off and sets game.player
        // back to null.
        press(FIRE, FIRE);
        assertFalse(game.midlet.pref.soundOn);
        assertNull(game.player);
        // SOFT_LEFT on screen 4 returns to screen 10 without a choice; a second SOFT_LEFT returns
        // to the menu.
        press(FIRE, SOFT_LEFT);
        assertEquals(10, game.screen);
        press(SOFT_LEFT);
        assertEquals(5, game.screen);
    }

    @Test
    public void languageOptionLoadsTheChosenTextsForEveryScreen() {
        toMainMenu();
        try {
            // On screen 10 the second line opens screen 3, the language list; two DOWNs and FIRE
            // pick its third entry, index 2.
            press(DOWN, DOWN, FIRE, DOWN, FIRE);
            assertEquals(3, game.screen);
            press(DOWN, DOWN, FIRE);
            assertEquals(10, game.screen);
            assertEquals(2, TemplatePrefClass.language);
            // Screen 10 is drawn again with the texts of language 2.
            assertTrue(shown().startsWith("Optionen|Ton|Sprache|"));
            press(SOFT_LEFT);
            // The menu and the screen reached from its fifth entry also use the new texts.
            assertTrue(shown().startsWith("Neues Spiel|"));
            press(DOWN, DOWN, DOWN, DOWN, FIRE);
            assertTrue(shown().startsWith("Info|"));
            // Opening the language list again and leaving it with SOFT_LEFT returns to screen 10
            // and keeps language 2.
            press(SOFT_LEFT, DOWN, DOWN, FIRE, DOWN, FIRE, SOFT_LEFT);
            assertEquals(10, game.screen);
            assertEquals(2, TemplatePrefClass.language);
        } finally {
            // The static language and the font's strings are shared by every test, so both go back
            // to language 0.
            TemplatePrefClass.language = 0;
            game.midlet.font.loadLanguage(0);
        }
    }

    @Test
    public void resetScoresEmptiesEveryTableOnYesAndKeepsThemOnNo() {
        toMainMenu();
        // Slot 0 of table 6 gets a score so the test can see whether it is erased.
        game.midlet.pref.bestScores[6][0] = 88;
        game.midlet.pref.bestTimes[6][0] = "03:10";
        // On screen 10, UP wraps to the last line, which opens screen 15 with the question, No
        // first and Yes second.
        press(DOWN, DOWN, FIRE, UP, FIRE);
        assertEquals(15, game.screen);
        assertTrue(shown().startsWith("Reset scores|Erase all best scores?|No|Yes|"));
        // FIRE on No returns to screen 10 and keeps the table.
        press(FIRE);
        assertEquals(10, game.screen);
        assertEquals(88, game.midlet.pref.bestScores[6][0]);
        // SOFT_LEFT leaves the question without erasing anything.
        press(UP, FIRE, SOFT_LEFT);
        assertEquals(10, game.screen);
        assertEquals(88, game.midlet.pref.bestScores[6][0]);
        // DOWN moves to Yes; the tables are reset to 999 and "00:00", the values an empty slot
        // holds and that the best-scores screen shows as dashes.
        press(UP, FIRE, DOWN, FIRE);
        assertEquals(10, game.screen);
        assertEquals(999, game.midlet.pref.bestScores[6][0]);
        assertEquals("00:00", game.midlet.pref.bestTimes[6][0]);
    }

    @Test
    public void bestScoresShowEachVariantsTableWithDashesForEmptySlots() {
        toMainMenu();
        // Table 7 is the one shown for Pairs; slot 0 gets a score and a time so a filled row can
        // be told from the dashes of an empty one.
        game.midlet.pref.bestScores[7][0] = 42;
        game.midlet.pref.bestTimes[7][0] = "01:30";
        try {
            // The second menu entry opens screen 11, the table of Klondike first: rank, score and
            // time for each slot, with "---" and "--:--" for empty slots.
            press(DOWN, FIRE);
            assertEquals(11, game.screen);
            assertTrue(shown().startsWith("Best scores|Klondike|Rank|Score|Time|1|---|--:--|2|---|--:--|"));
            // LEFT from Klondike wraps to Pairs, whose slot 1 shows 42 and 01:30.
            press(LEFT);
            assertTrue(shown().startsWith("Best scores|Pairs|Rank|Score|Time|1|42|01:30|2|---|--:--|"));
            // RIGHT twice goes Pairs → Klondike → Spider.
            press(RIGHT, RIGHT);
            assertTrue(shown().startsWith("Best scores|Spider|"));
            press(SOFT_LEFT);
            assertEquals(5, game.screen);
        } finally {
            // 999 and "00:00" are the values of an empty slot, so restoring them leaves table 7
            // empty for later tests.
            game.midlet.pref.bestScores[7][0] = 999;
            game.midlet.pref.bestTimes[7][0] = "00:00";
        }
    }

    @Test
    public void exitNoGoesBackToTheMenu() {
        toMainMenu();
        // UP from the first menu entry wraps to the last one, which opens screen 7 with No first
        // and Yes second.
        press(UP, FIRE);
        assertEquals(7, game.screen);
        assertTrue(shown().startsWith("Exit?|No|Yes|"));
        press(FIRE);
        assertEquals(5, game.screen);
        // Two SOFT_LEFT presses on screen 5 leave it there.
        press(SOFT_LEFT, SOFT_LEFT);
        assertEquals(5, game.screen);
    }

    /**
     * Yes ends the MIDlet. MicroEmulator's headless mode (no --quit) then starts its launcher
     * instead of leaving the JVM; the game object stays usable for the other tests.
     */
    @Test
    public void exitYesEndsTheMidletAndItsPreferencesAreThereAfterARestart() {
        toMainMenu();
        // Slot 0 of table 1 gets a score and a time so the test can see whether they are saved.
        game.midlet.pref.bestScores[1][0] = 77;
        game.midlet.pref.bestTimes[1][0] = "02:00";
        try {
            // Opens the options, turns sound on through screen 4, then opens the language list and
            // takes its fourth entry, index 3.
            press(DOWN, DOWN, FIRE, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
            assertEquals(3, TemplatePrefClass.language);
            assertTrue(game.midlet.pref.soundOn);
            // Back to the menu, up to the last entry, then Yes on the exit question.
            press(SOFT_LEFT, UP, FIRE, DOWN, FIRE);
            // After Yes, MicroEmulator's current MIDlet is no longer the game's instance.
            assertNotSame(EXLSolitaire8x1.instance, MIDletBridge.getCurrentMIDlet());
            // The static language is cleared, so the 3 checked below must come from what was saved
            // and read back by the constructor.
            TemplatePrefClass.language = 0;

            // A new TemplatePrefClass reads the preferences saved when the MIDlet ended.
            TemplatePrefClass restarted = new TemplatePrefClass();
            assertEquals(3, TemplatePrefClass.language);
            assertFalse(restarted.firstLaunch);
            assertTrue(restarted.soundOn);
            assertEquals(77, restarted.bestScores[1][0]);
            assertEquals("02:00", restarted.bestTimes[1][0]);
            // Slot 1 was never filled and still holds 999, the empty value.
            assertEquals(999, restarted.bestScores[1][1]);
        } finally {
            // Puts back language 0, sound off and an empty slot, then saves them, so the stored
            // preferences no longer hold this test's values.
            TemplatePrefClass.language = 0;
            game.midlet.font.loadLanguage(0);
            game.midlet.pref.soundOn = false;
            game.midlet.pref.bestScores[1][0] = 999;
            game.midlet.pref.bestTimes[1][0] = "00:00";
            game.midlet.pref.save();
        }
    }
}
