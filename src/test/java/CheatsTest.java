import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** With Enable-Cheats on: 0 wins the stage, * makes Max take no damage and * again lets it through. */
class CheatsTest {
    static MainCanvas game;

    /** Whether an enemy has bitten since the last re-arm (applyEnemyContact marks it with flag 8). */
    static boolean anEnemyBit() {
        for (Object o : game.objects) {
            GameObject obj = (GameObject) o;
            // Dead enemies are skipped, so only a bite from a live enemy counts.
            if (obj.unitType.isEnemy() && obj.health > 0 && 0 != (obj.flags & 8)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void zeroWinsTheStageAndStarTogglesNoDamage() {
        game = Phone.newGame(Phone.jad("Enable-Cheats: on"));
        // 0 in the first stage: the results screen; OK goes on to the backyard, where enemies are
        Phone.winStageWithCheat(game);
        Phone.press(Phone.FIRE);
        Phone.playUntilControl(game);
        assertEquals(1, game.currentStage);

        Phone.press('*');
        assertEquals(1, game.playerObj.flags & 1, "no damage is on");
        // Next to the thorn bush (the dog comes too): enemies bite, Max's health stays full
        Phone.hold(Phone.DOWN, 5000, () -> game.playerObj.position[1] >= 8 * 65536 + 16384);
        Phone.hold(Phone.RIGHT, 5000, () -> game.playerObj.position[0] >= 4 * 65536 + 32768);
        Phone.waitFor("a bite", 15000, () -> anEnemyBit());
        // Enemies are re-armed every 3 s of game time and bite again at once while next to Max
        long firstBite = MainCanvas.elapsedMs;
        // Game time, not wall time: the wait outlasts one 3 s re-arm with 0.5 s to spare.
        Phone.waitFor("3.5 s of game time", 20000, () -> MainCanvas.elapsedMs > firstBite + 3500);
        Phone.waitFor("bitten again", 10000, () -> anEnemyBit());
        // Health 100 is full, and it still holds after two bites.
        assertEquals(100, game.playerObj.health, "no damage taken");

        // * again: the next bite hurts
        Phone.press('*');
        assertEquals(0, game.playerObj.flags & 1, "no damage is off");
        Phone.waitFor("damage", 15000, () -> game.playerObj.health < 100);
    }
}
