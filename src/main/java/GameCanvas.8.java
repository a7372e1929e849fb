import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

// * 主游戏画布类 - 继承自Canvas
public final class GameCanvas extends Canvas implements Runnable {
    public static HG game;
    public static GameCanvas instance = null;
    public static GameController controller = null;
    public static boolean paused = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] colors;
    // Fonts
    public static Font[] fonts;
    public static int state = -1;
    public static byte[] buffer = new byte[20];
    public static short[] panelData = new short[90];
    public static short[] extraData = new short[10];
    public static int scrollOffset;
    public static int cellRows;
    public static int theme;
    public static int centerOffset;
    public static DataInputStream flagData;
    public int action = 0;
    public int centerX = 180;
    public int centerY = 180;
    public short step = 0;
    public int counter = 0;
    public int timer = 0;
    public static int panelY;
    public static int bottomY;
    public int pendingLevel = -1;
    public int currentLevel = 0;

    @Override
    public final void sizeChanged(final int n, final int n2) {
        // Only a change between the known width and height (a rotation) is handled
        if ((n != screenWidth && n != screenHeight) || (n2 != screenWidth && n2 != screenHeight)) {
            return;
        }
        screenWidth = n;
        screenHeight = n2;
        switch (state) {
            case 101:
            case 102:
            case 103: {
                // On a rotation the new width is the old height, so screenWidth - 120 here is the
                // panel's old default position. A panel the user had moved keeps its offset from
                // that default.
                if (GameCanvas.panelY != screenWidth - 120) {
                    final int n3 = GameCanvas.panelY - (screenWidth - 120);
                    GameCanvas.panelY = screenHeight - 120 + n3;
                    // Half the vertical space left around a grid of cellRows rows of 36 px, plus
                    // 1. For example, height 320 with 5 rows gives ((320 - 180) >> 1) + 1 = 71.
                    final int n4 = (screenHeight - Math.min(screenHeight, cellRows * 36) >> 1) + 1;
                    // The lower bound works out to 120, and the upper bound keeps the panel clear
                    // of the centred grid (249 in the example above).
                    GameCanvas.panelY = clamp(GameCanvas.panelY, screenHeight - (screenHeight - 120), screenHeight - n4);
                }
                else {
                    GameCanvas.panelY = screenHeight - 120;
                }
                // Index 2034 is entry 4 of resource record 203 (203 * 10 + 4).
                GameCanvas.bottomY = screenHeight - (HG.resources[2034] + 22);
                // scrollOffset is restored after relayout(), so any change relayout() makes to it
                // is undone and the scroll position survives the resize.
                final int savedScroll = scrollOffset;
                relayout();
                scrollOffset = savedScroll;
                // The view centre sits centerOffset to the left of the screen's midpoint.
                centerX = screenWidth / 2 - centerOffset;
                centerY = screenHeight / 2;
                reposition();
                break;
            }
            default:
                // Every other state only records action 7 and passes the new size to onResize().
                action = 7;
                onResize(screenWidth, screenHeight);
                break;
        }
        // The current screen is shown again only if one was already shown.
        if (HG.shown) {
            HG.show(HG.screen);
        }
    }

    // Each resource record has 10 entries: [8] is its group, [9] marks it as needed
    public final boolean prepareResources(final int n) {
        // All needed-flags are cleared first so that only the groups marked below stay flagged. A
        // record n keeps its group at n * 10 + 8 and its flag at n * 10 + 9.
        int length = HG.resourceFiles.length;
        while (--length >= 0) {
            HG.resources[length * 10 + 9] = 0;
        }
        System.gc();
        int length1 = HG.resourceFiles.length;
        // Groups 18 and 20 are marked for every value of n.
        while (--length1 >= 0) {
            if (HG.resources[length1 * 10 + 8] == 18) {
                HG.resources[length1 * 10 + 9] = 1;
            }
        }
        int length2 = HG.resourceFiles.length;
        while (--length2 >= 0) {
            if (HG.resources[length2 * 10 + 8] == 20) {
                HG.resources[length2 * 10 + 9] = 1;
            }
        }
        switch (n) {
            case 1: {
                // Progress is reset, then raised by 5 per step, reaching 20 by the end of this
                // case.
                LoadProgress.percent = 0;
                LoadProgress.percent += 5;
                HG.prepare();
                String property;
                // The locale property can be null, and then null is passed to setLocale unchanged.
                if ((property = System.getProperty("microedition.locale")) != null) {
                    property = property.toUpperCase();
                }
                HG.setLocale(property);
                HG.options[0] = true;
                HG.options[1] = true;
                HG.setup();
                LoadProgress.percent += 5;
                // The controller is built only after HG.setup() and before loadData().
                controller = new GameController(game);
                LoadProgress.percent += 5;
                loadData();
                HG.finishLoading();
                LoadProgress.percent += 5;
            }
            // fall through: first start also does the common setup
            case 2:
            case 5: {
                resetGame();
                // These fixed indices are the needed-flags (entry 9) of single records, e.g. 1499
                // is record 149 and 2039 is record 203.
                HG.resources[1499] = 1;
                HG.resources[1509] = 1;
                HG.resources[609] = 1;
                HG.resources[229] = 1;
                HG.resources[309] = 1;
                HG.resources[449] = 1;
                HG.resources[799] = 1;
                HG.resources[839] = 1;
                HG.resources[1009] = 1;
                HG.resources[1649] = 1;
                HG.resources[2039] = 1;
                HG.resources[1859] = 1;
                break;
            }
            case 101:
            case 102: {
                // In-level states mark groups 16, 10, 15, 17, 19, 7, 8, 9 and 11 in addition to 18
                // and 20.
                int length3 = HG.resourceFiles.length;
                while (--length3 >= 0) {
                    if (HG.resources[length3 * 10 + 8] == 16) {
                        HG.resources[length3 * 10 + 9] = 1;
                    }
                }
                int length4 = HG.resourceFiles.length;
                while (--length4 >= 0) {
                    if (HG.resources[length4 * 10 + 8] == 10) {
                        HG.resources[length4 * 10 + 9] = 1;
                    }
                }
                int length5 = HG.resourceFiles.length;
                while (--length5 >= 0) {
                    if (HG.resources[length5 * 10 + 8] == 15) {
                        HG.resources[length5 * 10 + 9] = 1;
                    }
                }
                int length6 = HG.resourceFiles.length;
                while (--length6 >= 0) {
                    if (HG.resources[length6 * 10 + 8] == 17) {
                        HG.resources[length6 * 10 + 9] = 1;
                    }
                }
                int length7 = HG.resourceFiles.length;
                while (--length7 >= 0) {
                    if (HG.resources[length7 * 10 + 8] == 19) {
                        HG.resources[length7 * 10 + 9] = 1;
                    }
                }
                int length8 = HG.resourceFiles.length;
                while (--length8 >= 0) {
                    if (HG.resources[length8 * 10 + 8] == 7) {
                        HG.resources[length8 * 10 + 9] = 1;
                    }
                }
                int length9 = HG.resourceFiles.length;
                while (--length9 >= 0) {
                    if (HG.resources[length9 * 10 + 8] == 8) {
                        HG.resources[length9 * 10 + 9] = 1;
                    }
                }
                int length10 = HG.resourceFiles.length;
                while (--length10 >= 0) {
                    if (HG.resources[length10 * 10 + 8] == 9) {
                        HG.resources[length10 * 10 + 9] = 1;
                    }
                }
                int length11 = HG.resourceFiles.length;
                while (--length11 >= 0) {
                    if (HG.resources[length11 * 10 + 8] == 11) {
                        HG.resources[length11 * 10 + 9] = 1;
                    }
                }
                // A pendingLevel of -1 means no level is pending, so the current level is shown
                // instead of starting a new one.
                if (pendingLevel == -1) {
                    showLevel(currentLevel, false);
                }
                else {
                    startLevel(pendingLevel);
                }
                // Theme 0 marks groups 1, 2 and 12, theme 1 marks 5, 6 and 14, and theme 2 marks
                // 3, 4 and 13. Any other theme marks no theme groups.
                switch (theme) {
                    case 0: {
                        int length12 = HG.resourceFiles.length;
                        while (--length12 >= 0) {
                            if (HG.resources[length12 * 10 + 8] == 1) {
                                HG.resources[length12 * 10 + 9] = 1;
                            }
                        }
                        int length13 = HG.resourceFiles.length;
                        while (--length13 >= 0) {
                            if (HG.resources[length13 * 10 + 8] == 2) {
                                HG.resources[length13 * 10 + 9] = 1;
                            }
                        }
                        int length14 = HG.resourceFiles.length;
                        while (--length14 >= 0) {
                            if (HG.resources[length14 * 10 + 8] == 12) {
                                HG.resources[length14 * 10 + 9] = 1;
                            }
                        }
                        break;
                    }
                    case 1: {
                        int length12 = HG.resourceFiles.length;
                        while (--length12 >= 0) {
                            if (HG.resources[length12 * 10 + 8] == 5) {
                                HG.resources[length12 * 10 + 9] = 1;
                            }
                        }
                        int length13 = HG.resourceFiles.length;
                        while (--length13 >= 0) {
                            if (HG.resources[length13 * 10 + 8] == 6) {
                                HG.resources[length13 * 10 + 9] = 1;
                            }
                        }
                        int length14 = HG.resourceFiles.length;
                        while (--length14 >= 0) {
                            if (HG.resources[length14 * 10 + 8] == 14) {
                                HG.resources[length14 * 10 + 9] = 1;
                            }
                        }
                        break;
                    }
                    case 2: {
                        int length12 = HG.resourceFiles.length;
                        while (--length12 >= 0) {
                            if (HG.resources[length12 * 10 + 8] == 3) {
                                HG.resources[length12 * 10 + 9] = 1;
                            }
                        }
                        int length13 = HG.resourceFiles.length;
                        while (--length13 >= 0) {
                            if (HG.resources[length13 * 10 + 8] == 4) {
                                HG.resources[length13 * 10 + 9] = 1;
                            }
                        }
                        int length14 = HG.resourceFiles.length;
                        while (--length14 >= 0) {
                            if (HG.resources[length14 * 10 + 8] == 13) {
                                HG.resources[length14 * 10 + 9] = 1;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        Thread.yield();
        // Returns false while HG.loadPending() reports false, so the caller must call again.
        // Nothing below runs until it reports true.
        if (!HG.loadPending()) {
            return false;
        }
        switch (n) {
            case 101:
            case 102: {
                // Notes are updated only once loading has completed, and only for states 101 and
                // 102.
                Note.updateAll();
                break;
            }
            default:
                break;
        }
        return true;
    }

    public static final GameCanvas getInstance() {
        return instance;
    }
}
