/*
 * Checks two loaders against bytes built in the test: an object definition read from a stream, and
 * a three-cell stage map that SpriteLayer loads as file 0 of GameCanvas.files. The definition test
 * writes every field in read order and checks each one comes back, including that flags and status
 * bits stay apart. The map tests switch walls by tile, group and layer and probe isBlocked with
 * circles, first against bounding squares and then in collision mode 1 against true circles.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Object definitions as /bin.all holds them, and the stage map's walls. */
class MapAndDefinitionTest {
    /**
     * Phone.start runs the MIDlet until MainCanvas.instance exists, which layer.load needs because
     * it stores minWallThickness there.
     */
    @BeforeAll
    static void startPhone() {
        Phone.start();
    }

    /**
     * Setting m_destroyed marks the game as quit so its loop ends, and clearing files drops the
     * test map.
     */
    @AfterAll
    static void quit() {
        GameCanvas.files = null;
        GameCanvas.m_destroyed = true;
    }

    @Test
    void definitionIsReadBackWithEveryField() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(41);          // typeId
        out.writeInt(0x12);        // flags
        out.writeInt(8);           // drawFlags
        out.writeInt(0x200);       // statusBits
        out.writeInt(0x30);        // initialFlags
        out.writeShort(120);       // maxHealth
        out.writeByte(3);          // defaultSide
        out.writeInt(90000);       // speed
        out.writeInt(1 << 14);     // abilities
        // The count of state animations; each entry is three ints, so entry 1 reads back as {2, 5,
        // 400}.
        out.writeShort(2);
        out.writeInt(1); out.writeInt(4); out.writeInt(600);
        out.writeInt(2); out.writeInt(5); out.writeInt(400);
        out.writeBoolean(true);    // canSlide
        out.writeInt(1);           // shapeType
        out.writeInt(40960);       // radius
        out.writeInt(20480);       // halfHeight
        out.writeInt(2);           // blockMask
        out.writeInt(1 << 3);      // passLayers
        out.writeInt(4);           // pathBlockMask
        out.writeInt(3); out.writeInt(74); // spawnInfo
        out.writeBoolean(true);    // autoPath
        out.writeInt(300000);      // attackRange
        out.writeInt(1500);        // attackCooldown
        out.writeInt(73);          // projectileType
        out.writeInt(25);          // damage
        out.writeInt(9);           // hitState
        out.writeBoolean(true);    // freezes
        out.writeInt(7); out.writeInt(-7); out.writeInt(6); // chargeInfo
        out.writeBoolean(true);    // player
        out.writeBoolean(false);   // enemy
        out.writeInt(11);          // contactDamage
        out.writeInt(0x5A5A5A5A);  // the next definition
        SceneDef def = new SceneDef();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        def.read(in);
        assertEquals(0x5A5A5A5A, in.readInt(), "read consumes exactly its own bytes");
        assertEquals(41, def.typeId);
        assertEquals(0x12, def.flags);
        assertEquals(8, def.drawFlags);
        assertEquals(0x30, def.initialFlags);
        assertEquals(120, def.maxHealth);
        assertEquals(3, def.defaultSide);
        assertEquals(90000, def.speed);
        assertEquals(1 << 14, def.abilities);
        assertArrayEquals(new int[]{2, 5, 400}, def.stateAnims[1]);
        assertTrue(def.canSlide);
        assertEquals(1, def.shapeType);
        assertEquals(40960, def.radius);
        assertEquals(20480, def.halfHeight);
        assertEquals(2, def.blockMask);
        assertEquals(8, def.passLayers);
        assertEquals(4, def.pathBlockMask);
        assertArrayEquals(new int[]{3, 74}, def.spawnInfo);
        assertTrue(def.autoPath);
        assertEquals(300000, def.attackRange);
        assertEquals(1500, def.attackCooldown);
        assertEquals(73, def.projectileType);
        assertEquals(25, def.damage);
        assertEquals(9, def.hitState);
        assertTrue(def.freezes);
        assertArrayEquals(new int[]{7, -7, 6}, def.chargeInfo);
        assertTrue(def.isPlayer());
        assertFalse(def.isEnemy());
        assertEquals(11, def.contactDamage);
        // The permanent status bits are their own field: the flags never read as status
        assertTrue(def.hasFlag(0x10));
        assertFalse(def.hasStatusBits(0x10));
        assertTrue(def.hasStatusBits(0x200));
        assertFalse(def.hasFlag(0x200));
    }

    /**
     * One map unit is 1 << 12 (4096), so the wall spans x 100 to 120 units and the probe circle
     * has radius 4 units.
     */
    static final int WALL_X0 = 100 << 12, WALL_X1 = 120 << 12, R = 4 << 12;

    /** One map of three cells: a wall in group 2 on layer 1, a plain floor cell, and a switched-off wall on layer 3. */
    static byte[] map() throws IOException {
        // Each cell is three shorts, a layer byte, a group byte, an on flag and a second flag; in
        // this data four box ints follow each cell whose second flag is set. Cell 1 spans x 100 to
        // 120 and y 0 to 200, cell 3 x 0 to 400 and y 300 to 330.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(3);
        out.writeShort(0); out.writeShort(10); out.writeShort(10);
        out.writeByte(1); out.writeByte(2); out.writeBoolean(true); out.writeBoolean(true);
        out.writeInt(WALL_X1); out.writeInt(0); out.writeInt(WALL_X0); out.writeInt(200 << 12);
        out.writeShort(0); out.writeShort(0); out.writeShort(0);
        out.writeByte(0); out.writeByte(0); out.writeBoolean(true); out.writeBoolean(false);
        out.writeShort(0); out.writeShort(30); out.writeShort(30);
        out.writeByte(3); out.writeByte(4); out.writeBoolean(false); out.writeBoolean(true);
        out.writeInt(0); out.writeInt(300 << 12); out.writeInt(400 << 12); out.writeInt(330 << 12);
        return bytes.toByteArray();
    }

    @Test
    void wallsBlockWhileTheyAreOn() throws IOException {
        GameCanvas.files = new byte[][]{map()};
        SpriteLayer layer = new SpriteLayer();
        layer.load(0);
        // The walls are 20 and 30 units thick, so the thinnest is 20 << 12.
        assertEquals(20 << 12, MainCanvas.instance.minWallThickness, "sweep step bound is the thinnest wall");
        // Centre at x 98 with radius 4 reaches x 102, inside the wall, and hitLayer records the
        // wall's layer.
        assertTrue(layer.isBlocked(WALL_X0 - R / 2, 50 << 12, R));
        assertEquals(1, SpriteLayer.hitLayer);
        // The circle's right edge sits one raw step left of x 100, so it does not touch.
        assertFalse(layer.isBlocked(WALL_X0 - R - 1, 50 << 12, R), "a circle clear of the wall");
        assertFalse(layer.isBlocked(50 << 12, 315 << 12, R), "the second wall starts switched off");
        layer.setGroupState(2, (byte) 0);
        assertFalse(layer.isBlocked(WALL_X0, 50 << 12, R), "the group opened the way");
        // Tile 2 is the third cell, the wall on layer 3.
        layer.setTileState(2, (byte) 1);
        assertTrue(layer.isBlocked(50 << 12, 315 << 12, R));
        assertEquals(3, SpriteLayer.hitLayer);
        layer.setLayerState(3, (byte) 0);
        assertFalse(layer.isBlocked(50 << 12, 315 << 12, R));
        // Switching layer 1 on brings cell 1 back although its group was switched off.
        layer.setLayerState(1, (byte) 1);
        assertTrue(layer.isBlocked(WALL_X0, 50 << 12, R), "switched on again");
    }

    @Test
    void slidingUnitsTestTheTrueCircleAtCorners() throws IOException {
        GameCanvas.files = new byte[][]{map()};
        SpriteLayer layer = new SpriteLayer();
        layer.load(0);
        // Diagonally off the wall's corner: inside the circle's bounding square, outside the circle
        int x = WALL_X0 - 3 * R / 4, y = -3 * R / 4;
        assertTrue(layer.isBlocked(x, y, R));
        SpriteLayer.setCollisionMode(1);
        try {
            assertFalse(layer.isBlocked(x, y, R));
            assertTrue(layer.isBlocked(WALL_X0 - R / 2, 50 << 12, R));
        } finally {
            // The collision mode is static and shared with the other test, so it is restored even
            // when an assertion fails.
            SpriteLayer.setCollisionMode(0);
        }
    }
}
