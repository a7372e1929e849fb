import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static HG engine;               // ссылка на мидлет
    public static GameCanvas instance = null;
    public static GameMenu sceneHandler = null;
    public static boolean ready = true;
    public static boolean paused        = false;
    public static boolean gameOver      = false;
    public static boolean inMenu        = true;

    // Поля таймера
    public static long lastFrameTime;
    public static long elapsedMs;
    public static int frameCount = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] colors;
    public static Font[] fonts;
    public static Image pageImage = null;
    public static int backgroundColor = 0;
    public static LoadProgress imageCache;
    public static int state = -1;


    public int focusIndex = 0;
    private static int comboCount2 = 0;
    private static int dragStartY = 0;
    public static boolean active2 = false;
    public static int[][] activeEntries = (int[][]) null;
    public static byte[] dataBuffer = new byte[menuTableLength];
    public static byte[] keyFlags = new byte[20];
    public static short[] cellTypes = new short[10];

    public static int mode;
    public static int scrollX;
    public static int scrollY;
    public static int levelIndex;
    private Vector commandQueue;
    private boolean blinkPhase = false;
    private boolean blinkState = false;

    public static byte[][] overlayLayer;
    public static Unit[][] actorGrid;
    public static short groundSprite;
    public static int level;
    public static int cellRows;
    public static int backgroundStyle;
    public static int columnCount;
    public static int[][] blockTable;
    public int bonus2 = 0;
    public boolean finished = false;
    public byte[] itemFlags = new byte[8*8];
    public short[] gridCells = new short[8*8];
    public int mode2 = 0;
    public int lastSelected = -1;
    public short cursorX = 0;
    public short cursorY = 0;
    public int dragDeltaX = 0;
    public boolean autoScroll = false;
    public short bonus = 0;
    public boolean drawBackground = true;
    public boolean active = true;
    public boolean canSave = true;
    public short cursorTarget = -1;
    public static int panelTop;
    public static int cursorPos;
    public static int barY;
    public byte[][] boardRows = (byte[][])null;
    public int[] choices = new int[20];
    public int currentLevel = -1;
    public static byte[]   effectType;
    public static byte[]   animSlots;
    public static short[][] animFrames;
    public static short[]  animX;
    public static byte[]  animColumn;
    public short[] attackFrames = new short[5];
    public short[] attackDelays = new short[5];
    public short[] attackPower = new short[5];
    public short areaWidth;
    public short areaHeight;
    public short[] blinkCounters = new short[3];
    public short[] idleCounters = new short[3];
    public int elapsedMs2 = 0;
    public int cardClicks = 0;
    public int comboCount = 0;
    public int accumX = 0;
    public int accumY = 0;
    public int lastPage = 0;
    public int lastLink = 0;
    public int checkpoint = 0;
    public static boolean alreadyChosen;
    public static boolean keyEnabled;
    public int gold = 0;
    public int startGold = 0;
    public byte[] levelCounts = new byte[30];
    public byte[] bonusStates = new byte[5];
    public int laneOffset = 0;
    public int laneCount = 0;
    public static int clicks;
    public static int hits;
    public static int stageBonus;
    public static int infoFlags;
    public int achievements = 0;
    public int newAchievements = 0;
    public static int gamesPlayed;
    public static long timerStart;
    public static long bestTime;
    public static int animTick;
    public static int frameCounter;
    public boolean loadingDone = false;
    public static int difficulty;


    /**
     * Clears every slot at column x, each with an effect and a sound, and returns whether any was
     * cleared.
     */
    public static final boolean removeAnimAt(int x)
    {
        boolean removed = false;
        for (int i = 0; i < animSlots.length; i++)
        {
            if (animSlots[i] != -1 && animX[i] == x)
            {
                // Cells are 36 px. The y is the board top (panelTop - cellRows * 36), plus the
                // blocked rows of the slot's column, plus frameData field 7 of the slot's frame.
                spawnEffect(6, x * 36, panelTop - cellRows * 36 + Unit.blockedColumns[animColumn[i]] * 36 + HG.frameData[HG.animTable[87 + animSlots[i]][0] * 10 + 7]);
                HG.playSound(22);
                animSlots[i] = -1;
                removed = true;
            }
        }
        return removed;
    }

    public static final void removeAllAnims()
    {
        for (int i = 0; i < animSlots.length; i++)
        {
            if (animSlots[i] != -1)
            {
                spawnEffect(6, animX[i] * 36, panelTop - cellRows * 36 + Unit.blockedColumns[animColumn[i]] * 36 + HG.frameData[HG.animTable[87 + animSlots[i]][0] * 10 + 7]);
                animSlots[i] = -1;
                HG.playSound(22);
            }
        }
    }

    public final void updateGame()
    {
        // In these states all animations are cleared, with their effects, instead of advanced.
        if (mode == 4 || mode == 2)
        {
            removeAllAnims();
            return;
        }
        if (mode2 == 3 && (lastSelected == -2 || lastSelected == -3))
        {
            removeAllAnims();
            return;
        }
        if (mode2 == 6)
        {
            removeAllAnims();
            return;
        }
        if (Note.active)
        {
            removeAllAnims();
            return;
        }
        for (int i = 0; i < animSlots.length; i++)
            if (animSlots[i] != -1)
            {
                HG.advanceAnim(animFrames[i]);
            }

        // A new animation is tried only on every 70th frameCounter value. It needs an actor at the
        // random position and -1 in the overlay cell at row cellRows - blockedColumns[lane] - 2.
        // actorGrid is indexed [lane][col] but overlayLayer [col][row].
        if (frameCounter % 70 != 0)
        {
            return;
        }
        int col = HG.randomInt(overlayLayer.length, false);
        int lane = HG.randomInt(columnCount, false);
        if (actorGrid[lane][col] == null)
        {
            return;
        }
        if (overlayLayer[col][cellRows - Unit.blockedColumns[lane] - 2] != -1)
        {
            return;
        }
        spawnAnimAt(HG.randomInt(5, false), col, lane);
    }

    public final void drawAnimations(Graphics g)
    {
        synchronized (animSlots)
        {
            for (int i = 0; i < animSlots.length; i++)
            {
                if (animSlots[i] != -1)
                {
                    HG.drawAnim(g, animFrames[i], animX[i] * 36, panelTop - cellRows * 36 + Unit.blockedColumns[animColumn[i]] * 36);
                }
            }

        }
    }

    /**
     * attackDelays holds x and attackPower holds y. A particle is freed once x drops below minus
     * its frameData field 4, i.e. fully past the left edge, or exceeds areaWidth. y is never
     * checked.
     */
    public final void moveParticles(int dx, int dy)
    {
        for (int i = 0; i < 5; i++)
        {
            if (attackFrames[i] == -1)
            {
                continue;
            }
            attackDelays[i] += dx;
            attackPower[i] += dy;
            if (attackDelays[i] < -HG.frameData[attackFrames[i] * 10 + 4])
            {
                attackFrames[i] = -1;
                continue;
            }
            if (attackDelays[i] > areaWidth)
            {
                attackFrames[i] = -1;
            }
        }

    }

    public final void drawParticles(Graphics g, int i, int j)
    {
        // The caller's clip is saved and restored so particles are clipped to the area without
        // affecting later drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(i, j, areaWidth, areaHeight);
        for (int k = 0; k < 5; k++)
        {
            if (attackFrames[k] == -1)
            {
                continue;
            }
            HG.drawSprite(g, attackDelays[k] + i, attackPower[k] + j, attackFrames[k], 0);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Only free slots are refilled, with frames 170 to 174. Each starts just off the left edge or
     * at the right edge, so it enters from a side, with y from minus field 5 up to areaHeight.
     */
    public final void spawnParticles()
    {
        for (int i = 0; i < 5; i++)
        {
            if (attackFrames[i] != -1)
            {
                continue;
            }
            attackFrames[i] = (short)(170 + HG.randomInt(5, false));
            attackDelays[i] = (short)(HG.randomBool(false) ? -HG.frameData[attackFrames[i] * 10 + 4] : ((int) (areaWidth)));
            attackPower[i] = (short)HG.randomRange(-HG.frameData[attackFrames[i] * 10 + 5], areaHeight, false);
        }

    }

    /**
     * Reseeds only when the size changes, scattering all five particles across the area instead of
     * placing them at the edges.
     */
    public final void setParticleArea(int i, int j)
    {
        if (areaWidth == i && areaHeight == j)
        {
            return;
        }
        areaWidth = (short)i;
        areaHeight = (short)j;
        for (int k = 0; k < 5; k++)
        {
            attackFrames[k] = (short)(170 + HG.randomInt(5, false));
            attackDelays[k] = (short)HG.randomRange(-HG.frameData[attackFrames[k] * 10 + 4], areaWidth, false);
            attackPower[k] = (short)HG.randomRange(0, areaHeight - HG.frameData[attackFrames[k] * 10 + 5], false);
        }

    }

    public final void drawSprites(Graphics g)
    {
        for (int i = 0; i < 3; i++)
        {
            // Parallax: x moves 1.5 px per scroll unit and y half a unit. Example: scrollX 20
            // shifts the sprites 30 px left.
            HG.drawSprite(g, idleCounters[i] - scrollX * 150 / 100, panelTop + scrollY / 2, blinkCounters[i], 0);
        }

    }

    /**
     * i is the width to fill, and sprite j gets an x in the j-th third. Example: 8 overlay columns
     * give 8*36*3/2 = 432, so the thirds are 0-144, 144-288 and 288-432. Math.abs keeps the frame
     * offset non-negative when seed is negative. A backgroundStyle outside 0-2 keeps the previous
     * frames.
     */
    public final void layoutSprites(int i)
    {
        int seed = HG.randomIndex(true);
        for (int j = 0; j < 3; j++)
        {
            switch (backgroundStyle)
            {
            case 0:
                blinkCounters[j] = (short)(106 + Math.abs((seed + j) % 4));
                break;

            case 1:
                blinkCounters[j] = (short)(124 + Math.abs((seed + j) % 3));
                break;

            case 2:
                blinkCounters[j] = (short)(114 + Math.abs((seed + j) % 3));
                break;
            }
            idleCounters[j] = (short)HG.randomRange(j * i / 3, (j + 1) * i / 3, true);
        }

    }

    private final void clearBoard()
    {
        for (int i = 0; i < effectType.length; i++)
        {
            effectType[i] = 0;
        }

        for (int j = 0; j < animSlots.length; j++)
        {
            animSlots[j] = -1;
        }

    }

    public final void resetCounters()
    {
        cardClicks = comboCount = accumX = accumY = 0;
        alreadyChosen = false;
    }

    public final void startLevel()
    {
        // -1 marks a fresh start, which resets time and gold. Otherwise lastPage keeps the gold
        // held at the start of this level.
        if (currentLevel == -1)
        {
            elapsedMs2 = 0;
            gold = startGold;
            lastPage = 0;
        } else
        {
            lastPage = gold;
        }
        LevelScreen.redraw = true;
        cardClicks = comboCount = accumX = accumY = 0;
        lastLink = -1;
        reset();
        clearBoard();
        resetLevelState();
        if (boardRows != null)
        {
            // The script runs only on a fresh start and not at difficulty 1. Difficulty 3 seeds
            // the flags with 1, others with 0.
            if (currentLevel == -1 && difficulty != 1)
            {
                if (difficulty == 3)
                {
                    initFlags(choices, 1);
                } else
                {
                    initFlags(choices, 0);
                }
                runScript(choices);
            } else
            {
                initFlags(choices, -1);
            }
        }
        queueCommand(1);
        if (currentLevel != -1 || difficulty == 1)
        {
            setMode2(2);
        }
        cursorX = cursorY = -1;
        layoutSprites(overlayLayer.length * 36 * 3 / 2);
        resetKeys();
        clearPageStates();
    }

    public final void showLevelComplete()
    {
        reset();
        // Precedence makes this (screenHeight - min(...)) >> 1, plus 1, which is half the height
        // the board leaves free. Example: height 320 with 6 rows of 36 px leaves 104, so i is 53
        // and panelTop 267. A board taller than the screen gives i = 1.
        int i = (screenHeight - Math.min(screenHeight, cellRows * 36) >> 1) + 1;
        panelTop = screenHeight - i;
        clearBoard();
        resetLevelState();
        mode = 5;
        bonus2 = 2;
        queueCommand(2);
        setMode2(8);
        layoutSprites(overlayLayer.length * 36 * 3 / 2);
        LevelScreen.reset();
        resetKeys();
        clearPageStates();
    }

    private final void idleTick()
    {
        if (mode == 0)
        {
            // Adds one minimum frame period (30 ms) per tick, only in mode 0.
            elapsedMs2 += 30;
        }
    }

    /**
     * The read order must match saveProgress field for field: an int, two longs, seven ints, then
     * levelCounts.length bytes, bonusStates.length bytes and one finished byte. Changing either
     * side alone misaligns every later field.
     */
    public final void loadProgress()
    {
        try
        {
            if (HG.hasSave(1))
            {
                HG.openInput(1);
                gamesPlayed = HG.inputStream.readInt();
                timerStart = HG.inputStream.readLong();
                bestTime = HG.inputStream.readLong();
                achievements = HG.inputStream.readInt();
                laneOffset = HG.inputStream.readInt();
                laneCount = HG.inputStream.readInt();
                clicks = HG.inputStream.readInt();
                hits = HG.inputStream.readInt();
                stageBonus = HG.inputStream.readInt();
                infoFlags = HG.inputStream.readInt();
                for (int i = 0; i < levelCounts.length; i++)
                {
                    levelCounts[i] = HG.inputStream.readByte();
                }

                for (int j = 0; j < bonusStates.length; j++)
                {
                    bonusStates[j] = HG.inputStream.readByte();
                }

                finished = ((int)HG.inputStream.readByte()) == 1;
                HG.saveData = null;
                HG.outputStream = null;
                HG.saveIndex = null;
                HG.inputStream = null;
            } else
            {
                // With no save, every level count starts at 3 and a fresh record is written at
                // once. gamesPlayed, timerStart, bestTime and finished keep their current values.
                for (int k = 0; k < levelCounts.length; k++)
                {
                    levelCounts[k] = 3;
                }

                achievements = 0;
                newAchievements = 0;
                laneOffset = 0;
                laneCount = 0;
                clicks = 0;
                hits = 0;
                stageBonus = 0;
                infoFlags = 0;
                HG.saveVersion = 0;
                saveProgress();
            }
            return;
        }
        catch (Exception e)
        {
            // Any exception ends loading silently, and fields read before the failure keep their
            // new values.
            return;
        }
    }

    public final void saveProgress()
    {
        // Saving is skipped entirely once checkpoint exceeds 30.
        if (checkpoint > 30)
        {
            return;
        }
        try
        {
            HG.openOutput();
            HG.outputStream.writeInt(gamesPlayed);
            HG.outputStream.writeLong(timerStart);
            HG.outputStream.writeLong(bestTime);
            HG.outputStream.writeInt(achievements);
            HG.outputStream.writeInt(laneOffset);
            HG.outputStream.writeInt(laneCount);
            HG.outputStream.writeInt(clicks);
            HG.outputStream.writeInt(hits);
            HG.outputStream.writeInt(stageBonus);
            HG.outputStream.writeInt(infoFlags);
            for (int i = 0; i < levelCounts.length; i++)
            {
                HG.outputStream.writeByte(levelCounts[i]);
            }

            for (int j = 0; j < bonusStates.length; j++)
            {
                HG.outputStream.writeByte(bonusStates[j]);
            }

            if (finished)
            {
                HG.outputStream.writeByte(1);
            } else
            {
                HG.outputStream.writeByte(0);
            }
            HG.closeSave(1);
            HG.saveData = null;
            HG.outputStream = null;
            HG.saveIndex = null;
            HG.inputStream = null;
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    // i == -1: только проверка, появились ли ещё не отмеченные флаги
    public static final boolean unlockFlag(int i)
    {
        if (i == -1)
        {
            // timerStart and bestTime serve as 64-bit flag sets here. This branch changes nothing
            // and reports whether some type flagged 0x400 has a bit not yet in bestTime.
            long mask = bestTime;
            for (int k = 0; k < Unit.typeTable.length; k++)
            {
                if ((Unit.typeTable[k][0] & 0x400) != 0)
                {
                    mask |= 1L << Unit.typeTable[k][9];
                }
            }

            if (mask != bestTime)
            {
                return true;
            }
            return false;
        }
        // Java masks a long shift count to its low six bits, so i and typeTable[k][9] act modulo
        // 64. This path always returns false.
        timerStart |= 1L << i;

        for (int k = 0; k < Unit.typeTable.length; k++)
        {
            if ((Unit.typeTable[k][0] & 0x400) != 0)
            {
                bestTime |= 1L << Unit.typeTable[k][9];
            }
        }

        return false;
    }

    /**
     * Achievement n is bit n of achievements, and a bit joins newAchievements only while it is
     * still clear there. newAchievements is not cleared in this method, so bits from an earlier
     * call also make it return true. Progress is saved on every call, and level indexes
     * levelCounts, so it must be below 30.
     */
    public final boolean checkAchievements(int level, int tick, int bonus, int time, boolean won, boolean actual)
    {
        if (actual)
        {
            if (won)
            {
                // Starts at 1, so any win grants the first threshold. With four levels already
                // below 3, completed is 5.
                int completed = 1;
                for (int k = 0; k < levelCounts.length; k++)
                {
                    if (levelCounts[k] < 3)
                    {
                        completed++;
                    }
                }

                if (completed >= 1 && (achievements >> 0 & 1) == 0)
                {
                    newAchievements |= 1;
                }
                if (completed >= 5 && (achievements >> 1 & 1) == 0)
                {
                    newAchievements |= 2;
                }
                if (completed >= 10&& (achievements >> 2 & 1) == 0)
                {
                    newAchievements |= 4;
                }
                if (completed >= 20 && (achievements >> 3 & 1) == 0)
                {
                    newAchievements |= 8;
                }
                if (completed >= 30 && (achievements >> 4 & 1) == 0)
                {
                    newAchievements |= 0x10;
                }
                if (levelCounts[level] == 3)
                {
                    // laneOffset and laneCount are per-level bit sets, and the loops below count
                    // their set bits over all 32 positions.
                    laneOffset |= 1 << level;

                    int count = 0;
                    for (int bit = 0; bit < 32; bit++)
                    {
                        if ((laneOffset >> bit & 1) == 1)
                        {
                            count++;
                        }
                    }

                    if (count >= 10 && (achievements >> 10 & 1) == 0)
                    {
                        newAchievements |= 0x400;
                    }
                }
                if (tick < 60)
                {
                    laneCount |= 1 << level;

                    int count = 0;
                    for (int bit = 0; bit < 32; bit++)
                    {
                        if ((laneCount >> bit & 1) == 1)
                        {
                            count++;
                        }
                    }

                    if (count >= 15 && (achievements >> 11 & 1) == 0)
                    {
                        newAchievements |= 0x800;
                    }
                }
                if (time == 0)
                {
                    int count = 0;
                    for (int k = 0; k < levelCounts.length; k++)
                    {
                        if (levelCounts[k] == 0)
                        {
                            count++;
                        }
                        // time is 0 here, so the current level is counted once more unless its
                        // count is already 0. It therefore counts whether or not its stored value
                        // has reached 0. Example: nine other levels at 0 plus the current level at
                        // 2 give 10.
                        if (k != level || levelCounts[k] == 0 || time != 0)
                        {
                            continue;
                        }
                        count++;
                    }

                    if (count >= 10 && (achievements >> 12 & 1) == 0)
                    {
                        newAchievements |= 0x1000;
                    }
                    if (count >= 20 && (achievements >> 13 & 1) == 0)
                    {
                        newAchievements |= 0x2000;
                    }
                    if (count >= 30 && (achievements >> 14 & 1) == 0)
                    {
                        newAchievements |= 0x4000;
                    }
                }
            } else
            if (levelCounts[level] == 3)
            {
                // After a loss, a level still at 3 moves to 4, so a later win there no longer sets
                // its laneOffset bit.
                levelCounts[level] = 4;
            }
            if (tick > 600 && (achievements >> 16 & 1) == 0)
            {
                newAchievements |= 0x10000;
            }
            if (bonus > 1000 && (achievements >> 15 & 1) == 0)
            {
                newAchievements |= 0x8000;
            }
        }
        // The checks from here on run even when actual is false.
        if (clicks >= 10 && (achievements >> 6 & 1) == 0)
        {
            newAchievements |= 0x40;
        }
        if (hits >= 10 && (achievements >> 5 & 1) == 0)
        {
            newAchievements |= 0x20;
        }
        if (infoFlags >= 10 && (achievements >> 18 & 1) == 0)
        {
            newAchievements |= 0x40000;
        }
        if (stageBonus >= 10 && (achievements >> 7 & 1) == 0)
        {
            newAchievements |= 0x80;
        }
        if (stageBonus >= 25 && (achievements >> 8 & 1) == 0)
        {
            newAchievements |= 0x100;
        }
        if (stageBonus >= 50 && (achievements >> 9 & 1) == 0)
        {
            newAchievements |= 0x200;
        }
        if (keyEnabled && (achievements >> 17 & 1) == 0)
        {
            newAchievements |= 0x20000;
            // The key bonus is consumed once bit 17 is granted.
            keyEnabled = false;
        }
        achievements |= newAchievements;
        saveProgress();
        if (newAchievements > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean checkLossAchievement()
    {
        if (infoFlags >= 10 && (achievements >> 18 & 1) == 0)
        {
            newAchievements |= 0x40000;
        }
        achievements |= newAchievements;
        saveProgress();
        if (newAchievements > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Key 17 plays the pending note sound only when it is 0 or more. Keys 9 and 10 play sound 6.
     */
    public static final void handleKeyAction(int i)
    {
        if (i == 17 && Note.pendingKey >= 0)
        {
            HG.playSound(Note.pendingKey);
        }
        if (i == 9 || i== 10)
        {
            HG.playSound(6);
        }
    }

    public GameCanvas(HG midlet)
    {
        engine = midlet;
        // Full-screen mode is set before reading the size because getWidth and getHeight report
        // the full-screen area only after it is on.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        instance = this;
    }

    public final void paint(Graphics g)
    {
        int percent;
        int fontHeight;
        if (paused)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(colors[3]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // When string 302 is null, the pause flag is cleared and nothing is drawn this frame.
            if (HG.getString(302) != null)
            {
                g.setFont(fonts[3]);
                g.setColor(colors[0]);
                fontHeight = HG.getFontHeight(3);
                setText(HG.getString(301), 8, screenWidth, fontHeight, 3, 28);
                drawScrollingText(8, 0, screenHeight / 2 - 3 - fontHeight, colors[0], colors[0], g);
                return;
            } else
            {
                paused = false;
                return;
            }
        }
        if (HG.loading)
        {
            HG.drawLoading(g);
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        // blinkPhase flips every paint and blinkState every second paint, so blinkState completes
        // an on/off cycle every four paints.
        blinkPhase = !blinkPhase;
        if (blinkPhase)
        {
            blinkState = !blinkState;
        }
        switch (state)
        {
        default:
            g.setColor(colors[3]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        case -1:
            // State -1 draws nothing.
            return;
        case -2:
            if (!HG.soundOn || imageCache == null)
            {
                return;
            }
            String s = HG.getString(260);
            if (s == null)
            {
                return;
            }
            // The clamp keeps the fill inside its frame. The bar is half the screen wide and a
            // sixteenth high, with fill width (screenWidth/2 - 3) * percent / 100. Example: width
            // 240 at 50% fills 58 px.
            percent = LoadProgress.progress;
            if (percent > 100)
            {
                percent = 100;
            }
            if (pageImage == null)
            {
                g.setColor(colors[3]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Without an image, the text and bar appear only once animTick is more than 500
                // past focusIndex.
                if (animTick - focusIndex > 500)
                {
                    g.setColor(colors[0]);
                    int centerX = screenWidth / 2;
                    int textY = screenHeight / 2 - HG.getFontHeight(1) + 5;
                    try
                    {
                        if (fonts != null)
                        {
                            HG.getFontHeight(1);
                            g.setFont(fonts[1]);
                            // Anchor 17 is HCENTER | TOP.
                            g.drawString(s, centerX, textY, 17);
                        }
                    }
                    catch (Exception e) { }
                    textY += HG.getFontHeight(1) + 5;
                    g.drawRect(centerX - (screenWidth >> 1) / 2, textY, screenWidth >> 1, screenHeight >> 4);
                    g.fillRect(centerX + 2 - (screenWidth >> 1) / 2, textY + 2, ((screenWidth >> 1) - 3) * percent / 100, (screenHeight >> 4) - 3);
                }
                return;
            }
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 3 is HCENTER | VCENTER, centring the image on the screen.
            g.drawImage(pageImage, screenWidth / 2, screenHeight / 2, 3);
            g.setColor(colors[3]);
            int centerX = screenWidth >> 1;
            // The text starts below the centred image plus a thirty-second of the height. Example:
            // height 320 with a 200 px image gives 260 + 10 = 270.
            int textY = (screenHeight + pageImage.getHeight() >> 1) + (screenHeight >> 4 >> 1);
            try
            {
                if (fonts != null)
                {
                    g.setFont(fonts[1]);
                    g.drawString(s, centerX, textY, 17);
                    textY += HG.getFontHeight(1) + 5;
                    g.drawRect(centerX - (screenWidth >> 1) / 2, textY, screenWidth >> 1, screenHeight >> 4);
                    g.fillRect(centerX + 2 - (screenWidth >> 1) / 2, textY + 2, ((screenWidth >> 1) - 3) * percent / 100, (screenHeight >> 4) - 3);
                }
            }
            catch (Exception e) { }
            return;

        case 3:
            if (pageImage != null)
            {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(pageImage, screenWidth / 2, screenHeight / 2, 3);
            }
            return;

        case 6:
            if (sceneHandler != null)
            {
                sceneHandler.drawMenu(g);
            }
            return;

        case 110:
            drawWorld(g);
            // Once alreadyChosen is set, drawScreen replaces the footer.
            if (alreadyChosen)
            {
                drawScreen(g);
                return;
            }
            drawFooter(g);
            return;

        case 150:
            paintFrame(g);
            drawWorld(g);
            drawFooter(g);
            return;

        case 120:
        case 121:
        case 122:
        case 123:
            paintFrame(g);
            drawWorld(g);
            drawFooter(g);
            drawMessages(g);
            return;

        case 104:
            drawWorld(g);
            return;

        // States 101 to 103 paint a frame only until loadingDone is set.
        case 101:
            if (loadingDone)
            {
                return;
            } else
            {
                paintFrame(g);
                return;
            }

        case 102:
            if (loadingDone)
            {
                return;
            } else
            {
                paintFrame(g);
                return;
            }

        case 103:
            if (loadingDone)
            {
                return;
            } else
            {
                paintFrame(g);
                return;
            }
        }
    }

    public final void hideNotify()
    {
        // No pause in states 3, 1 or -2, or before two frames have run.
        if (state == 3 || state == 1 || state == -2 || frameCount < 2)
        {
            return;
        } else
        {
            paused = true;
            handlePause();
            return;
        }
    }

    public final void showNotify()
    {
    }

    public final void onResume()
    {
        clearPageStates();
        resetKeys();
        // A paused game only gets its music back here, and gameOver waits for a later resume.
        if (paused)
        {
            paused = false;
            HG.restoreMusic();
            return;
        }
        if (gameOver)
        {
            gameOver = false;
            HG.loading = false;
        }
    }

    // --- Handle pause/resume states ---
    public final void handlePause()
    {
        if (state == 3 || state == 1 || state == -2 || frameCount < 2)
        {
            return;
        }
        // While paused, key 2 or none of keys 1, 2 and 5 opens the menu. Key 1 or 5 without key 2
        // resumes.
        if (paused)
        {
            if (!HG.isKeyDown(1) && !HG.isKeyDown(2) && !HG.isKeyDown(5))
            {
                HG.openMenu();
                return;
            }
            if (HG.isKeyDown(2))
            {
                HG.openMenu();
                return;
            } else
            {
                HG.resumeGame();
                return;
            }
        }
        if (gameOver)
        {
            if (HG.isKeyDown(2))
            {
                HG.openMenu();
            }
            // Pending entries are dropped before switching to state 8.
            HG.pending.removeAllElements();
            HG.setState(8);
            HG.loading = true;
        }
    }

    public final void run()
    {
        // Frames are at least 30 ms apart. A shorter gap sleeps off the remainder and then reports
        // exactly 30; a longer gap passes through unchanged. Example: 12 ms since the last frame
        // sleeps 18 ms and sets elapsedMs to 30.
        elapsedMs = System.currentTimeMillis() - lastFrameTime;
        if (elapsedMs < (long)30)
        {
            try
            {
                Thread.sleep((long)30 - elapsedMs);
            }
            catch (Exception e) { }
            elapsedMs = (long)30;
        }
        lastFrameTime = System.currentTimeMillis();
        if (ready)
        {
            frameCount++;
            update();
            // update2 is held while paused or after game over, except in state 4.
            if (!paused && !gameOver || state == 4)
            {
                update2();
            }
            HG.tickSound();
            Thread.yield();
        }
        repaint();
        // The loop reschedules itself on the display thread instead of owning a thread. MIDP runs
        // a callSerially target only after pending repaints are serviced, so each tick follows the
        // paint requested just above, and the sleep above blocks the display thread.
        Display.getDisplay(engine).callSerially(this);
    }

}
