import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The actors that cross the lanes once the player starts the run.
 *
 * A level lists its actors in the level file; readActors hands each 9-byte record to add():
 *   short type       the actor's kind: its image record 90 + type and its load, 160 + 30 * type
 *   byte  lane       the lane it crosses, an index into GameCanvas.actorGrid; the lane lies on grid
 *                    row Unit.blockedColumns[lane]
 *   byte  column     the column it sets off from; its left edge starts at column * 36
 *   byte  direction  1 crosses rightwards, -1 leftwards
 *   short delay      milliseconds after the start of the run before it sets off (30 a frame)
 *   byte  speed      pixels a step
 *   byte  flags      bit 0: a walker, which steps every fourth frame; the others step every frame
 * tools/make_data.py writes the records so (its flags are 0). While an actor crosses it stands on
 * the lane piece under its centre, actorGrid[lane][column], and each frame presses its load on
 * that piece (Unit.applyDamage), which passes it to the piece's grid nodes for GridNode's step of
 * that frame. Where that piece is gone (the entry is null, or the piece is falling) the actor
 * falls: it becomes a falling effect (spawnBurst 15 for a walker, which drifts sideways every
 * fourth frame as it walked, 10 for the others) that splashes where it lands (Unit.collides).
 * It arrives once its centre has passed the far end of the lane (column 0 or the last column).
 * The run is over once no actor waits or crosses: a success when every actor arrived, a failure
 * when one fell.
 */
public final class Note {
    public static boolean active;
    /** A sound id to play, -1 none. */
    public static int pendingKey = -1;

    /** Image record of type 0; type t is 90 + t: a row of eight steps rightwards, one leftwards. */
    public static final int SPRITE = 90;

    public static final int WAITING = 0, CROSSING = 1, ARRIVED = 2, FALLEN = 3;
    // The slots of an actor's record.
    private static final int TYPE = 0, LANE = 1, DIRECTION = 2, DELAY = 3, SPEED = 4, FLAGS = 5, X = 6, STATE = 7;

    /** int[8] per actor, in the order of the level file. */
    public static Vector actors = new Vector();
    /** The actor the camera follows. */
    public static int selected;
    public static int arrived, fallen;

    public static final void reset() {
        actors.removeAllElements();
        active = false;
        pendingKey = -1;
        selected = 0;
        arrived = 0;
        fallen = 0;
    }

    public static final void add(short type, byte lane, byte column, byte direction, short delay, byte speed, byte flags) {
        int[] actor = new int[8];
        actor[TYPE] = type;
        actor[LANE] = lane;
        actor[DIRECTION] = direction < 0 ? -1 : 1;
        actor[DELAY] = delay;
        actor[SPEED] = speed;
        actor[FLAGS] = flags;
        actor[X] = column * 36;
        actor[STATE] = WAITING;
        actors.addElement(actor);
    }

    private static int[] actor(int i) {
        return (int[]) actors.elementAt(i);
    }

    private static int halfWidth() {
        return HG.spriteData[SPRITE * 10 + 4] / 2;
    }

    /** World y of the actor's top, standing on the deck of its lane. */
    private static int topY(int[] actor) {
        return GameCanvas.panelTop - GameCanvas.cellRows * 36 + Unit.blockedColumns[actor[LANE]] * 36 - HG.spriteData[(SPRITE + actor[TYPE]) * 10 + 5];
    }

    private static int frame(int[] actor) {
        // A step every 4 pixels; the second row faces left.
        return (actor[X] / 4 & 7) | (actor[DIRECTION] < 0 ? 1 << 4 : 0);
    }

