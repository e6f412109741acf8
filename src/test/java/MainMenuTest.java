import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The main menu: Continue only with a passed stage, and New game confirmed over a save. */
class MainMenuTest {
    @Test
    void continueIsListedOnceAStageIsPassedAndNewGameAsksFirst() {
        MainCanvas game = Phone.startToMainMenu(Phone.jad("Enable-Cheats: on"));
        // A fresh start has no passed stage, so Continue is absent.
        assertFalse(Phone.menu(game).contains("Continue"), "no save yet: " + Phone.menu(game));

        // New game with no save starts at once; the cheat key 0 wins stage 1, OK goes on to stage 2
        Phone.select(game, "New game");
        Phone.waitFor("the intro", 10000, () -> 0 == game.curSequence);
        Phone.press(Phone.FIRE);
        Phone.winStageWithCheat(game);
        // Fire leaves the results and goes on to stage 2.
        Phone.press(Phone.FIRE);
        Phone.playUntilControl(game);
        assertEquals(1, game.currentStage);

        // Back to the main menu through the pause menu
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the pause menu", 10000, () -> game.inMenu);
        Phone.select(game, "Main menu");
        Phone.waitFor("the quit menu", 10000, () -> Phone.menu(game).contains("Quit to menu"));
        Phone.select(game, "Quit to menu");
        Phone.waitForMainMenu(game);
        assertEquals("Continue", Phone.menu(game).get(0), "stage 1 passed: " + Phone.menu(game));

        // New game asks first; No keeps the menu and the save
        Phone.select(game, "New game");
        Phone.waitFor("the confirm screen", 10000, () -> 19 == MainCanvas.screenMode);
        // The confirm screen's string ids, in order.
        assertArrayEquals(new int[] {40, 42, 26}, game.sceneArgs);
        // The right soft key is No.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMainMenu(game);
        assertEquals("Continue", Phone.menu(game).get(0));

        // Yes starts the new game's intro
        Phone.select(game, "New game");
        Phone.waitFor("the confirm screen", 10000, () -> 19 == MainCanvas.screenMode);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the intro", 10000, () -> 0 == game.curSequence);
        // Yes drops the save: the level to continue from is back at 0.
        assertEquals(0, game.savedLevel);
    }
}
