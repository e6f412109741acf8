/*
 * Starts one game for the whole class and then drives its engine parts straight from the test
 * thread: surface blending and clipping, font-based wrapping, the depth-sorted draw queue, the
 * timed command queue, removal triggers, per-frame input and the IntList those queues are built
 * on. Every test shares the static game, so each one clears the queue or resets the fields it
 * touched, and the trigger test puts triggerData and liveIds back to null. The AfterAll step sets
 * the destroyed flag once all tests are done.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The drawing surface, the font and the int lists the game's queues are built on. */
class EngineTest {
    /**
     * Shared by every test; set once by startPaused before any test runs.
     */
    static MainCanvas game;

    @BeforeAll
    static void startPaused() {
        game = Phone.start();
        // The game thread waits in the language menu; the calls below run on this thread alone.
    }

    @AfterAll
    static void quit() {
        GameCanvas.m_destroyed = true;
    }

    /**
     * A full 176x220 surface in one colour, drawn between attach(null) and detach, used as a blend
     * source.
     */
    static DrawContext filled(int rgb) {
        DrawContext dc = new DrawContext(176, 220);
        dc.attach(null);
        dc.color = rgb;
        dc.fillRect(0, 0, 176, 220);
        dc.detach();
        return dc;
    }

    /**
     * Masks off alpha so results compare as plain 0xRRGGBB.
     */
    static int pixel(DrawContext dc, int x, int y) {
        int[] rgb = new int[1];
        dc.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    void transitionsMixRealPixels() {
        DrawContext red = filled(0xFF0000), blue = filled(0x0000FF), out = new DrawContext(176, 220);
        out.attach(null);
        // The weight is the second image's share out of 255: red 255*(255-128)/255 is 127 (0x7F)
        // and blue 255*128/255 is 128 (0x80), giving 0x7F0080.
        out.blend(red.image, blue.image, 128);
        assertEquals(0x7F0080, pixel(out, 88, 110), "half-way crossfade");
        out.blend(red.image, 0, 255);
        assertEquals(0x000000, pixel(out, 10, 10), "faded out to black");
        out.blend(red.image, 0xFFFFFF, 0);
        assertEquals(0xFF0000, pixel(out, 10, 10), "fade start is the old frame");
        // blendSub runs the other way round: 255 gives the old frame and 0 the new one.
        out.blendSub(red.image, blue.image, 255);
        assertEquals(0xFF0000, pixel(out, 10, 10), "mode 5 starts at the old frame");
        out.blendSub(red.image, blue.image, 0);
        assertEquals(0x0000FF, pixel(out, 10, 10), "mode 5 ends at the new frame");
    }

    @Test
    void clipIsSavedAndRestoredAcrossTranslate() {
        DrawContext dc = new DrawContext(176, 220);
        dc.attach(null);
        dc.setClip(10, 20, 100, 50);
        int[] saved = new int[5];
        GameCanvas.saveClip(dc, saved);
        // saveClip stores left, top, right and bottom, so 10+100 is 110 and 20+50 is 70; the fifth
        // slot is not checked.
        assertArrayEquals(new int[]{10, 20, 110, 70}, new int[]{saved[0], saved[1], saved[2], saved[3]});
        // An object's bounds narrow the clip; clipRect cannot widen it again
        GameCanvas.intersectClip(dc, new int[]{50, 0, 200, 60});
        // The bounds are also left, top, right, bottom: x 50..200 cut to 10..110 gives width 60,
        // and y 0..60 cut to 20..70 gives height 40.
        assertEquals(50, dc.getClipX());
        assertEquals(60, dc.clipWidth);
        assertEquals(40, dc.clipHeight);
        dc.translate(5, 7);
        // After translate(5, 7) the clip's left edge of 50 reads as 50-5.
        assertEquals(45, dc.getClipX(), "clip values are in translated coordinates");
        dc.translate(-5, -7);
        GameCanvas.restoreClip(dc, saved);
        assertEquals(10, dc.getClipX());
        assertEquals(20, dc.getClipY());
        assertEquals(100, dc.clipWidth);
        assertEquals(50, dc.clipHeight);
        // Drawing stays inside the clip
        dc.color = 0x00FF00;
        dc.fillRect(0, 0, 176, 220);
        assertEquals(0x00FF00, pixel(dc, 10, 20));
        // A new DrawContext starts white, and the fill covers only x 10..109, so x 9 keeps the
        // white.
        assertEquals(0xFFFFFF, pixel(dc, 9, 20), "outside the clip the new image stays white");
    }

    @Test
    void textWrapsByTheFontsRealWidths() {
        Font font = GameCanvas.getFont(0);
        assertTrue(font.height > 0);
        String text = "one two three four five six";
        // The limit is exactly the width of the first three words, so they must fit on the first
        // line and "four" must not.
        int width = font.stringWidth("one two three");
        Vector lines = GameCanvas.wrapText(text, 0, width);
        assertEquals("one two three", lines.elementAt(0));
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(font.stringWidth((String) lines.elementAt(i)) <= width, "line " + i + " fits");
        }
        // Joining with single spaces gives back the text, so wrapping breaks only at spaces and
        // drops just those spaces.
        assertEquals(text, String.join(" ", (Vector<String>) (Vector) lines));
        assertTrue(font.charWidth('W') > 0);
    }

