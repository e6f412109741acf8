import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files from the readable description below. Run by the build:
 *
 *   java -Djava.awt.headless=true src/data/MakeData.java <srcDir> <outDir> [--report]
 *
 * srcDir holds strings-en.txt (ids 0..94) and stage-text-en.txt (ids 100 and up); outDir gets
 * /Languages.bin, /fnt.all, /idx.all, /Images.bin, /img/s0.png .. /img/s34.png, /Sounds.bin,
 * /bin.all and /Levels.bin. --report prints every stage's objects, positions and triggers.
 *
 * The layouts are the ones the readers expect: all big-endian, UTF = writeUTF. Units used below:
 *   - world units: 12-bit fixed point, U = 4096 is one unit (about one screen pixel);
 *   - blocks: the maps are grids of 16x16-unit blocks; positions below are in blocks, so 2.5 is
 *     the middle of block 2. A block's world box is axis-aligned; on screen it is a parallelogram,
 *     because the view is skewed (world +x = screen right and a little down, world +y = screen
 *     down and a little left). Arrow keys move along world axes: RIGHT +x, LEFT -x, DOWN +y, UP -y;
 *   - tiles: what the level records and triggers store, the screen pixel of a world point
 *     (MainCanvas.tileToX/Y turn it back into world units).
 */
public class MakeData {

    // ============================================================================================
    // Units and the view's projection (copied from MainCanvas/GameCanvas so that map cells are
    // drawn exactly where the game projects the world)
    // ============================================================================================

    static final int U = 4096;
    /**
     * 16 x 4096 = 65536 = 1 << 16, so one block is exactly 1.0 in 16.16.
     */
    static final int BLOCK = 16 * U;

    static int fixedMul(int a, int b) {
        // Adds half of 65536 before the arithmetic shift, so the 16.16 product rounds to nearest,
        // with halves going toward +infinity. Example: fixedMul(3 << 16, 1 << 15) = 98304, which
        // is 1.5 in 16.16. A result outside int range becomes 0, not a wrapped value.
        long r = ((long) a * b + 32768L) >> 16;
        return r <= Integer.MAX_VALUE && r >= Integer.MIN_VALUE ? (int) r : 0;
    }

    static int toFixed(int v) {
        // Only v in -32768..32767 survives the shift; anything outside gives 0. Example:
        // toFixed(3) = 196608.
        long s = (long) v << 16;
        return s <= Integer.MAX_VALUE && s >= Integer.MIN_VALUE ? (int) s : 0;
    }

    static int projectX(int x, int y) {
        // Turns world units into screen pixels. Each term is a 16.16 product, and the final >> 16
        // floors, negatives included. Example: one block along +x (x = 65536, y = 0) gives
        // projectX 15 and projectY 3, so 15 pixels right and 3 down.
        return (fixedMul(x, 988430) + fixedMul(y, -350022)) >> 16;
    }

    static int projectY(int x, int y) {
        // Example: one block along +y (x = 0, y = 65536) gives projectY 10 and projectX -6, so
        // down and to the left.
        return (fixedMul(x, 247815) + fixedMul(y, 699809)) >> 16;
    }

    static int tileToX(int c, int r) {
        // The reverse direction, from a tile (screen pixel) to world units. toFixed makes c and r
        // 16.16 first, so fixedMul(toFixed(1), 3861) is 3861. Tiles outside -32768..32767 become 0
        // through toFixed.
        return fixedMul(toFixed(c), 3861) + fixedMul(toFixed(r), 1931);
    }

    static int tileToY(int c, int r) {
        // Tile (1,0) gives y = -1367 here, because the shift floors -1366.5 downward.
        return fixedMul(toFixed(c), -1367) + fixedMul(toFixed(r), 5453);
    }

    /** The tile (screen pixel) whose world point lies closest to world (x, y). */
    static int[] worldToTile(int x, int y) {
        // tileToX and tileToY come to about x = 3861c + 1931r and y = -1367c + 5453r in world
        // units, and this inverts that pair; det is the pair's determinant. Example: world (4096,
        // 0) gives c0 = round(0.943) = 1 and r0 = round(0.236) = 0, so tile (1,0), whose world
        // point is (3861, -1367).
        double det = 3861.0 * 5453 + 1931.0 * 1367;
        int c0 = (int) Math.round((5453.0 * x - 1931.0 * y) / det);
        int r0 = (int) Math.round((1367.0 * x + 3861.0 * y) / det);
        int[] best = {c0, r0};
        long bestErr = Long.MAX_VALUE;
        // The rounded inverse leaves out the rounding inside fixedMul, so c0 and r0 may be one
        // off. The loop tries the 3x3 neighbours and keeps the one with the smallest squared
        // error. On a tie the first one found stays, scanning dc and then dr from -1.
        for (int dc = -1; dc <= 1; ++dc) {
            for (int dr = -1; dr <= 1; ++dr) {
                long ex = tileToX(c0 + dc, r0 + dr) - x;
                long ey = tileToY(c0 + dc, r0 + dr) - y;
                // The errors here are a few thousand units at most, so their squares stay far
                // inside long range. bestErr starts at Long.MAX_VALUE, so the first neighbour
                // always takes the lead.
                if (ex * ex + ey * ey < bestErr) {
                    bestErr = ex * ex + ey * ey;
                    best = new int[]{c0 + dc, r0 + dr};
                }
            }
        }
        return best;
    }

    static int[] blockToTile(double bx, double by) {
        // Example: block 2.5 is world 163840, the middle of block 2.
        return worldToTile((int) Math.round(bx * BLOCK), (int) Math.round(by * BLOCK));
    }

    static int units(double u) {
        // Example: units(6) = 24576 and units(0.375) = 1536.
        return (int) Math.round(u * U);
    }

    /** A walking speed: world units per second, as SceneDef.speed (per 1000 ms). */
    static int perSecond(double unitsPerSecond) {
        // Example: perSecond(64) = 262144.
        return units(unitsPerSecond);
    }

    /**
     * A projectile speed: updateMovement advances fixedMul(ms, speed) world units, so the speed is
     * world units per millisecond in 16.16.
     */
    static int projectileSpeed(double unitsPerSecond) {
        // Example: 80 units/s is 327.68 world units per ms, and times 65536 that is 21474836. A 16
        // ms step then moves fixedMul(16, 21474836) = 5243 world units, about 1.28 units. From
        // about 8000 units/s up, the cast saturates at Integer.MAX_VALUE.
        return (int) Math.round(unitsPerSecond * U / 1000.0 * 65536.0);
    }

    // ============================================================================================
    // Vocabulary of the game code (GameObject / MainCanvas); the values are the code's own
    // ============================================================================================

    // Ability bits (GameObject.hasAbility)
    static final int A_ANIM = 0;        // updateState + drawSprite
    static final int A_SHAPE = 1;       // has a collision shape: blocks, overlaps, can be hit
    static final int A_MOVE = 2;        // moveTowardTarget: moves are swept against map and objects
    static final int A_CONTROL = 3;     // updateTargeting: input movement + links (player types)
    static final int A_AI = 7;          // AI mode 1 (idle); makes updateMode run
    static final int A_PATH = 8;        // follows waypoints; with autoPath starts at creation
    static final int A_GATE = 9;        // handleSpecial command 1 opens/closes; drawCharge halves
    static final int A_PURSUE = 10;     // AI mode 3: pursueTarget
    static final int A_TRAP = 11;       // updateAura: arms on touch, then explodes
    static final int A_SHOOT = 12;      // AI mode 4: attemptAttack fires projectileType
    static final int A_PROJECTILE = 13; // updateMovement: flies to its target, 4000 ms lifetime
    static final int A_SPAWNER = 14;    // link target: fire sends command 17 (a switch)
    static final int A_AREA = 17;       // updateNearby: area effect in state 27 (or always)
    static final int A_CHARGE = 18;     // AI mode 5: updateChase

    // Status bits (GameObject.flags, SceneDef.statusBits, hasStatus)
    static final int S_NONSOLID = 2;    // blockMask 2 lets units through; set on dead objects
    static final int S_PLAYER = 4;      // no code reads it: the data marks player types with it
    static final int S_DEAD = 8;
    static final int S_MERCY = 0x200;   // adjustHealth ignores damage; canAttack is false
    static final int S_OFF = 0x400;     // area effects do not cycle, traps do not arm

    // SceneDef.flags bits
    static final int F_DAMAGEABLE = 1;      // hasFlag(1): hit by impacts, traps and area effects
    static final int F_VARIANT = 2;         // level record carries a drop type
    static final int F_EXTRAS = 4;          // level record carries a path and/or bounds
    static final int F_TRACKED = 0x10;      // its removal re-runs kind-3 triggers
    static final int F_ALWAYS_ON = 32;      // area effect without the state-27 cycle
    static final int F_ALWAYS_ACTIVE = 0x40;

    // States (animModes/stateFlags are indexed by these)
    static final int ST_IDLE = 1, ST_MOVE = 2, ST_DEAD = 3, ST_HIT = 6, ST_ATTACK = 8,
            ST_HINT = 18, ST_ACTIVE = 27, ST_TIRED = 28, ST_KNOCKED = 29, ST_JUMP = 30,
            ST_LIFTED = 32, ST_CHARGE = 33;
    static final int STATE_COUNT = 34;

    // Draw layers (SpriteLayer and GameObject.side): 0 floor, 1 under units, 3 units (sorted by
    // screen y), 4 on top
    static final int L_FLOOR = 0, L_LOW = 1, L_UNITS = 3, L_TOP = 4;

    // ============================================================================================
    // Sprite sheets: 35 plain rectangles, one colour each, cut into cells
    // ============================================================================================

    static final class Cell {
        int w, h, ax, ay, sx, sy;
        int color = -1;     // -1 = the sheet's colour
    }

    static final class Sheet {
        final int id;
        final int color;
        final List<Cell> cells = new ArrayList<>();
        int width = 1, height = 1;

        Sheet(int id, int color) {
            this.id = id;
            this.color = color;
        }
    }

    static final Sheet[] SHEETS = new Sheet[35];

    static {
        // One distinct colour per sheet. The comment says what the sheet holds.
        int[] colors = {
            0xC8B27A, // 0  stage 0 floor (sand)
            0xF08A24, // 1  Max (type 0)
            0x5E9E4A, // 2  stage 1 floor (grass)
            0xE86AA8, // 3  Zoe (type 41)
            0xC8302C, // 4  enemies
            0xF4D03F, // 5  donut (type 2)
            0x303030, // 6  projectiles and impacts
            0x2BC4C4, // 7  things the player uses with fire
            0xFFE08A, // 8  hint frame (cell 131) and hint icons
            0x8E44AD, // 9  traps and area hazards
            0x8B5A2B, // 10 gate halves
            0x3B3B98, // 11 phase sequence frames
            0xE0C9A6, // 12 dialog portraits
            0x5A4E44, // 13 walls
            0xFFB0A0, // 14 effects, exit sign
            0x4AA3DF, // 15 NPC and crates that fall
            0xB03A2E, // 16 splash picture
            0xFAFAF0, // 17 big heal (type 3)
            0x2255DD, // 18 hint icons (drawn on the sheet-8 hint frame, so another colour)
            0x777777, // 19 unused
            0x666666, // 20 unused
            0x555555, // 21 unused
            0x2C3E50, // 22 HUD and dialog (some cells have their own colour, see hudCellColor)
            0x444444, // 23 unused
            0x888888, // 24 unused
            0xFFA94D, // 25 lives icon
            0xFFCC66, // 26 menu arrows
            0xD35400, // 27 splash frames
            0x7F8C99, // 28 stage 2 floor (steel)
            0x27AE60, // 29 buttons
            0x2E6FD0, // 30 water
            0x101018, // 31 void outside the rooms
            0xC0392B, // 32 ending rank pictures
            0x1ABC9C, // 33 logo (English)
            0x16A085, // 34 logo (French)
        };
        for (int i = 0; i < 35; ++i) {
            SHEETS[i] = new Sheet(i, colors[i]);
        }
    }

    /** Adds a cell to a sheet; the anchor is the point drawn at the position given to drawImage. */
    static int cell(int sheet, int w, int h, int ax, int ay) {
        Cell c = new Cell();
        c.w = w;
        c.h = h;
        c.ax = ax;
        c.ay = ay;
        Sheet s = SHEETS[sheet];
        s.cells.add(c);
        // The sprite id is sheet << 8 | cell index, so the index must stay below 256; idx.all
        // refuses more cells. Ids run up to 34 << 8 | 255 = 8959. Example: sheet 22, cell 3 is
        // 5635.
        return sheet << 8 | (s.cells.size() - 1);
    }

    /** Anchored at the bottom centre: units stand on their position. */
    static int unitCell(int sheet, int w, int h) {
        // Example: a 12x20 cell gets its anchor at (6, 20).
        return cell(sheet, w, h, w / 2, h);
    }

    /** Anchored at the centre: floor things, pictures and UI drawn at their centre. */
    static int centreCell(int sheet, int w, int h) {
        // Integer halves: a 5x5 cell gets its anchor at (2, 2).
        return cell(sheet, w, h, w / 2, h / 2);
    }

    /** A cell at a fixed index, which the code draws by constant; earlier free slots get 4x4 fillers. */
    static int cellAt(int sheet, int index, int w, int h, int ax, int ay) {
        // Pads the sheet with 4x4 centred fillers up to the wanted index. Calls for one sheet must
        // come in rising index order: a lower index after a higher one is already taken and
        // throws.
        while (SHEETS[sheet].cells.size() < index) {
            centreCell(sheet, 4, 4);
        }
        // Reached when the index is already in use, either by cells added by worldCells or
        // portraitCells or by an earlier cellAt.
        if (SHEETS[sheet].cells.size() != index) {
            throw new IllegalStateException("sheet " + sheet + " cell " + index + " taken");
        }
        return cell(sheet, w, h, ax, ay);
    }

    // ============================================================================================
    // Frame sets (/bin.all block 1): [set][direction][frame] -> sprite id. Every set here has one
    // direction: the sheets are plain rectangles, so a unit looks the same whichever way it faces.
    // ============================================================================================

    static final List<short[][]> FRAME_SETS = new ArrayList<>();

    static int frames(int... spriteIds) {
        // Every sprite id is at most 8959, so the short cast keeps it whole. The returned index is
        // the frame set id that defs and phase sequences store, so call order fixes the ids.
        short[] f = new short[spriteIds.length];
        for (int i = 0; i < f.length; ++i) {
            f[i] = (short) spriteIds[i];
        }
        FRAME_SETS.add(new short[][]{f});
        return FRAME_SETS.size() - 1;
    }

    // --- cells drawn by constant id --------------------------------------------------------------

