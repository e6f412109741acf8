import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Options from the main menu: the sound switch and the language menu. */
class OptionsTest {
    @Test
    void selectSwitchesTheSoundAndLanguageReturnsToOptions() {
        MainCanvas game = Phone.startToMainMenu(Phone.JAD);
        Phone.select(game, "Options");
        // The game thread builds the menu, so the test waits for it rather than asserting at once.
        Phone.waitFor("the options", 10000, () -> Arrays.asList("Sound: on", "Language", "Back").equals(Phone.menu(game)));
        assertTrue(GameCanvas.isSoundOn());

        // Select on the sound item switches it, and its label follows
        Phone.select(game, "Sound: on");
        Phone.waitFor("the sound off", 10000, () -> Phone.menu(game).contains("Sound: off"));
        assertFalse(GameCanvas.isSoundOn());
        Phone.select(game, "Sound: off");
        Phone.waitFor("the sound on", 10000, () -> Phone.menu(game).contains("Sound: on"));
        assertTrue(GameCanvas.isSoundOn());

        // Language opens the language menu (the game thread waits in it for a choice)
        Phone.select(game, "Language");
        // While it waits for a choice, langStrings is set and langReady is false.
        Phone.waitFor("the language menu", 10000, () -> !game.langReady && null != game.langStrings);
        Phone.press(Phone.FIRE);
        // The choice releases langStrings once langReady is set.
        Phone.waitFor("the language chosen", 10000, () -> game.langReady && null == game.langStrings);
        // ... and the choice comes back to Options, still in the main menu
        Phone.waitFor("the options again", 10000, () -> Arrays.asList("Sound: on", "Language", "Back").equals(Phone.menu(game)));
        // 17 is the main menu's screen mode, the same one waitForMainMenu waits for.
        assertEquals(17, MainCanvas.screenMode);
        assertEquals("English", game.getString(1));
    }
}
