import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Clearing the high scores asks first: No keeps the list, Yes empties it. */
class HighScoresClearTest {
    @Test
    void clearAsksThenEmptiesTheList() {
        MainCanvas game = Phone.startToMainMenu(Phone.jad("Enable-Cheats: on"));
        // A score to clear: the game won, the ending and rank skipped, the name "A" entered
        EndOfGameTest.winAllStages(game);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the ending", 20000, () -> 1 == game.curSequence);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the rank screen", 20000, () -> game.gameOverShown && -1 == game.curSequence);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("name entry", 20000, () -> 20 == MainCanvas.screenMode && 20 == game.mode);
        // A single press of 2 gives A.
        Phone.press(50);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the high scores", 20000, () -> 21 == MainCanvas.screenMode && 21 == game.mode);
        assertArrayEquals(new String[]{"A"}, game.savedNames);

        // Clear asks to confirm; No goes back to the list as it was
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the confirm screen", 10000, () -> 19 == MainCanvas.screenMode && 19 == game.mode);
        // String id 45, the question shown, is carried in sceneArgs[1].
        assertEquals(45, game.sceneArgs[1], "Clear all high scores?");
        // On the confirm screen the right soft key is No.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the high scores again", 10000, () -> 21 == MainCanvas.screenMode && 21 == game.mode);
        assertArrayEquals(new String[]{"A"}, game.savedNames);

        // Yes empties the list
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the confirm screen", 10000, () -> 19 == MainCanvas.screenMode && 19 == game.mode);
        // The left soft key is Yes.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the emptied high scores", 10000, () -> 21 == MainCanvas.screenMode && 21 == game.mode);
        assertEquals(0, game.savedNames.length);
        // The names and their score rows are emptied together.
        assertEquals(0, game.savedLevels.length);
    }
}