    static void uiCells() {
        // Sheet 8: the hint frame is cell 131 (2179), drawn at (125,197) with the hint icon at
        // (152,193) on it, so the frame hangs up and right from its bottom-left anchor. The icons
        // (state-18 frame sets, shown by canvas command 19) are on sheet 18.
        cellAt(8, 131, 34, 18, 0, 18);

        // Sheet 16: the splash picture (4096) drawn at the screen centre.
        cellAt(16, 0, 120, 60, 60, 30);

        // Sheet 22: HUD and dialog. Cells 0..2, 5, 6, 12 are unused fillers.
        hudCellColor(cellAt(22, 3, 10, 10, 5, 5), 0xE86AA8);    // 5635 Zoe icon at (113,210)
        hudCellColor(cellAt(22, 4, 47, 6, 23, 3), 0xE03030);    // 5636 health bar, clipped from x=54
        hudCellColor(cellAt(22, 7, 10, 10, 5, 5), 0xF08A24);    // 5639 Max icon at (113,210)
        hudCellColor(cellAt(22, 8, 176, 18, 88, 9), 0x2C3E50);  // 5640 HUD bar, covers y 202..220
        hudCellColor(cellAt(22, 9, 60, 60, 30, 30), 0xF08A24);  // 5641 lives prompt picture at (88,86)
        cellAt(22, 10, 26, 10, 13, 10);                         // 5642 clock frame, bottom at y=220
        hudCellColor(cellAt(22, 11, 80, 60, 40, 30), 0x3B3B98); // 5643 results picture at (88,101)
        hudCellColor(cellAt(22, 13, 142, 62, 71, 31), 0xF5EBD0); // 5645 dialog box at (101,167): x 30..172, y 136..198

        // Sheet 25: the HUD lives icon is cell 9 (6409) at (125,211); the digit follows at x=129.
        cellAt(25, 9, 8, 8, 4, 4);

        // Sheet 26: menu arrows: 6656 below the list (bottom anchor), 6657 right of the item,
        // 6658 left of it, 6659 above the list (top anchor).
        cellAt(26, 0, 8, 6, 4, 6);
        cellAt(26, 1, 6, 8, 3, 4);
        cellAt(26, 2, 6, 8, 3, 4);
        cellAt(26, 3, 8, 6, 4, 0);

        // Sheet 27: splash frames 1..3 (6917..6919) centred; 6920 is always replaced by the logo.
        cellAt(27, 5, 100, 60, 50, 30);
        cellAt(27, 6, 80, 80, 40, 40);
        cellAt(27, 7, 120, 50, 60, 25);
        cellAt(27, 8, 60, 60, 30, 30);

        // Sheet 29: button images (MainCanvas.buttonImages uses cells 0..2, 8..10, 13..15, 18..23);
        // GameObject.drawAt draws column 4 (cells 0, 1, 2) beside link targets.
        for (int i = 0; i < 24; ++i) {
            // Adds 24 cells, so the highest index buttonImages uses (23) exists. This relies on
            // sheet 29 being empty when uiCells runs, because centreCell appends.
            centreCell(29, 12, 12);
        }

        // Sheet 32: ending rank pictures (8192 good, 8193 other) at (88,135).
        cellAt(32, 0, 60, 60, 30, 30);
        cellAt(32, 1, 40, 40, 20, 20);

        // Sheets 33/34: language logos on splash frame 4.
        cellAt(33, 0, 120, 50, 60, 25);
        cellAt(34, 0, 120, 50, 60, 25);

        // Sheets nothing draws get one filler so that every sheet image exists.
        for (Sheet s : SHEETS) {
            if (s.cells.isEmpty()) {
                centreCell(s.id, 4, 4);
            }
        }
    }

    /**
     * Sheet 22 is the one exception to "one colour per sheet": the health bar is drawn on the
     * HUD bar and the black dialog text on the dialog box, so those cells get their own colour.
     */
    static void hudCellColor(int spriteId, int color) {
        // The high byte of the sprite id picks the sheet and the low byte the cell. Its colour is
        // painted over that cell's rectangle.
        SHEETS[spriteId >> 8].cells.get(spriteId & 255).color = color;
    }

    // --- cells and frame sets of the world --------------------------------------------------------

    // map cells
    static int VOID, WALL, WATER;
    static final int[] FLOOR_OF_STAGE = new int[3];
    // hint icons (state 18)
    static int FS_HINT_LEVER, FS_HINT_EXIT, FS_HINT_TERMINAL, FS_HINT_SWITCH;
    // Max / Zoe
    static int FS_MAX_IDLE, FS_MAX_WALK, FS_MAX_DEAD, FS_MAX_HIT, FS_MAX_KNOCKED, FS_MAX_JUMP, FS_MAX_LIFTED;
    static int FS_ZOE_IDLE, FS_ZOE_WALK, FS_ZOE_DEAD, FS_ZOE_HIT, FS_ZOE_KNOCKED, FS_ZOE_JUMP, FS_ZOE_LIFTED;
    // others
    static int FS_GUS, FS_FALLING_CRATE;
    static int FS_DONUT, FS_BIG_HEAL;
    static int FS_BUSH, FS_DOG, FS_DOG_RUN, FS_GUARD, FS_GUARD_WALK, FS_SHOOTER, FS_SHOOTER_FIRE,
            FS_TURRET, FS_TURRET_FIRE, FS_BULL, FS_BULL_CHARGE, FS_BULL_TIRED, FS_ENEMY_DEAD, FS_ENEMY_HIT;
    static int FS_SHELL, FS_SHELL_FLY, FS_CATCHABLE, FS_CATCHABLE_FLY, FS_IMPACT;
    static int FS_LEVER, FS_SWAP_LEVER, FS_TERMINAL, FS_SPRINKLER, FS_SPRINKLER_SPRAY, FS_KART,
            FS_KART_MOVE, FS_JUMP_PAD, FS_TREE, FS_PIPE, FS_CRATE, FS_CRATE_SLIDE;
    static int FS_TRAP, FS_TRAP_ARMED, FS_PUDDLE, FS_PUDDLE_ON, FS_VENT, FS_VENT_ON;
    static int FS_GATE_HALVES, FS_LIFT_HALVES;
    static int FS_SPARK, FS_SCORCH, FS_EXIT_SIGN;
    static int FS_INTRO, FS_ENDING;

    static void worldCells() {
        // Map cells. A 16x16-unit block projects to a parallelogram of about 20x14 pixels around
        // its centre; 22x16 cells at the block centres cover the floor without gaps.
        VOID = cell(31, 64, 64, 0, 0);                  // void, tiled on a screen grid
        FLOOR_OF_STAGE[0] = centreCell(0, 22, 16);
        FLOOR_OF_STAGE[1] = centreCell(2, 22, 16);
        FLOOR_OF_STAGE[2] = centreCell(28, 22, 16);
        WALL = cell(13, 22, 22, 11, 14);                // a block that stands 6 pixels tall
        WATER = centreCell(30, 22, 16);

        FS_HINT_LEVER = frames(unitCell(18, 6, 10));
        FS_HINT_EXIT = frames(unitCell(18, 10, 6));
        FS_HINT_TERMINAL = frames(unitCell(18, 10, 10));
        FS_HINT_SWITCH = frames(unitCell(18, 8, 8));

        // Max: the walk frames differ in height so that walking visibly bobs.
        FS_MAX_IDLE = frames(unitCell(1, 12, 20));
        FS_MAX_WALK = frames(unitCell(1, 12, 20), unitCell(1, 12, 18));
        FS_MAX_DEAD = frames(unitCell(1, 16, 12), unitCell(1, 20, 6));
        FS_MAX_HIT = frames(unitCell(1, 14, 18), unitCell(1, 10, 18));
        FS_MAX_KNOCKED = frames(unitCell(1, 16, 14));
        FS_MAX_JUMP = frames(unitCell(1, 12, 24));
        FS_MAX_LIFTED = frames(unitCell(1, 10, 22));
        FS_ZOE_IDLE = frames(unitCell(3, 10, 16));
        FS_ZOE_WALK = frames(unitCell(3, 10, 16), unitCell(3, 10, 14));
        FS_ZOE_DEAD = frames(unitCell(3, 14, 10), unitCell(3, 16, 5));
        FS_ZOE_HIT = frames(unitCell(3, 12, 14), unitCell(3, 8, 14));
        FS_ZOE_KNOCKED = frames(unitCell(3, 14, 12));
        FS_ZOE_JUMP = frames(unitCell(3, 10, 20));
        FS_ZOE_LIFTED = frames(unitCell(3, 8, 18));

        FS_GUS = frames(unitCell(15, 12, 22), unitCell(15, 12, 21));
        FS_FALLING_CRATE = frames(unitCell(15, 16, 16));
        FS_DONUT = frames(unitCell(5, 8, 8), unitCell(5, 8, 7));
        FS_BIG_HEAL = frames(unitCell(17, 10, 10), unitCell(17, 10, 9));

        FS_BUSH = frames(unitCell(4, 16, 14), unitCell(4, 16, 13));
        FS_DOG = frames(unitCell(4, 16, 10));
        FS_DOG_RUN = frames(unitCell(4, 16, 10), unitCell(4, 16, 8));
        FS_GUARD = frames(unitCell(4, 12, 20));
        FS_GUARD_WALK = frames(unitCell(4, 12, 20), unitCell(4, 12, 19));
        FS_SHOOTER = frames(unitCell(4, 14, 16));
        FS_SHOOTER_FIRE = frames(unitCell(4, 16, 16), unitCell(4, 14, 17));
        FS_TURRET = frames(unitCell(4, 16, 18));
        FS_TURRET_FIRE = frames(unitCell(4, 18, 18), unitCell(4, 16, 19));
        FS_BULL = frames(unitCell(4, 20, 14));
        FS_BULL_CHARGE = frames(unitCell(4, 22, 12), unitCell(4, 22, 11));
        FS_BULL_TIRED = frames(unitCell(4, 20, 12));
        FS_ENEMY_DEAD = frames(unitCell(4, 18, 6));
        FS_ENEMY_HIT = frames(unitCell(4, 14, 14), unitCell(4, 12, 14));

        // Projectiles fly at a positive height (an arc), which the projection lifts on screen;
        // centred cells keep the shell on that arc.
        FS_SHELL = frames(centreCell(6, 5, 5));
        FS_SHELL_FLY = frames(centreCell(6, 5, 5), centreCell(6, 4, 4));
        FS_CATCHABLE = frames(centreCell(6, 7, 7));
        FS_CATCHABLE_FLY = frames(centreCell(6, 7, 7), centreCell(6, 6, 6));
        FS_IMPACT = frames(centreCell(6, 12, 8), centreCell(6, 18, 12), centreCell(6, 14, 10));

        FS_LEVER = frames(unitCell(7, 8, 14));
        FS_SWAP_LEVER = frames(unitCell(7, 8, 16));
        FS_TERMINAL = frames(unitCell(7, 12, 14));
        FS_SPRINKLER = frames(unitCell(7, 10, 8));
        FS_SPRINKLER_SPRAY = frames(unitCell(7, 30, 20), unitCell(7, 34, 22));
        FS_KART = frames(unitCell(7, 18, 10));
        FS_KART_MOVE = frames(unitCell(7, 18, 10), unitCell(7, 18, 9));
        FS_JUMP_PAD = frames(centreCell(7, 14, 6));
        FS_TREE = frames(unitCell(7, 22, 30));
        FS_PIPE = frames(centreCell(7, 14, 8));
        FS_CRATE = frames(unitCell(7, 16, 16));
        FS_CRATE_SLIDE = frames(unitCell(7, 16, 16), unitCell(7, 16, 15));

        FS_TRAP = frames(centreCell(9, 10, 6));
        FS_TRAP_ARMED = frames(centreCell(9, 12, 8), centreCell(9, 10, 6));
        // Area hazards: a 32x24-unit box projects to about 38x27 pixels.
        FS_PUDDLE = frames(centreCell(9, 30, 18));
        FS_PUDDLE_ON = frames(centreCell(9, 38, 26), centreCell(9, 36, 24));
        FS_VENT = frames(centreCell(9, 28, 16));
        FS_VENT_ON = frames(centreCell(9, 38, 30), centreCell(9, 34, 26));

        // Gate halves, [0][0] is drawn moved by +chargeInfo and [0][1] by -chargeInfo (world +x
        // is screen right), so the first is the right half, anchored at its left edge.
        FS_GATE_HALVES = frames(cell(10, 18, 26, 0, 20), cell(10, 18, 26, 18, 20));
        FS_LIFT_HALVES = frames(cell(10, 14, 10, 0, 5), cell(10, 14, 10, 14, 5));

        FS_SPARK = frames(unitCell(14, 10, 10), unitCell(14, 6, 14));
        FS_SCORCH = frames(centreCell(14, 16, 6));
        FS_EXIT_SIGN = frames(centreCell(14, 24, 12), centreCell(14, 24, 10));

        // Phase sequences on sheet 11 (the sheet playSequence retains). Frame 0 is never
        // captioned (steps are matched after the first frame step), so it is a small lead-in.
        FS_INTRO = frames(centreCell(11, 8, 8), centreCell(11, 100, 70), centreCell(11, 120, 80),
                centreCell(11, 140, 90), centreCell(11, 120, 100), centreCell(11, 160, 110));
        // Four frames, so this sequence's steps can name frames 1..3 only.
        FS_ENDING = frames(centreCell(11, 8, 8), centreCell(11, 150, 100), centreCell(11, 110, 110),
                centreCell(11, 70, 70));
    }

    static int PORTRAIT_MAX, PORTRAIT_ZOE, PORTRAIT_GUS;

    static void portraitCells() {
        // Portraits are drawn at (-4,209), left of the dialog box, standing on the screen bottom.
        PORTRAIT_MAX = cell(12, 36, 60, 0, 60);
        PORTRAIT_ZOE = cell(12, 34, 54, 0, 54);
        PORTRAIT_GUS = cell(12, 38, 58, 0, 58);
    }

    // ============================================================================================
    // Texts
    // ============================================================================================

    static final Map<Integer, String> TEXT = new TreeMap<>();
    static final Map<Integer, String> STAGE_TEXT = new TreeMap<>();

