import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** More games: the static text with no MoreGames_Impl, the web page with wap and an address. */
class MoreGamesTest {
    /**
     * Whether MicroEmulator has let the MIDlet go: notifyDestroyed removes its context last (what
     * becomes current after it, the launcher or nothing, varies from run to run).
     */
    static boolean ended(MIDlet midlet) {
        // A null context means notifyDestroyed has run to its end.
        return null == MIDletBridge.getMIDletContext(midlet);
    }

    @Test
    void moreGamesShowsTheStaticTextOrOpensTheWebPage() throws Exception {
        // No MoreGames_Impl: the item shows string 39, and Back returns to the main menu
        MainCanvas game = Phone.startToMainMenu();
        Phone.select(game, "More games");
        Phone.waitFor("the more games screen", 10000, () -> 19 == MainCanvas.screenMode && null != game.textPages);
        // 30 is the More games item's string id and 39 the text it shows.
        assertArrayEquals(new int[] {30, 39}, game.sceneArgs);
        assertEquals(game.getString(39), String.join(" ", game.textPages));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMainMenu(game);
        // The phone ends this start before the next one
        MIDlet first = Phone.midlet();
        // The next start needs this one gone first, or both would share one phone.
        MIDletBridge.getMIDletAccess(first).destroyApp(true);
        Phone.waitFor("the MIDlet ended", 20000, () -> ended(first));

        // wap: Yes on the confirm screen asks the phone to open the address, and the MIDlet ends.
        // Headless MicroEmulator answers a platform request with a message naming the address.
        List<String> requests = new Vector<>();
        // The listener may be called from MicroEmulator's own threads, hence the synchronized
        // Vector.
        Message.addListener((level, title, text, error) -> requests.add(text));
        // Fresh classes are needed because the first start left GameCanvas.m_destroyed set.
        Phone.Fresh wap = new Phone.Fresh(Phone.jad("MoreGames_Impl: wap", "MoreGames_WAP_URI: http://localhost/games"));
        wap.toMainMenu();
        // More games is the sixth item (no Continue without a save)
        assertEquals(30, wap.menu()[5]);
        // Five presses move the cursor from item 0 to item 5.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(5, wap.get("menuIndex"));
        Phone.press(Phone.FIRE);
        // get returns null until the field can be read, so equals is used rather than unboxing.
        Phone.waitFor("the confirm screen", 10000, () -> Integer.valueOf(19).equals(wap.get("screenMode")));
        assertArrayEquals(new int[] {30, 46, 30}, (int[]) wap.get("sceneArgs"));
        MIDlet midlet = Phone.midlet();
        Phone.press(Phone.LEFT_SOFT);
        // The message ends with the address, after a space.
        Phone.waitFor("the platform request", 10000, () -> requests.stream().anyMatch(m -> m.endsWith(" http://localhost/games")));
        Phone.waitFor("the MIDlet ended", 20000, () -> ended(midlet));
        // m_destroyed is read through the fresh start's own class, since the test's GameCanvas is
        // a different class.
        assertTrue((Boolean) wap.canvas.getSuperclass().getField("m_destroyed").get(null), "the game has quit");
    }
}
