import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Help and About from the main menu, and Back from them. */
class InfoScreensTest {
    /** The text on the info screen, its wrapped lines joined again. */
    static String shownText(MainCanvas game) {
        // Whitespace is squeezed so the line breaks from wrapping do not count.
        return String.join(" ", game.textPages).replaceAll("\\s+", " ").trim();
    }

    @Test
    void helpAndAboutShowTheirTextsAndBackReturns() {
        // A version of its own, so the screen shows the descriptor's value and not a default
        MainCanvas game = Phone.startToMainMenu(Phone.jad("MIDlet-Version: 7.3.9"));

        Phone.select(game, "Help");
        Phone.waitFor("the help screen", 10000, () -> 19 == MainCanvas.screenMode && null != game.textPages);
        // infoTitle is a string id.
        assertEquals("Help", game.getString(game.infoTitle));
        // String 34 is the help text, squeezed the same way before comparing.
        assertEquals(game.getString(34).replaceAll("\\s+", " ").trim(), shownText(game));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMainMenu(game);

        Phone.select(game, "About");
        Phone.waitFor("the about screen", 10000, () -> 19 == MainCanvas.screenMode && null != game.textPages);
        assertEquals("About", game.getString(game.infoTitle));
        // The version comes from the JAD's MIDlet-Version, followed by the rest of the about text.
        assertTrue(shownText(game).startsWith("Version 7.3.9 "), shownText(game));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMainMenu(game);
        assertEquals("New game", Phone.menu(game).get(0));
    }
}