    /**
     * One entry per line: the id, a tab, then the text. Blank lines and lines starting with # are
     * skipped. The two characters backslash and n become a line break. A repeated id keeps the
     * later line.
     */
    static void readTexts(File file, Map<Integer, String> into, boolean required) throws IOException {
        if (!file.exists()) {
            if (required) {
                throw new IOException("missing " + file);
            }
            System.err.println("MakeData: " + file + " not found; those strings stay empty");
            return;
        }
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            ++lineNo;
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            // A tab at index 0 means an empty id, and -1 means no tab at all; both stop the build
            // with the file and line number. The text after the first tab may be empty or contain
            // more tabs.
            if (tab <= 0) {
                throw new IOException(file + ":" + lineNo + ": expected ID<TAB>TEXT");
            }
            // trim allows spaces around the id only. A non-numeric id throws
            // NumberFormatException.
            int id = Integer.parseInt(line.substring(0, tab).trim());
            into.put(id, line.substring(tab + 1).replace("\\n", "\n"));
        }
    }

    /** A text id the data uses; it must be in stage-text-en.txt. */
    static int text(int id) {
        // Called while stages, dialogs and sequences are built, so a missing id stops the build
        // before any file is written.
        if (!STAGE_TEXT.containsKey(id)) {
            throw new IllegalStateException("stage-text-en.txt has no id " + id);
        }
        return id;
    }

    // ============================================================================================
    // Scene definitions (/bin.all block 5): one per object type
    // ============================================================================================

    static final class Def {
        /**
         * One scene definition per type. The field defaults below are what writeDef sends for
         * anything a type leaves unset: health 1, units layer, no child, no projectile, no
         * chargeInfo.
         */
        final int type;
        final String name;
        int flags, drawFlags, statusBits, initialFlags;
        int maxHealth = 1;
        int side = L_UNITS;
        int speed;
        int abilities;
        final List<int[]> anims = new ArrayList<>();
        boolean canSlide;
        int shape, radius, halfHeight;
        int blockMask, passLayers, pathBlockMask;
        int spawnSlots = 1, spawnChild = -1;   // spawnInfo: the modulus must be > 0
        boolean autoPath;
        int attackRange, attackCooldown, projectileType = -1, damage, hitState;
        boolean freezes;
        int chargeDx, chargeDy, chargeFrames = -1;
        boolean player, enemy;
        int contactDamage;

        Def(int type, String name) {
            this.type = type;
            this.name = name;
        }

        Def abilities(int... bits) {
            for (int b : bits) {
                // Sets bit b of abilities. Bits must stay below 31 for an int; the highest one
                // used is 18.
                this.abilities |= 1 << b;
            }
            return this;
        }

        boolean has(int ability) {
            return (this.abilities & (1 << ability)) != 0;
        }

        Def anim(int state, int frameSet, int ms) {
            // Each row is {state, frame set, ms}. checkDef validates all three, and rows are
            // written in the order they were added.
            this.anims.add(new int[]{state, frameSet, ms});
            return this;
        }

        Def circle(double radiusUnits) {
            // Example: box(16, 8) gives radius 65536 and halfHeight 32768, which is 1 x 0.5
            // blocks.
            this.shape = 0;
            this.radius = units(radiusUnits);
            return this;
        }

        Def box(double halfWidthUnits, double halfHeightUnits) {
            this.shape = 1;
            this.radius = units(halfWidthUnits);
            this.halfHeight = units(halfHeightUnits);
            return this;
        }
    }

    static final Map<Integer, Def> DEFS = new LinkedHashMap<>();

    static Def def(int type, String name) {
        // Ids run from 0 to 93, each used once. DEFS keeps insertion order, and that is the order
        // writeDef puts the definitions into /bin.all.
        if (type < 0 || type >= 94 || DEFS.containsKey(type)) {
            throw new IllegalStateException("bad or duplicate type " + type);
        }
        Def d = new Def(type, name);
        DEFS.put(type, d);
        return d;
    }

    // Type ids. The code names 0, 1, 2, 3, 14, 36, 39, 41, 42, 57, 62, 67..70, 73..82;
    // the others are free ids for the behaviours the data adds.
    static final int T_MAX = 0, T_GUS = 1, T_DONUT = 2, T_BIG_HEAL = 3;
    static final int T_BUSH = 10, T_DOG = 11, T_BULL = 12, T_SHOOTER = 13, T_TURRET = 14, T_GUARD = 15;
    static final int T_TRAP = 21, T_EXIT_SIGN = 30, T_SCORCH = 36, T_FALLING_CRATE = 39;
    static final int T_ZOE = 41, T_PIPE = 42, T_LEVER = 43, T_SWAP_LEVER = 44, T_SPRINKLER = 57;
    static final int T_GATE = 60, T_LIFT = 62, T_PUDDLE = 67, T_PUDDLE_ALWAYS = 68, T_VENT = 69, T_VENT_ALWAYS = 70;
    static final int T_SHELL = 73, T_CATCHABLE_SHELL = 74, T_SPARK = 75, T_PUSH_CRATE = 76,
            T_KICK_CRATE = 77, T_JUMP_PAD = 78, T_STACK_CRATE = 79, T_TREE = 80, T_KART = 81, T_TERMINAL = 82;

    static void sceneDefs() {
        // ---- players ---------------------------------------------------------------------------
        // Max, the player (MainCanvas makes type 0 playerObj). Abilities: drawn, solid, swept
        // moves (walls stop him), control (input moves him and fire links, in control mode 2).
        // flags: damageable (impacts, traps, hazards hit him) and always active. statusBits 4
        // marks him as a player for the blockMasks below. blockMask 2: non-solid objects
        // (pickups, hazards, opened gates) do not stop him. canSlide: he slides along walls.
        // Health 100 (the HUD divides by it). 64 units/s crosses a 16-unit block in 250 ms.
        // State 3 (1500 ms) is how long he lies there before the level restarts (explode).
        // States 29 (knocked by the bull), 30 (jump pad) and 32 (lifted, tree climb) are the
        // states links and enemies put him in.
        Def max = def(T_MAX, "Max").abilities(A_ANIM, A_SHAPE, A_MOVE, A_CONTROL).circle(6);
        max.flags = F_DAMAGEABLE | F_ALWAYS_ACTIVE;
        max.statusBits = S_PLAYER;
        max.blockMask = S_NONSOLID;
        max.canSlide = true;
        max.maxHealth = 100;
        max.speed = perSecond(64);
        max.player = true;
        max.anim(ST_IDLE, FS_MAX_IDLE, 800).anim(ST_MOVE, FS_MAX_WALK, 400).anim(ST_DEAD, FS_MAX_DEAD, 1500)
                .anim(ST_HIT, FS_MAX_HIT, 600).anim(ST_KNOCKED, FS_MAX_KNOCKED, 700)
                .anim(ST_JUMP, FS_MAX_JUMP, 800).anim(ST_LIFTED, FS_MAX_LIFTED, 400);

        // Zoe, the second controllable type (type 41 becomes secondObj; canvas command 20 swaps
        // control). Same abilities as Max (setAbility can only turn on bits the type has, and the
        // swap turns ability 3 on and off). She is the only type that can use the pipe (42).
        // Enemies never attack her (canAttack skips 41).
        Def zoe = def(T_ZOE, "Zoe").abilities(A_ANIM, A_SHAPE, A_MOVE, A_CONTROL).circle(5);
        zoe.flags = F_DAMAGEABLE | F_ALWAYS_ACTIVE;
        zoe.statusBits = S_PLAYER;
        zoe.blockMask = S_NONSOLID;
        zoe.canSlide = true;
        zoe.maxHealth = 80;
        zoe.speed = perSecond(56);
        zoe.player = true;
        zoe.anim(ST_IDLE, FS_ZOE_IDLE, 800).anim(ST_MOVE, FS_ZOE_WALK, 360).anim(ST_DEAD, FS_ZOE_DEAD, 1500)
                .anim(ST_HIT, FS_ZOE_HIT, 600).anim(ST_KNOCKED, FS_ZOE_KNOCKED, 700)
                .anim(ST_JUMP, FS_ZOE_JUMP, 800).anim(ST_LIFTED, FS_ZOE_LIFTED, 400);

        // ---- friendly and neutral ------------------------------------------------------------------
        // Gus, the gardener who talks in the dialogs. Type 1 is the type canAttack never accepts
        // as a target; here it is simply a solid bystander.
        Def gus = def(T_GUS, "Gus").abilities(A_ANIM, A_SHAPE).circle(6);
        gus.anim(ST_IDLE, FS_GUS, 1200);

        // A crate that would fall from the sky: type 39 runs advanceFall in updateMode (ability 7
        // makes updateMode run), but nothing ever lifts it (resetFall has no caller), so it is an
        // idle solid crate. Defined because the code names the type; no stage places it.
        Def falling = def(T_FALLING_CRATE, "falling crate").abilities(A_ANIM, A_SHAPE, A_AI).circle(8);
        falling.anim(ST_IDLE, FS_FALLING_CRATE, 1000);

        // ---- pickups (MainCanvas.updateGameplay: touching playerObj heals by the pickup's health,
        // then the pickup is removed). Overlap needs ability 1 on both; statusBits 2 lets the
        // player walk onto them instead of bumping. maxHealth is the amount healed.
        Def donut = def(T_DONUT, "donut").abilities(A_ANIM, A_SHAPE).circle(5);
        donut.statusBits = S_NONSOLID;
        donut.maxHealth = 10;
        donut.anim(ST_IDLE, FS_DONUT, 600);
        Def bigHeal = def(T_BIG_HEAL, "big heal").abilities(A_ANIM, A_SHAPE).circle(5);
        bigHeal.statusBits = S_NONSOLID;
        bigHeal.maxHealth = 40;
        bigHeal.anim(ST_IDLE, FS_BIG_HEAL, 600);

        // ---- enemies ---------------------------------------------------------------------------
        // Thorn bush: the plain contact enemy. isEnemy + contactDamage: applyEnemyContact hurts
        // the player within 24 units, then marks the bush with flag 8 (levels clear it again
        // with object command 6 on a timer, see stage 1). Solid, never moves.
        Def bush = def(T_BUSH, "thorn bush").abilities(A_ANIM, A_SHAPE).circle(7);
        bush.flags = F_DAMAGEABLE;
        bush.maxHealth = 20;
        bush.enemy = true;
        bush.contactDamage = 8;
        bush.anim(ST_IDLE, FS_BUSH, 1400).anim(ST_DEAD, FS_ENEMY_DEAD, 400).anim(ST_HIT, FS_ENEMY_HIT, 300);

        // Dog: the pursuer (ability 10 = AI mode 3). pursueTarget builds a path to the player
        // while he is within 160 units with no wall between; the path stops 19.2 units short, inside
        // the 24-unit contact range, so isEnemy makes the chase hurt. Ability 2 + blockMask 2:
        // walls and solid objects stop it. 48 units/s, slower than Max. Non-solid (statusBits 2):
        // it runs at Max's heels, and a solid dog in front of him would pin him against a wall.
        Def dog = def(T_DOG, "dog").abilities(A_ANIM, A_SHAPE, A_MOVE, A_PURSUE).circle(6);
        dog.flags = F_DAMAGEABLE;
        dog.statusBits = S_NONSOLID;
        dog.maxHealth = 30;
        dog.speed = perSecond(48);
        dog.blockMask = S_NONSOLID;
        dog.canSlide = true;
        dog.enemy = true;
        dog.contactDamage = 5;
        dog.anim(ST_IDLE, FS_DOG, 900).anim(ST_MOVE, FS_DOG_RUN, 300).anim(ST_DEAD, FS_ENEMY_DEAD, 400)
                .anim(ST_HIT, FS_ENEMY_HIT, 300);

        // Guard: the path mover (ability 8 + autoPath = AI mode 2 from creation, on the path in
        // its level record). Its path ends in a wrap waypoint, so it walks the loop for ever
        // (an autoPath object that reaches a plain end is removed). pathBlockMask 4 (players):
        // it waits while it would overlap Max instead of walking through him. No ability 2: its
        // path is laid clear of walls. isEnemy: touching it hurts.
        Def guard = def(T_GUARD, "guard").abilities(A_ANIM, A_SHAPE, A_PATH).circle(6);
        guard.flags = F_DAMAGEABLE | F_EXTRAS;
        guard.maxHealth = 40;
        guard.speed = perSecond(40);
        guard.autoPath = true;
        guard.pathBlockMask = S_PLAYER;
        guard.enemy = true;
        guard.contactDamage = 10;
        guard.anim(ST_IDLE, FS_GUARD, 900).anim(ST_MOVE, FS_GUARD_WALK, 500).anim(ST_DEAD, FS_ENEMY_DEAD, 400)
                .anim(ST_HIT, FS_ENEMY_HIT, 300);

        // Shooter: ability 12 = AI mode 4 (attemptAttack). Within attackRange (Chebyshev units)
        // of Max it fires a type-73 shell at his position every attackCooldown ms, showing
        // state 8 for 300 ms.
        Def shooter = def(T_SHOOTER, "sprayer").abilities(A_ANIM, A_SHAPE, A_SHOOT).circle(7);
        shooter.flags = F_DAMAGEABLE;
        shooter.maxHealth = 30;
        shooter.attackRange = units(72);
        shooter.attackCooldown = 2500;
        shooter.projectileType = T_SHELL;
        shooter.anim(ST_IDLE, FS_SHOOTER, 1000).anim(ST_ATTACK, FS_SHOOTER_FIRE, 300)
                .anim(ST_DEAD, FS_ENEMY_DEAD, 400).anim(ST_HIT, FS_ENEMY_HIT, 300);

        // Shell (type 73, "projectile impact" with sound 24): ability 13 flies it to the target
        // point the shooter gives it (setMoveTarget, called right after creation, as updateMovement
        // needs its sourceUnit). At the target, or when its sweep hits something, endAction shows
        // state 6 for 400 ms (then it is removed) and hurts damageable units within attackRange
        // by 20: 18 units, because a sweep stops at the last clear sample, up to one 4-unit step
        // short, so a unit it ran into (radius up to 8) is up to 4 + 8 + 4 away. statusBits 2: nothing bumps into it. blockMask 2: it flies through
        // non-solid things and the shooter (made non-solid while it sweeps). passLayers bit 0:
        // it flies over water (map layer 0) but not over walls (layer 1). Speed is per ms in 16.16.
        Def shell = def(T_SHELL, "shell").abilities(A_ANIM, A_PROJECTILE).circle(4);
        shell.statusBits = S_NONSOLID;
        shell.blockMask = S_NONSOLID;
        shell.passLayers = 1 << L_FLOOR;
        shell.speed = projectileSpeed(80);
        shell.attackRange = units(18);
        shell.anim(ST_IDLE, FS_SHELL, 200).anim(ST_MOVE, FS_SHELL_FLY, 200).anim(ST_HIT, FS_IMPACT, 400);
        shell.side = L_UNITS;

        // Turret (type 14): the ranged attacker the code special-cases. It fires on 3 of every 5
        // ready attempts, along its own heading (128 units ahead), not at Max; and it is what
        // canvas command 18 picks as the target for caught shells. Its shell is type 74.
        // Tracked (flag 0x10): its death re-runs kind-3 triggers. Health 20: one returned shell
        // (20 damage) destroys it; like every non-player it comes back after 8 s.
        Def turret = def(T_TURRET, "turret").abilities(A_ANIM, A_SHAPE, A_SHOOT).circle(8);
        turret.flags = F_DAMAGEABLE | F_TRACKED;
        turret.maxHealth = 20;
        turret.attackRange = units(112);
        turret.attackCooldown = 900;
        turret.projectileType = T_CATCHABLE_SHELL;
        turret.anim(ST_IDLE, FS_TURRET, 1000).anim(ST_ATTACK, FS_TURRET_FIRE, 300)
                .anim(ST_DEAD, FS_ENEMY_DEAD, 400).anim(ST_HIT, FS_ENEMY_HIT, 300);

        // Catchable shell (type 74, impact sound 21): a projectile (ability 13) that is also a
        // link target (ability 14; isValidTarget accepts it within 2 x Max's radius + its own,
        // 18 units). Fire while it passes sends it back (finishCapture: setMoveTarget to the
        // turret found by command 18). Slow (48 units/s) so that there is time to catch it.
        // Impact radius 20: it stops up to 6 + 8 + 4 units from the turret it runs into (and a
        // shell bursting on the wall does not reach Max waiting to catch the next one).
        Def catchable = def(T_CATCHABLE_SHELL, "catchable shell").abilities(A_ANIM, A_PROJECTILE, A_SPAWNER).circle(6);
        catchable.statusBits = S_NONSOLID;
        catchable.blockMask = S_NONSOLID;
        catchable.speed = projectileSpeed(48);
        catchable.attackRange = units(20);
        catchable.anim(ST_IDLE, FS_CATCHABLE, 200).anim(ST_MOVE, FS_CATCHABLE_FLY, 240).anim(ST_HIT, FS_IMPACT, 400);

        // Bull: the charger (ability 18 = AI mode 5, updateChase). Within attackRange it aims
        // for 1 s, charges along its heading at its speed (state 33) hitting Max within
        // radius + 2 x his radius for `damage` (he shows state 29), then rests 3 s (state 28).
        // blockMask 2|4: its line-of-sight sweep must not stop at Max himself (players carry
        // status 4), or it would never charge; walls still stop it (ability 2, then it rests).
        Def bull = def(T_BULL, "bull").abilities(A_ANIM, A_SHAPE, A_MOVE, A_CHARGE).circle(8);
        bull.flags = F_DAMAGEABLE;
        bull.maxHealth = 40;
        bull.speed = perSecond(110);
        bull.blockMask = S_NONSOLID | S_PLAYER;
        bull.attackRange = units(80);
        bull.damage = 15;
        bull.anim(ST_IDLE, FS_BULL, 1000).anim(ST_CHARGE, FS_BULL_CHARGE, 240).anim(ST_TIRED, FS_BULL_TIRED, 1000)
                .anim(ST_DEAD, FS_ENEMY_DEAD, 400).anim(ST_HIT, FS_ENEMY_HIT, 300);

        // ---- traps and area hazards -----------------------------------------------------------
        // Landmine (ability 11, updateAura): a damageable unit overlapping it arms it (state 6,
        // sound 19); when state 6 ends, whatever still overlaps takes 33 and the mine explodes
        // (removed). A quick walker gets away: 700 ms is longer than crossing it. Flag 2: its
        // level record names a drop type, left behind by explode (releaseDrop): the scorch mark.
        Def trap = def(T_TRAP, "landmine").abilities(A_ANIM, A_SHAPE, A_TRAP).circle(5);
        trap.flags = F_VARIANT;
        trap.statusBits = S_NONSOLID;
        trap.side = L_LOW;
        trap.anim(ST_IDLE, FS_TRAP, 1000).anim(ST_HIT, FS_TRAP_ARMED, 700);

        // Scorch mark: the mine's drop (type 36 plays sound 25 when created).
        Def scorch = def(T_SCORCH, "scorch mark").abilities(A_ANIM);
        scorch.side = L_LOW;
        scorch.anim(ST_IDLE, FS_SCORCH, 1000);

        // Toxic puddle (type 67, sound 28 when it flares up): ability 17 (updateNearby). Without
        // flag 32 it cycles by itself: state 1 for 1600 ms, then state 27 for 1000 ms, in which
        // damageable units overlapping its box take 8, once per hit reaction (hitState 6).
        // Solid for nobody (statusBits 2); ability 1 gives it the box the overlap test uses.
        Def puddle = def(T_PUDDLE, "toxic puddle").abilities(A_ANIM, A_SHAPE, A_AREA).box(16, 8);
        puddle.statusBits = S_NONSOLID;
        puddle.side = L_LOW;
        puddle.damage = 8;
        puddle.hitState = ST_HIT;
        puddle.anim(ST_IDLE, FS_PUDDLE, 1600).anim(ST_ACTIVE, FS_PUDDLE_ON, 1000);
        // Type 68: the same puddle, always active (flag 32). Defined because the code names it.
        Def puddleAlways = def(T_PUDDLE_ALWAYS, "toxic puddle, always on").abilities(A_ANIM, A_SHAPE, A_AREA).box(16, 8);
        puddleAlways.flags = F_ALWAYS_ON;
        puddleAlways.statusBits = S_NONSOLID;
        puddleAlways.side = L_LOW;
        puddleAlways.damage = 4;
        puddleAlways.hitState = ST_HIT;
        puddleAlways.anim(ST_IDLE, FS_PUDDLE_ON, 1000);
        // Steam vent (type 69, sound 20): cycles like the puddle, hurts more, bigger box.
        Def vent = def(T_VENT, "steam vent").abilities(A_ANIM, A_SHAPE, A_AREA).box(16, 12);
        vent.statusBits = S_NONSOLID;
        vent.side = L_LOW;
        vent.damage = 12;
        vent.hitState = ST_HIT;
        vent.anim(ST_IDLE, FS_VENT, 2000).anim(ST_ACTIVE, FS_VENT_ON, 1200);
        // Type 70: the vent, always on. Defined because the code names it.
        Def ventAlways = def(T_VENT_ALWAYS, "steam vent, always on").abilities(A_ANIM, A_SHAPE, A_AREA).box(16, 12);
        ventAlways.flags = F_ALWAYS_ON;
        ventAlways.statusBits = S_NONSOLID;
        ventAlways.side = L_LOW;
        ventAlways.damage = 6;
        ventAlways.hitState = ST_HIT;
        ventAlways.anim(ST_IDLE, FS_VENT_ON, 1200);

        // ---- gates -------------------------------------------------------------------------------
        // Gate: ability 9. Object command 1 (handleSpecial) with arg 0 opens it over 2 s (arg != 0
        // closes it); value > 0 takes control from the player meanwhile and sends canvas
        // command 200 (gate id, gate id) at the end. Opening makes it non-solid at once (flag 2).
        // No ability 0: drawCharge draws it, two halves (chargeInfo frame set) sliding 16 units
        // apart along world x into the walls beside the gap. Box 16 x 8 units: exactly a
        // two-block gap in a one-block wall.
        Def gate = def(T_GATE, "gate").abilities(A_SHAPE, A_GATE).box(16, 8);
        gate.side = L_LOW;
        // 16 units is the box's own half width, so each half slides one full block into the wall
        // beside the gap.
        gate.chargeDx = units(16);
        gate.chargeDy = 0;
        gate.chargeFrames = FS_GATE_HALVES;
        // Lift (type 62): a gate that raises the player (updateSlide lifts playerObj while it
        // opens and lowers him while it closes). Non-solid so that he can stand on it. Defined
        // because the code names it; no stage places it.
        Def lift = def(T_LIFT, "lift").abilities(A_SHAPE, A_GATE).box(12, 12);
        lift.statusBits = S_NONSOLID;
        lift.side = L_LOW;
        lift.chargeDx = units(6);
        lift.chargeFrames = FS_LIFT_HALVES;

        // ---- things the player uses with fire ----------------------------------------------------
        // Lever: ability 14, the link spawner. Fire next to it (within 2 x Max's radius + 5)
        // sends canvas command 17 (lever id, slot); slot = presses % spawnInfo[0] = 0 always, so
        // a kind-2 trigger (17, id, 0) reacts. The child (75, a spark) shows where it happened
        // and keeps the lever busy (delay) for the spark's 600 ms. State 18 is its hint icon.
        // In stage 0 the first lever Max stands at opens dialog group 2.
        Def lever = def(T_LEVER, "lever").abilities(A_ANIM, A_SHAPE, A_SPAWNER).circle(5);
        lever.spawnChild = T_SPARK;
        lever.anim(ST_IDLE, FS_LEVER, 1000).anim(ST_HINT, FS_HINT_LEVER, 1000);
        // Swap lever: the same without a child, so it can be used again at once; its trigger
        // swaps Max and Zoe (canvas command 20) and re-arms itself.
        Def swapLever = def(T_SWAP_LEVER, "swap lever").abilities(A_ANIM, A_SHAPE, A_SPAWNER).circle(5);
        swapLever.anim(ST_IDLE, FS_SWAP_LEVER, 1000).anim(ST_HINT, FS_HINT_LEVER, 1000);
        // Spark (type 75, sound 14 when createAndPlaceObject makes it): the lever's child;
        // createAndPlaceObject removes it when its state 1 (600 ms) has run.
        Def spark = def(T_SPARK, "spark").abilities(A_ANIM);
        spark.statusBits = S_NONSOLID;
        spark.side = L_TOP;
        spark.anim(ST_IDLE, FS_SPARK, 600);
        // Terminal (type 82): a spawner like the lever; in stage 1 the first time Max stands at
        // it GameObject opens dialog group 9.
        Def terminal = def(T_TERMINAL, "terminal").abilities(A_ANIM, A_SHAPE, A_SPAWNER).circle(6);
        terminal.spawnChild = T_SPARK;
        terminal.anim(ST_IDLE, FS_TERMINAL, 1000).anim(ST_HINT, FS_HINT_TERMINAL, 1000);
        // Sprinkler (type 57): a spawner (fire switches it on; in stage 2 the first visit opens
        // dialog group 9) and an area effect (ability 17) that freezes non-player damageable
        // units inside its bounds while it sprays (state 27, sound 28) and thaws them when it
        // stops. Starts switched off: status 0x400 stops the state-1 -> 27 cycle; the level
        // clears it (object command 6) and starts a spray (object command 7). No damage. Its
        // bounds (level record, flag 4) are bigger than its solid body. No flag 1, or it would
        // freeze itself.
        Def sprinkler = def(T_SPRINKLER, "sprinkler").abilities(A_ANIM, A_SHAPE, A_SPAWNER, A_AREA).circle(5);
        sprinkler.flags = F_EXTRAS;
        sprinkler.initialFlags = S_OFF;
        sprinkler.freezes = true;
        sprinkler.anim(ST_IDLE, FS_SPRINKLER, 1500).anim(ST_ACTIVE, FS_SPRINKLER_SPRAY, 1200)
                .anim(ST_HINT, FS_HINT_SWITCH, 1000);

        // Kickable crates (76, 77, 79: the "attack" links, sound 13). Fire within 3 x Max's
        // radius + 8 (or near the path's end) makes the crate run along its path once (AI mode 2,
        // looping: the path is reversed for the next kick). Ability 8 so that updateMode runs
        // (no autoPath: it waits for the kick). pathBlockMask 4: it stops rather than slide into
        // a player. Solid. 77 and 79 open dialog group 0 the first time in stage 0.
        for (int t : new int[]{T_PUSH_CRATE, T_KICK_CRATE, T_STACK_CRATE}) {
            Def crate = def(t, "crate " + t).abilities(A_ANIM, A_SHAPE, A_PATH).circle(8);
            crate.flags = F_EXTRAS;
            crate.speed = perSecond(80);
            crate.pathBlockMask = S_PLAYER;
            crate.anim(ST_IDLE, FS_CRATE, 1000).anim(ST_MOVE, FS_CRATE_SLIDE, 300);
        }

        // Jump pad (type 78, the "retreat" link): fire within 3 x Max's radius + 6 carries him
        // along the pad's path at 112 units/s (state 30), non-solid and unswept: over water and
        // walls. Not solid itself (no ability 1). Its path starts at the pad.
        Def pad = def(T_JUMP_PAD, "jump pad").abilities(A_ANIM).circle(6);
        pad.flags = F_EXTRAS;
        pad.side = L_LOW;
        pad.anim(ST_IDLE, FS_JUMP_PAD, 1000);

        // Tree (type 80, the "dash" link): valid while Max overlaps its bounds (level record).
        // Fire costs him 20 health and lifts him onto its top (state 32) for about 2.7 s, then
        // puts him back beside where he stood. Its solid trunk keeps him off its centre except
        // when climbing, so a small trigger area at the centre means "he climbed it".
        Def tree = def(T_TREE, "tree").abilities(A_ANIM, A_SHAPE).circle(6);
        tree.flags = F_EXTRAS;
        tree.anim(ST_IDLE, FS_TREE, 1000);

        // Kart (type 81, the "steering" link): fire within 2 x Max's radius + 6 puts him on it;
        // it runs along its path at 112 units/s while left/right steer sideways (up to 40 units).
        // A crash (his sweep hits something) costs 17 health. At the end (or crash) the kart
        // drives off 320 units and is removed 1 s later (AI mode 2: needs ability 8 for
        // updateMode). Not solid: he rides on its position, and his sweep must not hit it.
        Def kart = def(T_KART, "kart").abilities(A_ANIM, A_PATH).circle(6);
        kart.flags = F_EXTRAS;
        kart.speed = perSecond(160);
        kart.anim(ST_IDLE, FS_KART, 1000).anim(ST_MOVE, FS_KART_MOVE, 200);

        // Pipe (type 42, the "follow-path" link): only Zoe can use it (isValidTarget). Fire
        // within 2 x her radius + 6 hides her (flag 32) and moves her along the pipe's path at
        // 64 units/s, through walls, to its end.
        Def pipe = def(T_PIPE, "pipe").abilities(A_ANIM).circle(6);
        pipe.flags = F_EXTRAS;
        pipe.side = L_LOW;
        pipe.anim(ST_IDLE, FS_PIPE, 1000);

        // ---- markers -------------------------------------------------------------------------
        // Exit sign: drawn on the floor inside each exit area; state 18 is the exit hint icon.
        Def exit = def(T_EXIT_SIGN, "exit sign").abilities(A_ANIM);
        exit.side = L_LOW;
        exit.anim(ST_IDLE, FS_EXIT_SIGN, 700).anim(ST_HINT, FS_HINT_EXIT, 1000);

        for (Def d : DEFS.values()) {
            checkDef(d);
        }
    }

    static void checkDef(Def d) {
        // updateState divides by the duration of the state it finds, and every object starts
        // in state 1, so an animated type needs a state-1 row with a positive duration.
        boolean idle = false;
        for (int[] a : d.anims) {
            // a[1] must name an existing frame set, so worldCells has to run before sceneDefs. If
            // it has not, this row fails here.
            if (a[2] <= 0 || a[0] < 0 || a[0] >= STATE_COUNT || a[1] < 0 || a[1] >= FRAME_SETS.size()) {
                throw new IllegalStateException(d.name + ": bad anim row " + Arrays.toString(a));
            }
            idle |= a[0] == ST_IDLE;
        }
        // A type without ability 0 may have no rows at all; the gates are built that way.
        if (d.has(A_ANIM) && !idle) {
            throw new IllegalStateException(d.name + ": animated but no state-1 animation");
        }
    }

    // Per state: 0 loop, 1 frozen on the frame GameObject sets, 2 hold the last frame.
    static int[] animModes() {
        // States left unset stay 0, which means loop.
        int[] m = new int[STATE_COUNT];
        m[ST_DEAD] = 2;       // lie still
        m[ST_ATTACK] = 2;     // the firing pose holds for its 300 ms
        m[ST_KNOCKED] = 2;
        m[ST_JUMP] = 1;       // startRetreat sets the frame from the link phase itself
        return m;
    }

    // Per state: status bits an object has while in it.
    static int[] stateFlags() {
        // States left unset add no status bits.
        int[] f = new int[STATE_COUNT];
        // Dead: skipped as a target and by impacts (8), and nothing bumps into the body (2).
        // Leaving the state (respawn) clears both again.
        f[ST_DEAD] = S_DEAD | S_NONSOLID;
        // Hit reaction and knock-back: a short mercy time. adjustHealth ignores damage while
        // 0x200 is set, so a hazard or a bite does not hit again every frame.
        f[ST_HIT] = S_MERCY;
        f[ST_KNOCKED] = S_MERCY;
        return f;
    }

    // ============================================================================================
    // Maps (SpriteLayer) and levels (records + triggers), one pair per stage in /Levels.bin
    // ============================================================================================

    /** One map cell as SpriteLayer reads it. */
    static final class MapCell {
        int sprite, x, y, layer, group;
        boolean on = true;
        int[] box;   // world {x0, y0, x1, y1} or null
    }

    /**
     * One level record. Its position in the stage's list is its id, which records, triggers and
     * commands all use.
     */
    static final class Obj {
        int id;                 // record index = object handle = the id triggers name
        final int type;
        final String name;
        double bx, by;          // position in blocks
        int angle;              // eighths of a turn (0 = world +x, 2 = +y)
        int cameraWeight;
        int extraFlags;
        int drop = -1;          // type left behind by explode (needs def flag 2)
        final List<double[]> path = new ArrayList<>();   // {waypointType, bx, by}
        double boundsHalf = -1; // half size of the overlap box in units, or -1
        boolean spawnAtStart = true;

        Obj(int type, String name, double bx, double by) {
            this.type = type;
            this.name = name;
            this.bx = bx;
            this.by = by;
        }

        Obj camera(int weight) {
            this.cameraWeight = weight;
            return this;
        }

        Obj facing(int eighths) {
            this.angle = eighths;
            return this;
        }

        /** A waypoint: 1 plain, 2 wrap to the path start (a loop), 4 stop. */
        Obj to(int waypointType, double x, double y) {
            this.path.add(new double[]{waypointType, x, y});
            return this;
        }

        Obj to(double x, double y) {
            return to(1, x, y);
        }

        Obj bounds(double halfUnits) {
            // Half size in units, where -1 means none. Bounds are written whenever the value is 0
            // or more, so 0 gives a box of zero size.
            this.boundsHalf = halfUnits;
            return this;
        }

        Obj drops(int type) {
            this.drop = type;
            return this;
        }

        Obj flags(int f) {
            // Repeated calls add bits. The result is written as a short.
            this.extraFlags |= f;
            return this;
        }

        /** Not created by the start trigger; a trigger spawns it later (command 5). */
        Obj later() {
            // Leaves the object out of startIds, so only a spawn command names it.
            this.spawnAtStart = false;
            return this;
        }
    }

    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * text only feeds the report; writer alone produces the bytes in the file.
     */
    static final class Cmd {
        final String text;
        final Writer writer;

        Cmd(String text, Writer writer) {
            this.text = text;
            this.writer = writer;
        }
    }

    /**
     * Kind, a parameter writer and the commands. index is the trigger's position, which rearm
     * writes.
     */
    static final class Trigger {
        int index;
        final int kind;
        final String when;
        final Writer params;
        final List<Cmd> cmds = new ArrayList<>();

        Trigger(int kind, String when, Writer params) {
            this.kind = kind;
            this.when = when;
            this.params = params;
        }

        Trigger then(Cmd... c) {
            this.cmds.addAll(Arrays.asList(c));
            return this;
        }
    }

    /**
     * One stage: map rows, records and triggers. Its index must equal its position in STAGES.
     */
    static final class Stage {
        final int index;
        final int nameText, descText;
        final int floor;
        final int[] sheets;
        final List<String> rows = new ArrayList<>();
        final List<Obj> objs = new ArrayList<>();
        final List<Trigger> triggers = new ArrayList<>();
        final List<String> route = new ArrayList<>();   // the walk to the exit, for the report

        /**
         * text() checks the name and description ids when the stage is built.
         */
        Stage(int index, int nameText, int descText, int floor, int... sheets) {
            this.index = index;
            this.nameText = text(nameText);
            this.descText = text(descText);
            this.floor = floor;
            this.sheets = sheets;
        }

        /**
         * The map in blocks, row by row (world y), columns are world x:
         *   '#' wall (layer 1, blocks), '.' floor, '~' water (floor layer, blocks walking but not
         *   flying), '+' a wall in group 1 (a trigger can switch it off), ' ' void.
         */
        void map(String... r) {
            this.rows.addAll(Arrays.asList(r));
        }

        Obj add(int type, String name, double bx, double by) {
            Obj o = new Obj(type, name, bx, by);
            // The id is the list position, written as one byte. That makes add order the id order
            // that triggers and commands name. levelBytes allows at most 255 records, and 255
            // itself is the value used for "no object" and "the canvas".
            o.id = this.objs.size();
            this.objs.add(o);
            return o;
        }

        Trigger trigger(int kind, String when, Writer params) {
            Trigger t = new Trigger(kind, when, params);
            // The trigger's position in the file, written as one byte by rearm. The order of
            // trigger() calls is the order the triggers are stored in.
            t.index = this.triggers.size();
            this.triggers.add(t);
            return t;
        }

        /** Kind 1: runs once when the level has been read. */
        Trigger onStart() {
            // Kind 1 has no parameters.
            return trigger(1, "level start", out -> { });
        }

        /** Kind 2: a canvas command nobody consumed was (command, target, value). */
        Trigger onCommand(String when, int command, int target, int value) {
            // The command is one byte; target and value are ints.
            return trigger(2, when + " [command " + command + ", " + target + ", " + value + "]", out -> {
                out.writeByte(command);
                out.writeInt(target);
                out.writeInt(value);
            });
        }

        /** Kind 3: re-run when a tracked (flag 0x10) object is removed; fires once all ids are gone. */
        Trigger onTrackedRemoval(String when, int... ids) {
            return trigger(3, when, out -> {
                // The count and ids are bytes, so an empty list writes only a 0.
                out.writeByte(ids.length);
                for (int id : ids) {
                    out.writeByte(id);
                }
            });
        }

        /** Kinds 4/5: object `who` enters/leaves the world box (blocks) x, y, w, h. */
        Trigger onArea(boolean enter, String when, Obj who, double x, double y, double w, double h) {
            // The tile of the box's corner at (x, y), the smaller world x and y.
            int[] tile = blockToTile(x, y);
            // Each size becomes 8 per block (w * 16 / 2) and must fit a byte from 1 to 255.
            // Examples: 3 blocks give 24 and 0.75 blocks give 6. Sizes above 31.875 blocks or
            // below 1/16 of a block throw.
            int bw = (int) Math.round(w * 16 / 2);
            int bh = (int) Math.round(h * 16 / 2);
            if (bw < 1 || bw > 255 || bh < 1 || bh > 255) {
                throw new IllegalStateException("area too big: " + when);
            }
            return trigger(enter ? 4 : 5, when + " [" + (enter ? "enters" : "leaves") + " blocks x " + x + ".." + (x + w)
                    + ", y " + y + ".." + (y + h) + "; tile " + tile[0] + "," + tile[1] + ", w " + bw + ", h " + bh
                    + ", id " + who.id + "]", out -> {
                out.writeShort(tile[0]);
                out.writeShort(tile[1]);
                out.writeByte(bw);
                out.writeByte(bh);
                out.writeByte(who.id);
                out.writeByte(255);     // no object is excluded (no record has index 255)
            });
        }

        /** Kind 6: every bit of mask is set in triggerBits (command 24 re-checks). */
        Trigger onBits(String when, int mask) {
            // The mask is written as an int.
            return trigger(6, when + " [bits " + mask + "]", out -> out.writeInt(mask));
        }

        int[] startIds() {
            // Only objects not marked later(), in add order.
            return this.objs.stream().filter(o -> o.spawnAtStart).mapToInt(o -> o.id).toArray();
        }
    }

    // --- trigger commands ------------------------------------------------------------------------

    static Cmd endLevel(boolean won) {
        return new Cmd("end level " + (won ? "won" : "lost"), out -> {
            out.writeByte(1);
            out.writeByte(won ? 1 : 0);
        });
    }

    /**
     * The count is a byte, so at most 255 ids per command.
     */
    static Cmd spawn(int... ids) {
        return new Cmd("create records " + Arrays.toString(ids), out -> {
            out.writeByte(5);
            out.writeByte(ids.length);
            for (int id : ids) {
                out.writeByte(id);
            }
        });
    }

    static Cmd remove(Obj... objs) {
        return new Cmd("remove " + names(objs), out -> {
            out.writeByte(6);
            out.writeByte(objs.length);
            for (Obj o : objs) {
                out.writeByte(o.id);
            }
        });
    }

    static Cmd dialog(int key) {
        return new Cmd("open dialog group " + key, out -> {
            out.writeByte(7);
            out.writeByte(key);
        });
    }

    static Cmd groupOff(int group) {
        return new Cmd("map group " + group + " off", out -> {
            out.writeByte(9);
            out.writeByte(1);
            // A count of 1, then the group as a short.
            out.writeShort(group);
        });
    }

    /** Command 11: queue (delay ms, target object or -1 for the canvas, command, arg, value). */
    static Cmd queue(String text, int delay, int target, int command, int arg, int value) {
        // delay, arg and value are ints. A target of -1 is stored as 255.
        return new Cmd(text + " [queue " + delay + " ms: " + (target < 0 ? "canvas" : "object " + target) + " command "
                + command + " (" + arg + ", " + value + ")]", out -> {
            out.writeByte(11);
            out.writeInt(delay);
            out.writeByte(target < 0 ? 255 : target);
            out.writeByte(command);
            out.writeInt(arg);
            out.writeInt(value);
        });
    }

    static Cmd rearm(Trigger... ts) {
        // reduce(...).get() needs at least one trigger. Calling rearm() with no arguments throws
        // NoSuchElementException while the stage is being built.
        return new Cmd("re-arm trigger " + Arrays.stream(ts).map(t -> "T" + t.index).reduce((a, b) -> a + "," + b).get(), out -> {
            out.writeByte(12);
            out.writeByte(ts.length);
            for (Trigger t : ts) {
                out.writeByte(t.index);
            }
        });
    }

    static Cmd sound(int id) {
        return new Cmd("play sound " + id, out -> {
            out.writeByte(22);
            out.writeByte(id);
        });
    }

    static Cmd setBits(int bits) {
        return new Cmd("set trigger bits " + bits, out -> {
            // The bits as an int, followed by a constant byte 1.
            out.writeByte(24);
            out.writeInt(bits);
            out.writeByte(1);
        });
    }

    // Object commands (GameObject.handleCommand) queued with no delay
    static Cmd control(Obj o, boolean recentre) {
        return queue("control mode 2 for " + o.name, 0, o.id, 13, 2, recentre ? 1 : 0);
    }

    static Cmd clearFlags(Obj o, int bits) {
        return queue("clear flags " + bits + " on " + o.name, 0, o.id, 6, bits, 0);
    }

    static Cmd forceState(Obj o, int state) {
        return queue("state " + state + " on " + o.name, 0, o.id, 7, state, 1);
    }

    static Cmd openGate(Obj gate, boolean takeControl) {
        return queue("open " + gate.name + (takeControl ? " (player waits)" : ""), 0, gate.id, 1, 0, takeControl ? 1 : 0);
    }

    // Canvas commands (MainCanvas.dispatchCommand)
    static Cmd message(int textId) {
        // The quoted text only goes to the report; the file gets just the id.
        return queue("show \"" + STAGE_TEXT.get(text(textId)) + "\"", 0, -1, 10, textId, 0);
    }

    static Cmd hintIcon(Obj o) {
        return queue("hint icon of " + o.name, 0, -1, 19, o.id, 0);
    }

    static Cmd swapPlayers() {
        return queue("swap Max and Zoe", 0, -1, 20, 0, 0);
    }

    static Cmd startCooldown(int slot, int ms) {
        return queue("cooldown slot " + slot + " = " + ms + " ms", 0, -1, 8, slot, ms);
    }

    static Cmd findTurret() {
        return queue("pick the turret as target for caught shells", 0, -1, 18, 0, 0);
    }

    /** Canvas 23 (look at a point and hold the world) or 25 (look only). */
    static Cmd lookAt(double bx, double by, boolean freeze, int delay) {
        // The camera target is a tile, and arg and value carry its column and row.
        int[] t = blockToTile(bx, by);
        return queue("camera to blocks " + bx + "," + by, delay, -1, freeze ? 23 : 25, t[0], t[1]);
    }

    /** Canvas 24 (after 23) or 26 (after 25): the camera follows again. */
    static Cmd followAgain(boolean unfreeze, int delay) {
        return queue("camera follows again", delay, -1, unfreeze ? 24 : 26, 0, 0);
    }

    static String names(Obj... objs) {
        // orElse covers an empty list.
        return Arrays.stream(objs).map(o -> o.name + " #" + o.id).reduce((a, b) -> a + ", " + b).orElse("");
    }

    // Dialog group keys opened by the levels (0, 2 and 9 are opened by GameObject itself)
    static final int DLG_CRATE = 0, DLG_LEVER = 2, DLG_SWITCH = 9, DLG_START0 = 10, DLG_START1 = 11,
            DLG_START2 = 12, DLG_ZOE = 13;

    // Sheets every stage lists: 25 (HUD lives icon, which nothing else retains), 31 (void),
    // 13 (walls), its floor and the sheets of the objects it can make (crossCheck verifies).
    static final List<Stage> STAGES = new ArrayList<>();

    // ============================================================================================
    // Stage 0: the garden gate (the tutorial)
    //
    // Two rooms. Max starts in the north room; the south room with the exit is behind a gate in
    // the wall between them. The lever opens the gate (and, being the first ability-14 object
    // Max stands at in stage 0, GameObject opens dialog group 2 there). A crate (77) in front of
    // an alcove in the east wall hides a donut; being next to it opens dialog group 0 once.
    // ============================================================================================

    static void stage0() {
        Stage s = new Stage(0, 100, 103, FLOOR_OF_STAGE[0], 25, 31, 13, 0, 1, 15, 7, 10, 5, 14, 18);
        // Rows may hold only '#', '.', '~', '+' and ' ', because mapBytes throws on anything else.
        // Rows may differ in length.
        s.map(
            //          1111
            //01234567890123
            "##############",  // 0
            "#...........##",  // 1
            "#............#",  // 2  alcove: block (12,2)
            "#...........##",  // 3
            "#...........##",  // 4
            "#...........##",  // 5
            "######..######",  // 6  the gap the gate fills: blocks (6,6) and (7,6)
            "#...........##",  // 7
            "#...........##",  // 8
            "#...........##",  // 9
            "#...........##",  // 10
            "##############"); // 11

        // Max. cameraWeight 1: the camera follows him.
        Obj max = s.add(T_MAX, "Max", 2.5, 2.5).camera(1);
        // Gus stands by, facing Max.
        s.add(T_GUS, "Gus", 4.5, 1.5).facing(4);
        Obj lever = s.add(T_LEVER, "lever", 9.5, 4.5);
        // The gate's box is the two-block gap: centre x = block 7.0, y = 6.5.
        Obj gate = s.add(T_GATE, "gate", 7.0, 6.5);
        // The crate blocks the alcove; a kick slides it two blocks south, out of the way.
        s.add(T_KICK_CRATE, "crate", 11.5, 2.5).to(11.5, 4.5);
        s.add(T_DONUT, "donut (alcove)", 12.5, 2.5);
        s.add(T_DONUT, "donut", 3.5, 8.5);
        s.add(T_DONUT, "donut", 5.5, 8.5);
        // The exit area in T4, blocks x 9..12 and y 8.5..11, contains this sign's position (10.0,
        // 9.5).
        Obj exit = s.add(T_EXIT_SIGN, "exit sign", 10.0, 9.5);

        // T0: create everything, give Max control (command 13 mode 2; he only moves and uses
        // things in mode 2), then the welcome dialog (it opens once the loading screen is gone).
        s.onStart().then(spawn(s.startIds()), control(max, true), dialog(DLG_START0));
        // T1: after the welcome dialog: the lever's hint icon and a reminder.
        s.onCommand("welcome dialog closed", 4, DLG_START0, 0).then(hintIcon(lever), message(180));
        // T2: the lever was pulled (its command 17, slot 0): open the gate, look at it for 2 s,
        // then point Max at the exit. The gate is non-solid from its first opening frame, so Max
        // keeps control (value 0); with value 1 he would get it back only once the gate is fully
        // open, which ties the walk to updateSlide's frame timing.
        s.onCommand("lever pulled", 17, lever.id, 0).then(openGate(gate, false), lookAt(7.0, 6.5, false, 0),
                message(181), followAgain(false, 2000), hintIcon(exit));
        // T3: Max leaves the north room (kind 5).
        s.onArea(false, "Max leaves the north room", max, 1, 1, 12, 5).then(message(182));
        // T4: the exit.
        s.onArea(true, "Max reaches the exit", max, 9, 8.5, 3, 2.5).then(endLevel(true));

        // Route lines only feed the --report output; none of them reach the data files.
        s.route.add("loading pages: FIRE until the stage starts; the clock screen shows 1.5 s");
        s.route.add("dialog group 10 opens: FIRE until it closes (3 lines)");
        s.route.add("DOWN to y 4.5; RIGHT until the lever stops Max (x about 8.5)");
        s.route.add("dialog group 2 opens by itself: FIRE closes it; FIRE again pulls the lever (gate opens, camera looks at it 2 s)");
        s.route.add("LEFT to x 7.0; DOWN to y 9.5 (through the gate); RIGHT past x 9.0: exit area, won");
        STAGES.add(s);
    }

    // ============================================================================================
    // Stage 1: the backyard
    //
    // West room: the start, a thorn bush, a dog that chases, a landmine on the way to the door
    // and a tree to climb. East room: a moat round an island with a sprayer (shooter) on it and
    // a donut, reached with the jump pads; a guard walking round the north of the moat; a crate
    // in front of an alcove with a terminal that drains the toxic puddle; a kart; and the exit
    // nook in the south-east, behind the puddle.
    // ============================================================================================

    static void stage1() {
        Stage s = new Stage(1, 101, 104, FLOOR_OF_STAGE[1], 25, 31, 13, 2, 30, 1, 4, 5, 17, 6, 7, 9, 14, 18);
        s.map(
            //          11111111112222
            //012345678901234567890123
            "########################",  // 0
            "#........#...........###",  // 1
            "#........#..~~~~~....###",  // 2  moat round the island (blocks x 13..15, y 3..5)
            "#........#..~...~......#",  // 3  alcove: blocks (21,3), (22,3)
            "#........#..~...~....###",  // 4
            "#...........~...~....###",  // 5  door to the east room: blocks (9,5), (9,6)
            "#...........~~~~~....###",  // 6
            "#........#...........###",  // 7
            "#........#......##..####",  // 8  exit nook wall, opening (18,8), (19,8)
            "#........#......#....###",  // 9  exit nook: blocks x 17..20, y 9..11
            "#........#......#....###",  // 10
            "#........#......#....###",  // 11
            "########################"); // 12

        // Max is record #0 in this stage, and that is the id his area triggers write.
        Obj max = s.add(T_MAX, "Max", 2.5, 2.5).camera(1);
        Obj bush = s.add(T_BUSH, "thorn bush", 5.5, 8.5);
        Obj dog = s.add(T_DOG, "dog", 7.5, 10.0);
        // On the way to the door; walking on, Max is off it before it goes off (700 ms).
        s.add(T_TRAP, "landmine", 5.5, 5.5).drops(T_SCORCH);
        // The tree: overlap box 20 units each way from its centre.
        Obj tree = s.add(T_TREE, "tree", 2.5, 9.5).bounds(20);
        // The guard walks west-east north of the moat, down its east side and back (the last
        // waypoint wraps to the start).
        Obj guard = s.add(T_GUARD, "guard", 10.5, 1.5).to(17.5, 1.5).to(17.5, 5.0).to(17.5, 1.5).to(2, 10.5, 1.5);
        s.add(T_SHOOTER, "sprayer", 14.5, 4.5);
        // Jump pads: west bank to island, island to west bank.
        s.add(T_JUMP_PAD, "jump pad (to island)", 10.5, 3.5).to(13.5, 3.5);
        s.add(T_JUMP_PAD, "jump pad (back)", 13.5, 5.0).to(10.5, 5.0);
        s.add(T_BIG_HEAL, "big heal (island)", 15.5, 3.5);
        // The terminal's record comes before the crate's: link targets are tried in object order,
        // and a kicked crate stays a valid target near its path's end (in front of the alcove),
        // so in the alcove fire must find the terminal first.
        Obj terminal = s.add(T_TERMINAL, "terminal", 22.5, 3.5);
        // The crate in front of the alcove slides two blocks south when kicked.
        s.add(T_PUSH_CRATE, "crate", 20.5, 3.5).to(20.5, 5.5);
        // The puddle fills the two-block opening of the exit nook.
        Obj puddle = s.add(T_PUDDLE, "toxic puddle", 19.0, 8.5);
        // The kart runs east along the south of the east room, stopping short of the nook wall.
        s.add(T_KART, "kart", 10.5, 10.5).to(15.0, 10.5);
        s.add(T_EXIT_SIGN, "exit sign", 19.0, 10.5);
        s.add(T_DONUT, "donut", 6.5, 2.5);
        s.add(T_DONUT, "donut", 16.5, 7.5);
        // Rewards, created by triggers.
        Obj treeReward = s.add(T_BIG_HEAL, "big heal (tree reward)", 4.0, 8.0).later();
        // Kept out of the start trigger by later(); T5 creates it by id.
        Obj bothReward = s.add(T_BIG_HEAL, "big heal (both secrets)", 17.5, 9.5).later();

        // T0: create, control, start the contact re-arm timer, welcome dialog.
        s.onStart().then(spawn(s.startIds()), control(max, true), startCooldown(0, 3000), dialog(DLG_START1));
        // T1: every 3 s (cooldown slot 0 expires as canvas command 5, slot 0): a contact enemy
        // that has bitten is marked with flag 8, which also stops its AI; clearing the flag lets
        // the bush, the dog and the guard bite (and move) again. Restart the timer, re-arm.
        Trigger rearm = s.onCommand("contact timer", 5, 0, 0);
        // Object command 6 clears bit 8 on each of the three contact enemies placed here.
        // rearm(rearm) writes this trigger's own index.
        rearm.then(clearFlags(bush, S_DEAD), clearFlags(dog, S_DEAD), clearFlags(guard, S_DEAD),
                startCooldown(0, 3000), rearm(rearm));
        // T2: after the welcome dialog, the terminal's hint icon.
        s.onCommand("welcome dialog closed", 4, DLG_START1, 0).then(hintIcon(terminal));
        // T3: the terminal was used: the puddle goes, secret bit 1.
        s.onCommand("terminal used", 17, terminal.id, 0).then(remove(puddle), message(183), setBits(1));
        // T4: Max climbed the tree (only the climb brings him to its centre): a snack appears
        // beside it, secret bit 2.
        s.onArea(true, "Max on the tree top", max, 2.5 - 0.375, 9.5 - 0.375, 0.75, 0.75)
                .then(spawn(treeReward.id), message(190), setBits(2));
        // T5: both secrets: a big heal in the exit nook.
        s.onBits("both secrets found", 3).then(spawn(bothReward.id), sound(4), message(184));
        // T6: the exit.
        s.onArea(true, "Max reaches the exit", max, 17, 10, 4, 2).then(endLevel(true));

        s.route.add("dialog group 11: FIRE until it closes (2 lines)");
        s.route.add("DOWN to y 5.5; RIGHT to x 11.0 (over the landmine at x 5.5, through the door)");
        s.route.add("DOWN to y 7.5; RIGHT to x 19.0; DOWN past y 10.0 (through the puddle opening): exit area, won");
        s.route.add("the dog chases and bites (5), the sprayer shoots (20), the puddle hurts 8 when it flares: about 0..25 damage");
        STAGES.add(s);
    }

    // ============================================================================================
    // Stage 2: the old plant
    //
    // Room A (west): Max and Zoe, the swap lever, the pipe into the storeroom (north, behind a
    // gate only its own lever opens) and a crate. Room B (east): the bull, the sprinkler that
    // freezes it, the turret firing west along the north wall, a steam vent, and the exit in
    // the south-east. Returning a turret shell destroys the turret, which opens a cracked wall
    // to a bonus alcove.
    // ============================================================================================

    static void stage2() {
        // Sheet 10 is listed for the gate halves, because crossCheck also checks chargeInfo frame
        // sets.
        Stage s = new Stage(2, 102, 105, FLOOR_OF_STAGE[2], 25, 31, 13, 28, 1, 3, 4, 5, 17, 6, 7, 9, 10, 14, 18);
        s.map(
            //          11111111112
            //012345678901234567890
            "######               ",  // 0
            "#....#               ",  // 1  storeroom: blocks x 1..4, y 1..3
            "#....#               ",  // 2
            "#....#    #########  ",  // 3
            "##..#######.......###",  // 4  storeroom gate gap: (2,4), (3,4)
            "#.........#.......###",  // 5
            "#.........#.......+.#",  // 6  cracked wall (18,6) in group 1, bonus alcove (19,6)
            "#.................###",  // 7  door between the rooms: (10,7), (10,8)
            "#.................#  ",  // 8
            "#.........#.......#  ",  // 9
            "#.........#.......#  ",  // 10
            "###########.......#  ",  // 11
            "          #.......#  ",  // 12
            "          #.......#  ",  // 13
            "          #.......#  ",  // 14
            "          #########  "); // 15

        Obj max = s.add(T_MAX, "Max", 2.5, 6.5).camera(1);
        // Zoe also has weight 1: the camera keeps both in view.
        Obj zoe = s.add(T_ZOE, "Zoe", 2.5, 9.5).camera(1);
        Obj swapLever = s.add(T_SWAP_LEVER, "swap lever", 4.5, 8.5);
        // The pipe runs from room A through the wall into the storeroom.
        s.add(T_PIPE, "pipe", 6.5, 5.5).to(5.5, 3.5).to(3.5, 2.5);
        // A centre of (3.0, 4.5) with half sizes of 1 x 0.5 blocks covers x 2..4 in row 4, which
        // is gap blocks (2,4) and (3,4).
        Obj storeGate = s.add(T_GATE, "storeroom gate", 3.0, 4.5);
        Obj storeLever = s.add(T_LEVER, "storeroom lever", 1.5, 1.5);
        s.add(T_DONUT, "donut (storeroom)", 3.0, 1.5);
        s.add(T_BIG_HEAL, "big heal (storeroom)", 4.5, 1.5);
        s.add(T_STACK_CRATE, "crate", 7.5, 9.5).to(8.5, 9.5);
        s.add(T_BULL, "bull", 16.5, 11.0);
        // Sprinkler: overlap box 24 units each way; switched off until used.
        Obj sprinkler = s.add(T_SPRINKLER, "sprinkler", 12.5, 10.5).bounds(24);
        // Turret in the north-east corner of room B, facing west (4/8 of a turn): its shells fly
        // along y 5.5 and burst on the wall west of room B.
        s.add(T_TURRET, "turret", 17.5, 5.5).facing(4);
        // A centre of (12.0, 13.0) with a 16 x 12-unit half box covers blocks x 11..13 and y
        // 12.25..13.75.
        s.add(T_VENT, "steam vent", 12.0, 13.0);
        s.add(T_EXIT_SIGN, "exit sign", 16.5, 14.0);
        s.add(T_BIG_HEAL, "big heal (bonus alcove)", 19.5, 6.5);

        // T0: create; control mode 2 for both players. Both types start with ability 3 (control),
        // so two swaps leave it on Max only. Command 18 picks the turret for caught shells
        // (it also turns contact damage off for this stage; no contact enemies here). Welcome.
        s.onStart().then(spawn(s.startIds()), control(max, true), control(zoe, false), swapPlayers(),
                swapPlayers(), findTurret(), dialog(DLG_START2));
        // T1: after the welcome, look at the exit for 1.5 s (the world holds still).
        s.onCommand("welcome dialog closed", 4, DLG_START2, 0)
                .then(lookAt(16.5, 14.0, true, 0), message(189), followAgain(true, 1500));
        // T2: the swap lever: swap and re-arm, so it works every time.
        Trigger swap = s.onCommand("swap lever used", 17, swapLever.id, 0);
        // Re-arms itself on every use. T3 reacts to the same command but has no rearm.
        swap.then(swapPlayers(), rearm(swap));
        // T3: the first swap also has Zoe explain the pipe.
        s.onCommand("swap lever used, first time", 17, swapLever.id, 0).then(dialog(DLG_ZOE));
        // T4: the storeroom lever opens the storeroom gate.
        s.onCommand("storeroom lever pulled", 17, storeLever.id, 0).then(openGate(storeGate, false), message(188));
        // T5: the sprinkler was used: switch it on (clear 0x400) and spray now; it keeps cycling.
        s.onCommand("sprinkler used", 17, sprinkler.id, 0).then(clearFlags(sprinkler, S_OFF), forceState(sprinkler, ST_ACTIVE));
        // T6: kind 3 with no ids fires the first time a tracked object goes; the turret is the
        // only tracked type, so this is "the turret is destroyed": the cracked wall goes.
        s.onTrackedRemoval("turret destroyed").then(groupOff(1), message(187), sound(4));
        // T7, T8: the exit, for Max or Zoe.
        s.onArea(true, "Max reaches the exit", max, 15, 13, 3, 2).then(endLevel(true));
        // Both exit triggers share one area, and each names its own object, so whichever player
        // arrives ends the level.
        s.onArea(true, "Zoe reaches the exit", zoe, 15, 13, 3, 2).then(endLevel(true));

        s.route.add("dialog group 12: FIRE until it closes (2 lines); the camera shows the exit for 1.5 s");
        s.route.add("DOWN to y 7.5; RIGHT to x 14.0 (through the door); DOWN to y 12.0; RIGHT to x 16.0; DOWN past y 13.0: exit area, won");
        s.route.add("the bull charges (15) when Max is within 80 units; the turret fires along y 5.5 only");
        STAGES.add(s);
    }

    // ============================================================================================
    // Dialogs (/bin.all block 4) and phase sequences (block 2)
    // ============================================================================================

    static final int SPK_MAX = 0, SPK_ZOE = 1, SPK_GUS = 2;

    /**
     * Must run after portraitCells; until then the portrait ids are 0.
     */
    static int[][] speakers() {
        // {speaker index, portrait sprite id, name text id}
        return new int[][]{
            {SPK_MAX, PORTRAIT_MAX, text(110)},
            {SPK_ZOE, PORTRAIT_ZOE, text(111)},
            {SPK_GUS, PORTRAIT_GUS, text(112)},
        };
    }

    /** Dialog groups: key, then {speaker, text id} per line. */
    static List<Object[]> dialogs() {
        List<Object[]> d = new ArrayList<>();
        // Keys are written as one byte. Each line is {speaker index, text id}, and text() checks
        // that every id exists.
        d.add(new Object[]{DLG_CRATE, new int[][]{{SPK_GUS, text(124)}}});
        d.add(new Object[]{DLG_LEVER, new int[][]{{SPK_GUS, text(123)}}});
        d.add(new Object[]{DLG_SWITCH, new int[][]{{SPK_MAX, text(127)}}});
        d.add(new Object[]{DLG_START0, new int[][]{{SPK_GUS, text(120)}, {SPK_MAX, text(121)}, {SPK_GUS, text(122)}}});
        d.add(new Object[]{DLG_START1, new int[][]{{SPK_MAX, text(125)}, {SPK_GUS, text(126)}}});
        d.add(new Object[]{DLG_START2, new int[][]{{SPK_ZOE, text(128)}, {SPK_MAX, text(129)}}});
        d.add(new Object[]{DLG_ZOE, new int[][]{{SPK_ZOE, text(130)}}});
        return d;
    }

    /**
     * Step values that mean no caption and no sound. 38 is one past the last sound id (0..37)
     * written to Sounds.bin.
     */
    static final int NO_TEXT = 94, NO_SOUND = 38;

    /** {frame set, ms per frame, steps {frame, text id or 94, sound id or 38}}. */
    static List<Object[]> phaseSequences() {
        List<Object[]> p = new ArrayList<>();
        // 0: the new-game intro.
        p.add(new Object[]{FS_INTRO, 1600, new int[][]{
            {1, text(160), NO_SOUND}, {2, text(161), NO_SOUND}, {3, text(162), NO_SOUND},
            {4, text(163), NO_SOUND}, {5, text(164), 2}}});
        // 1: the ending.
        p.add(new Object[]{FS_ENDING, 1800, new int[][]{
            {1, text(165), NO_SOUND}, {2, text(166), NO_SOUND}, {3, text(167), 36}}});
        return p;
    }

    // ============================================================================================
    // Writers
    // ============================================================================================

    static File outDir;

    static void writeFile(String name, byte[] data) throws IOException {
        // Creates img/ under outDir as needed and overwrites an existing file.
        File f = new File(outDir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    static byte[] bytes(Writer w) throws IOException {
        // The flush makes sure every byte has reached the array before it is copied.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        w.write(out);
        out.flush();
        return b.toByteArray();
    }

    static void writeFonts() throws IOException {
        // {face, style, size} of javax.microedition.lcdui.Font. 0 dialog and messages, 1 the
        // ending text, 2 titles, 3 menus, HUD digit and loading pages, 4 spare.
        final int SYSTEM = 0, PLAIN = 0, BOLD = 1, SMALL = 8, MEDIUM = 0, LARGE = 16;
        // Each triple becomes three bytes, and a font's position in the table is its id.
        int[][] fonts = {
            {SYSTEM, PLAIN, SMALL},
            {SYSTEM, BOLD, SMALL},
            {SYSTEM, BOLD, MEDIUM},
            {SYSTEM, PLAIN, MEDIUM},
            {SYSTEM, BOLD, LARGE},
        };
        writeFile("fnt.all", bytes(out -> {
            for (int[] f : fonts) {
                out.writeByte(f[0]);
                out.writeByte(f[1]);
                out.writeByte(f[2]);
            }
        }));
    }

    static void writeLanguages() throws IOException {
        Map<Integer, String> all = new TreeMap<>(TEXT);
        for (Map.Entry<Integer, String> e : STAGE_TEXT.entrySet()) {
            // Ids below 100 belong to strings-en.txt. A stage text there would replace a base
            // string, so the build stops.
            if (e.getKey() < 100) {
                throw new IllegalStateException("stage-text-en.txt id " + e.getKey() + " is below 100");
            }
            all.put(e.getKey(), e.getValue());
        }
        // Ids 0 and 1 are the language code and its menu name; keep them even without
        // strings-en.txt.
        all.putIfAbsent(0, "en");
        all.putIfAbsent(1, "English");
        // The table has at least 95 slots, so ids 0..94 always exist. With stage texts up to 190
        // it holds 191 strings. Gaps stay "" because of the fill below.
        int length = Math.max(95, ((TreeMap<Integer, String>) all).lastKey() + 1);
        String[] strings = new String[length];
        Arrays.fill(strings, "");
        for (Map.Entry<Integer, String> e : all.entrySet()) {
            strings[e.getKey()] = e.getValue();
        }
        writeFile("Languages.bin", bytes(out -> {
            out.writeShort(1);          // one language, en (index 0 of en, fr, it, de, es)
            out.writeInt(0);            // skipped by loadLanguage
            // The count is a short, so the table can hold at most 32767 strings.
            out.writeShort(strings.length);
            for (String s : strings) {
                // writeUTF throws UTFDataFormatException for a string whose modified UTF-8 form is
                // longer than 65535 bytes.
                out.writeUTF(s);
            }
        }));
    }

    static void layoutAndWriteSheets() throws IOException {
        List<int[]> images = new ArrayList<>();
        for (Sheet s : SHEETS) {
            // Shelf packing, so that every cell has its own rectangle inside the image.
            int x = 0, y = 0, rowH = 0, maxW = 256;
            for (Cell c : s.cells) {
                // The x > 0 test keeps a cell wider than 256 from opening an empty row first. Such
                // a cell simply starts a row of its own and widens the sheet.
                if (x > 0 && x + c.w > maxW) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                c.sx = x;
                c.sy = y;
                x += c.w;
                rowH = Math.max(rowH, c.h);
                s.width = Math.max(s.width, x);
                s.height = Math.max(s.height, y + rowH);
            }
            // TYPE_INT_RGB has no alpha channel, so every pixel of the sheet is opaque.
            BufferedImage img = new BufferedImage(s.width, s.height, BufferedImage.TYPE_INT_RGB);
            for (int py = 0; py < s.height; ++py) {
                for (int px = 0; px < s.width; ++px) {
                    // The whole image gets the sheet's colour first. Cells with their own colour
                    // are painted over their rectangles afterwards.
                    img.setRGB(px, py, s.color);
                }
            }
            for (Cell c : s.cells) {
                if (c.color >= 0) {
                    for (int py = c.sy; py < c.sy + c.h; ++py) {
                        for (int px = c.sx; px < c.sx + c.w; ++px) {
                            img.setRGB(px, py, c.color);
                        }
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            writeFile("img/s" + s.id + ".png", png.toByteArray());
            images.add(new int[]{s.id, png.size()});
        }
        writeFile("Images.bin", bytes(out -> {
            // One entry per sheet, in SHEETS order, which is sheet id order.
            out.writeShort(35);
            for (int[] im : images) {
                out.writeUTF("/img/s" + im[0] + ".png");
                out.writeInt(im[1]);    // only orders the loading
            }
        }));
        writeFile("idx.all", bytes(out -> {
            for (Sheet s : SHEETS) {
                // The cell index shares the sprite id's low byte, so 256 cells (0..255) is the
                // limit.
                if (s.cells.size() > 256) {
                    throw new IllegalStateException("sheet " + s.id + " has more than 256 cells");
                }
                out.writeShort(s.cells.size());
                for (Cell c : s.cells) {
                    out.writeShort(c.sx);
                    out.writeShort(c.sy);
                    out.writeShort(c.w);
                    out.writeShort(c.h);
                    out.writeShort(c.ax);
                    out.writeShort(c.ay);
                    out.writeByte(0);   // no flip
                }
                out.writeShort(0);      // no sequences
            }
        }));
    }

    /** A short silent WAV: RIFF header, 8-bit unsigned mono PCM at 8000 Hz, samples at 128 (silence). */
    static byte[] silentWav(int samples) throws IOException {
        return bytes(out -> {
            out.writeBytes("RIFF");
            // WAV fields are little-endian while DataOutputStream is big-endian, hence
            // reverseBytes on every number. 36 + samples is the RIFF size: the 44-byte header plus
            // the samples, minus the 8 bytes of "RIFF" and the size field. Example: silentWav(300)
            // is 344 bytes.
            out.writeInt(Integer.reverseBytes(36 + samples));
            out.writeBytes("WAVE");
            out.writeBytes("fmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));      // PCM
            out.writeShort(Short.reverseBytes((short) 1));      // mono
            out.writeInt(Integer.reverseBytes(8000));           // sample rate
            // Byte rate = 8000 samples/s x 1 channel x 1 byte.
            out.writeInt(Integer.reverseBytes(8000));           // byte rate
            out.writeShort(Short.reverseBytes((short) 1));      // block align
            out.writeShort(Short.reverseBytes((short) 8));      // bits per sample
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; ++i) {
                // 128 is the zero level of unsigned 8-bit PCM.
                out.writeByte(128);
            }
        });
    }

    static void writeSounds() throws IOException {
        writeFile("Sounds.bin", bytes(out -> {
            out.writeShort(39);     // entries + 1: ids 0..37
            for (int id = 0; id < 38; ++id) {
                // The title tune (0) and the results jingles (36, 37) are longer and stay
                // prefetched (no mix flag); the rest are short effects made on demand (mix flag,
                // closed after playing). Without mixing, a sound only interrupts one of lower
                // priority: the tune 1, effects 5, being hurt 6, jingles 8.
                boolean tune = id == 0 || id == 36 || id == 37;
                // At 8000 Hz, tunes last 800 samples (0.1 s) and effects 300 samples (37.5 ms).
                byte[] wav = silentWav(tune ? 800 : 300);
                // Id 0 gets 1, ids 36 and 37 get 8, ids 8 and 9 get 6, and every other id gets 5.
                int priority = id == 0 ? 1 : tune ? 8 : (id == 8 || id == 9) ? 6 : 5;
                out.writeInt(wav.length);
                out.write(wav);
                out.writeUTF("audio/x-wav");
                out.writeInt(priority);
                out.writeBoolean(!tune);
            }
        }));
    }

    static byte[] mapBytes(Stage s, List<MapCell> cells) throws IOException {
        // Screen bounds of the map, so that the void covers everything the view can show around
        // it (the view is 176x202 and centred near the player).
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int r = 0; r < s.rows.size(); ++r) {
            String row = s.rows.get(r);
            for (int c = 0; c < row.length(); ++c) {
                if (row.charAt(c) == ' ') {
                    continue;
                }
                // k = 0..3 gives the corners (c,r), (c+1,r), (c,r+1) and (c+1,r+1). The projection
                // is linear, so the corners bound the block's parallelogram on screen.
                for (int k = 0; k < 4; ++k) {
                    int wx = (c + (k & 1)) * BLOCK, wy = (r + (k >> 1)) * BLOCK;
                    minX = Math.min(minX, projectX(wx, wy));
                    maxX = Math.max(maxX, projectX(wx, wy));
                    minY = Math.min(minY, projectY(wx, wy));
                    maxY = Math.max(maxY, projectY(wx, wy));
                }
            }
        }
        // Void first (drawn first on layer 0), on a 64-pixel screen grid.
        for (int y = floorTo(minY - 112, 64); y < maxY + 112; y += 64) {
            for (int x = floorTo(minX - 100, 64); x < maxX + 100; x += 64) {
                MapCell m = new MapCell();
                // VOID is 64x64 and anchored at its top-left, matching the 64-pixel step, so
                // neighbouring void cells meet edge to edge.
                m.sprite = VOID;
                m.x = x;
                m.y = y;
                m.layer = L_FLOOR;
                cells.add(m);
            }
        }
        // Then floor under every non-void block, walls (layer 1, blocking) and water (floor
        // layer, blocking). Walls come before water in the file: SpriteLayer reports the layer
        // of the first blocking cell it finds, and a shell that touches a wall and water at once
        // must see the wall, or it would fly through (it passes layer 0 only).
        List<MapCell> walls = new ArrayList<>(), water = new ArrayList<>();
        for (int r = 0; r < s.rows.size(); ++r) {
            String row = s.rows.get(r);
            for (int c = 0; c < row.length(); ++c) {
                char ch = row.charAt(c);
                if (ch == ' ') {
                    continue;
                }
                int cx = c * BLOCK + BLOCK / 2, cy = r * BLOCK + BLOCK / 2;
                int[] box = {c * BLOCK, r * BLOCK, (c + 1) * BLOCK, (r + 1) * BLOCK};
                // '+' also gets a floor cell under its wall, so the block shows floor once group 1
                // is switched off. Testing '.' here also lets the last branch below accept '.'
                // silently.
                if (ch == '.' || ch == '+') {
                    cells.add(mapCell(s.floor, cx, cy, L_FLOOR, 0, null));
                }
                if (ch == '#' || ch == '+') {
                    // Group 1 marks the walls that groupOff(1) can switch off; every other wall is
                    // group 0.
                    walls.add(mapCell(WALL, cx, cy, L_LOW, ch == '+' ? 1 : 0, box));
                } else if (ch == '~') {
                    water.add(mapCell(WATER, cx, cy, L_FLOOR, 0, box));
                } else if (ch != '.') {
                    throw new IllegalStateException("stage " + s.index + ": unknown map character '" + ch + "'");
                }
            }
        }
        cells.addAll(walls);
        cells.addAll(water);
        // Positions are written as shorts, so projected pixels must stay within -32768..32767.
        // Boxes are written as ints in world units.
        return bytes(out -> {
            out.writeShort(cells.size());
            for (MapCell m : cells) {
                out.writeShort(m.sprite);
                out.writeShort(m.x);
                out.writeShort(m.y);
                out.writeByte(m.layer);
                out.writeByte(m.group);
                out.writeBoolean(m.on);
                out.writeBoolean(m.box != null);
                if (m.box != null) {
                    for (int v : m.box) {
                        out.writeInt(v);
                    }
                }
            }
        });
    }

    static int floorTo(int v, int step) {
        // floorDiv rounds toward negative infinity: floorTo(-1, 64) = -64, where plain division
        // would give 0.
        return Math.floorDiv(v, step) * step;
    }

    static MapCell mapCell(int sprite, int wx, int wy, int layer, int group, int[] box) {
        MapCell m = new MapCell();
        m.sprite = sprite;
        // The projected pixel of the block centre, where floor and water cells are anchored.
        m.x = projectX(wx, wy);
        m.y = projectY(wx, wy);
        m.layer = layer;
        m.group = group;
        m.box = box;
        return m;
    }

    static byte[] recordBytes(Obj o) throws IOException {
        Def d = DEFS.get(o.type);
        if (d == null) {
            throw new IllegalStateException(o.name + ": no definition for type " + o.type);
        }
        // && binds tighter than ||, so either a path or bounds on a type without flag 4 throws.
        // The record writes these sections only when the type's own flags ask for them, so
        // otherwise they would be dropped without notice.
        if (!o.path.isEmpty() && (d.flags & F_EXTRAS) == 0 || o.boundsHalf >= 0 && (d.flags & F_EXTRAS) == 0) {
            throw new IllegalStateException(o.name + ": path or bounds on a type without flag 4");
        }
        if (o.drop >= 0 && (d.flags & F_VARIANT) == 0) {
            throw new IllegalStateException(o.name + ": drop on a type without flag 2");
        }
        // The tile nearest the object's block position.
        int[] tile = blockToTile(o.bx, o.by);
        byte[] rec = bytes(out -> {
            out.writeByte(o.type);
            out.writeShort(tile[0]);
            out.writeShort(tile[1]);
            out.writeByte(o.angle);
            out.writeByte(o.cameraWeight);
            out.writeShort(o.extraFlags);
            if ((d.flags & F_VARIANT) != 0) {
                // With flag 2 every record carries this presence byte, which is 0 when there is no
                // drop.
                out.writeByte(o.drop >= 0 ? 1 : 0);
                if (o.drop >= 0) {
                    out.writeInt(0);        // skipped by the reader
                    out.writeByte(o.drop);
                }
            }
            if ((d.flags & F_EXTRAS) != 0) {
                // The number of extra sections: 0, 1 or 2.
                int n = (o.path.isEmpty() ? 0 : 1) + (o.boundsHalf >= 0 ? 1 : 0);
                out.writeByte(n);
                if (!o.path.isEmpty()) {
                    out.writeByte(0);       // kind 0: path (the object's own position is waypoint 0)
                    // The waypoint count is a byte, and the object's own position is not repeated
                    // in the list.
                    out.writeByte(o.path.size());
                    for (double[] w : o.path) {
                        int[] t = blockToTile(w[1], w[2]);
                        out.writeByte((int) w[0]);
                        out.writeShort(t[0]);
                        out.writeShort(t[1]);
                        out.writeInt(0);    // skipped by the reader
                    }
                }
                if (o.boundsHalf >= 0) {
                    out.writeByte(1);       // kind 1: bounds; only the size counts
                    // Example: bounds(20) gives h = 81920, a box from -81920 to 81920 on both
                    // axes.
                    int h = units(o.boundsHalf);
                    out.writeInt(-h);
                    out.writeInt(-h);
                    out.writeInt(h);
                    out.writeInt(h);
                }
            }
        });
        // levelBytes prefixes each record with a one-byte length.
        if (rec.length > 255) {
            throw new IllegalStateException(o.name + ": record longer than 255 bytes");
        }
        return rec;
    }

    static byte[] levelBytes(Stage s) throws IOException {
        List<byte[]> recs = new ArrayList<>();
        for (Obj o : s.objs) {
            recs.add(recordBytes(o));
        }
        // Record ids and trigger indices are single bytes.
        if (recs.size() > 255 || s.triggers.size() > 255) {
            throw new IllegalStateException("stage " + s.index + ": too many records or triggers");
        }
        return bytes(out -> {
            out.writeByte(recs.size());
            int total = 0;
            for (byte[] r : recs) {
                out.writeByte(r.length);
                out.write(r);
                total += r.length;
            }
            // This throws inside the writer, so bytes() fails and Levels.bin is never written.
            if (total >= 32768) {
                throw new IllegalStateException("stage " + s.index + ": records exceed 32767 bytes");
            }
            out.writeShort(0);      // skipped by readBlobTable
            // For each trigger: the kind as a byte, then its parameters, a short command count,
            // then the commands.
            out.writeByte(s.triggers.size());
            for (Trigger t : s.triggers) {
                out.writeByte(t.kind);
                t.params.write(out);
                out.writeShort(t.cmds.size());
                for (Cmd c : t.cmds) {
                    c.writer.write(out);
                }
            }
        });
    }

    static void writeLevels() throws IOException {
        // Entry 2i is stage i's map, entry 2i+1 its level (stage record fields layerId/levelIndex).
        List<byte[]> entries = new ArrayList<>();
        // STAGES must be in index order. writeBin records 2 * index as a stage's map entry, but
        // this loop writes the entries in list position.
        for (Stage s : STAGES) {
            entries.add(mapBytes(s, new ArrayList<>()));
            entries.add(levelBytes(s));
        }
        writeFile("Levels.bin", bytes(out -> {
            // A short entry count, then each entry prefixed with its int length.
            out.writeShort(entries.size());
            for (byte[] e : entries) {
                out.writeInt(e.length);
                out.write(e);
            }
        }));
    }

    static void writeDef(DataOutputStream out, Def d) throws IOException {
        // Fixed order and widths: maxHealth is a short, side is a byte, and every other field is
        // an int or a boolean.
        out.writeInt(d.type);
        out.writeInt(d.flags);
        out.writeInt(d.drawFlags);
        out.writeInt(d.statusBits);
        out.writeInt(d.initialFlags);
        out.writeShort(d.maxHealth);
        out.writeByte(d.side);
        out.writeInt(d.speed);
        out.writeInt(d.abilities);
        out.writeShort(d.anims.size());
        for (int[] a : d.anims) {
            out.writeInt(a[0]);
            out.writeInt(a[1]);
            out.writeInt(a[2]);
        }
        out.writeBoolean(d.canSlide);
        out.writeInt(d.shape);
        out.writeInt(d.radius);
        out.writeInt(d.halfHeight);
        out.writeInt(d.blockMask);
        out.writeInt(d.passLayers);
        out.writeInt(d.pathBlockMask);
        out.writeInt(d.spawnSlots);
        out.writeInt(d.spawnChild);
        out.writeBoolean(d.autoPath);
        out.writeInt(d.attackRange);
        out.writeInt(d.attackCooldown);
        out.writeInt(d.projectileType);
        out.writeInt(d.damage);
        out.writeInt(d.hitState);
        out.writeBoolean(d.freezes);
        out.writeInt(d.chargeDx);
        out.writeInt(d.chargeDy);
        out.writeInt(d.chargeFrames);
        out.writeBoolean(d.player);
        out.writeBoolean(d.enemy);
        out.writeInt(d.contactDamage);
    }

    static void writeBin() throws IOException {
        writeFile("bin.all", bytes(out -> {
            // 1. frame sets
            out.writeShort(FRAME_SETS.size());
            for (short[][] set : FRAME_SETS) {
                out.writeShort(set.length);
                for (short[] dir : set) {
                    out.writeShort(dir.length);
                    for (short id : dir) {
                        out.writeShort(id);
                    }
                }
            }
            // 2. phase sequences
            List<Object[]> seqs = phaseSequences();
            out.writeShort(seqs.size());
            for (Object[] p : seqs) {
                out.writeInt((Integer) p[0]);
                out.writeInt((Integer) p[1]);
                int[][] steps = (int[][]) p[2];
                out.writeShort(steps.length);
                for (int[] st : steps) {
                    out.writeInt(st[0]);
                    out.writeInt(st[1]);
                    out.writeInt(st[2]);
                }
            }
            // 3. stage records: kind 0 (gameplay), name, description, map entry, level entry, sheets
            out.writeShort(STAGES.size());
            for (Stage s : STAGES) {
                // Kind 0, then map entry 2i and level entry 2i+1, matching writeLevels.
                out.writeInt(0);
                out.writeInt(s.nameText);
                out.writeInt(s.descText);
                out.writeInt(2 * s.index);
                out.writeInt(2 * s.index + 1);
                out.writeShort(s.sheets.length);
                for (int sheet : s.sheets) {
                    out.writeInt(sheet);
                }
            }
            // 4. dialogs
            int[][] spk = speakers();
            out.writeShort(spk.length);
            for (int[] sp : spk) {
                out.writeInt(sp[0]);
                // The portrait sprite id is written as a short and the group key below as a byte.
                out.writeShort(sp[1]);
                out.writeInt(sp[2]);
            }
            List<Object[]> groups = dialogs();
            out.writeShort(groups.size());
            for (Object[] g : groups) {
                out.writeByte((Integer) g[0]);
                int[][] lines = (int[][]) g[1];
                out.writeShort(lines.length);
                for (int[] l : lines) {
                    out.writeInt(l[0]);
                    out.writeInt(l[1]);
                }
            }
            // 5. scene definitions, then the shared state tables
            out.writeShort(DEFS.size());
            for (Def d : DEFS.values()) {
                writeDef(out, d);
            }
            // Both tables have STATE_COUNT (34) entries and are indexed by state.
            int[] modes = animModes(), sflags = stateFlags();
            out.writeShort(modes.length);
            for (int v : modes) {
                out.writeInt(v);
            }
            out.writeShort(sflags.length);
            for (int v : sflags) {
                out.writeInt(v);
            }
        }));
    }

    // ============================================================================================
    // Checks across the data, then main
    // ============================================================================================

    static void crossCheck() {
        for (Def d : DEFS.values()) {
            // Only shooters need a projectile type; -1 is fine on every other type.
            if (d.has(A_SHOOT) && !DEFS.containsKey(d.projectileType)) {
                throw new IllegalStateException(d.name + ": projectile type " + d.projectileType + " undefined");
            }
            if (d.spawnChild >= 0 && !DEFS.containsKey(d.spawnChild)) {
                throw new IllegalStateException(d.name + ": child type undefined");
            }
            // -1 means no chargeInfo, so only the upper bound is checked.
            if (d.chargeFrames >= FRAME_SETS.size()) {
                throw new IllegalStateException(d.name + ": bad chargeInfo frame set");
            }
        }
        // These are the ids listed next to the T_ constants, and each must have a definition.
        for (int t : new int[]{0, 1, 2, 3, 14, 36, 39, 41, 42, 57, 62, 67, 68, 69, 70, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82}) {
            if (!DEFS.containsKey(t)) {
                throw new IllegalStateException("type " + t + " named by the code has no definition");
            }
        }
        for (Stage s : STAGES) {
            boolean has25 = false;
            for (int sheet : s.sheets) {
                has25 |= sheet == 25;
            }
            if (!has25) {
                throw new IllegalStateException("stage " + s.index + " lacks sheet 25");
            }
            // Every type a stage can make: its records, their drops, children and projectiles.
            List<Integer> types = new ArrayList<>();
            for (Obj o : s.objs) {
                types.add(o.type);
                if (o.drop >= 0) {
                    types.add(o.drop);
                }
            }
            for (int i = 0; i < types.size(); ++i) {
                Def d = DEFS.get(types.get(i));
                for (int more : new int[]{d.spawnChild, d.has(A_SHOOT) ? d.projectileType : -1}) {
                    if (more >= 0 && !types.contains(more)) {
                        types.add(more);
                    }
                }
                List<Integer> sets = new ArrayList<>();
                for (int[] a : d.anims) {
                    sets.add(a[1]);
                }
                if (d.chargeFrames >= 0) {
                    sets.add(d.chargeFrames);
                }
                for (int set : sets) {
                    // Only direction 0 is checked, because every set built by frames() has exactly
                    // one direction.
                    for (short id : FRAME_SETS.get(set)[0]) {
                        int sheet = id >> 8;
                        if (Arrays.stream(s.sheets).noneMatch(x -> x == sheet)) {
                            throw new IllegalStateException("stage " + s.index + ": " + d.name + " uses sheet " + sheet + " not in its list");
                        }
                    }
                }
            }
        }
    }

    static void report() {
        for (Stage s : STAGES) {
            System.out.println("=== stage " + s.index + ": " + STAGE_TEXT.get(s.nameText) + " (map entry " + 2 * s.index
                    + ", level entry " + (2 * s.index + 1) + ", sheets " + Arrays.toString(s.sheets) + ")");
            for (String r : s.rows) {
                System.out.println("    |" + r);
            }
            for (Obj o : s.objs) {
                // The report shows the world point of the rounded tile, which is where the object
                // really starts.
                int[] t = blockToTile(o.bx, o.by);
                StringBuilder b = new StringBuilder();
                b.append(String.format("  #%-2d type %-2d %-24s blocks (%5.2f,%5.2f) tile (%4d,%4d) world (%d,%d)", o.id, o.type,
                        o.name, o.bx, o.by, t[0], t[1], tileToX(t[0], t[1]), tileToY(t[0], t[1])));
                if (o.cameraWeight != 0) {
                    b.append(" camera ").append(o.cameraWeight);
                }
                if (!o.path.isEmpty()) {
                    b.append(" path");
                    for (double[] w : o.path) {
                        b.append(String.format(" %s(%.2f,%.2f)", w[0] == 2 ? "wrap" : w[0] == 4 ? "stop" : "", w[1], w[2]));
                    }
                }
                if (o.boundsHalf >= 0) {
                    b.append(" bounds +-").append(o.boundsHalf).append(" units");
                }
                if (o.drop >= 0) {
                    b.append(" drops type ").append(o.drop);
                }
                if (!o.spawnAtStart) {
                    b.append(" (created by a trigger)");
                }
                System.out.println(b);
            }
            for (Trigger t : s.triggers) {
                System.out.println("  T" + t.index + " kind " + t.kind + ": " + t.when);
                for (Cmd c : t.cmds) {
                    System.out.println("       - " + c.text);
                }
            }
            System.out.println("  route:");
            for (String r : s.route) {
                System.out.println("     " + r);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // These defaults apply when there are no arguments. --report only counts as the third
        // argument.
        File srcDir = new File(args.length > 0 ? args[0] : "src/data");
        outDir = new File(args.length > 1 ? args[1] : "target/classes");
        boolean wantReport = args.length > 2 && args[2].equals("--report");

        // Texts come first, because every text() call in the builders below reads STAGE_TEXT.
        readTexts(new File(srcDir, "strings-en.txt"), TEXT, false);
        readTexts(new File(srcDir, "stage-text-en.txt"), STAGE_TEXT, true);

        // Order matters here. worldCells sets the FS_ and map-cell ids that sceneDefs and the
        // stages read, and those ids are 0 before it runs. portraitCells sets the ids that
        // speakers() writes. uiCells runs after both, so its filler loop only touches sheets
        // nothing else uses.
        worldCells();
        portraitCells();
        uiCells();
        sceneDefs();
        stage0();
        stage1();
        stage2();
        // The cross-data checks all run before any file is written.
        crossCheck();

        outDir.mkdirs();
        writeFonts();
        writeLanguages();
        layoutAndWriteSheets();
        writeSounds();
        writeBin();
        writeLevels();
        if (wantReport) {
            report();
        }
    }
}
