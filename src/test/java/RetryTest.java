import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Losing lives in "The Backyard" (stage 1), which holds the tree, an object with a bounds box: the
 * retry prompt reloads the stage with one life fewer, and the last life lost ends in game over.
 */
class RetryTest {
    /**
     * Static so that loseALife and its lambdas can reach the game.
     */
    static MainCanvas game;

    /** Walks Max to the thorn bush and stands there until the bush and the dog have bitten him to death. */
    static void loseALife() {
        Phone.playUntilControl(game);
        assertEquals(1, game.currentStage);
        // 8.3 blocks is 8.3 × 65536 ≈ 543949 units. The null check ends the hold if Max dies on
        // the way.
        Phone.hold(Phone.DOWN, 4000, () -> null == game.playerObj || game.playerObj.position[1] >= 8.3 * 65536);
        Phone.hold(Phone.RIGHT, 3000, () -> null == game.playerObj || game.playerObj.position[0] >= 4.4 * 65536);
        Phone.waitFor("Max to lose all his health", 90000, () -> null == game.playerObj);
    }

    @Test
    void aLostLifeReloadsTheStageAndTheLastOneEndsTheGame() {
        game = Phone.newGame(Phone.jad("Enable-Cheats: on"));
        // The cheat key 0 wins the first stage; OK on its results goes on to the second
        Phone.winStageWithCheat(game);
        // Left soft on the results goes on to the second stage.
        Phone.press(Phone.LEFT_SOFT);

        // Two lives are left after the first stage. Each loss in this loop gets the retry prompt,
        // and the prompt shows the count.
        for (int lives = 2; lives > 0; lives--) {
            loseALife();
            // Screen id 2 is the retry prompt.
            Phone.waitFor("the retry prompt", 10000, () -> 2 == game.topScreenId());
            assertEquals(lives, game.levelsLeft);
            Phone.press(Phone.LEFT_SOFT);
            // The stage loads again from its loading screen: the game still runs
            Phone.waitFor("the stage's loading screen", 10000, () -> game.busyDepth > 0 && 39 == game.mode);
            assertEquals(1, game.currentStage);
            Phone.playUntilControl(game);
            assertEquals(lives, game.levelsLeft, "the reloaded stage keeps the lives left");
            assertEquals(100, game.playerObj.health, "Max starts the stage again with full health");
        }

        // The last life: no prompt, the game-over screen, then OK leads to the main menu
        loseALife();
        Phone.waitFor("the game-over screen", 10000, () -> 18 == MainCanvas.screenMode && game.gameOverShown);
        assertEquals(0, game.levelsLeft);
        // -1 means no screen is on top.
        assertEquals(-1, game.topScreenId());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMainMenu(game);
        assertEquals("New game", Phone.menu(game).get(0), "no stage passed and lost lives: nothing to continue");
    }
}