    @Test
    void drawQueueStaysSortedByDepthWithTiesInCallOrder() {
        DrawContext dc = new DrawContext(176, 220);
        dc.attach(null);
        game.drawQueue.clear();
        game.drawingFront = true;
        game.drawingOverlay = true;
        // Images 100..103 get these depths; sorting ascending gives 101 and 103 at 10 (in call
        // order), then 102 at 20 and 100 at 30.
        int[] depths = {30, 10, 20, 10};
        for (int i = 0; i < depths.length; i++) {
            game.queueDraw(dc, 100 + i, 0, 0, depths[i]);
        }
        int[] images = new int[4];
        for (int i = 0; i < 4; i++) {
            // Each entry takes 8 ints with the image id first, so four entries make a size of 32.
            images[i] = game.drawQueue.data[i * 8];
        }
        assertArrayEquals(new int[]{101, 103, 102, 100}, images);
        assertEquals(32, game.drawQueue.size);
        game.drawQueue.clear();
    }

    @Test
    void commandQueueKeepsOrderWhenHandledEntriesAreRemoved() {
        game.clearCommands();
        // Commands for objects that no longer exist count as handled once their delay is over
        game.pushCommand(100, 5000, 7, 1, 0);
        game.pushCommand(0, 5001, 7, 2, 0);
        game.pushCommand(50, 5002, 7, 3, 0);
        game.pushCommand(0, 5003, 7, 4, 0);
        // Entries take 5 ints, delay first and id second; the two with delay 0 are handled and
        // removed, 100 drops to 90 and 50 to 40, leaving two entries (10 ints) in push order.
        game.runCommands(10);
        assertEquals(10, game.commandQueue.size);
        assertEquals(5000, game.commandQueue.data[1]);
        assertEquals(90, game.commandQueue.data[0]);
        assertEquals(5002, game.commandQueue.data[6]);
        assertEquals(40, game.commandQueue.data[5]);
        game.clearCommands();
    }

    @Test
    void aJoinCommandWithNothingToJoinIsDropped() {
        game.clearCommands();
        // Command 7 for a level record that makes no object (no stage is loaded) and a gone partner
        game.pushCommand(0, -1, 7, 3, 5000);
        game.runCommands(10);
        // Nothing is joined, so the command is removed rather than kept waiting.
        assertEquals(0, game.commandQueue.size);
    }

    @Test
    void aRemovalTriggerFiresOnceEveryListedIdIsGone() throws ReflectiveOperationException {
        // Kind 3, armed, no commands, waiting for ids 4 and 9
        IntList trigger = new IntList();
        for (int value : new int[]{3, 0, 0, 0, 2, 4, 9}) {
            trigger.add(value);
        }
        // triggerData is private, so reflection puts the hand-built record in place as trigger 0.
        Field table = MainCanvas.class.getDeclaredField("triggerData");
        table.setAccessible(true);
        table.set(game, trigger);
        game.liveIds = new IntList();
        game.liveIds.add(4);
        game.liveIds.add(9);
        assertFalse(game.checkTrigger(0), "both still there");
        game.liveIds.remove(4);
        assertFalse(game.checkTrigger(0), "one still there");
        game.liveIds.remove(9);
        assertTrue(game.checkTrigger(0), "the set is gone");
        table.set(game, null);
        game.liveIds = null;
    }

    @Test
    void aPressIsSeenOnceInTheFrameAfterIt() {
        // The game thread has not started yet, so this thread steps the input frames. Left is
        // a key the language menu ignores.
        game.keyPressed(Phone.LEFT);
        // keyPressed only records the key; a press is reported after clearInputFrame closes the
        // frame, and here action 2 is the one Left maps to.
        assertFalse(game.isActionPressed(2), "not before the frame ends");
        game.clearInputFrame();
        assertTrue(game.isActionPressed(2));
        assertTrue(game.isKeyPressed(Phone.LEFT));
        assertTrue(game.isKeyHeld(Phone.LEFT), "still held");
        // A second frame end clears the press, while the key stays held until keyReleased.
        game.clearInputFrame();
        assertFalse(game.isActionPressed(2), "seen once");
        game.keyReleased(Phone.LEFT);
        assertFalse(game.isKeyHeld(Phone.LEFT));
        game.keyPressed(Phone.LEFT);
        // clearKeys drops a press that has not yet reached a frame end.
        game.clearKeys();
        game.clearInputFrame();
        assertFalse(game.isKeyPressed(Phone.LEFT), "clearKeys consumes the press");
    }

    @Test
    void intListRemovesByValueAndKeepsEntriesUnique() {
        IntList list = new IntList();
        for (int i = 0; i < 40; i++) {
            // Each of 0..19 is added twice, but addUnique keeps one copy, so size is 20.
            list.addUnique(i % 20);
        }
        assertEquals(20, list.size);
        assertTrue(list.remove(5));
        assertEquals(false, list.remove(5));
        assertEquals(-1, list.indexOf(5));
        // With 5 gone, 6 moves down into index 5.
        assertEquals(5, list.indexOf(6));
        // Arguments are count then index: two slots open at the front (size 21), then
        // removeSlots(3, 1) takes out 78, 0 and 1, leaving 77, 2, ... with size 18.
        list.insertSlots(2, 0);
        list.data[0] = 77;
        list.data[1] = 78;
        list.removeSlots(3, 1);
        assertEquals(77, list.data[0]);
        assertEquals(2, list.data[1]);
        // grow adds 4 slots to size, so 18 becomes 22.
        list.grow(4);
        assertEquals(22, list.size);
    }
}
