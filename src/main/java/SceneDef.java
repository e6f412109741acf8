import java.io.DataInputStream;
import java.io.IOException;

/** One object type definition from /bin.all, shared by every GameObject of that type. */
public final class SceneDef {
    /**
     * Per state: 0 = loop, 1 = frozen, 2 = hold the last frame. The tables are indexed by state
     * (up to 33), not by type, so all types share them.
     */
    public static int[] animModes;
    /** Per state: bits ORed into GameObject.flags while the object is in that state. */
    public static int[] stateFlags;

    /** Slot in MainCanvas.sceneDefs; -1 and 94 mark a definition that is read but not kept. */
    public int typeId;
    /**
     * Bit values read by MainCanvas (2, 4: extra level-record data; 0x10, 0x40) and by hasFlag
     * (1, 32).
     */
    public int flags;
    /** The 8 bit keeps the facing direction unrounded when picking a direction frame. */
    public int drawFlags;
    /**
     * Status bits every object of this type has permanently. Kept apart from flags, because
     * hasStatus(2) and hasStatus(8) (non-solid, dead) would otherwise hold for types that only
     * carry flag bits 2 and 8.
     */
    public int statusBits;
    public int initialFlags;
    /** short, because GameObject assigns it to its short health without a cast. */
    public short maxHealth;
    /** Draw layer (0, 1, 3 or 4); byte, because GameObject assigns it to its byte side. */
    public byte defaultSide;
    public int speed;
    public int abilities;
    /** Rows of {state, frameSetId, durationMs}; durationMs must be > 0 (it is a modulus). */
    public int[][] stateAnims;
    public boolean canSlide;
    /** 0 = circle of radius; 1, 2 = box of +-radius by +-halfHeight. */
    public int shapeType;
    public int radius;
    public int halfHeight;
    public int blockMask;
    public int passLayers;
    public int pathBlockMask;
    /** {slot modulus (> 0), child type id or -1}. */
    public int[] spawnInfo;
    public boolean autoPath;
    public int attackRange;
    public int attackCooldown;
    public int projectileType;
    public int damage;
    public int hitState;
    public boolean freezes;
    /** {dx fully open, dy fully open, frameSetId of the two halves}. */
    public int[] chargeInfo;
    private boolean player;
    private boolean enemy;
    public int contactDamage;

    /**
     * Reads exactly one definition, so readSceneDefs can read the next one (or the shared
     * tables) straight after it, including the definitions it then drops.
     */
    public final void read(DataInputStream in) throws IOException {
        // The fields are read in file order. Reading one more or one less shifts every later field
        // and every later definition.
        this.typeId = in.readInt();
        this.flags = in.readInt();
        this.drawFlags = in.readInt();
        this.statusBits = in.readInt();
        this.initialFlags = in.readInt();
        // A signed 16-bit read, so health stays within -32768..32767.
        this.maxHealth = in.readShort();
        this.defaultSide = in.readByte();
        this.speed = in.readInt();
        this.abilities = in.readInt();
        // The row count is a signed short; a negative value throws NegativeArraySizeException and
        // aborts the read.
        this.stateAnims = new int[in.readShort()][3];
        for (int i = 0; i < this.stateAnims.length; ++i) {
            this.stateAnims[i][0] = in.readInt();
            this.stateAnims[i][1] = in.readInt();
            this.stateAnims[i][2] = in.readInt();
        }

        // readBoolean takes one byte and treats any nonzero value as true.
        this.canSlide = in.readBoolean();
        this.shapeType = in.readInt();
        this.radius = in.readInt();
        this.halfHeight = in.readInt();
        this.blockMask = in.readInt();
        this.passLayers = in.readInt();
        this.pathBlockMask = in.readInt();
        this.spawnInfo = new int[2];
        this.spawnInfo[0] = in.readInt();
        this.spawnInfo[1] = in.readInt();
        this.autoPath = in.readBoolean();
        this.attackRange = in.readInt();
        this.attackCooldown = in.readInt();
        this.projectileType = in.readInt();
        this.damage = in.readInt();
        this.hitState = in.readInt();
        this.freezes = in.readBoolean();
        this.chargeInfo = new int[3];
        this.chargeInfo[0] = in.readInt();
        this.chargeInfo[1] = in.readInt();
        this.chargeInfo[2] = in.readInt();
        this.player = in.readBoolean();
        this.enemy = in.readBoolean();
        this.contactDamage = in.readInt();
    }

    /** The last block of /bin.all, read once after all the definitions. */
    public static final void readShared(DataInputStream in) throws IOException {
        animModes = GameCanvas.readIntArray(in);
        stateFlags = GameCanvas.readIntArray(in);
    }

    public final boolean isPlayer() {
        return this.player;
    }

    /** Enemies hurt the player on contact (MainCanvas.applyEnemyContact). */
    public final boolean isEnemy() {
        return this.enemy;
    }

    public final boolean hasFlag(int bit) {
        // This is true when any of the given bits is set, so passing several bits tests for any,
        // not all.
        return (this.flags & bit) != 0;
    }

    public final boolean hasStatusBits(int bits) {
        // As with hasFlag, several bits means any of them.
        return (this.statusBits & bits) != 0;
    }
}
