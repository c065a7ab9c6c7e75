/*
 * Checks the start-up path: a first launch walks screens 1 to 5 and reaches a six-item main menu,
 * and a launch after preferences were saved steps from screen 2 straight to 4.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void firstStartGoesThroughSplashLanguageAndSoundToTheMenu() {
        assertEquals("[1, 2, 3, 4, 5]", startScreens.toString());
        assertEquals(6, game.mainMenuItems.length);
        assertEquals("New game", game.midlet.font.strings[game.mainMenuItems[0]]);
        assertEquals("Exit", game.midlet.font.strings[game.mainMenuItems[5]]);
    }

    @Test
    public void aSecondStartSkipsTheLanguageScreen() {
        // Saving, then building new preferences, reads back a store whose firstLaunch is false, so
        // advanceScreen from screen 2 skips screen 3.
        game.midlet.pref.save();
        TemplatePrefClass restarted = new TemplatePrefClass();
        assertFalse(restarted.firstLaunch);
        EXLSolitaire8x1.instance.pref = restarted;
        game.fromOptions = false;
        game.screen = 2;
        game.advanceScreen();
        assertEquals(4, game.screen);
        toMainMenu();
    }
}
