import java.io.DataInputStream;

/** The stage's map: sprite cells drawn by layer, some of them with a collision box. */
public final class SpriteLayer {
    /** Layer of the cell that blocked the last isBlocked query that returned true. */
    public static int hitLayer;
    private static int collisionMode;
    private static final int[] circle = new int[3];

    private int cellCount;
    private short[] spriteIds;
    /** Screen-pixel position the cell is drawn at; the view is already translated. */
    private short[] cellX;
    private short[] cellY;
    private byte[] layers;
    private byte[] groups;
    private boolean[] on;
    /** {x0, y0, x1, y1} in world units, or null for a cell that does not block. */
    private int[][] boxes;

    /**
     * The map shares the /Levels.bin container: openResourceEntry caches the first container it
     * opens, and this runs before the level records are read from it.
     */
    public final void load(int id) {
        // Releasing first means a failed load never leaves arrays from the previous map behind.
        this.release();
        // Moving units sweep in steps no longer than the thinnest wall, so none passes through one
        int thinnest = Integer.MAX_VALUE;
        try {
            DataInputStream in = GameCanvas.openResourceEntry("/Levels.bin", id);
            // The count is a signed short, so one map holds at most 32767 cells.
            int count = in.readShort();
            this.spriteIds = new short[count];
            this.cellX = new short[count];
            this.cellY = new short[count];
            this.layers = new byte[count];
            this.groups = new byte[count];
            this.on = new boolean[count];
            this.boxes = new int[count][];
            for (int i = 0; i < count; ++i) {
                this.spriteIds[i] = in.readShort();
                this.cellX[i] = in.readShort();
                this.cellY[i] = in.readShort();
                this.layers[i] = in.readByte();
                this.groups[i] = in.readByte();
                this.on[i] = in.readBoolean();
                if (in.readBoolean()) {
                    int x0 = in.readInt();
                    int y0 = in.readInt();
                    int x1 = in.readInt();
                    int y1 = in.readInt();
                    // Corners come from tile positions through tileToX/Y, whose axes are skewed,
                    // so they may arrive in either order; both tests need min before max.
                    this.boxes[i] = new int[]{Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1)};
                    // Example: a box 4096 wide and 8192 tall counts as 4096. A zero-width box
                    // counts as 1, so the sweep step never becomes 0.
                    thinnest = Math.min(thinnest, Math.max(1, Math.min(Math.abs(x1 - x0), Math.abs(y1 - y0))));
                }
            }

            in.close();
            // cellCount stays 0 until every cell has been read, and the catch releases again, so
            // draw and isBlocked never see a partial map.
            this.cellCount = count;
        } catch (Exception e) {
            // Like the level reader, a broken map leaves the stage playable (nothing drawn,
            // nothing blocks) instead of aborting beginLevel, which cannot throw.
            this.release();
        }
        MainCanvas.instance.minWallThickness = thinnest;
    }

    public final void release() {
        this.cellCount = 0;
        this.spriteIds = null;
        this.cellX = null;
        this.cellY = null;
        this.layers = null;
        this.groups = null;
        this.on = null;
        this.boxes = null;
    }

    /** Cells are drawn in file order, so later cells of a layer cover earlier ones. */
    public final void draw(DrawContext g, byte layer) {
        for (int i = 0; i < this.cellCount; ++i) {
            if (this.layers[i] == layer && this.on[i]) {
                GameCanvas.drawImage(g, this.spriteIds[i], this.cellX[i], this.cellY[i]);
            }
        }
    }

    /**
     * The first blocking cell in file order decides hitLayer, and GameObject lets a type through
     * the whole map when its passLayers holds that layer.
     */
    public final boolean isBlocked(int x, int y, int r) {
        for (int i = 0; i < this.cellCount; ++i) {
            int[] box = this.boxes[i];
            // Cells without a box, or switched off, never block.
            if (null != box && this.on[i] && hits(box, x, y, r)) {
                // This is only written on a hit; after a false result it still holds the layer
                // from an earlier hit.
                hitLayer = this.layers[i];
                return true;
            }
        }

        return false;
    }

    private static final boolean hits(int[] box, int x, int y, int r) {
        if (0 == collisionMode) {
            // One shared array for every query, so the queries must all run on one thread.
            circle[0] = x;
            circle[1] = y;
            circle[2] = r;
            return GameCanvas.rectIntersectsCircle(box, circle);
        }

        // Distance from the centre to the closest point of the box. Strict, like the square
        // test, so a circle that only touches the box does not hit it. World units are 12-bit
        // fixed point, so the squares need a long.
        long dx = x - Math.max(box[0], Math.min(x, box[2]));
        long dy = y - Math.max(box[1], Math.min(y, box[3]));
        return dx * dx + dy * dy < (long) r * r;
    }

    /**
     * Mode 1 tests the true circle. When moveTowardTarget is blocked, a canSlide unit retries
     * along the four world diagonals, and each retry is a sweepPath sampled with isBlocked. The
     * corner of the bounding square reaches about 0.41 r beyond the circle, so in mode 0 a unit
     * sliding past the corner of a box catches on it; the circle slips round. sweepPath sets the
     * mode only around its own query and puts 0 back, so findStopDistance (path following),
     * non-sliding units and MainCanvas keep the cheaper square test.
     */
    public static final void setCollisionMode(int m) {
        collisionMode = m;
    }

    /** Later switches win: a layer switch also overrides earlier group and tile switches. */
    public final void setLayerState(int layer, byte on) {
        for (int i = 0; i < this.cellCount; ++i) {
            if (this.layers[i] == layer) {
                // Any nonzero byte switches the cells on.
                this.on[i] = 0 != on;
            }
        }
    }

    public final void setGroupState(int group, byte on) {
        for (int i = 0; i < this.cellCount; ++i) {
            if (this.groups[i] == group) {
                this.on[i] = 0 != on;
            }
        }
    }

    /** The tile id is the cell's index in the map. */
    public final void setTileState(int tile, byte on) {
        // A tile id outside the map is ignored.
        if (tile >= 0 && tile < this.cellCount) {
            this.on[tile] = 0 != on;
        }
    }
}