    /** The per-frame step of the run: set off, move, load the piece underfoot, fall or arrive. */
    public static final void updateAll() {
        if (!active) {
            return;
        }
        int end = GameCanvas.overlayLayer.length * 36;
        int half = halfWidth();
        for (int i = 0; i < actors.size(); i++) {
            int[] actor = actor(i);
            if (actor[STATE] == WAITING) {
                actor[DELAY] -= 30;
                if (actor[DELAY] <= 0) {
                    actor[STATE] = CROSSING;
                }
                continue;
            }
            if (actor[STATE] != CROSSING) {
                continue;
            }
            if ((actor[FLAGS] & 1) == 0 || GameCanvas.frameCounter % 4 == 0) {
                actor[X] += actor[SPEED] * actor[DIRECTION];
            }
            int centre = actor[X] + half;
            if (centre < 0 || centre >= end) {
                actor[STATE] = ARRIVED;
                arrived++;
                continue;
            }
            Unit piece = GameCanvas.actorGrid[actor[LANE]][centre / 36];
            if (piece == null || piece.pendingMove != 0) {
                actor[STATE] = FALLEN;
                fallen++;
                GameCanvas.spawnBurst((actor[FLAGS] & 1) != 0 ? 15 : 10, actor[X], topY(actor), (short) (SPRITE + actor[TYPE]), (short) frame(actor), actor[SPEED] * actor[DIRECTION]);
                // infoFlags counts the actors lost, checkLossAchievement its achievement.
                GameCanvas.infoFlags++;
                GameCanvas.instance.checkLossAchievement();
                continue;
            }
            piece.applyDamage(160 + 30 * actor[TYPE]);
        }
    }

    /** Camera mode 2: eases scrollX to the followed actor and sets its lane as the y target. */
    public static final void followCamera() {
        if (actors.size() == 0) {
            return;
        }
        // An actor that arrived hands the camera on; one that fell keeps it.
        int state = actor(selected)[STATE];
        if (state != CROSSING && state != FALLEN) {
            advanceSelection();
        }
        int[] actor = actor(selected);
        if (actor[STATE] == WAITING || actor[STATE] == ARRIVED) {
            return;
        }
        int delta = actor[X] + halfWidth() - GameCanvas.screenWidth / 2 - GameCanvas.scrollX;
        GameCanvas.scrollX += delta / 4 != 0 ? delta / 4 : delta;
        GameCanvas.fieldScore = GameCanvas.screenHeight / 2 - topY(actor);
    }

    /** Moves the camera to the next actor still crossing, in the order of the level file. */
    public static final void advanceSelection() {
        for (int k = 1; k <= actors.size(); k++) {
            int i = (selected + k) % actors.size();
            if (actor(i)[STATE] == CROSSING) {
                selected = i;
                return;
            }
        }
    }

    /** The actors crossing now. */
    public static final int countActive() {
        int count = 0;
        for (int i = 0; i < actors.size(); i++) {
            if (actor(i)[STATE] == CROSSING) {
                count++;
            }
        }
        return count;
    }

    public static final boolean isAnyStarted() {
        for (int i = 0; i < actors.size(); i++) {
            if (actor(i)[STATE] != WAITING) {
                return true;
            }
        }
        return false;
    }

    /** True once the run has started and no actor waits or crosses any more. */
    public static final boolean isOver() {
        if (!active) {
            return false;
        }
        for (int i = 0; i < actors.size(); i++) {
            if (actor(i)[STATE] <= CROSSING) {
                return false;
            }
        }
        return true;
    }

    /** The crossing actors, in world space, standing on their lane's deck. */
    public static final void paintAll(Graphics g) {
        for (int i = 0; i < actors.size(); i++) {
            int[] actor = actor(i);
            if (actor[STATE] == CROSSING) {
                HG.drawSprite(g, actor[X], topY(actor), SPRITE + actor[TYPE], frame(actor));
            }
        }
    }

    /** In screen space: an arrow at the screen edge for each crossing actor out of sight. */
    public static final void paintAllReverse(Graphics g) {
        for (int i = 0; i < actors.size(); i++) {
            int[] actor = actor(i);
            if (actor[STATE] != CROSSING) {
                continue;
            }
            int x = actor[X] - GameCanvas.scrollX + GameCanvas.centerOffset;
            // Record 161 is centred on its point.
            int y = topY(actor) + GameCanvas.scrollY + HG.spriteData[(SPRITE + actor[TYPE]) * 10 + 5] / 2;
            if (x + 2 * halfWidth() < 0) {
                HG.drawSprite(g, HG.spriteData[1614] / 2, y, 161, 16384);
            } else if (x > GameCanvas.screenWidth) {
                HG.drawSprite(g, GameCanvas.screenWidth - HG.spriteData[1614] / 2, y, 161, 16393);
            }
        }
    }
}
