import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The pause menu in play: Resume, Restart level (confirmed, or Back) and Main menu (confirmed). */
class PauseMenuTest {
    /**
     * Compared with equals in this order, so any change to the pause items must be made here too.
     */
    static final List<String> PAUSE = Arrays.asList("Resume", "Restart level", "Options", "Help", "Main menu", "Exit");

    /** Opens the pause menu with the left soft key (Menu). */
    static void openPauseMenu(MainCanvas game) {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the pause menu", 10000, () -> game.inMenu && PAUSE.equals(Phone.menu(game)));
    }

    @Test
    void pauseMenuResumesRestartsAndQuitsToTheMainMenu() {
        MainCanvas game = Phone.newGame(Phone.jad("Enable-Cheats: on"));
        // Continue is listed only for a saved stage 1 or 2: win the first stage with the 0 cheat
        Phone.winStageWithCheat(game);
        // Fire on the results goes on to the next stage, which counts as stage 1.
        Phone.press(Phone.FIRE);
        Phone.playUntilControl(game);
        assertEquals(1, game.currentStage);
        // Kept so that after the restart the test can check Max is back where he began.
        int startY = game.playerObj.position[1];

        // Resume: back to play, the clock runs again
        openPauseMenu(game);
        Phone.select(game, "Resume");
        Phone.waitFor("play", 10000, () -> !game.inMenu);
        long clock = MainCanvas.elapsedMs;
        // Resume counts only if the clock moves more than 500 ms past where it stood.
        Phone.waitFor("the clock to run", 10000, () -> MainCanvas.elapsedMs > clock + 500);

        // Restart level asks first; Back returns to the pause menu
        Phone.hold(Phone.DOWN, 3000, () -> game.playerObj.position[1] >= startY + 65536);
        openPauseMenu(game);
        Phone.select(game, "Restart level");
        Phone.waitFor("the restart question", 10000, () -> Arrays.asList("Restart", "Back").equals(Phone.menu(game)));
        // The failure message shows the pages.
        assertTrue(String.join(" ", game.textPages).startsWith("Restart this level?"), "" + game.textPages);
        Phone.select(game, "Back");
        Phone.waitFor("the pause menu again", 10000, () -> PAUSE.equals(Phone.menu(game)));
        // Restart reloads the stage from its loading screen, Max at the start again
        Phone.select(game, "Restart level");
        Phone.waitFor("the restart question", 10000, () -> Arrays.asList("Restart", "Back").equals(Phone.menu(game)));
        Phone.select(game, "Restart");
        // busyDepth stays above 0 while the loading screen is up.
        Phone.waitFor("the loading screen", 20000, () -> game.busyDepth > 0 && !game.inMenu);
        assertEquals(1, game.currentStage);
        Phone.playUntilControl(game);
        assertEquals(startY, game.playerObj.position[1], "Max at the start");

        // Main menu asks first, then lands in the main menu, which offers Continue
        openPauseMenu(game);
        Phone.select(game, "Main menu");
        Phone.waitFor("the quit question", 10000, () -> Arrays.asList("Quit to menu", "Back").equals(Phone.menu(game)));
        assertTrue(String.join(" ", game.textPages).startsWith("Quit to the main menu?"), "" + game.textPages);
        Phone.select(game, "Quit to menu");
        Phone.waitForMainMenu(game);
        // The stage saved by the cheat win puts Continue first.
        assertEquals("Continue", Phone.menu(game).get(0));
    }
}
