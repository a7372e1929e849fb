/*
 * Runs the game's frame loop and keeps nearly all of its shared state in static fields. run()
 * queues itself again through Display.callSerially and keeps frames at least 30 ms apart. Each
 * frame, update() reads the logical keys that updateKeys built from keyPressed and keyReleased,
 * update2() advances the level's camera, effects, units, notes and script, and paint draws
 * according to state. Level data comes from the /data resource through loadLevel and its read
 * methods, progress and builds go to records through saveProgress and saveGame, and a small stack
 * machine, runScript, drives scripted pages, waits and unlocks. setState runs on the loader
 * thread, so it stores state last.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set by the constructor and returned by getInstance, which loadGame uses when it loops on
	 * fillUnits.
	 */
	public static GameCanvas instance = null;
	/**
	 * Created in prepareResources(1); update() steps it and paint draws it only while state is 6.
	 */
	public static GameMenu sceneHandler = null;

	/**
	 * paused is set by logical key 19, by hideNotify and by a touch on the top-left corner, and
	 * onResume clears it. gameOver is set when key 11 leaves a level, so that handlePause opens
	 * screen 8. run() skips update2 while either is set, except in state 4.
	 */
	public static boolean paused = false,
			gameOver = false,
			inMenu = true;

	public static Thread gameThread = null;
	public static int[] colors;
	public static Font[] fonts;
	/**
	 * lastPageLoadTime holds animTick from when the title page (state 3) began; Integer.MIN_VALUE
	 * makes updateStart's three-second check pass at once. state starts at -1, for which paint
	 * draws nothing.
	 */
	public static int lastPageLoadTime = Integer.MIN_VALUE,
			counter = 0,
			state = -1,
			entryCount = 0;
	/**
	 * When set, allocEntries points activeEntries at a newly made grid straight away; clearEntries
	 * does the same in every case.
	 */
	public static boolean active2 = false;
	/**
	 * Each row holds three packed ints: [0] y in the high half and x in the low half, [1] height
	 * and width, [2] flags and scroll type. A negative scroll type marks the row as unused for
	 * findEntry.
	 */
	public static int[][] collisionGrid = null,

	/** entradas ativas */
	activeEntries = null;

	/** teclas físicas de cada tecla lógica; [0] é 15 quando a tecla se repete enquanto mantida */
	public static final byte[][] menuTable = {
			{15, 0}, {15, 3}, {15, 1}, {15, 2}, {0, 4},
			{0, 5}, {0, 6}, {0, 7}, {0, 8}, {0, 9},
			{0, 10, 18}, {0, 11, 17}, {0, 12, 3}, {0, 0}, {0, 14, 1},
			{0, 15, 2}, {0, 11}, {0, 17}, {0, 18, 4}, {0, 13}};

	/** número de teclas mapeadas */
	public static int menuTableLength = menuTable.length;

	/** estado lógico de cada tecla mapeada */
	public static byte[] dataBuffer = new byte[menuTableLength];

	/** estado de cada tecla física */
	public static byte[] buffer = new byte[20], keyFlags = new byte[20];

	/* 9 valores por caixa de texto: largura, altura, flags, fonte, visível,
	 * recorte x, recorte y, largura do recorte, altura do recorte
	 */
	public static short[] tileFlags = new short[90];
	/* 5 valores por caixa de texto: velocidade x, velocidade y, deslocamento, atraso, contador do atraso */
	public static short[] scrollData = new short[50];
	/**
	 * One value per text box, written by paintText for bounded (0x40) boxes: 1 after the offset
	 * was pulled up to its lowest allowed value, 2 after it was pulled back to 0, otherwise 0.
	 */
	public static short[] cellTypes = new short[10];
	/* linhas de texto de cada caixa */
	public static Vector[] itemLists = new Vector[10];

	/**
	 * How long in ms the current message stays up; drawMessages shows it while commandId is below
	 * this value.
	 */
	private int commandTimer;
	/**
	 * How long in ms the current message has been up; updateTimer adds 30 per frame.
	 */
	private int commandId;

	/**
	 * Read by readRules from the level. It chooses the tile tables, the background tile and
	 * colours, how the data layer is drawn and scrolled, and the resource groups marked in
	 * prepareResources.
	 */
	public static int backgroundStyle;
	public static int backgroundVariant;
	public static int[][] blockTable;
	public static int[][] collisionMap;

	/**
	 * Action code of the end-menu entry last confirmed in levelMode 8; while it is 6, as
	 * returnToMenu sets it, buildMenu(2) greys entries 2 to 5.
	 */
	public int bonus2 = 0;

	/**
	 * Page of the intro sequence in state 150; layoutPageWithSprite shows text 266 plus this page,
	 * and reaching page 7 ends the intro.
	 */
	public int introPage = 0;

	/**
	 * Whether the intro has been seen. It is saved as the last byte of the progress record, and
	 * once it is set, updateStart and setState(102) skip the intro.
	 */
	public boolean finished = false;

	/**
	 * For each carousel slot, the unit type the card places, or -2 and -3 for the two fixed
	 * entries; handleInput and handleDrag replace it when a variant is cycled.
	 */
	public short[] gridCells = new short[64];

	/**
	 * The level screen's interaction mode, changed through setMode and set to 0 by reset.
	 * handleInput, handleTouch, handleDrag and paintScene each branch on it.
	 */
	public int levelMode = 0;

	public int timer = 0;

	public short cursorX = 0;

	public boolean autoScroll = false;

	/**
	 * Frame of the time icon beside the result time; it steps every fourth frame while the time
	 * counter moves.
	 */
	public short bonus = 0;

	/**
	 * Cleared by script opcode 30; while it is false the clock is hidden and the pause corner
	 * ignores touches.
	 */
	public boolean active = true;
	public boolean firstEntry = true;

	/**
	 * Record slot that a level start loads its saved build from, or -1 to start fresh;
	 * setState(101) sets it back to -1 after startLevel, and a failed loadGame does too.
	 */
	public int pendingLevel = -1;
	/**
	 * Record slot that saveGame writes the current build into and that a retry loads from.
	 */
	public static int pageNumber = 2;

	/**
	 * lastPage shows gold while counting toward it, and lastLink shows the time in seconds in the
	 * same way; updateScene closes 5 percent of each remaining gap per frame.
	 */
	public int lastPage = 0;
	public int lastLink = 0;
	/**
	 * Index of the level being played; it selects the level block in /data and the entry of
	 * levelCounts.
	 */
	public int checkpoint = 0;
	public int lastCheckpoint = 0;
	public static boolean alreadyChosen;
	/**
	 * Spent on placing pieces and credited back by undo; at difficulty 1 it does not limit
	 * purchases.
	 */
	public int gold = 0;
	/**
	 * Rating for each level: 0 to 2, where lower is better, 3 for a level never finished, and 4
	 * for one lost before it was ever finished. loadProgress fills in 3 when there is no record.
	 */
	public byte[] levelCounts = new byte[30];
	/**
	 * Bits for achievements earned this run that are not yet in achievements; checkAchievements
	 * ORs them in, and a nonzero value sends state 110 to the achievements screen.
	 */
	public int newAchievements = 0;
	/**
	 * Highest level index that may be started fresh; changeState refuses state 101 for a later
	 * checkpoint.
	 */
	public static int unlockedLevel;
	/**
	 * The level's par time in seconds, scaled by 3/2 in readRules; a run that ends at or under it
	 * lowers the rating by one.
	 */
	public int maxLevelB = 0;
	/**
	 * The level's par gold; finishing with gold at or below it lowers the rating by one.
	 */
	public int maxLevelC = 0;
	/**
	 * Play variant. 1 removes the price limit and the script and offers the types recorded in
	 * bestTime. 3 skips saveGame and runs script 1. 0 and 3 show the score and the info bar.
	 */
	public static int difficulty;

	/** Número de vezes que o jogador pressionou a tecla na tela atual. */
	public short clickCount = 0;

	/* Rolagem horizontal das páginas ao arrastar */
	public final boolean handleScroll(int fromX, int fromY, int toX, int toY, int itemIndex) {
		// Only paged items (HG.ITEM_PAGES) react to a drag, and the method returns false in every case.
		// Dragging right (dragX > 0) lowers scrollX, and dragging left raises it.
		int itemType = HG.screenItems[HG.currentScreen][itemIndex * 4 + 2];
		int dragX = toX - fromX;
		switch (itemType) {
			case HG.ITEM_PAGES:
				HG.scrollX -= dragX;
				// On the first page a drag with dragX below 0 is undone, and on the last page one
				// with dragX above 0, so the strip cannot move past either end.
				if (HG.pageIndex == 0 && dragX < 0 || HG.pageIndex == HG.getLastPage() && dragX > 0)
					HG.scrollX += dragX;
				// Once the strip has moved past layoutValues[1694] + 2 in either direction the
				// page changes; the loop repeats while the threshold is still passed and a further
				// page exists.
				if (HG.scrollX >= HG.layoutValues[1694] + 2) {
					for (; HG.scrollX >= HG.layoutValues[1694] + 2 && HG.pageIndex > 0; HG.previousPage());
					break;
				}
				if (HG.scrollX <= -(HG.layoutValues[1694] + 2)) {
					for (; HG.scrollX <= -(HG.layoutValues[1694] + 2) && HG.pageIndex < HG.getLastPage(); HG.nextPage());
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * A new grid is built only when the count differs, so repeated calls with the same count reuse
	 * the rows; every row is then marked unused.
	 */
	public static final void allocEntries(int numEntries) {
		if (collisionGrid == null || collisionGrid.length != numEntries) {
			collisionGrid = new int[numEntries][3];

			if (active2)
				activeEntries = collisionGrid;
		}

		clearEntries();

	}

	public static final void clearEntries() {
		// Elimine o mapa de colisão
		if (collisionGrid != null) {
			// Writing -1 to word [2] makes its low half -1, which findEntry skips as an unused
			// row.
			for (int i = collisionGrid.length; --i >= 0;) {
				collisionGrid[i][2] = -1;
			}
		}
		// Restarting the count makes addEntry fill rows from 0 again.
		entryCount = 0;


		activeEntries = collisionGrid;
	}

	public static final boolean addEntry(int x, int y, int width, int height,
			int scrollType, int entryFlags) {
		// Once every row is in use, further entries are dropped and false is returned; nothing is
		// overwritten.
		if (collisionGrid == null || collisionGrid.length <= entryCount) {
			return false;
		}

		// y goes into the high 16 bits and x into the low 16, so x 10 and y 20 give the word
		// 0x0014000A. Values outside the short range lose their high bits.
		collisionGrid[entryCount][0] = (short) y << 16 & ~0xffff | (short) x & 0xffff;
		collisionGrid[entryCount][1] = (short) height << 16 & ~0xffff | (short) width & 0xffff;
		// The scroll type sits in the low half, so it must be 0 or more for findEntry to see the
		// entry.
		collisionGrid[entryCount][2] = (short) entryFlags << 16 & ~0xffff | (short) scrollType & 0xffff;

		entryCount++;

		return true;
	}

	public static final int findEntry(int x, int y) {
		// Scans every row from the last down, so among overlapping entries the one added last is
		// returned; rows past entryCount are skipped only because clearEntries marked them unused.
		int entryIndex = activeEntries.length;

		while (--entryIndex >= 0) {
			// VERIFICAR se a entrada está ativa
			if ((short) (activeEntries[entryIndex][2] & 0xffff) < 0) {
				continue;
			}

			short startX = (short) (activeEntries[entryIndex][0] & 0x0000ffff);
			// The short cast sign-extends the high half, so negative y values come back intact.
			int startY = (short) ((activeEntries[entryIndex][0] & 0xffff0000) >> 16);
			short width = (short) (activeEntries[entryIndex][1] & 0x0000ffff);
			short height = (short) ((activeEntries[entryIndex][1] & 0xffff0000) >> 16);

			short scrollState = (short) (activeEntries[entryIndex][2] & 0x0000ffff);

			// VERIFIQUE SE A ENTRADA FOI ROLADA
			if (scrollState == 0) {
				// Entries with scroll type 0 move with the screen's scroll. getScrollOffset gives
				// -HG.scrollY, so with HG.scrollY at -40 an entry stored at y 100 is tested at y
				// 60.
				startY -= getScrollOffset();
			}

			// Both edges count as inside: an entry at x 0 with width 10 covers x 0 to 10, which is
			// 11 pixels.
			if (!(x < startX || x > startX + width || y < startY || y > startY + height)) {
				return entryIndex;
			}

		}

		// -1 means no active entry covers the point.
		return -1;
	}

	public static final int getScrollOffset() {
		// The screen's scroll counts only while a screen is active; level states get 0.
		return HG.screenActive
				? HG.scrollY * -1
						: 0;
	}

	public final void keyPressed(int keyCode) {
		// Limpe todos antes de registrar a nova tecla
		resetKeys();

		// resetKeys has just marked every physical key for release, so the next updateKeys clears
		// any key still held and only the new key counts.
		int newKey = -1;

		// Verifique o teclado
		switch (keyCode) {
			// Negative codes map to physical indexes 0 to 4, 17 and 18, and the character keys map
			// to 5 to 16. Any other code leaves every key released.
			case -7:
				newKey = 17;
				break;
			case -6:
				newKey = 18;
				break;
			case -5:
				newKey = 4;
				break;
			case -4:
				newKey = 2;
				break;
			case -3:
				newKey = 1;
				break;
			case -2:
				newKey = 3;
				break;
			case -1:
				newKey = 0;
				break;
			case '\'':
				newKey = 14;
				break;
			case ',':
				newKey = 16;
				break;
			case '.':
				newKey = 5;
				break;
			case ':':
				newKey = 13;
				break;
			case '?':
				newKey = 15;
				break;
			case 'i':
				newKey = 7;
				break;
			case 'j':
				newKey = 9;
				break;
			case 'k':
				newKey = 10;
				break;
			case 'l':
				newKey = 11;
				break;
			case 'm':
				newKey = 12;
				break;
			case 'o':
				newKey = 8;
				break;
			case 'u':
				newKey = 6;
				break;
			default:
				break;
		}

		// State 2 marks a fresh press; clearing its keyFlags entry cancels the release that
		// resetKeys just requested.
		if (newKey >= 0) {
			buffer[newKey] = 2;
			keyFlags[newKey] = 0;
		}
	}

	/**
	 * Holds do not come from repeat events: updateKeys turns a press into the held state 3 by
	 * itself.
	 */
	public final void keyRepeated(int keyCode) {
	}

	public final void keyReleased(int keyCode) {
		// Only the release request is recorded here. updateKeys clears the key after it has read
		// it, so a press and release within one frame still counts as one press.
		switch (keyCode) {
			case -7:
				keyFlags[17] = 1;
				return;
			case -6:
				keyFlags[18] = 1;
				break;
			case -5:
				keyFlags[4] = 1;
				return;
			case -4:
				keyFlags[2] = 1;
				return;
			case -3:
				keyFlags[1] = 1;
				return;
			case -2:
				keyFlags[3] = 1;
				return;
			case -1:
				keyFlags[0] = 1;
				return;
			case '\'':
				keyFlags[14] = 1;
				return;
			case ',':
				keyFlags[16] = 1;
				return;
			case '.':
				keyFlags[5] = 1;
				return;
			case ':':
				keyFlags[13] = 1;
				return;
			case '?':
				keyFlags[15] = 1;
				return;
			case 'i':
				keyFlags[7] = 1;
				return;
			case 'j':
				keyFlags[9] = 1;
				return;
			case 'k':
				keyFlags[10] = 1;
				return;
			case 'l':
				keyFlags[11] = 1;
				return;
			case 'm':
				keyFlags[12] = 1;
				return;
			case 'o':
				keyFlags[8] = 1;
				return;
			case 'u':
				keyFlags[6] = 1;
				return;
			default:
				break;
		}
	}

	/**
	 * Asks updateKeys to release all 20 physical keys the next time it runs.
	 */
	public static final void resetKeys() {
		for (int i = 0; i < 20; i++)
			keyFlags[i] = 1;
	}

	public static final void updateKeys() {
		// Itera através do menuTable (mapeamento físico para lógico)
		for (int i = 0; i < menuTableLength; i++) {
			// Index 0 of each row is the repeat marker and the physical keys follow from index 1,
			// so logical key 10 listens to physical keys 10 and 18.
			byte[] mapping = menuTable[i];

			int keyLength = mapping.length;
			boolean isPressed = false;
			boolean isHeld = false;

			for (int j = 1; j < keyLength; j++) {
				// Verifique a tecla atual
				byte key = mapping[j];

				// A fresh press on any of the row's keys wins over a hold: dataBuffer becomes 1
				// for pressed, 2 for held, and 0 otherwise.
				if (buffer[key] == 2)
					isPressed = true;
				else if (buffer[key] == 3)
					isHeld = true;
			}

			if (isPressed) {
				dataBuffer[i] = 1;
			} else if (isHeld) {
				dataBuffer[i] = 2;
			} else
				dataBuffer[i] = 0;
		}

		// This runs after the logical pass, so a press is seen as pressed for exactly one update
		// before it turns into held.
		for (int i = 0; i < 20; i++) {
			// tecla recém-pressionada passa a ser mantida
			if (buffer[i] == 2)
				buffer[i] = 3;

			// Certifique-se de desmarcar solto
			if (keyFlags[i] == 1 || keyFlags[i] == 4) {
				// Both release codes, 1 and 4, set the key back to 1, which no logical pass reads
				// as down.
				buffer[i] = 1;
				keyFlags[i] = 0;
			}
		}
	}

	public static final boolean isKeyPressed(int keyCode) {
		boolean result = false;
		// Negative codes read as not pressed. A held key repeats only when its row starts with 15,
		// which the first four rows do, so those keys read true on every frame they are held.
		if (keyCode >= 0 && !(result = dataBuffer[keyCode] == 1)) {
			byte[] lookup = menuTable[keyCode];
			// teclas mantidas só contam quando o mapeamento começa com 15
			if (dataBuffer[keyCode] == 2) {
				result = lookup[0] == 15;
			}
		}

		return result;
	}

	public static final void clearPageStates() {
		// Clears the logical states only; buffer is left alone, so a key still held reads as held
		// again after the next updateKeys.
		int length = dataBuffer.length;

		for (int i = 0; i < length; i++) {
			dataBuffer[i] = 0;
		}
	}

	public final void update() {
		// The frame and clock counters move first, so everything below sees this frame's animTick.
		updateFrame();
		// While paused, only key 19 does anything, and it resumes the game.
		if (paused) {
			if (isKeyPressed(19)) {
				onResume();
			}
		} else if (HG.screenActive) {
			// A menu screen is up: 19 pauses, 13 and 12 move between items, 17 and 18 follow the
			// screen's left and right targets or else close and confirm it, and 16 closes it.
			if (isKeyPressed(19)) {
				paused = true;
				handlePause();
			}
			if (isKeyPressed(13)) {
				HG.previousItem();
			}
			if (isKeyPressed(12)) {
				HG.nextItem();
			}
			if (isKeyPressed(17)) {
				if (HG.leftTarget >= 0) {
					HG.openScreen(HG.leftTarget);
				} else {
					HG.closeScreen();
				}
			}
			if (isKeyPressed(16)) {
				HG.closeScreen();
			}
			if (isKeyPressed(18)) {
				if (HG.rightTarget >= 0) {
					HG.openScreen(HG.rightTarget);
				} else {
					HG.confirmScreen();
				}
			}
			// Screen 13 is paged, and keys 14 and 15 turn its pages.
			if (HG.currentScreen == 13) {
				if (isKeyPressed(14)) {
					HG.previousPage();
				}
				if (isKeyPressed(15)) {
					HG.nextPage();
				}
			}
			// buffer[16] is 2 only on the frame of a fresh press, so ten separate presses on
			// screen 8 open screen 15; after that clickCount passes 10 and the check never matches
			// again.
			if (HG.currentScreen == 8 && buffer[16] == 2 && ++clickCount == 10) {
				HG.openScreen(15);
			}
		} else {
			// State 6 hands the frame to the menu handler, and the code below still runs for it.
			if (state == 6 && sceneHandler != null) {
				sceneHandler.update();
			}
			// No key does anything while loading (state -2).
			if (state != -2) {
				// The title page (state 3) neither pauses nor quits.
				if (state != 3) {
					if (isKeyPressed(19)) {
						paused = true;
						handlePause();
					}
					// Key 11 quits the level: gameOver with inMenu false makes handlePause open
					// screen 8, and both key stores are cleared so the quitting press does not act
					// again. levelMode 6 never quits, and levelMode 7 does not quit in state 110.
					switch (levelMode) {
						case 6:
							break;
						case 7:
							if (state != 110 && isKeyPressed(11)) {
								gameOver = true;
								inMenu = false;
								handlePause();
								clearPageStates();
								resetKeys();
							}
							break;
						default:
							if (isKeyPressed(11)) {
								gameOver = true;
								inMenu = false;
								handlePause();
								clearPageStates();
								resetKeys();
							}
							break;
					}
				}
				switch (state) {
					case 3:
						if (isKeyPressed(4)) {
							// Fire ends the title page at once, through updateStart.
							lastPageLoadTime = Integer.MIN_VALUE;
						}
						break;
					case 101:
					case 102:
						// States 101 and 102 read their input through handleInput.
						handleInput();
						break;
					case 103:
						// Any of keys 10, 11 or 4 ends the message: with commandTimer at 1,
						// updateTimer pushes commandId past it on the next frame, which hides the
						// message.
						if (!isKeyPressed(10) && !isKeyPressed(11) && !isKeyPressed(4)) {
							break;
						}
						commandId = 0;
						commandTimer = 1;
						break;
					case 110:
						handleInput();
						// Confirm (10 or 4) acts only after both counters have finished or been
						// cut short.
						if (!isKeyPressed(10) && !isKeyPressed(4)) {
							break;
						}
						if (alreadyChosen) {
							// só aceita o resultado quando ele se repete em duas confirmações
							if (lastPage == gold && lastLink == queryValue(0)) {
								// valores >= 3 marcam níveis ainda não concluídos
								boolean lastUnplayed = false;
								if (levelCounts[checkpoint] >= 3) {
									lastUnplayed = true;
									for (int j = 0; j < levelCounts.length; j++) {
										if (levelCounts[j] >= 3 && j != checkpoint) {
											lastUnplayed = false;
										}
									}
								}
								// The rating counts down from 2, one step for each par met: gold
								// 120 against par 150, with 80 seconds against par 60, gives 1.
								int rating = 2;
								if (gold <= maxLevelC) {
									rating--;
								}
								if (queryValue(0) <= maxLevelB) {
									rating--;
								}
								// Lower ratings are better, so a stored rating is only ever
								// replaced by a better one.
								if (levelCounts[checkpoint] > rating) {
									levelCounts[checkpoint] = (byte) rating;
								}
								// The next level becomes the one to resume.
								lastCheckpoint = checkpoint + 1;
								int unplayed = 0;
								// Keeps the scan below within the 30 entries of levelCounts.
								unlockedLevel = clamp(unlockedLevel, 0, 29);
								// Counts the unlocked levels that are not yet finished.
								for (int j = 0; j <= unlockedLevel; j++) {
									if (levelCounts[j] >= 3) {
										unplayed++;
									}
								}
								// With no unfinished level open, one is counted and unlocked, and
								// the next check then unlocks one more: unlockedLevel 5 with
								// levels 0 to 5 all done becomes 7. One unfinished level opens one
								// more, and two or more open nothing.
								if (unplayed == 0 && unlockedLevel < 29) {
									unplayed++;
									unlockedLevel++;
								}
								if (unplayed == 1 && unlockedLevel < 29) {
									unlockedLevel++;
								}
								// Before saving, records this level's index in timerStart and the
								// groups of the enabled types in bestTime.
								unlockFlag(checkpoint);
								saveProgress();
								// New achievements lead to their screen, or to screen 29 when this
								// was the last unfinished level.
								if (newAchievements != 0) {
									inMenu = false;
									HG.screenStack.removeAllElements();
									if (lastUnplayed) {
										HG.loadScreen(29);
									} else {
										HG.loadScreen(HG.ACHIEVEMENTS);
									}
									HG.screenActive = true;
									break;
								}
								// Otherwise menu screen 28 follows, or 29 after the last
								// unfinished level; checkpoint 30 or above goes back to state 5.
								if (checkpoint < 30) {
									inMenu = false;
									HG.screenStack.removeAllElements();
									if (lastUnplayed) {
										HG.loadScreen(29);
									} else {
										HG.loadScreen(28);
									}
									HG.screenActive = true;
									break;
								}
								changeState(5);
								break;
							}
							// A first confirm while the counters are still moving makes them jump
							// to their final values; the next confirm then stores the result.
							lastPage = gold;
							lastLink = queryValue(0);
							break;
						}
						// The retry takes back the build saved at the run's start; difficulty 3 saves
						// none, so it starts the level afresh.
						pendingLevel = difficulty != 3 ? pageNumber : -1;
						changeState(101);
						break;
					case 120:
					case 121:
					case 122:
						handleInput();
						if (!isKeyPressed(10) && !isKeyPressed(4)) {
							break;
						}
						// Each closing page steps to the next state, and that state's setState
						// lays out the following page.
						setState(state + 1);
						break;
					case 123:
						handleInput();
						if (!isKeyPressed(10) && !isKeyPressed(4)) {
							break;
						}
						// After the closing pages the game either goes back to the menu or starts
						// a new game from level 0, with default difficulty and record slot 2.
						if (HG.returnToMenu) {
							HG.screenStack.removeAllElements();
							HG.screenActive = false;
							inMenu = true;
							changeState(5);
							break;
						}
						checkpoint = 0;
						lastCheckpoint = 0;
						difficulty = 0;
						pageNumber = 2;
						changeState(101);
						break;
					case 150:
						handleInput();
						if (!isKeyPressed(10) && !isKeyPressed(4)) {
							break;
						}
						// Pages run from 0 to 6; after the seventh confirm the intro is marked as
						// seen and saved.
						introPage++;
						if (introPage >= 7) {
							finished = true;
							saveProgress();
							// state is written directly rather than through setState, so the level
							// stays as it is and only the end menu (mode 8) appears.
							state = 102;
							setMode(8);
							break;
						}
						// Shows text 266 plus the page, with icon sprite 203 and introPage - 1 as
						// its drawing argument.
						layoutPageWithSprite(266 + introPage, 203, introPage - 1);
						setMode(4);
						break;
					default:
						break;
				}
			}
		}
		// Folding the keys last means the next update reads this frame's input; presses that
		// arrive between frames wait for this call.
		updateKeys();
	}

	public static final void drawText(String text, int x, int y, int clipX, int clipY, int box, int color, int outlineColor, Graphics graphics) {
		// Each box has nine shorts starting at box * 9: width, height, flags, font, visible, then
		// the custom clip's x, y, width and height.
		short flags = tileFlags[box * 9 + 2];
		int clipWidth = tileFlags[box * 9 + 0];
		int clipHeight = tileFlags[box * 9 + 1];
		int savedClipX = 0;
		int savedClipY = 0;
		int savedClipWidth = 0;
		int savedClipHeight = 0;
		// Flags: 0x100 limits drawing to the box's custom clip, 0x400 limits it to the graphics'
		// current clip (restored afterwards), 0x80 draws an outline, and 0x200 draws a one-pixel
		// shadow in colors[15].
		boolean customClip = (flags & 0x100) == 256;
		boolean outline = (flags & 0x80) == 128;
		boolean shadow = (flags & 0x200) == 512;
		boolean clipToGraphics = (flags & 0x400) == 1024;
		// The drawing rectangle starts at clipX, clipY with the box's size and is cut back to the
		// limit: a box 100 wide at clipX 20, against a right limit of 80, keeps a width of 60.
		if (customClip || clipToGraphics) {
			int left;
			int top;
			int right;
			int bottom;
			if (customClip) {
				left = tileFlags[box * 9 + 5];
				top = tileFlags[box * 9 + 6];
				right = left + tileFlags[box * 9 + 7];
				bottom = top + tileFlags[box * 9 + 8];
			} else {
				left = savedClipX = graphics.getClipX();
				top = savedClipY = graphics.getClipY();
				savedClipWidth = graphics.getClipWidth();
				savedClipHeight = graphics.getClipHeight();
				right = left + savedClipWidth;
				bottom = top + savedClipHeight;
			}
			int endX = clipX + clipWidth;
			int endY = clipY + clipHeight;
			if (clipX < left) {
				clipX = left;
			}
			if (clipY < top) {
				clipY = top;
			}
			if (endX > right) {
				clipWidth -= endX - right;
			}
			if (endY > bottom) {
				clipHeight -= endY - bottom;
			}
		}
		// A box cut down to nothing draws nothing and leaves the clip alone.
		if (clipWidth > 0 && clipHeight > 0) {
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			int textColor = color;
			int backColor = outlineColor;
			if (shadow) {
				backColor = colors[15];
			}
			// Eight offset copies in the back colour form a one-pixel outline under the text;
			// anchor 20 is TOP | LEFT.
			if (outline) {
				graphics.setColor(backColor);
				graphics.drawString(text, x + 1, y + 1, 20);
				graphics.drawString(text, x + 1, y, 20);
				graphics.drawString(text, x + 1, y - 1, 20);
				graphics.drawString(text, x, y + 1, 20);
				graphics.drawString(text, x, y - 1, 20);
				graphics.drawString(text, x - 1, y + 1, 20);
				graphics.drawString(text, x - 1, y, 20);
				graphics.drawString(text, x - 1, y - 1, 20);
				graphics.setColor(textColor);
				graphics.drawString(text, x, y, 20);
			} else if (shadow) {
				graphics.setColor(backColor);
				graphics.drawString(text, x + 1, y + 1, 20);
				graphics.setColor(textColor);
				graphics.drawString(text, x, y, 20);
			} else {
				graphics.setColor(textColor);
				graphics.drawString(text, x, y, 20);
			}
			// Only this case restores the previous clip; in the other cases the text's clip stays
			// set and the caller has to reset it.
			if (clipToGraphics) {
				graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
			}
		}
	}

	public static final void setTextVisible(int box, int visible) {
		tileFlags[box * 9 + 4] = (short) visible;
	}

	public static final void setTextClip(int box, int x, int y, int width, int height) {
		tileFlags[box * 9 + 5] = (short) x;
		tileFlags[box * 9 + 6] = (short) y;
		tileFlags[box * 9 + 7] = (short) width;
		tileFlags[box * 9 + 8] = (short) height;
	}

	public static final void createText(String text, int box, int width, int height, int font, int flags) {
		// Drops the box's old lines before the new ones are set.
		itemLists[box] = null;
		tileFlags[box * 9 + 0] = (short) width;
		tileFlags[box * 9 + 1] = (short) height;
		tileFlags[box * 9 + 2] = (short) flags;
		tileFlags[box * 9 + 3] = (short) font;
		if (text != null) {
			// flag 0x20: quebra o texto em várias linhas
			if ((flags & 0x20) == 32) {
				// The wrapped lines fit the box's width in the box's font.
				itemLists[box] = HG.wrapText(text, fonts[font], width, null);
			} else {
				itemLists[box] = new Vector<>(1);
				itemLists[box].addElement(text);
			}
			// A height of -1 takes the height of all the lines: three lines of 16 pixels give 48.
			if (height == -1) {
				int textHeight = itemLists[box].size() * HG.getFontHeight(font);
				tileFlags[box * 9 + 1] = (short) textHeight;
			}
		}
		// Every new text starts out visible.
		setTextVisible(box, 1);
	}

	public static final void setTextScroll(int box, int speedX, int speedY) {
		scrollData[box * 5 + 0] = (short) speedX;
		scrollData[box * 5 + 1] = (short) speedY;
		// Resets the offset so that scrolling starts from the rest position.
		scrollData[box * 5 + 2] = 0;
	}

	public static final void setTextScrollDelay(int box, int delay) {
		// Each box has five shorts starting at box * 5: x speed, y speed, offset, delay and the
		// delay's countdown. paintText lowers the countdown and moves the offset only once the
		// countdown is 0 or below.
		scrollData[box * 5 + 3] = (short) delay;
		scrollData[box * 5 + 4] = (short) delay;
	}

	public static final void paintText(int box, int x, int y, int color, int outlineColor, Graphics graphics) {
		// Invisible boxes draw nothing, and their scroll does not move.
		if (tileFlags[box * 9 + 4] == 1) {
			Vector lines = itemLists[box];
			short fontIndex = tileFlags[box * 9 + 3];
			short flags = tileFlags[box * 9 + 2];
			int lineX = x;
			int lineY = y;
			short width = tileFlags[box * 9 + 0];
			short height = tileFlags[box * 9 + 1];
			Font font = fonts[fontIndex];
			int lineHeight = HG.getFontHeight(fontIndex);
			// Flag 8 centres the height of a single line within the box.
			if ((flags & 8) == 8) {
				lineY += (height - lineHeight) / 2;
			}
			int textHeight = lines.size() * lineHeight;
			// Scroll and marquee decisions depend only on the width of the first line.
			int firstWidth = HG.getStringWidth((String) lines.elementAt(0), font);
			// Alignment flags: 1 is left with a one-pixel inset, 2 is right, and 4 is centred but
			// never left of x. Flag 0x10 scrolls text that overflows, and 0x40 keeps that scroll
			// within bounds instead of wrapping it round.
			boolean alignLeft = (flags & 1) == 1;
			boolean alignRight = (flags & 2) == 2;
			boolean alignCenter = (flags & 4) == 4;
			boolean scrolling = (flags & 0x10) == 16;
			boolean bounce = (flags & 0x40) == 64;
			int drawX = 0;
			// A nonzero x speed makes the box scroll sideways; otherwise the offset moves the
			// lines up or down.
			boolean horizontal = scrollData[box * 5 + 0] != 0;
			short speedX = scrollData[box * 5 + 0];
			short speedY = scrollData[box * 5 + 1];
			boolean overflow = false;
			int wrapOffset = -1;
			if (!bounce) {
				if (scrolling) {
					// Marquee: once the offset reaches the overflow plus 20, a second copy is
					// drawn firstWidth + 20 further on, leaving a 20-pixel gap between the copies.
					int maxOffset = firstWidth - width + 20;
					int offset;
					if ((offset = scrollData[box * 5 + 2]) < 0) {
						offset = -offset;
					}
					if (firstWidth > width) {
						overflow = true;
						// The delay countdown runs only while the text overflows, and both checks
						// below can lower it in the same paint.
						if (scrollData[box * 5 + 3] > 0 && scrollData[box * 5 + 4] >= 0) {
							scrollData[box * 5 + 4]--;
						}
						if (offset >= maxOffset) {
							wrapOffset = firstWidth + 20;
						}
					} else if (speedY == 0) {
						scrollData[box * 5 + 2] = 0;
					}
					if (textHeight > height) {
						overflow = true;
						if (scrollData[box * 5 + 3] > 0 && scrollData[box * 5 + 4] >= 0) {
							scrollData[box * 5 + 4]--;
						}
						// Vertical scrolling: once the offset's magnitude reaches the text height,
						// the offset jumps to the box height, which places the text just below the
						// box again.
						if (textHeight <= offset) {
							scrollData[box * 5 + 2] = (short) height;
						}
					} else if (speedX == 0) {
						scrollData[box * 5 + 2] = 0;
					}
				}
			} else if (scrolling) {
				if (firstWidth > width) {
					overflow = true;
				} else if (speedY == 0) {
					scrollData[box * 5 + 2] = 0;
				}
				if (textHeight > height) {
					overflow = true;
				} else if (speedX == 0) {
					scrollData[box * 5 + 2] = 0;
				}
			}
			// rolagem limitada: prende o deslocamento e marca em qual extremo parou
			if (bounce && overflow) {
				short offset = scrollData[box * 5 + 2];
				// The lowest offset puts the text's last line at the box's bottom: a 40-pixel box
				// holding 60 pixels of text allows offsets from -20 to 0.
				int minOffset = height - textHeight;
				cellTypes[box * 1 + 0] = 0;
				if (offset < minOffset) {
					scrollData[box * 5 + 2] = (short) minOffset;
					cellTypes[box * 1 + 0] = 1;
				}
				if (offset > 0) {
					scrollData[box * 5 + 2] = 0;
					cellTypes[box * 1 + 0] = 2;
				}
			}
			graphics.setFont(font);
			for (int line = 0; line < lines.size(); line++) {
				int lineWidth = HG.getStringWidth((String) lines.elementAt(line), font);
				if (alignLeft) {
					drawX = lineX + 1;
				} else if (alignRight) {
					drawX = lineX + (width - lineWidth);
				} else if (alignCenter && (drawX = lineX + (width - lineWidth >> 1)) < x) {
					drawX = x;
				}
				int drawY = lineY;
				if (horizontal) {
					if ((speedX = scrollData[box * 5 + 0]) != 0) {
						drawX -= scrollData[box * 5 + 2];
						// Once the trailing copy has reached the box's left edge, the offset
						// starts over, so the marquee loops without a jump.
						if (lineWidth > width && drawX + wrapOffset <= x && wrapOffset != -1) {
							scrollData[box * 5 + 2] = 0;
						}
					}
				} else {
					drawY += scrollData[box * 5 + 2];
				}
				// Every line is clipped against the box at x, y through drawText.
				drawText((String) lines.elementAt(line), drawX, drawY + line * lineHeight, x, y, box, color, outlineColor, graphics);
				if (wrapOffset > 0) {
					drawText((String) lines.elementAt(line), drawX + wrapOffset, drawY + line * lineHeight, x, y, box, color, outlineColor, graphics);
				}
			}
			if (overflow) {
				// Unbounded text that overflows moves by its x speed, or by its y speed when the x
				// speed is 0, once the delay has run out.
				if (!bounce && scrollData[box * 5 + 4] <= 0) {
					if (speedX != 0) {
						scrollData[box * 5 + 2] += speedX;
						return;
					}
					scrollData[box * 5 + 2] += speedY;
				}
			}
		}
	}

	public final Object[] createListData(int x, int y, int type, int height) {
		// Builds a text list for layoutText and drawLayoutText: [0] is a header of ten ints, [1]
		// the line strings, and [2] one entry array for each line.
		Object[] data = new Object[3];
		int[] params = new int[10];
		// Header: [0] type bits; [1] the last argument, later used as the scroll-arrow sprite and
		// for the width kept clear for it; [2] the width, from x; [3] the visible height, from y;
		// [4] and [5] the scroll offsets; [6] and [7] their per-draw speeds; [8] and [9] the
		// content's width and height.
		params[0] = type;
		params[2] = x;
		params[3] = y;
		params[1] = height;
		Vector items = new Vector<>();
		Vector values = new Vector<>();
		data[0] = params;
		data[1] = items;
		data[2] = values;
		return data;
	}

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    
    private static int dragStartY = 0;

    public static int mode;
    public static int scrollX;
    public static int scrollY;
    public static int levelIndex;
    public static int fieldTimer;
    public static int fieldWidth;
    public static int fieldHeight;
    public static int fieldCount;
    public static int fieldScore;
    public static int fieldSelected;
    private Vector commandQueue;
    private int frameTimer;
    private int actionTimer;

    public static byte[][] groundLayer;
    public static byte[][] cellData;
    public static byte[][] collisionLayer;
    public static byte[][] overlayLayer;

    public static short groundSprite;
    public static short blockSprite;
    public static short objectSprite;
    public static short bottomIndex;
    public static int prevIndex;
    public static int gridHeight;
    public static int cellRows;
    public static int centerOffset;

    public static Vector animatedSprites;
    public static Vector animatedOverlays;
    public static int buttonGroup;
    public static int[] buttonOrder;
    public static int buttonCount;
    public static int buttonFocus;
    public static DataInputStream inputStream;
    public int lives = 0;
    public int dragDeltaX = 0;
    public int defaultState = 0;

    public static int panelTop;
    public int errorCount = 0;
    public int conditionState = 0;
    public static int effectPeriod;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static long bestTime;
    public static int animTick;
    public static int frameCounter;
    public boolean loadingDone = false;

    public final void layoutText(Object[] items, Object item, int[] entry) {
        // Locks on the list so that drawing on another thread never sees a half-added item.
        synchronized (items) {
            int[] header = (int[]) items[0];
            Vector texts = (Vector) items[1];
            Vector entries = (Vector) items[2];

            // Only strings are laid out; anything else is ignored.
            if (!(item instanceof String)) {
                return;
            }

            int lineHeight = HG.getFontHeight(entry[3]);

            // Type bit 1 keeps the item as one unwrapped line. With bit 4 as well, items lie in a
            // row and their widths add up; otherwise they stack and their heights add up.
            if ((header[0] & 1) == 1) {
                texts.addElement(item);
                entries.addElement(entry);
                
                // The entry array records the line's width in [1] and its height in [2]; [3] is
                // its font.
                int textWidth = HG.getStringWidth((String) item, fonts[entry[3]]);

            entry[1] = textWidth;
            entry[2] = lineHeight;


                if ((header[0] & 5) == 5) {
                    header[8] += textWidth;
                    header[9] = Math.max(header[9], lineHeight);
                } else {
                    header[8] = Math.max(header[8], textWidth);
                    header[9] += lineHeight;
                }
            } else {
                // Wrapped items leave room on the right for the scroll-arrow sprite named in
                // header[1].
                short spacing = HG.spriteInfo[header[1] * 10 + 4];
                int[] wrapWidths = null;

                if (entry.length == 10 && entry[7] != -1) {
                    // lines beside the icon are narrowed by the icon's width
                    int wrapCount;
                    // The icon in entry[7] spans its height divided by the font height, plus one
                    // lines: a 40-pixel icon with 16-pixel lines narrows 3 lines by the icon's
                    // width plus 15.
                    wrapWidths = new int[wrapCount = HG.spriteInfo[entry[7] * 10 + 5]
                            / HG.getFontHeight(entry[3]) + 1];

                    for (int k = 0; k < wrapCount; k++) {
                        wrapWidths[k] = header[2] - spacing - HG.spriteInfo[entry[7] * 10 + 4] - 15;
                    }
                }

                Vector lines = HG.wrapText((String) item, fonts[entry[3]], header[2] - spacing, wrapWidths);

                // entry[8] gains the offset that centres the icon on those lines, (3 * 16 - 40) >>
                // 1 = 4, or on a single line when there is only one. It adds to what the caller
                // set, so callers reset it before each item.
                if (entry.length == 10 && entry[7] != -1) {
                    if (lines.size() > 1) {
                        int lineCount = HG.spriteInfo[entry[7] * 10 + 5]
                                / HG.getFontHeight(entry[3]) + 1;
                        entry[8] += ((lineCount * HG.getFontHeight(entry[3]))
                                - HG.spriteInfo[entry[7] * 10 + 5]) >> 1;
                    } else {
                        entry[8] += (HG.getFontHeight(entry[3])
                                - HG.spriteInfo[entry[7] * 10 + 5]) >> 1;
                    }
                }

                int startX;
                // Every wrapped line shares this one entry array and takes the full box width, so
                // header[8] ends up at the box width.
                entry[1] = startX = header[2];
                entry[2] = lineHeight;

                // Lines are appended in order, and each adds its height to the content height.
                for (int k = 0; k < lines.size(); k++) {
                    texts.addElement(lines.elementAt(k));
                    entries.addElement(entry);
                    header[9] += lineHeight;
                }

                header[8] = Math.max(header[8], startX);
            }
        }
    }

    public final void drawLayoutText(Graphics graphics, Object[] items, int x, int y, int align) {
        synchronized (items) {
            int[] header;

            // Nothing is drawn until some content has been laid out.
            if ((header = (int[]) items[0])[8] == 0 || header[9] == 0) {
                return;
            }

            Vector texts = (Vector) items[1];
            Vector entries = (Vector) items[2];

            // align bit 1 centres on x and bit 8 right-aligns; bit 2 centres on y and bit 32
            // aligns to the bottom. Other bits, such as the 16 in the 17 that drawFooter passes,
            // change nothing.
            if (align != 0) {
                if ((align & 1) == 1) {
                    x -= header[2] / 2;
                } else if ((align & (1 << 3)) == (1 << 3)) {
                    x -= header[2];
                }

                if ((align & (1 << 1)) == (1 << 1)) {
                    y -= header[3] / 2;
                } else if ((align & (1 << 5)) == (1 << 5)) {
                    y -= header[3];
                }
            }

            // The offsets move once per draw by the speeds that setItemPosition set.
            header[4] += header[6];
            header[5] += header[7];

            // Type bit 2 wraps the offsets round the content; otherwise they stay between 0 and
            // the size of the hidden part. clamp returns its lower bound for an empty range, so
            // content that fits stays at 0, and content 300 high in a 99-high view scrolls from 0
            // to 201.
            if ((header[0] & (1 << 1)) == (1 << 1)) {
                header[4] %= header[8];
                header[5] %= header[9];

                if (header[4] < 0) {
                    header[4] += header[8];
                }

                if (header[5] < 0) {
                    header[5] += header[9];
                }
            } else {
	            header[4] = clamp( header[4], 0, ( header[ 8 ] - header[ 2 ] ) );
            	header[5] = clamp(header[5], 0, header[9] - header[3]);
            }

            // The list is clipped to the part of the current clip it overlaps, and the old clip is
            // restored at the end.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int clipWidth = graphics.getClipWidth();
            int left = Math.max(clipX, x);
            int top = Math.max(clipY, y);
            int drawWidth = Math.min(clipX - x + clipWidth, header[2]);
            int drawHeight = Math.min(clipY - y + clipHeight, header[3]);

            if (drawWidth > 0 && drawHeight > 0) {
                graphics.setClip(left, top, drawWidth, drawHeight);
                int startY;
                int endY = (startY = header[5]) + header[3];
                // yPos is each line's top relative to the view; lines that end above the view are
                // passed over without drawing.
                int yPos = -startY + 0;
                short spacing = HG.spriteInfo[header[1] * 10 + 4];
                short lineGap = HG.spriteInfo[header[1] * 10 + 5];

                for (int n = 0; n < texts.size(); n++) {
                    Object text = texts.elementAt(n);
                    int[] entry = (int[]) entries.elementAt(n);
                    int wrapCount = 0;

                    // n counts lines across the whole list, so lines are shifted clear of an icon,
                    // and the icon drawn, only at the start of the list.
                    if (entry.length == 10 && entry[7] != -1) {
                        wrapCount = HG.spriteInfo[entry[7] * 10 + 5]
                                / HG.getFontHeight(entry[3]) + 1;
                    }

                    if (yPos + entry[2] < 0) {
                        yPos += entry[2];
                    } else {
                        int lineY = yPos + top;
                        if (text instanceof String) {
                            int drawX;
                            int anchor;

                            // The entry's bits pick the anchor: 1 centres (17 is TOP | HCENTER), 8
                            // right-aligns (24 is TOP | RIGHT), and anything else is left (20).
                            // The arrow's width is kept clear unless all the content is in view.
                            switch (entry[0] & ((1 << 3) | (1 << 2) | 1)) {
                                case 1:
                                    if (header[5] <= 0 && header[3] >= header[9] - header[5]) {
                                        drawX = left + drawWidth / 2;
                                    } else {
                                        drawX = left + (drawWidth - spacing) / 2;
                                    }

                                    anchor = 17;
                                    break;
                                case (1 << 3):
                                    if (header[5] <= 0 && header[3] >= header[9] - header[5]) {
                                        drawX = left + drawWidth;
                                    } else {
                                        drawX = left + drawWidth - spacing;
                                    }

                                    anchor = 24;
                                    break;
                                default:
                                    drawX = left;
                                    anchor = 20;
                            }

                            if (n < wrapCount) {
                                if (n == 0) {
                                    HG.drawSprite(graphics, drawX, lineY + entry[8], entry[7], entry[9]);
                                }

                                drawX += HG.spriteInfo[entry[7] * 10 + 4] + 15;
                            }

                            HG.drawString(graphics, drawX, lineY, (String) text, entry[3], anchor, entry[4], entry[5], entry[6]);
                        }

                        // Drawing stops once the lines run below the view.
                        if ((yPos += entry[2]) > endY) {
                            break;
                        }
                    }
                }

                // An arrow at the top appears when the list is scrolled down, and one at the
                // bottom when more content lies below.
                if (header[5] > 0) {
                    HG.drawSprite(graphics, left + drawWidth - spacing, top + lineGap, header[1], 16392);
                }

                if (header[3] < header[9] - header[5]) {
                    HG.drawSprite(graphics, left + drawWidth - spacing, top + drawHeight, header[1], 16391);
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    public final void setItemPosition(Object[] items, int x, int y) {
        synchronized (items) {
            int[] header;

            (header = (int[]) items[0])[6] = x;
            // These are per-draw scroll speeds, not a position: the scroll moves by x and y on
            // every draw until they are set back to 0.
            header[7] = y;
        }
    }

    public static final int clampSymmetric(int value, int limit) {
        // Keeps the value between -limit and limit: clampSymmetric(-9, 6) gives -6.
        if (value < -limit) {
            return -limit;
        } else if (value > limit) {
            return limit;
        }

        return value;
    }

    public static final int clamp(int value, int min, int max) {
        // An empty or reversed range returns min: clamp(5, 10, 3) gives 10, and clamp(7, 7, 7)
        // gives 7.
        if (min < max) {
            if (value < min) {
                return min;
            } else if (value > max) {
                return max;
            }
            return value;
        }

        return min;
    }

    public static final int sign(int value) {
        if (value < 0) {
            return -1;
        } else if (value > 0) {
            return 1;
        }

        return 0;
    }

    private final synchronized void updateScroll() {
        int delta;

        // Moves the camera once per frame according to its mode: 0 scrolls at the edges after the
        // cursor, 1 and 4 ease toward fieldCount, 2 follows through Note, and 3 sweeps back and
        // forth. The horizontal range is levelIndex to fieldTimer, and the vertical range is
        // fieldWidth to fieldHeight.
        switch (mode) {
            default:
                break;
            case (1): 
            case (4):
                // Each step is a twentieth of the distance, at least 1 and at most 10 pixels per
                // frame: from 300 away the camera moves 10, and from 30 away it moves 1.
                if ((delta = fieldCount - scrollX) > 0) {
                    delta = clamp(( delta / 20 ), 1, 10);
                }

                if (delta < 0) {
                    delta = clamp(( delta / 20 ), -10, -1);
                }

                // The step never overshoots the target.
                if (Math.abs(delta) > Math.abs(fieldCount - scrollX)) {
                    delta = fieldCount - scrollX;
                }

                scrollX += delta;

                // On arrival the camera returns to mode 0, and a script waiting on condition 48 is
                // released.
                if (delta == 0) {
                    mode = 0;

                    if (conditionState == 48) {
                        conditionState = 0;
                    }
                }
                break;
            case (0):
                clampScroll();
                break;
            case (2):
                Note.followCamera();
                break;
            case (3):
                // Mode 3 moves scrollX back and forth between levelIndex and fieldTimer, reversing
                // direction at either end.
                scrollX += fieldSelected;

                if (scrollX > fieldTimer || scrollX < levelIndex) {
                    fieldSelected *= -1;
                }
        }

        switch (mode) {
            default:
                break;
            case (3):
            case (2):
            case (1):
            case (4):
                // In modes 1 to 4 the vertical scroll eases toward fieldScore in the same way.
                if ((delta = fieldScore - scrollY) > 0) {
                    delta = clamp(( delta / 20 ), 1, 10);
                }

                if (delta < 0) {
                    delta = clamp(( delta / 20 ), -10, -1);
                }

                if (Math.abs(delta) < Math.abs(1)) {
                    delta = fieldScore - scrollY;
                }

                scrollY += delta;
        }

        // Whatever the mode did, both scrolls end within their ranges.
        scrollX = clamp(scrollX, levelIndex, fieldTimer);
        scrollY = clamp(scrollY, fieldWidth, fieldHeight);
    }

    private final synchronized void updateTimer() {
        // Counts the message's time in 30 ms steps; once it reaches the duration both values are
        // set to zero, which also hides the message.
        if (commandId < commandTimer) {
            commandId += 30;
        } else {
            commandId = commandTimer = 0;
        }
    }

    private final synchronized void startStage(int stageId, int timer, int seconds) {
        // drawMessages passes frameTimer to HG.drawString with each message line.
        frameTimer = timer;

        // The text is split into lines at the screen's width, in font 8.
        commandQueue = HG.wrapText(HG.getText(stageId), fonts[8], screenWidth, null);
        commandId = 0;

        // A negative duration means the default of 3 seconds; 2 seconds gives 2000 ms, about 67
        // frames of 30 ms.
        if (seconds >= 0) {
            commandTimer = seconds * 1000;
        } else {
            commandTimer = 3000;
        }
    }

    private final synchronized void resetLevelState() {
        // The camera may not go further left than 18 pixels.
        levelIndex = 18;
        // The camera starts centred on the level: 40 columns on a 240-pixel screen give 720 - 120
        // = 600.
        scrollX = fieldCount = (collisionLayer.length * 36 / 2 - screenWidth / 2);
        mode = 0;
        // Step size for the sweep in camera mode 3.
        fieldSelected = 1;
        updateScrollRange();
        scrollY = fieldScore = fieldWidth;
        // Clears the shake and its offsets.
        actionTimer = effectPeriod = shakeOffsetY = shakeOffsetX = 0;
    }

    /** The scroll ranges and the centring at the screen's size: at a level's start and on a turn. */
    private final synchronized void updateScrollRange() {
        // The rightmost scroll keeps the last column's edge in view: 40 columns on 240 pixels give
        // 1440 - 240 - 1 - 18 = 1181, and a narrow level keeps levelIndex.
        fieldTimer = Math.max(collisionLayer.length * 36 - screenWidth - 1 - 18, levelIndex);
        scrollX = clamp(scrollX, levelIndex, fieldTimer);
        // A level narrower than the screen is centred by this offset: 6 columns (216 pixels) on
        // 240 give (216 - 240 - 1 - 36) >> 1 = -31, so 31; wide levels get 0.
        centerOffset = (collisionLayer.length * 36 - screenWidth - 1 - 36) >> 1;

        if (centerOffset < 0) {
            centerOffset *= -1;
        } else {
            centerOffset = 0;
        }

        // The vertical range runs from 0 up to the map's height minus the space above the panel.
        fieldWidth = 0;
        fieldHeight = Math.max((cellRows * 36) - panelTop, fieldWidth);
        scrollY = clamp(scrollY, fieldWidth, fieldHeight);
    }

    public final void updateShake() {
        // effectPeriod is the shake's size in pixels; it shrinks by one every other frame, so a
        // shake of 6 lasts about 12 frames.
        if (effectPeriod > 0) {
            shakeOffsetX = HG.randomBetween(-effectPeriod, effectPeriod, false);
            shakeOffsetY = HG.randomBetween(-effectPeriod, effectPeriod, false);
            if (frameCounter % 2 == 0) {
                effectPeriod--;
            }
        } else {
            shakeOffsetY = shakeOffsetX = 0;
        }
    }

    public final void drawBackground(Graphics graphics) {
        int fillColor = 0;
        int edgeColor = 0;
        int tileType = 0;

        // For each style: the sky colour, the colour of the band under the tiles (style 0 only)
        // and the tile sprite.
        switch (backgroundStyle) {
            case 0:
                fillColor = 41;
                edgeColor = 42;
                tileType = 0;
                break;
            case 1:
                fillColor = 43;
                tileType = 14;
                break;
            case 2:
                fillColor = 44;
                tileType = 7;
                break;
            default:
                break;
        }

        graphics.setColor(colors[fillColor]);
        // The sky covers the map's height above panelTop and reaches 18 pixels past each side, to
        // cover shake and centring.
        graphics.fillRect(-18, panelTop - cellRows * 36, screenWidth + 36, cellRows * 36);

        short tileWidth = HG.spriteInfo[tileType * 10 + 4];
        // The tile strip sits above the data layer's rows and moves with the vertical scroll.
        int baseY = panelTop - HG.spriteInfo[tileType * 10 + 5] - 36 * prevIndex + scrollY;
        short extra;

        // A sprite with a nonzero value at [7] gets the band below it filled down to panelTop.
        if ((extra = HG.spriteInfo[tileType * 10 + 7]) != 0) {
            graphics.setColor(colors[edgeColor]);
            graphics.fillRect(-18, baseY + HG.spriteInfo[tileType * 10 + 5] + extra, screenWidth + 36, panelTop - (baseY + HG.spriteInfo[tileType * 10 + 5] + extra));
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Tiles are clipped below the shake offset and to the screen, and the previous clip is
        // restored afterwards.
        graphics.setClip(-18, shakeOffsetY, screenWidth + 36, screenHeight - shakeOffsetY);

        for (int x = -18; x < screenWidth + 36; x += tileWidth) {
            HG.drawSprite(graphics, x, baseY, tileType, 0);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawGroundLayer(Graphics graphics) {
        for (int col = 0; col < groundLayer.length; col++) {
            // Columns from scrollX + screenWidth onward are skipped, and only row 0 of each column
            // is drawn.
            if (col * 36 < scrollX + screenWidth) {
                HG.drawSprite(graphics, col * 36, panelTop - 36 * prevIndex, groundSprite, groundLayer[col][0]);
            }
        }
    }

    public final void drawDataLayer(Graphics graphics) {
        int column;
        int row;

        switch (backgroundStyle) {
            // Style 0 draws every column and places its rows one cell lower than the other styles
            // do.
            case (0):
                for (column = 0; column < cellData.length; column++) {
                    for (row = prevIndex - 1; row >= 0; row--) {
                        if (cellData[column][row] != -1) {
                            HG.drawSprite(graphics, column * 36, panelTop - 36 * (prevIndex - row) + 36, blockSprite, cellData[column][row]);
                        }
                    }
                }
                break;
            case (1):
            case (2):
                // Styles 1 and 2 draw only the visible columns and cycle each cell through three
                // frames 16 apart. Row r advances every 30 * (8 + r) ms, so row 0 changes every
                // 240 ms, and the column shifts the phase.
                for (column = scrollX / 36; column <= (scrollX + screenWidth) / 36; column++) {
                    if (column >= cellData.length) {
                        return;
                    }

                    for (row = prevIndex - 1; row >= 0; row--) {
                        if (cellData[column][row] != -1) {
                            HG.drawSprite(graphics, column * 36, panelTop - 36 * (prevIndex - row), blockSprite, row + ((column + animTick / (30 * (8 + row))) % 3) * 16);
                        }
                    }
                }
                break;
        }
    }

    public final void drawObjectLayer(Graphics graphics) {
        // Only visible columns are drawn, with half a cell of margin on the left and one cell on
        // the right; rows count up from the bottom, so row 0 sits just above panelTop.
        for (int column = (scrollX - 18) / 36; column <= (scrollX + 36 + screenWidth) / 36; column++) {
            if (column >= collisionLayer.length) {
                return;
            }

            for (int row = 0; row < gridHeight; row++) {
                short cell;

                // Cell values of 0 and above are frames of objectSprite, -1 is empty, and -2 and
                // below index animatedSprites: -2 is entry 0 and -3 is entry 1.
                if ((cell = (short) collisionLayer[column][gridHeight - 1 - row]) >= 0) {
                    HG.drawSprite(graphics, column * 36, panelTop - 36 * (row + 1), objectSprite, cell);
                }

                if (cell < -1) {
                    short[] sprite;
                    short savedType = (sprite = (short[]) animatedSprites.elementAt((cell + 2) * -1))[3];

                    // A negative value at [3] of the animation makes it draw from objectSprite
                    // itself with frame abs(value) & 255; other animations draw from objectSprite
                    // + buttonGroup. The saved value is put back after drawing.
                    if (sprite[3] < 0) {
                        sprite[3] *= -1;
                        sprite[2] = objectSprite;
                        sprite[3] &= 255;
                    } else {
                        sprite[2] = (short) (byte) (objectSprite + buttonGroup);
                    }

                    HG.drawAnimation(graphics, sprite, column * 36, panelTop - 36 * (row + 1));
                    sprite[3] = savedType;
                }
            }
        }
    }

    public final void drawOverlayLayer(Graphics graphics) {
        for (int column = (scrollX - 18) / 36; column <= (scrollX + 36 + screenWidth) / 36; column++) {
            if (column >= overlayLayer.length) {
                return;
            }

            // Rows run top down, so the last row sits at panelTop; cells decode as in
            // drawObjectLayer, with bottomIndex as the sheet.
            for (int row = 0; row < overlayLayer[column].length; row++) {
                byte cell;

                if ((cell = overlayLayer[column][row]) >= 0) {
                    HG.drawSprite(graphics, column * 36, panelTop - (overlayLayer[column].length - row - 1) * 36, bottomIndex, cell);
                }

                if (cell < -1) {
                    short[] sprite;
                    short savedType = (sprite = (short[]) animatedOverlays.elementAt((cell + 2) * -1))[3];

                    if (sprite[3] < 0) {
                        sprite[3] *= -1;
                        sprite[2] = bottomIndex;
                        sprite[3] &= 255;
                    } else {
                        sprite[2] = (short) (byte) (bottomIndex + buttonGroup);
                    }

                    HG.drawAnimation(graphics, sprite, column * 36, panelTop - (overlayLayer[column].length - row - 1) * 36);
                    sprite[3] = savedType;
                }
            }
        }
    }

    public final void paintFrame(Graphics graphics) {
        // Clears the screen, then shifts everything by the shake and, for a narrow level, by the
        // centring offset.
        graphics.setColor(colors[ 3 ]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.translate(shakeOffsetX + centerOffset, shakeOffsetY);
        drawBackground(graphics);

        // Styles 1 and 2 draw the data layer at full scroll behind the ground; style 0 draws it at
        // 75 percent above the ground's 50 percent, so farther layers move more slowly.
        if (backgroundStyle != 0) {
            graphics.translate(-scrollX, scrollY);
            drawDataLayer(graphics);
            graphics.translate(scrollX, -scrollY);
        }

        graphics.translate(-scrollX * 50 / 100, scrollY);
        drawGroundLayer(graphics);
        graphics.translate(scrollX * 50 / 100, -scrollY);

        if (backgroundStyle == 0) {
            graphics.translate(-scrollX * 75 / 100, scrollY);
            drawDataLayer(graphics);
            graphics.translate(scrollX * 75 / 100, -scrollY);
        }

        if (backgroundStyle == 1) {
            graphics.translate(-scrollX * 30 / 100, scrollY * 5 / 6);
            graphics.translate(scrollX * 30 / 100, -scrollY * 5 / 6);
        }

        graphics.translate(-scrollX * 40 / 100, scrollY * 5 / 6);
        graphics.translate(scrollX * 40 / 100, -scrollY * 5 / 6);
        graphics.translate(-scrollX * 75 / 100, scrollY * 5 / 6);
        graphics.translate(scrollX * 75 / 100, -scrollY * 5 / 6);
        // The map, units, effects and overlay move with the full scroll.
        graphics.translate(-scrollX, scrollY);
        drawObjectLayer(graphics);
        // Units are drawn in passes split by the depth and index each pass returns, so the object
        // layer, effects and overlay fall between them.
        Unit.drawAll(graphics, scrollX, scrollX + screenWidth);

        int depth = Unit.drawUntilDepth(graphics, scrollX, scrollX + screenWidth);

        // While notes are running, they and the effects behind them are drawn; otherwise the
        // projectiles are drawn.
        if (Note.isAnyStarted()) {
            Note.paintAll(graphics);
            drawEffects(graphics, false);
        } else {
            drawAnimations(graphics);
        }

        int index = Unit.drawFromIndex(graphics, scrollX, scrollX + screenWidth, depth);

        drawOverlayLayer(graphics);
        Unit.drawInRange(graphics, scrollX, scrollX + screenWidth, index);
        drawEffects(graphics, true);
        drawSprites(graphics);
        // Resets to no translation, so the margins and UI below stay fixed on screen.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        // The centring margins are painted over so nothing drawn outside the level shows.
        if (centerOffset > 0) {
            graphics.setColor(colors[3]);
            graphics.fillRect(0, 0, centerOffset, screenHeight);
            graphics.fillRect(screenWidth - centerOffset, 0, centerOffset + 18, screenHeight);
        }

        Note.paintAllReverse(graphics);
        paintScene(graphics);
        drawMessages(graphics);
    }

    public static final void drawTiledRegion(Graphics graphics, int tileType, int startX, int startY, int endX, int endY) {
        // Steps by the sprite's width and height, so the last tile in each direction may reach
        // past endX or endY.
        for (int y = startY; y < endY; y += HG.spriteInfo[tileType * 10 + 5]) {
            for (int x = startX; x < endX; x += HG.spriteInfo[tileType * 10 + 4]) {
                HG.drawSprite(graphics, x, y, tileType, 0);
            }
        }
    }

    public static final void releaseAnimations() {
        int i;

        // Calls HG.animate once on every tile animation; update2 calls this method every frame.
        if (animatedOverlays != null) {
            for (i = 0; i < animatedOverlays.size(); i++) {
                short[] sprite;

                HG.animate(sprite = (short[]) animatedOverlays.elementAt(i));
            }
        }

        if (animatedSprites != null) {
            for (i = 0; i < animatedSprites.size(); i++) {
                short[] sprite;

                HG.animate(sprite = (short[]) animatedSprites.elementAt(i));
            }
        }
    }

    public final void loadHeader() {
        try {
            // The first block of /data is a count byte followed by that many bytes, which are kept
            // as buttonOrder.
            inputStream = new DataInputStream(this.getClass().getResourceAsStream("/data"));
            byte readByte;

            buttonOrder = new int[readByte = inputStream.readByte()];

            for (int i = 0; i < readByte; i++) {
                buttonOrder[i] = inputStream.readByte();
            }
        } catch (Exception ex) {
        } finally {
            // Any failure, including a missing resource, is ignored; the stream is closed and
            // dropped in every case.
            try {
                inputStream.close();
            } catch (Exception ex) {
            }
            inputStream = null;
        }
    }

    private final void loadLevel(int level, boolean keepButtons) {
        // Stays set until setState enters the new state, so paint draws nothing in states 101 to
        // 103 while the level is being read.
        loadingDone = true;

        // A fresh start draws new seeds; loadGame passes true to keep the seeds read from the
        // record, so the level's random choices repeat.
        if (!keepButtons) {
            buttonCount = HG.newSeed(false);
            buttonFocus = HG.newSeed(false);
        }

        HG.setSeed(buttonCount);
        clearLevel();

        try {
            inputStream = new DataInputStream(this.getClass().getResourceAsStream("/data"));

            // The file's sections are the header block, unit types, models, a skipped short, the
            // level count, and then one length-prefixed block for each level.
            byte readByte = inputStream.readByte();
            inputStream.skip(readByte);

            // The type and model tables are read only once; later loads skip their sections using
            // the stored length.
            if (Unit.typeTable == null) {
                readUnitTypes(inputStream);
            } else {
                short readShort = inputStream.readShort();
                inputStream.skip(readShort);
            }

            if (Unit.modelTable == null) {
                readModels(inputStream);
            } else {
                short readShort = inputStream.readShort();
                inputStream.skip(readShort);
            }

            inputStream.readShort();
            short readShort1;

            // The level index must be below the stored level count. Any failure is printed, the
            // stream is closed and the method returns with whatever was loaded so far.
            if ((readShort1 = inputStream.readShort()) - 1 < level) {
                throw new Exception("Invalid Level Selected!");
            }

            // Levels before the chosen one are skipped using their lengths.
            for (int i = 0; i < level; i++) {
                short skipLength = inputStream.readShort();
                inputStream.skip(skipLength);
            }

            // The parts of a level block must be read in this fixed order, and readRules comes
            // first because readGrids uses the tile tables it picks.
            readRules(inputStream);
            readGrids(inputStream);
            readUnits(inputStream);
            readActors(inputStream);
            readScripts(inputStream);
            inputStream.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                inputStream.close();
            } catch (Exception closeError) {
            }
            return;
        }
    }

    private final void readUnitTypes(DataInputStream stream) throws IOException {
        // The section's length, needed only when the section is skipped.
        stream.readShort();

        short readShort1;
        Unit.typeTable = new short[readShort1 = stream.readShort()][];
        Unit.footprintOffsets = new byte[readShort1][];
        Unit.nodeLinks = new byte[readShort1][];

        for (int index = 0; index < readShort1; index++) {
            // Slot 4 is not read and slot 10 is set by readRules; slots 5 and 6 are scaled by 3/2,
            // so a stored 24 becomes 36.
            Unit.typeTable[index] = new short[11];
            Unit.typeTable[index][0] = stream.readShort();
            Unit.typeTable[index][1] = stream.readShort();
            Unit.typeTable[index][2] = stream.readShort();
            Unit.typeTable[index][3] = stream.readShort();
            Unit.typeTable[index][5] = (short) (stream.readShort() * 3 / 2);
            Unit.typeTable[index][6] = (short) (stream.readShort() * 3 / 2);
            Unit.typeTable[index][7] = stream.readShort();
            Unit.typeTable[index][8] = stream.readShort();
            Unit.typeTable[index][9] = stream.readShort();

            // A count followed by that many byte pairs; each footprint pair is a column offset and
            // a row offset, as hitTest and drawCursor read them.
            byte readByte = stream.readByte();
            Unit.footprintOffsets[index] = new byte[readByte * 2];
            stream.readFully(Unit.footprintOffsets[index]);

            byte readByte1 = stream.readByte();
            Unit.nodeLinks[index] = new byte[readByte1 * 2];
            stream.readFully(Unit.nodeLinks[index]);
        }
    }

    private final void readModels(DataInputStream stream) throws IOException {
        stream.readShort();

        short readShort1;
        Unit.modelTable = new short[readShort1 = stream.readShort()][];
        Unit.hintTexts = new int[readShort1];

        for (int index = 0; index < readShort1; index++) {
            // Slot 0 is the price that buildMenu, undo and handleInput use; slot 13 is stored one
            // lower than the value used.
            Unit.modelTable[index] = new short[14];
            Unit.modelTable[index][0] = stream.readShort();
            Unit.modelTable[index][1] = stream.readShort();
            Unit.modelTable[index][2] = stream.readShort();
            Unit.modelTable[index][3] = stream.readShort();
            Unit.modelTable[index][4] = stream.readShort();
            Unit.modelTable[index][5] = stream.readShort();
            Unit.modelTable[index][6] = stream.readShort();
            Unit.modelTable[index][7] = stream.readShort();
            Unit.modelTable[index][8] = stream.readShort();
            Unit.modelTable[index][9] = stream.readShort();
            Unit.modelTable[index][10] = stream.readShort();
            Unit.modelTable[index][11] = stream.readShort();
            Unit.modelTable[index][12] = stream.readShort();
            Unit.modelTable[index][13] = (short) (stream.readShort() + 1);
            // The text drawHint shows for types that use this model.
            Unit.hintTexts[index] = stream.readInt();
        }
    }

    public static Image pageImage = null;
    public int focusIndex = 0;
    public static int dragOffset = 0;
    private static int lastStamp = 0;
    public static Unit[][] actorGrid;
    public static int bonusCount;
    public static int level;
    public static int selectIndex;
    public static int moveIndex;
    public static int nextIndex;
    public static int unlockedCount;
    public static int columnCount;
    public static int[][] buttonSlots;
    public static int[][] buttonCosts;
    public static int[][] buttonTargets;
    public static int[][] buttonKinds;
    public static int[][] buttonLinks;
    public short[] hpValues = new short[64];
    public short[] costValues = new short[64];
    public byte[] itemFlags = new byte[64];
    public short[] itemLevels = new short[64];
    public int itemCount = 0;
    public int selectedSlot = 0;
    public int cursorCol = 0;
    public int cursor = 0;
    public int delay = 0;
    public int cameraOffset = 0;
    public int centerX = 180;
    public int centerY = 180;
    public int cardIndex = 0;
    public int spawnY = 0;
    public short cursorY = 0;
    public short buttonIcon1 = 0;
    public boolean canSave = true;
    public boolean atTarget = false;
    public short cursorFlags = -1;
    public short cursorTarget = -1;
    /** Takes whatever screenHeight holds when the instance is created. */
    public int targetIndex = screenHeight;
    public static int cursorPos;
    public static int barY;
    public int prevAnimTick = 0;
    public boolean dragMoved = false;
    public boolean dragEnded = false;
    public int undoKind = 0;
    public static Vector historyList;
    public byte[][] boardRows = null;
    public int startGold = 0;

    private final void readRules(DataInputStream stream) throws IOException {
        stream.readShort();
        // Level rules: style, lane count, par gold, par time (scaled by 3/2, so 40 becomes 60) and
        // starting gold.
        backgroundStyle = stream.readByte();
        columnCount = stream.readByte();
        maxLevelC = stream.readShort();
        maxLevelB = stream.readShort();
        maxLevelB = maxLevelB * 3 / 2;
        startGold = stream.readShort();
        // The style picks which tile tables turn overlay and object cells into animations, and the
        // sheet offset buttonGroup.
        switch (backgroundStyle) {
            case 0:
                buttonLinks = buttonSlots;
                collisionMap = buttonCosts;
                buttonGroup = 2;
                break;

            case 1:
                buttonLinks = buttonTargets;
                collisionMap = null;
                buttonGroup = 1;
                break;

            case 2:
                buttonLinks = blockTable;
                collisionMap = buttonKinds;
                buttonGroup = 2;
                break;
        }
        // Every type starts with bit 0x400 cleared, which buildMenu needs together with 0x800,
        // with bit 0x1000 cleared, which would grey its card, and with no unlock value.
        for (int itemId = 0; itemId < Unit.typeTable.length; ++itemId) {
            int flags = Unit.typeTable[itemId][0];
            flags &= -1025;
            flags &= -4097;
            Unit.typeTable[itemId][0] = (short) flags;
            Unit.typeTable[itemId][10] = 0;
        }
        // Difficulties 0, 2 and 3 read the level's ranges, 5 bytes each: a start group, an end
        // group and an unlock value. Types in those groups get 0x400 and the value, or lose 0x400
        // when the value is 0.
        byte rangeCount = stream.readByte();
        switch (difficulty) {
            case 0:
            case 2:
            case 3:
                for (int i = 0; i < rangeCount; i++) {
                    short start = stream.readShort();
                    short end = stream.readShort();
                    byte unlockLevel = stream.readByte();
                    for (int j = start; j <= end; j++) {
                        for (int k = 0; k < Unit.typeTable.length; k++) {
                            if (Unit.typeTable[k][9] == j) {
                                if (unlockLevel != 0) {
                                    Unit.typeTable[k][0] = (short) (Unit.typeTable[k][0] | 0x400);
                                    Unit.typeTable[k][10] = (short) unlockLevel;
                                } else {
                                    Unit.typeTable[k][0] =
                                            (short) (Unit.typeTable[k][0] & 0xFFFFFBFF);
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                // Difficulty 1 skips the ranges and offers every type whose group bit unlockFlag
                // has set in bestTime.
                stream.skip(rangeCount * 5);
                for (int i = 0; i < Unit.typeTable.length; i++) {
                    if ((bestTime >> (Unit.typeTable[i][9]) & 0x1) == 1L) {
                        Unit.typeTable[i][0] = (short) (Unit.typeTable[i][0] | 0x400);
                        Unit.typeTable[i][10] = -1;
                    }
                }
                break;
        }
        // Cleared first, or buildMenu would return at once on page 1 and keep the last level's list.
        cameraOffset = 0;
        buildMenu(1);
    }

    private final void readActors(DataInputStream stream) throws IOException {
        // Each actor record has 7 fields, in the order they are passed to Note.add.
        Note.reset();
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
            Note.add(stream.readShort(), stream.readByte(), stream.readByte(), stream.readByte(), stream.readShort(), stream.readByte(), stream.readByte());
        }
    }

    private final void readGrids(DataInputStream stream) throws IOException {
        // Four layers follow: ground, data, objects and overlay, each given as width, height,
        // sprite sheet and an encoded layer. cellRows ends up as the tallest declared height.
        stream.readByte();
        bonusCount = stream.readShort();
        nextIndex = stream.readShort();
        cellRows = nextIndex;
        groundSprite = stream.readShort();
        groundLayer = readLayer(stream, bonusCount, nextIndex);
        // Declared heights are replaced by the number of rows actually kept, which readLayer can
        // reduce.
        nextIndex = groundLayer[0].length;
        level = stream.readShort();
        prevIndex = stream.readShort();
        if (prevIndex > cellRows) {
            cellRows = prevIndex;
        }
        blockSprite = stream.readShort();
        cellData = readLayer(stream, level, prevIndex);
        prevIndex = cellData[0].length;
        selectIndex = stream.readShort();
        gridHeight = stream.readShort();
        if (gridHeight > cellRows) {
            cellRows = gridHeight;
        }
        objectSprite = stream.readShort();
        collisionLayer = readLayer(stream, selectIndex, gridHeight);
        gridHeight = collisionLayer[0].length;
        // The object sheet's value at [1] is the divisor that splits the cell indexes below.
        short objectDiv = HG.values[objectSprite * 10 + 1];
        int spriteCount = 0;
        for (int r = 0; r < collisionLayer.length; r++) {
            for (int col = 0; col < collisionLayer[r].length; col++) {
                if (collisionMap != null) {
                    for (int k = 0; k < collisionMap.length; k++) {
                        // A cell that matches a tile table value becomes a reference to a new
                        // animation: the first is -2 and the next -3.
                        if (collisionMap[k][0] == collisionLayer[r][col]) {
                            short[] ss = HG.newAnimation(-1);
                            HG.setAnimation(ss, collisionMap[k][1]);
                            animatedSprites.addElement(ss);
                            collisionLayer[r][col] = (byte) -(spriteCount + 2);
                            spriteCount++;
                            break;
                        }
                    }
                }
                if (collisionLayer[r][col] >= 0) {
                    // Other cells are repacked with the remainder in the low nibble and the
                    // quotient shifted left by 4: with a divisor of 8, 19 becomes 3 | 2 << 4 =
                    // 0x23.
                    collisionLayer[r][col] = (byte) (collisionLayer[r][col] % objectDiv << 0 | collisionLayer[r][col] / objectDiv << 4);
                }
            }
        }
        moveIndex = stream.readShort();
        unlockedCount = stream.readShort();
        if (unlockedCount > cellRows) {
            cellRows = unlockedCount;
        }
        bottomIndex = stream.readShort();
        overlayLayer = readLayer(stream, moveIndex, unlockedCount);
        unlockedCount = overlayLayer[0].length;
        short overlayDiv = HG.values[bottomIndex * 10 + 1];
        int overlayCount = 0;
        for (int r = 0; r < overlayLayer.length; r++) {
            for (int col = 0; col < overlayLayer[r].length; col++) {
                if (buttonLinks != null) {
                    for (int k = 0; k < buttonLinks.length; k++) {
                        if (buttonLinks[k][0] == overlayLayer[r][col]) {
                            short[] ss = HG.newAnimation(-1);
                            HG.setAnimation(ss, buttonLinks[k][1]);
                            animatedOverlays.addElement(ss);
                            overlayLayer[r][col] = (byte) -(overlayCount + 2);
                            overlayCount++;
                            break;
                        }
                    }
                }
                if (overlayLayer[r][col] >= 0) {
                    overlayLayer[r][col] = (byte) (overlayLayer[r][col] % overlayDiv << 0 | overlayLayer[r][col] / overlayDiv << 4);
                }
            }
        }
        // The lanes need the overlay's width, so this runs after the last layer.
        initUnits(columnCount);
        GridNode.nodeTable = new GridNode[64][cellRows];
    }

    // Run-length encoded layer: a value <= 1 is stored negated, a larger one is a run length followed by the byte to repeat.
    private final byte[][] readLayer(DataInputStream stream, int width, int height) throws IOException {
        byte readByte = stream.readByte();
        // A layer that does not start with 5 gives null; the caller's [0].length then throws, and
        // loadLevel catches it.
        if (readByte != 5) {
            return null;
        }
        // The second byte is the number of rows left out of the stored layer.
        int rows = height - stream.readByte();
        byte[][] layer = new byte[width][rows];
        // Cells are stored row by row, x varying fastest, into layer[x][y].
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                byte readByte1 = stream.readByte();
                // A single byte b of 1 or less stands for the value -b: 1 means -1, and -3 means
                // 3.
                if (readByte1 <= 1) {
                    layer[x][y] = (byte) -readByte1;
                } else {
                    byte readByte2 = stream.readByte();
                    int curY = y;
                    int curX = x;
                    // A run carries on across row ends: with width 4, a run of 5 starting at x 2
                    // fills x 2 and 3 of this row and x 0 to 2 of the next, and reading resumes
                    // after the last cell filled.
                    for (int run = 0; run < readByte1; run++) {
                        curY = y + (x + run) / width;
                        curX = (x + run) % width;
                        layer[curX][curY] = readByte2;
                    }
                    y = curY;
                    x = curX;
                }
            }
        }
        return layer;
    }

    private final void readUnits(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        for (int entry = 0; entry < count; entry++) {
            byte typeId = stream.readByte();
            byte column = stream.readByte();
            byte row = stream.readByte();
            // Units are placed at the column and row, each times 36.
            Unit unit = new Unit(typeId, column * 36, row * 36, false);
            unit.insertSorted();
            // Types whose low three bits equal 5 are grouped by their row value. Each new
            // value claims the first slot still holding -1. More distinct values than slots leave
            // slot at -1, and the stores below then throw.
            if ((Unit.typeTable[typeId][0] & 7) == 5) {
                int slot = -1;
                for (int s = 0; s < Unit.blockedColumns.length; ++s) {
                    if (row == Unit.blockedColumns[s]) {
                        slot = s;
                        break;
                    }
                    if (Unit.blockedColumns[s] == -1) {
                        Unit.blockedColumns[s] = row;
                        slot = s;
                        break;
                    }
                }
                Unit.protectedTypes[slot] = typeId;
                Unit.blockedColumns[slot] = row;
                // column indexes the overlay width, so it must be below overlayLayer.length.
                actorGrid[slot][column] = unit;
            }
        }
    }

    private final void readScripts(DataInputStream stream) throws IOException {
        byte readByte = stream.readByte();
        // Each script is a length followed by that many bytes of code for runScript; with no
        // scripts boardRows is null and startLevel runs none.
        if (readByte > 0) {
            boardRows = new byte[readByte][];
            for (int row = 0; row < readByte; row++) {
                short readShort = stream.readShort();
                boardRows[row] = new byte[readShort];
                stream.readFully(boardRows[row]);
            }
        } else {
            boardRows = null;
        }
    }

    public final void clearLevel() {
        // Releases the previous level before a load; historyList and the animation vectors must
        // already exist, which loadData ensures.
        groundLayer = null;
        cellData = null;
        collisionLayer = null;
        overlayLayer = null;
        actorGrid = null;
        Unit.clearAll();
        GridNode.clearNodes();
        undoKind = 0;
        historyList.removeAllElements();
        Note.reset();
        animatedSprites.removeAllElements();
        animatedOverlays.removeAllElements();
    }

    public final void initUnits(int width) {
        Unit.protectedTypes = new int[width];
        Unit.blockedColumns = new int[width];
        // -1 marks a lane that has no row or type yet; readUnits claims lanes in order.
        for (int s = 0; s < width; s++) {
            Unit.blockedColumns[s] = -1;
            Unit.protectedTypes[s] = -1;
        }
        // One row of slots for each lane, across the overlay's columns.
        actorGrid = new Unit[columnCount][overlayLayer.length];
    }

    public final boolean fillUnits() {
        // Lanes that are not set up report false.
        if (Unit.protectedTypes == null) {
            return false;
        }
        boolean complete = true;
        // In each lane this fills at most the first empty column from the left and the first empty
        // one from the right beyond it, each with a unit of the lane's type at that column and the
        // lane's row. It returns true only when no lane had a gap, so callers loop until it does.
        for (int col = 0; col < columnCount; col++) {
            int row;
            for (row = 0; row < actorGrid[col].length; row++) {
                if (actorGrid[col][row] == null) {
                    actorGrid[col][row] = new Unit(Unit.protectedTypes[col], row * 36, Unit.blockedColumns[col] * 36, false);
                    actorGrid[col][row].insertSorted();
                    complete = false;
                    break;
                }
            }
            for (int rowBack = actorGrid[col].length - 1; rowBack > row; rowBack--) {
                if (actorGrid[col][rowBack] == null) {
                    actorGrid[col][rowBack] = new Unit(Unit.protectedTypes[col], rowBack * 36, Unit.blockedColumns[col] * 36, false);
                    actorGrid[col][rowBack].insertSorted();
                    complete = false;
                    break;
                }
            }
        }
        // GridNode.refresh runs only when something was added.
        if (!complete) {
            GridNode.refresh();
        }
        return complete;
    }

    public final void paintScene(Graphics graphics) {
        switch (levelMode) {
            case 0: {
                graphics.setColor(colors[3]);
                // half is the space on each side of a map shorter than the screen: a 320-pixel
                // screen with 6 rows (216 pixels) gives (104 >> 1) + 1 = 53, and the bars cover
                // that space.
                int half = (screenHeight - Math.min(screenHeight, cellRows * 36) >> 1) + 1;
                graphics.fillRect(0, panelTop + half - screenHeight, screenWidth, half + shakeOffsetY);
                graphics.fillRect(0, Math.max(screenHeight - half + shakeOffsetY, screenHeight - 120 + shakeOffsetY), screenWidth, half + shakeOffsetY);
                setParticleArea(screenWidth, 105);
                drawMap(graphics);
                // During the run the buttons show while more than one note is active; otherwise
                // only the right button shows, and not while a message state (103) is up.
                if (Note.countActive() > 1) {
                    drawButtons(graphics, true);
                    return;
                }
                if (state != 103) {
                    HG.drawSprite(graphics, screenWidth - 4 - HG.values[1854], screenHeight, 185, 16389);
                    return;
                }
                return;
            }
            case 7:
                setParticleArea(screenWidth, screenHeight);
                // Result page: its strip starts at targetIndex, which updateScene shrinks by a
                // tenth per frame starting from screenHeight, so the page slides up.
                drawTiledRegion(graphics, 162, 0, targetIndex, screenWidth, targetIndex + 1);
                graphics.setColor(colors[26]);
                graphics.fillRect(0, targetIndex + HG.values[1625], screenWidth, screenHeight - targetIndex);
                drawTiledRegion(graphics, 163, 0, targetIndex + screenHeight - HG.values[1625] - HG.values[1635], screenWidth, HG.values[1635]);
                drawParticles(graphics, 0, targetIndex + 15);
                drawTiledRegion(graphics, 162, 0, screenHeight - HG.values[1625], screenWidth, screenHeight);
                // For the first second after entering state 110 or 104, the soft-key icons stay
                // hidden.
                if ((state == 110 || state == 104) && animTick - focusIndex <= 1000) {
                    return;
                }
                if (cursorFlags != -1) {
                    HG.drawSprite(graphics, HG.values[1604] + 0, screenHeight, 160, cursorFlags);
                }
                if (cursorTarget != -1) {
                    HG.drawSprite(graphics, screenWidth - HG.values[1604] * 2 - 0, screenHeight, 160, cursorTarget);
                    return;
                }
                return;
            case 8:
            case 9: {
                graphics.setColor(colors[3]);
                // End menu (modes 8 and 9): bars cover the unused space, the bar and menu are
                // drawn only while the bar is on screen, and the title sprites follow.
                int half = (screenHeight - Math.min(screenHeight, cellRows * 36) >> 1) + 1;
                graphics.fillRect(0, 0, screenWidth, half + shakeOffsetY);
                graphics.fillRect(0, screenHeight - half, screenWidth, half + shakeOffsetY);
                if (barY < screenHeight) {
                    drawMap(graphics);
                }
                HG.drawSprite(graphics, screenWidth, 0, 201, 0);
                if (levelMode == 9) {
                    HG.drawSprite(graphics, screenWidth - HG.values[2014] + HG.values[2016], 0, 202, 0);
                }
                HG.drawSprite(graphics, screenWidth - 4 - HG.values[1854], screenHeight, 185, 16389);
                return;
            }
            default:
                int extra;
                // Building modes: fills any space above a map shorter than the screen plus the
                // panel.
                if ((extra = screenHeight - (120 + cellRows * 36)) > 0) {
                    graphics.setColor(colors[3]);
                    graphics.fillRect(0, 0, screenWidth, extra + shakeOffsetY + 1);
                }
                setParticleArea(screenWidth, 105);
                drawMap(graphics);
                // Modes 4 and 6 hide the right button.
                drawButtons(graphics, levelMode != 4 && levelMode != 6);
                if (difficulty == 0 || difficulty == 3) {
                    drawScore(graphics);
                }
                drawClock(graphics);
                // The save button is centred in the space left by the widths at values 1954, 1904
                // and 1974; frame 1 marks it as active in mode 6.
                if (canSave) {
                    if (levelMode == 6) {
                        HG.drawSprite(graphics, HG.values[1954] + (screenWidth - HG.values[1954] - HG.values[1904] - HG.values[1974] >> 1), 0, 197, 1);
                    } else {
                        HG.drawSprite(graphics, HG.values[1954] + (screenWidth - HG.values[1954] - HG.values[1904] - HG.values[1974] >> 1), 0, 197, 0);
                    }
                }
                if (levelMode != 4) {
                    drawCursor(graphics);
                    return;
                }
                return;
        }
    }

    public final void updateScene() {
        // Particles drift against the carousel's slide by half of this frame's step: with cursor
        // at 112 the cards move 12 and the particles move -6.
        moveParticles(-(cursor - cursor * 9 / 10) / 2, 0);
        spawnParticles();
        // Slide offsets decay every frame: the carousel's by a tenth, the buttons' by three tenths
        // and the result page's by a tenth.
        cursor = cursor * 9 / 10;
        cardIndex = cardIndex * 7 / 10;
        spawnY = spawnY * 7 / 10;
        targetIndex = targetIndex * 9 / 10;
        int goldDiff;
        // The shown gold closes 5 percent of the gap each frame, rounding toward gold: a gap of
        // 100 becomes 95, a gap of 19 becomes 18, and a gap of 1 closes.
        if ((goldDiff = gold - lastPage) != 0) {
            // The coin icon turns every fourth frame while counting, and until it is back at frame
            // 0.
            if (frameCounter % 4 == 0) {
                ++buttonIcon1;
                buttonIcon1 %= 4;
            }
            int step = goldDiff * 95 / 100;
            lastPage = gold - step;
        } else if (buttonIcon1 != 0 && frameCounter % 4 == 0) {
            ++buttonIcon1;
            buttonIcon1 %= 4;
        }
        // startLevel sets lastLink to -1, so the time only counts up on the result page, where
        // endRun sets it to 0.
        if (lastLink >= 0) {
            int linkDiff;
            if ((linkDiff = queryValue(0) - lastLink) != 0) {
                if (frameCounter % 4 == 0) {
                    ++bonus;
                    bonus %= 4;
                }
                int linkStep = linkDiff * 95 / 100;
                lastLink = queryValue(0) - linkStep;
            } else if (bonus != 0 && frameCounter % 4 == 0) {
                ++bonus;
                bonus %= 4;
            }
        }
        // While no finger is down, keyboard motion of the cursor and the panel's navigation run.
        if (levelMode != 0 && dragOffset == 0) {
            updateCameraPosition();
            updateNavigation();
        }
        // Once the run has started, the panel slides down 5 pixels a frame ((120 / 20) * 9 / 10)
        // until the whole map shows; cursorPos passes the move on to the effects, and the scroll
        // range follows.
        if (Note.active) {
            int fit = (screenHeight - Math.min(screenHeight, cellRows * 36) >> 1) + 1;
            cursorPos = 0;
            if (panelTop < screenHeight - fit) {
                int stepSize = ((screenHeight - (screenHeight - 120)) / 20 * 9 / 10);
                int oldPanelTop = panelTop;
                panelTop += stepSize;
                panelTop = clamp(panelTop, screenHeight - (screenHeight - 120), screenHeight - fit);
                cursorPos = panelTop - oldPanelTop;
                updateScrollRange();
            }
        }
    }

    public final void beginUndo(int kind) {
        // Starts an empty list so undo only sees units gathered after this call.
        historyList.removeAllElements();
        undoKind = kind;
    }

    /**
     * Acts on the units gathered since beginUndo: undoKind 1 deactivates them, and 2 or 3
     * activate them. Gold is credited once, on the first unit, so an empty list credits nothing.
     */
    public final void undo() {
        if (undoKind != 0) {
            for (int k = 0; k < historyList.size(); k++) {
                Unit unit = (Unit) historyList.elementAt(k);
                if (undoKind == 1) {
                    if (k == 0) {
                        // Credits the placed unit's model price, or 20 when it has no model.
                        gold += (Unit.typeTable[unit.typeId][8] >= 0 ? Unit.modelTable[Unit.typeTable[unit.typeId][8]][0] : 20);
                    }
                    unit.setActive(false);
                } else if (undoKind == 2) {
                    if (k == 0) {
                        gold += 20;
                    }
                    unit.setActive(true);
                } else if (undoKind == 3) {
                    if (k == 0) {
                        gold += 35;
                    }
                    unit.setActive(true);
                }
            }
            historyList.removeAllElements();
            undoKind = 0;
            // Refreshes the carousel's prices and greyed cards in place, hides the left button,
            // and releases a script waiting on condition 56.
            buildMenu(-cameraOffset);
            moveCursor(-1);
            if (conditionState == 56) {
                conditionState = 0;
            }
        }
    }

    public final void buildMenu(int mode) {
        // Asking for the menu already shown does nothing.
        if (mode == cameraOffset) {
            return;
        }
        // A new menu swaps selectedSlot with cursorCol so each menu keeps its own selection;
        // passing -cameraOffset refreshes the current menu in place.
        if (mode != -cameraOffset) {
            cameraOffset = mode;
            int tmp = selectedSlot;
            selectedSlot = cursorCol;
            cursorCol = tmp;
        }
        switch (cameraOffset) {
            case 1:
                // Build menu: two fixed entries priced 20 and 35, then every type that has both
                // bits 0x800 and 0x400.
                itemCount = 0;
                hpValues[itemCount] = 188;
                costValues[itemCount] = 0;
                // The two fixed entries cost 20 and 35, the amounts undo credits for
                // undoKind 2 and 3.
                itemFlags[itemCount] = (byte) ((gold < 20 && difficulty != 1) ? 0 : -2);
                // itemFlags 0 greys a card, and a negative value is its action: -1 places a unit,
                // and -2 and -3 are the fixed entries. With 15 gold at difficulty 0, the 20 entry
                // is greyed.
                gridCells[itemCount] = -2;
                itemLevels[itemCount] = 20;
                itemCount++;
                hpValues[itemCount] = 189;
                costValues[itemCount] = 0;
                itemFlags[itemCount] = (byte) ((gold < 35 && difficulty != 1) ? 0 : -3);
                gridCells[itemCount] = -3;
                itemLevels[itemCount] = 35;
                itemCount++;
                for (int typeNo = 0; typeNo < Unit.typeTable.length; typeNo++) {
                    if ((Unit.typeTable[typeNo][0] & 0xC00) == 3072) {
                        // A refresh keeps the variant chosen on each card and recomputes only its
                        // price and state.
                        if (mode != -cameraOffset) {
                            hpValues[itemCount] = Unit.typeTable[typeNo][1];
                            costValues[itemCount] = (short) Math.max(0, Unit.typeTable[typeNo][3]);
                            gridCells[itemCount] = (short) typeNo;
                        }
                        itemLevels[itemCount] = (Unit.typeTable[typeNo][8] >= 0 ? Unit.modelTable[Unit.typeTable[typeNo][8]][0] : 20);
                        // A card is greyed when its type is locked by a script (0x1000), when it
                        // is too expensive outside difficulty 1, or when its unlock value is 0.
                        if ((Unit.typeTable[typeNo][0] & 0x1000) != 0 || (gold < itemLevels[itemCount] && difficulty != 1) || Unit.typeTable[typeNo][10] == 0) {
                            itemFlags[itemCount] = 0;
                        } else {
                            itemFlags[itemCount] = -1;
                        }
                        itemCount++;
                    }
                }
                break;

            case 2:
                // End menu: six entries from sprite 203, whose itemFlags are the actions taken in
                // handleInput's mode 8; while bonus2 is 6, entries 2 to 5 are greyed.
                itemCount = 0;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16384;
                itemFlags[itemCount] = 1;
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16388;
                itemFlags[itemCount] = 7;
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16389;
                itemFlags[itemCount] = (byte) ((bonus2 == 6) ? 0 : 2);
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16390;
                itemFlags[itemCount] = (byte) ((bonus2 == 6) ? 0 : 3);
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16391;
                itemFlags[itemCount] = (byte) ((bonus2 == 6) ? 0 : 4);
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                hpValues[itemCount] = 203;
                costValues[itemCount] = 16392;
                itemFlags[itemCount] = (byte) ((bonus2 == 6) ? 0 : 5);
                gridCells[itemCount] = 0;
                itemLevels[itemCount] = 0;
                itemCount++;
                break;
        }
        // An empty menu resets the selection.
        if (itemCount == 0) {
            selectedSlot = 0;
        }
    }

    private final void moveCursor(int value) {
        // Changes the left button's icon: the old one (cursorY) slides out while the new one
        // (cursorX) slides in, driven by spawnY and cardIndex, which updateScene decays to 0. -1
        // shows no icon.
        if (cursorX == value) {
            return;
        }
        cursorY = cursorX;
        spawnY = HG.values[1855];
        cursorX = (short) value;
        cardIndex = HG.values[1854] + 4;
    }

    public final void setMode(int mode) {
        // prevAnimTick records when the mode changed.
        prevAnimTick = animTick;
        // First comes the left button's icon for the new mode; mode 3 updates all units and then
        // takes mode 1's icon.
        switch (mode) {
            case 0:
                moveCursor(16390);
                break;

            case 3:
                Unit.updateAll();
                // falls through
            case 1:
                moveCursor(16388);
                break;

            case 2:
                if (undoKind != 0) {
                    moveCursor(16384);
                } else {
                    moveCursor(-1);
                }
                break;

            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                moveCursor(-1);
                break;
        }
        // delay keeps the previous mode, which mode 4 returns to when defaultState is negative.
        delay = levelMode;
        levelMode = mode;
        switch (levelMode) {
            case 1:
            case 8:
                // Entering the carousel releases a script waiting on condition 49.
                if (conditionState == 49) {
                    conditionState = 0;
                }
                break;

            case 9:
                // Mode 9 sets its camera target to the current scroll, then does the entry work of
                // modes 2 and 3.
                fieldCount = scrollX;
                // falls through
            case 2:
            case 3:
                // A cursor left below the panel is brought into the map, one row up and shifted by
                // the carousel's slide.
                if (centerY > panelTop) {
                    centerX = screenWidth / 2 + cursor;
                    centerY -= 36;
                    snapToGrid();
                }
                break;

            case 6:
                // Mode 6 asks for confirmation with text 8 and shows the confirm and back icons.
                layoutPage(8);
                cursorFlags = 16388;
                cursorTarget = 16384;
                snapToGrid();
                break;

            case 4:
                cursorFlags = 16388;
                cursorTarget = -1;
                break;

            case 7:
                // The result page starts below the screen and slides up.
                targetIndex = screenHeight;
                cursorFlags = 16388;
                cursorTarget = -1;
                break;
        }
    }

    public final void endDrag() {
        // A drag that moved the cursor leaves it on the grid.
        if (dragMoved) {
            snapToGrid();
        }
        dragMoved = false;
        dragEnded = false;
    }

    public static LoaderThread loader;
    private static int sharedCounter = 0;
    public static boolean sharedFlag = false;
    public int lastSelected = -1;
    public int bonusTime = 0;
    public boolean movingY = false;
    public boolean drawOverlay = true;
    public Object[] footerItems;
    public int footerHeight;
    public boolean completed = false;
    public int listScroll;
    public int carouselOffset = 0;
    public boolean fadeIn = false;
    public boolean busy = false;
    public float angleAccum = 0.0F;
    public boolean hasFocus;

    public final void handleTouch(int x, int y, boolean fire) {
        // Script opcode 32 can switch off all touch input.
        if (!drawOverlay) {
            return;
        }
        // fire is false on press and true on release; each area acts only on release but still
        // takes the press. The top-left corner pauses while the clock shows.
        if (active && x <= HG.layoutValues[1954] && y <= HG.layoutValues[1955]) {
            if (fire) {
                paused = true;
                handlePause();
            }
            return;
        }
        // The save button's area at the top centre opens mode 6.
        if (canSave && x >= (screenWidth - HG.layoutValues[1974]) / 2 && x <= (screenWidth + HG.layoutValues[1974]) / 2 && y <= HG.layoutValues[1975]) {
            if (fire) {
                setMode(6);
            }
            return;
        }
        int hitWidth = HG.layoutValues[1854];
        int hitHeight = HG.layoutValues[1855];
        int leftMargin = 4;
        int rightMargin = 4;
        int leftEnabled = 1;
        int spare = 0;
        // Modes 2 and 8 ignore the left soft area while it has no icon; mode 4 uses wider areas
        // set in from the corners.
        switch (levelMode) {
            case 2:
            case 8:
                leftEnabled = cursorX != -1 ? 1 : 0;
                break;
            case 4:
                hitWidth = HG.layoutValues[1604] + 20;
                hitHeight = HG.layoutValues[1605] + 10;
                leftMargin = HG.layoutValues[1604] + spare - 10;
                rightMargin = screenWidth - HG.layoutValues[1604] - hitWidth + spare + 10;
                break;
        }

        int index;
        // The soft areas act as the soft keys.
        if (leftEnabled != 0 && x > leftMargin && x < hitWidth + leftMargin && y > screenHeight - hitHeight && y < screenHeight) {
            if (fire) {
                keyPressed(-6);
            }
            return;
        } else if (x > screenWidth - hitWidth - rightMargin && x < screenWidth - rightMargin && y > screenHeight - hitHeight && y < screenHeight) {
            if (fire) {
                keyPressed(-7);
            }
            return;
        } else {
            switch (levelMode) {
                case 1:
                    if (!fire) {
                        busy = false;
                    }
                    // A press on another card selects it and sets busy so the release does not act
                    // as well; a release on the selected card acts on it.
                    if (itemCount > 0) {
                        int previousSlot = this.selectedSlot;
                        if ((index = this.indexAt(x, y, false)) < 0 || index >= this.itemCount) {
                            return;
                        }
                        if (fire && this.busy) {
                            this.busy = false;
                            return;
                        }
                        if (this.selectedSlot != index) {
                            // The carousel moves 112 per card, and cursor moves the opposite way
                            // to animate the slide: going from slot 2 to slot 4, carouselOffset
                            // drops by 224 and cursor rises by 224.
                            int shift = Math.abs(this.selectedSlot - index);
                            this.selectedSlot = index;
                            if (previousSlot > this.selectedSlot) {
                                this.carouselOffset += shift * 112;
                                this.cursor -= shift * 112;
                            } else {
                                this.carouselOffset -= shift * 112;
                                this.cursor += shift * 112;
                            }

                            if (!fire) {
                                this.busy = true;
                            }

                            return;
                        }
                    }

                    if (fire) {
                        // A tap on the map moves the cursor there and switches to cursor mode.
                        if (y < panelTop) {
                            centerX = x - centerOffset;
                            centerY = y;
                            updateCameraPosition();
                            buildMenu(1);
                            setMode(2);
                        } else if (itemCount > 0) {
                            // A tap on the panel takes the selected card, as the fire key would.
                            switch (itemFlags[selectedSlot]) {
                                case -3:
                                case -2:
                                    lastSelected = gridCells[selectedSlot];
                                    setMode(3);
                                    buildMenu(1);
                                    if (conditionState == 52) {
                                        conditionState = 0;
                                    }
                                    break;
                                case -1:
                                    setMode(3);
                                    lastSelected = gridCells[selectedSlot];
                                    if (conditionState == 50) {
                                        conditionState = 0;
                                    }
                            }
                        }
                    }
                    break;
                case 2:
                    // In cursor mode a press on the map moves the cursor; a touch on the panel
                    // picks the card under it and returns to the carousel.
                    if (y < panelTop) {
                        if (!fire) {
                            centerX = x - centerOffset;
                            centerY = y;
                        }
                        break;
                    }

                    index = this.indexAt(x, y, true);
                    int distance = Math.abs(this.selectedSlot - index);
                    if (this.selectedSlot > index) {
                        this.carouselOffset += distance * 112;
                        this.cursor -= distance * 112;
                    } else {
                        this.carouselOffset -= distance * 112;
                        this.cursor += distance * 112;
                    }

                    this.selectedSlot = index;
                    this.setMode(1);
                    dragOffset = 0;
                    break;
                case 3:
                    // While a piece is held, a tap on the panel switches cards, and a tap on the
                    // piece itself places it as fire would.
                    if (y >= panelTop) {
                        index = this.indexAt(x, y, true);
                        distance = Math.abs(this.selectedSlot - index);
                        if (this.selectedSlot > index) {
                            this.carouselOffset += distance * 112;
                            this.cursor -= distance * 112;
                        } else {
                            this.carouselOffset -= distance * 112;
                            this.cursor += distance * 112;
                        }

                        this.selectedSlot = index;
                        this.setMode(1);
                        dragOffset = 0;
                        return;
                    } else {
                        if (fire && levelMode == 3 && hitTest(x, y, lastSelected)) {
                            keyPressed(-5);
                            return;
                        }
                        break;
                    }
                case 8:
                    // On the end menu's bar a touch picks the entry under it, and a tap confirms
                    // it.
                    int barWidth = HG.layoutValues[2034] * HG.layoutValues[2031] + 22;
                    int barLeft = screenWidth - barWidth + 22 >> 1;
                    if (y >= barY && x >= barLeft && x <= barLeft + barWidth - 22) {
                        this.selectedSlot = (x - barLeft) / HG.layoutValues[2034];
                        if (fire) {
                            this.keyPressed(-5);
                        }
                    }
            }

        }
    }

    public final void handleDrag(int x, int y, int startX, int startY) {
        // dx and dy are the movement since the last drag event, as pointerDragged passes them.
        int dx = x - startX;
        int dy = y - startY;
        int barLeft;
        int barWidth;
        switch (levelMode) {
            case 0:
                // Panning: dragging right raises scrollX and dragging down lowers scrollY, each
                // within its range.
                scrollX += dx;
                scrollY -= dy;
                scrollX = clamp(scrollX, levelIndex, fieldTimer);
                scrollY = clamp(scrollY, fieldWidth, fieldHeight);
                break;
            case 1:
                if (y >= panelTop) {
                    // Dragging on the panel scrolls the carousel across its cards, and the nearest
                    // card becomes selected: an offset of -170 gives (170 + 56) / 112 = 2.
                    carouselOffset += dx;
                    carouselOffset = clamp(carouselOffset, -((itemCount - 1) * 112), 0);
                    selectedSlot = -(carouselOffset - 56) / 112;
                    return;
                }

                // A drag that started on the panel and reaches the map picks up the selected card
                // under the finger.
                if (startY < panelTop || y >= panelTop) {
                    break;
                }

                centerY = y;
                centerX = x - centerOffset;

                switch (itemFlags[selectedSlot]) {
                    case -3:
                    case -2:
                        lastSelected = gridCells[selectedSlot];
                        setMode(3);
                        buildMenu(1);
                        if (conditionState == 52) {
                            conditionState = 0;
                        }
                        break;
                    case -1:
                        setMode(3);
                        lastSelected = gridCells[selectedSlot];
                        if (conditionState == 50) {
                            conditionState = 0;
                        }
                }
                break;
            case 2:
                scrollX += dx;
                scrollY -= dy;
                scrollX = clamp(scrollX, levelIndex, fieldTimer);
                scrollY = clamp(scrollY, fieldWidth, fieldHeight);
                centerX = x - centerOffset;
                centerY = y;
                break;
            case 3:
                // The held piece moves with a drag that starts on it; within 75 pixels of an edge
                // the map scrolls as well.
                if (!fadeIn && (dragMoved || hitTest(x, y, lastSelected))) {
                    centerX += dx;
                    centerY += dy;
                    if (centerX < 75 || centerX > screenWidth - 75) {
                        scrollX += dx;
                        scrollX = clamp(scrollX, levelIndex, fieldTimer);
                    }

                    if (centerY < 75 || centerY > panelTop - 75) {
                        scrollY -= dy;
                        scrollY = clamp(scrollY, fieldWidth, fieldHeight);
                    }

                    dragMoved = true;
                    return;
                }

                // Otherwise the drag rotates the piece: the first move takes its start point
                // relative to the cursor, and later moves measure the angle between positions.
                if (!fadeIn) {
                    HG.prevPoint[0] = HG.curPoint[0] = startX - centerX;
                    HG.prevPoint[1] = HG.curPoint[1] = startY - centerY;
                    angleAccum = 0.0F;
                } else {
                    HG.prevPoint[0] = HG.curPoint[0];
                    HG.prevPoint[1] = HG.curPoint[1];
                    HG.curPoint[0] = x - centerX;
                    HG.curPoint[1] = y - centerY;
                }

                // Rotating the held piece: accumulate the drag angle and step through its variants
                int step;
                if (lastSelected >= 2) {
                    // Each step is 360 / (2 × variants) degrees, so 4 variants step every 45
                    // degrees.
                    step = 360 / (Unit.countSameType(lastSelected) * 2);
                    angleAccum += HG.angleDelta(HG.prevPoint, HG.curPoint);
                    if (angleAccum >= step) {
                        lastSelected = Unit.findSameType(lastSelected, true);
                        gridCells[selectedSlot] = (short) lastSelected;
                        hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][1]);
                        costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][3]);
                        angleAccum -= step;
                    } else if (angleAccum <= -step) {
                        lastSelected = Unit.findSameType(lastSelected, false);
                        gridCells[selectedSlot] = (short) lastSelected;
                        hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][1]);
                        costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][3]);
                        angleAccum += step;
                    }
                }

                // Stays set for the rest of the gesture, and pointerPressed clears it.
                fadeIn = true;
                break;
            case 4:
            case 6:
                // Page modes scroll the text by -dy per draw until the next drag or key sets
                // another speed.
                this.setItemPosition(footerItems, 0, -dy);
                return;
            default:
                break;
            case 7:
                if (footerItems != null) {
                    this.setItemPosition(footerItems, 0, -dy);
                    return;
                }

                // Without page text, the result's long summary scrolls by the amount footerHeight
                // exceeds the visible part of the screen.
                if (footerHeight > screenHeight - HG.layoutValues[1625]) {
                    listScroll += dy;
                    listScroll = clamp(listScroll, -(footerHeight - (screenHeight - HG.layoutValues[1625])), 0);
                    return;
                }
                break;
            case 8:
                barWidth = HG.layoutValues[2034] * HG.layoutValues[2031] + 22;
                barLeft = screenWidth - barWidth + 22 >> 1;
                if (y >= barY && x >= barLeft && x <= barLeft + barWidth - 22) {
                    selectedSlot = (x - barLeft) / HG.layoutValues[2034];
                } else {
                    scrollX += dx;
                    scrollY -= dy;
                    scrollX = clamp(scrollX, levelIndex, fieldTimer);
                    scrollY = clamp(scrollY, fieldWidth, fieldHeight);
                }
        }

    }

    public final int indexAt(int x, int y, boolean fire) {
        // Left edge of card 0 on screen: with width 240, carouselOffset -224 and cursor 0 it is 71
        // - 224 = -153, so x 100 falls on card 253 / 112 = 2.
        int rowStart = (screenWidth - 97 >> 1) + carouselOffset + cursor;
        int index = (x - rowStart) / 112;
        // With fire the index is clamped to a real card; otherwise a point left of card 0 gives
        // -1, since integer division would round it to 0.
        if (fire) {
            index = clamp(index, 0, itemCount - 1);
        } else if (x - rowStart < 0) {
            index = -1;
        }

        return index;
    }

    // Bounding box of the held piece around the cursor, with a 5-pixel margin
    public final boolean hitTest(int x, int y, int pieceType) {
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        int maxColumn = 0;

        // The fixed entries use the sizes from layoutValues 1894 and 1884.
        if (pieceType == -3) {
            left = centerX - HG.layoutValues[1894] / 2 - 5;
            top = centerY - HG.layoutValues[1895] / 2 - 5;
            width = HG.layoutValues[1894] / 2 + (HG.layoutValues[1844] - HG.metrics[88]) + 10;
            height = HG.layoutValues[1895] / 2 + HG.layoutValues[1845] + 10;
        } else if (pieceType == -2) {
            left = centerX - HG.layoutValues[1884] / 2 - 5;
            top = centerY - HG.layoutValues[1885] / 2 - 5;
            width = HG.layoutValues[1884] / 2 + (HG.layoutValues[1844] - HG.metrics[88]) + 10;
            height = HG.layoutValues[1885] / 2 + HG.layoutValues[1845] + 10;
        } else {
            maxColumn = 0;
            int maxRow = Integer.MIN_VALUE;

            // Finds the footprint cell with the greatest row and, among those, the greatest
            // column.
            for (int entry = 0; entry < Unit.footprintOffsets[pieceType].length; entry += 2) {
                if (maxRow < Unit.footprintOffsets[pieceType][entry + 1]) {
                    maxColumn = Unit.footprintOffsets[pieceType][entry + 0];
                    maxRow = Unit.footprintOffsets[pieceType][entry + 1];
                } else if (maxRow == Unit.footprintOffsets[pieceType][entry + 1]) {
                    maxColumn = Math.max(maxColumn, Unit.footprintOffsets[pieceType][entry + 0]);
                }
            }

            maxColumn *= 36;
            left = centerX - Unit.typeTable[pieceType][5] - 5;
            top = centerY - Unit.typeTable[pieceType][6] - 5;
            // The width covers that cell plus the cursor sprite and the piece's pivot, or the
            // piece's sprite if that is wider.
            width = Math.max(
                    maxColumn + HG.layoutValues[1844] + HG.metrics[88] + Unit.typeTable[pieceType][5], HG.layoutValues[Unit.typeTable[pieceType][1] * 10 + 4]) + 10;
            height = Unit.typeTable[pieceType][6] + HG.layoutValues[1845] + HG.metrics[89] + 10;
        }

        if (x >= left && x <= left + width && y >= top && y <= top + height) {
            return true;
        } else {
            return false;
        }
    }

    public final void handleInput() {
        // Script opcode 32 switches off all input.
        if (!drawOverlay) {
            return;
        } else {
            Unit placed;
            switch (levelMode) {
                case 0:
                    // Watching the run: the arrows pan 10 pixels per frame, and key 10 moves the
                    // Note selection while the camera follows (mode 2).
                    if (isKeyPressed(2)) {
                        scrollX -= 10;
                    }

                    if (isKeyPressed(3)) {
                        scrollX += 10;
                    }

                    if (mode == 2 && isKeyPressed(10)) {
                        Note.advanceSelection();
                    }

                    if (isKeyPressed(1)) {
                        scrollY -= 10;
                    }

                    if (isKeyPressed(0)) {
                        scrollY += 10;
                    }

                    scrollX = clamp(scrollX, levelIndex, fieldTimer);
                    scrollY = clamp(scrollY, fieldWidth, fieldHeight);
                    break;
                case 1:
                    if (!drawOverlay) {
                        return;
                    }

                    // Carousel: 9 goes to save, 10 and 0 go to the cursor, 5 and 6 move one card
                    // and reset the hint's delay, 4 takes the card, and 7 and 8 cycle a unit
                    // card's variants.
                    if (canSave && isKeyPressed(9)) {
                        setMode(6);
                    }

                    if (isKeyPressed(10)) {
                        buildMenu(1);
                        setMode(2);
                    }

                    if (isKeyPressed(0)) {
                        // Moving up from the carousel puts the cursor just above the panel.
                        centerY = panelTop - 1;
                        buildMenu(1);
                        setMode(2);
                    }

                    if (isKeyPressed(5)) {
                        if (selectedSlot > 0) {
                            cursor -= 112;
                            carouselOffset += 112;
                            selectedSlot--;
                            errorCount = animTick;
                        }
                    }

                    if (isKeyPressed(6)) {
                        if (selectedSlot < itemCount - 1) {
                            cursor += 112;
                            carouselOffset -= 112;
                            ++selectedSlot;
                            errorCount = animTick;
                        }
                    }

                    if (isKeyPressed(4) && itemCount > 0) {
                        switch (itemFlags[selectedSlot]) {
                            case -3:
                            case -2:
                                lastSelected = gridCells[selectedSlot];
                                setMode(3);
                                buildMenu(1);
                                if (conditionState == 52) {
                                    conditionState = 0;
                                }
                                break;
                            case -1:
                                setMode(3);
                                lastSelected = gridCells[selectedSlot];
                                if (conditionState == 50) {
                                    conditionState = 0;
                                }
                        }
                    }

                    // Slots 0 and 1 are the fixed entries, which have no variants.
                    if (selectedSlot >= 2) {
                        if (isKeyPressed(7)) {
                            gridCells[selectedSlot] = (short) Unit.findSameType(gridCells[selectedSlot], true);
                            hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[gridCells[selectedSlot]][1]);
                            costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[gridCells[selectedSlot]][3]);
                        } else if (isKeyPressed(8)) {
                            gridCells[selectedSlot] = (short) Unit.findSameType(gridCells[selectedSlot], false);
                            hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[gridCells[selectedSlot]][1]);
                            costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[gridCells[selectedSlot]][3]);
                        }
                    }
                    break;
                case 2:
                    if (!drawOverlay) {
                        return;
                    }

                    if (canSave && isKeyPressed(9)) {
                        setMode(6);
                    }

                    // In cursor mode, 10 undoes the last placement and 4 returns to the carousel.
                    if (isKeyPressed(10)) {
                        undo();
                    }

                    this.updateVelocity();

                    if (isKeyPressed(4) && this.itemCount > 0) {
                        this.setMode(1);
                    }
                    break;
                case 3:
                    if (!drawOverlay) {
                        return;
                    }

                    if (canSave && isKeyPressed(9)) {
                        setMode(6);
                    }

                    // Holding a piece: 10 drops it and returns to the cursor, 7 and 8 cycle its
                    // variant, and 4 places it.
                    if (isKeyPressed(10)) {
                        buildMenu(1);
                        setMode(2);
                    }

                    if (lastSelected >= 0) {
                        if (isKeyPressed(7)) {
                            lastSelected = Unit.findSameType(lastSelected, true);
                            gridCells[selectedSlot] = (short) lastSelected;
                            hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][1]);
                            costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][3]);
                        } else if (isKeyPressed(8)) {
                            lastSelected = Unit.findSameType(lastSelected, false);
                            gridCells[selectedSlot] = (short) lastSelected;
                            hpValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][1]);
                            costValues[selectedSlot] = (short) Math.max(0, Unit.typeTable[lastSelected][3]);
                        }
                    }

                    updateVelocity();

                    if (isKeyPressed(4)) {
                        switch (lastSelected) {
                            case -3:
                                // The 35 entry calls GridNode.setCell with true at the cursor's
                                // map point, without checking whether the cell is free.
                                if (gold < 35 && difficulty != 1) {
                                    return;
                                }

                                // beginUndo runs before the change so that undo covers only this
                                // action.
                                beginUndo(3);
                                Unit.resetState();
                                GridNode.setCell(centerX + scrollX, centerY - scrollY, true);
                                setMode(2);
                                if (conditionState == 53) {
                                    conditionState = 0;
                                }

                                gold -= 35;
                                this.buildMenu(-this.cameraOffset);
                                GridNode.refresh();
                                if (HG.isOptionOn(2)) {
                                    HG.playSound(12);
                                }
                                break;
                            case -2:
                                // The 20 entry needs a free cell.
                                if ((atTarget = GridNode.isCellFree(centerX + scrollX, centerY - scrollY))
                                        && (gold >= 20 || difficulty == 1)) {
                                    beginUndo(2);
                                    GridNode.setCell(centerX + scrollX, centerY - scrollY, false);
                                    setMode(2);
                                    if (conditionState == 53) {
                                        conditionState = 0;
                                    }

                                    gold -= 20;
                                    this.buildMenu(-this.cameraOffset);
                                    GridNode.refresh();
                                    if (HG.isOptionOn(2)) {
                                        HG.playSound(12);
                                    }
                                }
                                break;
                            default:
                                // A unit needs canPlace at the cursor's map point, with y measured
                                // from the map's top (panelTop - cellRows * 36), and needs its
                                // price unless difficulty is 1.
                                if ((atTarget = Unit.canPlace(lastSelected, centerX + scrollX, centerY - scrollY - (panelTop - cellRows * 36)))
                                        && (gold >= (Unit.typeTable[lastSelected][8] >= 0 ? Unit.modelTable[Unit.typeTable[lastSelected][8]][0] : 20)
                                        || difficulty == 1)) {
                                    beginUndo(1);
                                    placed = new Unit(lastSelected, centerX + scrollX, centerY - scrollY - (panelTop - cellRows * 36), true);
                                    placed.insertSorted();
                                    setMode(1);
                                    if (conditionState == 51) {
                                        conditionState = 0;
                                    }

                                    gold -= Unit.typeTable[lastSelected][8] >= 0 ? Unit.modelTable[Unit.typeTable[lastSelected][8]][0] : 20;
                                    // Prices and greyed cards are refreshed after every purchase.
                                    this.buildMenu(-this.cameraOffset);
                                    GridNode.refresh();
                                    placed.playPlaceSound();
                                }
                        }
                    }
                    break;
                case 4:
                    // Page mode: 10 or 4 answers yes (completed true) and 11 answers no; either
                    // returns to defaultState or to the previous mode. Scripts read the answer
                    // through queryValue(6).
                    if (isKeyPressed(10) || isKeyPressed(4)) {
                        if (conditionState == 55) {
                            conditionState = 0;
                        }

                        completed = true;
                        if (defaultState >= 0) {
                            setMode(defaultState);
                        } else {
                            setMode(delay);
                        }
                    }

                    if (isKeyPressed(11)) {
                        if (conditionState == 55) {
                            conditionState = 0;
                        }

                        completed = false;
                        if (defaultState >= 0) {
                            setMode(defaultState);
                        } else {
                            setMode(delay);
                        }
                    }

                    // Holding 1 or 0 scrolls the page 2 pixels per draw; once neither is held and
                    // no finger is down, the scroll stops.
                    if (isKeyPressed(1)) {
                        this.setItemPosition(footerItems, 0, 2);
                        return;
                    }

                    if (isKeyPressed(0)) {
                        this.setItemPosition(footerItems, 0, -2);
                        return;
                    }

                    if (dragOffset != 0) {
                        return;
                    }

                    this.setItemPosition(footerItems, 0, 0);
                    break;
                case 5:
                    // With the save button focused, 4 asks for confirmation, and the arrows leave
                    // the button in cursor mode, below, right or left of it.
                    if (isKeyPressed(4)) {
                        setMode(6);
                    }

                    if (isKeyPressed(1)) {
                        setMode(2);
                        centerX = HG.layoutValues[1954]
                                + (screenWidth - HG.layoutValues[1954] - HG.layoutValues[1904] - HG.layoutValues[1974] >> 1)
                                + 36
                                - centerOffset;
                        centerY = 72 + (HG.layoutValues[1975] * 2 / 3);
                        snapToGrid();
                    }

                    if (isKeyPressed(3)) {
                        setMode(2);
                        centerX = HG.layoutValues[1954]
                                + (screenWidth - HG.layoutValues[1954] - HG.layoutValues[1904] - HG.layoutValues[1974] >> 1)
                                + HG.layoutValues[1974]
                                + 18
                                + 1
                                - centerOffset;
                        centerY = 36;
                        snapToGrid();
                    }

                    if (isKeyPressed(2)) {
                        setMode(2);
                        centerX = HG.layoutValues[1954]
                                + (screenWidth - HG.layoutValues[1954] - HG.layoutValues[1904] - HG.layoutValues[1974] >> 1)
                                - 18
                                - 1
                                - centerOffset;
                        centerY = 36;
                        snapToGrid();
                    }
                    break;
                case 6:
                    // Confirm: the seed is reset for the run, the build is saved for retries
                    // unless difficulty is 3, and Note.active starts the run, which updateRun then
                    // follows.
                    if (isKeyPressed(10) || isKeyPressed(4)) {
                        HG.setSeed(buttonFocus);
                        if (difficulty != 3) {
                            saveGame();
                        }

                        Note.active = true;
                        fieldScore = 0;
                        if (HG.isOptionOn(1)) {
                            HG.stopAllSounds();
                            HG.playSound(5);
                        }
                    }

                    if (isKeyPressed(11)) {
                        // Back from the confirmation: both left icons are hidden and the cursor is
                        // centred.
                        cursorX = cursorY = -1;
                        setMode(2);
                        centerY = screenHeight / 2;
                        centerX = screenWidth / 2;
                        snapToGrid();
                    }

                    if (isKeyPressed(1)) {
                        this.setItemPosition(footerItems, 0, 2);
                        return;
                    }

                    if (isKeyPressed(0)) {
                        this.setItemPosition(footerItems, 0, -2);
                        return;
                    }

                    if (dragOffset != 0) {
                        return;
                    }

                    this.setItemPosition(footerItems, 0, 0);
                    break;
                case 7:
                    // Result page: the text scrolls if there is text, otherwise the summary
                    // scrolls within its height.
                    if (footerItems != null) {
                        if (isKeyPressed(1)) {
                            this.setItemPosition(footerItems, 0, 2);
                            return;
                        }

                        if (isKeyPressed(0)) {
                            this.setItemPosition(footerItems, 0, -2);
                            return;
                        }

                        if (dragOffset != 0) {
                            return;
                        }

                        this.setItemPosition(footerItems, 0, 0);
                    } else if (footerHeight > screenHeight - HG.layoutValues[1625]) {
                        if (isKeyPressed(1)) {
                            listScroll -= 2;
                        } else if (isKeyPressed(0)) {
                            listScroll += 2;
                        }

                        listScroll = clamp(listScroll, -(footerHeight - (screenHeight - HG.layoutValues[1625])), 0);
                    }
                    break;
                case 8:
                    // End menu: 5 and 6 move along the bar, and 4 acts: 1 opens help, 4 and 5 take
                    // the entry's cell, and 7 goes to the main menu after a checkpoint save
                    // (hasFocus), otherwise to screen 28.
                    if (isKeyPressed(5) && selectedSlot > 0) {
                        cursor -= 112;
                        --selectedSlot;
                        errorCount = animTick;
                    }
                    if (isKeyPressed(6) && selectedSlot < itemCount - 1) {
                        cursor += 112;
                        ++selectedSlot;
                        errorCount = animTick;
                    }
                    if (isKeyPressed(4)) {
                        bonus2 = itemFlags[selectedSlot];
                        switch (itemFlags[selectedSlot]) {
                            case 1:
                                HG.command(HG.COMMAND_HELP);
                                break;
                            case 4:
                            case 5:
                                lastSelected = gridCells[selectedSlot];
                                break;
                            case 7:
                                if (hasFocus) {
                                    inMenu = true;
                                    HG.command(HG.COMMAND_MENU);
                                } else {
                                    inMenu = false;
                                    HG.screenStack.removeAllElements();
                                    HG.loadScreen(28);
                                    HG.screenActive = true;
                                }
                                break;
                        }
                    }
                    break;
                case 9:
                    // Free look: the arrows pan, and 4 goes to the end menu.
                    if (isKeyPressed(2)) {
                        scrollX -= 10;
                    }
                    if (isKeyPressed(3)) {
                        scrollX += 10;
                    }
                    if (isKeyPressed(1)) {
                        scrollY -= 10;
                    }
                    if (isKeyPressed(0)) {
                        scrollY += 10;
                    }
                    if (isKeyPressed(4) && itemCount > 0) {
                        setMode(8);
                    }
                    scrollX = clamp(scrollX, levelIndex, fieldTimer);
                    scrollY = clamp(scrollY, fieldWidth, fieldHeight);
                    break;
            }

        }
    }

    private final void updateVelocity() {
        // Counts the frames each arrow is held, signed by direction, and a reversal starts again
        // from the other sign; autoScroll and movingY tell updateCameraPosition whether an arrow
        // is down.
        movingY = false;
        autoScroll = false;
        if (isKeyPressed(2)) {
            if (dragDeltaX > 0) {
                dragDeltaX *= -1;
            }
            dragDeltaX--;
            autoScroll = true;
        }
        if (isKeyPressed(3)) {
            if (dragDeltaX < 0) {
                dragDeltaX *= -1;
            }
            dragDeltaX++;
            autoScroll = true;
        }
        if (isKeyPressed(0)) {
            if (bonusTime > 0) {
                bonusTime *= -1;
            }
            bonusTime--;
            movingY = true;
        }
        if (isKeyPressed(1)) {
            if (bonusTime < 0) {
                bonusTime *= -1;
            }
            bonusTime++;
            movingY = true;
        }
    }


    public boolean canScroll = true;
    public boolean drawBackground = true;
    public int[] layoutSpecA;
    public int[] colValues;
    public int[] layoutSpecC;
    public int[] laneValues;

    public int[] laneSpeeds;

    public int[] choices = new int[20];
    public int[][] itemGroups = { new int[0], new int[] { 33, 43 }, new int[] { 50 }, new int[] { 39, 41 },
            new int[] { 37, 35, 36, 34 }, new int[] { 40, 42, 44, 46 }, new int[] { 38 }, new int[] { 51 },
            new int[] { 48, 49 } };
    public static long timerStart;

    private final void drawInfoBar(Graphics g) {
        // Hidden while the carousel is sliding.
        if (cursor != 0) {
            return;
        }
        // Contents: the price with its coin icon and, for types that have an unlock value, that
        // value with its own icon.
        int lvlW = drawNumber(null, 0, 0, itemLevels[selectedSlot]) + 12 + HG.constants[1914];
        final short type = gridCells[selectedSlot];
        int levelW = 0;
        if ((type >= 0) && (Unit.typeTable[type][10] >= 0)) {
            levelW = drawNumber(null, 0, 0, Unit.typeTable[type][10]) + HG.constants[1944] + 10;
        }
        int capX = (screenWidth >> 1) - HG.constants[1674];
        int slicesW;
        // The bar has two caps and enough middle slices, rounded up, for the rest: with slices of
        // 20 and content of 70 this is 30 / 20 = 1 with remainder 10, so 2 slices, and the bar is
        // then centred by shifting it left by half the slices' width.
        int sliceCount = (slicesW = lvlW + levelW - (HG.constants[1674] << 1)) / HG.constants[1674];
        if (slicesW % HG.constants[1674] > 0) {
            sliceCount++;
        }
        if (sliceCount > 0) {
            capX -= sliceCount * HG.constants[1674] >> 1;
        }
        int startX = capX;

        // left cap, repeated middle slices, right cap
        HG.drawSprite(g, startX, panelTop - HG.constants[1675], 167, 0);
        HG.drawSprite(g, startX, panelTop, 167, 32);

        int cellX = startX + HG.constants[1674];
        for (int i = 0; i < sliceCount; i++) {
            HG.drawSprite(g, cellX, panelTop - HG.constants[1675], 167, 1);
            HG.drawSprite(g, cellX, panelTop, 167, 33);
            cellX += HG.constants[1674];
        }

        HG.drawSprite(g, cellX, panelTop - HG.constants[1675], 167, 2);
        HG.drawSprite(g, cellX, panelTop, 167, 34);
        int cornerRightX = cellX + (HG.constants[1674] - drawNumber(null, 0, 0, itemLevels[selectedSlot]) - 6);
        int labelY = panelTop - (HG.constants[1915] >> 1) + HG.constants[1677];
        HG.drawSprite(g, cornerRightX, panelTop - (HG.constants[1915] >> 1) + HG.constants[1677], 191, 0);
        int textfieldY = labelY + (HG.constants[1915] - HG.constants[1925] >> 1);

        drawNumber(g, cornerRightX, textfieldY, itemLevels[selectedSlot]);

        if (levelW > 0) {
            int iconX = capX + 6;
            HG.drawSprite(g, iconX, textfieldY, 194, 0);
            drawNumber(g, iconX + HG.constants[1944], textfieldY, Unit.typeTable[type][10]);
        }

    }

    private final void drawClock(Graphics g) {
        if (!active) {
            return;
        }
        HG.drawSprite(g, 0, 0, 195, 0);
        drawTime(g, 66, 4, queryValue(0), false);
    }

    // Draws a time in seconds as mm:ss; the colon blinks on odd seconds unless zeroTime is set.
    private final void drawTime(Graphics g, int x, int y, int t, boolean zeroTime) {
        int m = t / 60;
        int s = t % 60;
        // Minutes and seconds each get a leading zero when below 10, so 125 shows as 02:05.
        if (m < 10) {
            x += drawNumber(g, x, y, 0);
        }
        x += drawNumber(g, x, y, m);
        if ((s & 1) == 0 || zeroTime) {
            HG.drawSprite(g, x, y, 193, 0);
        }
        x += HG.constants[1934];
        if (s < 10) {
            x += drawNumber(g, x, y, 0);
        }
        drawNumber(g, x, y, s);
    }

    private final void drawMessages(Graphics g) {

        if ((commandQueue == null) || (commandId >= commandTimer)) {
            return;
        }
            // A single line sits at the centre; several lines stack upward so the last one ends at
            // the centre, shifted by actionTimer.
            if (commandQueue.size() == 1) {
                HG.drawString(g, screenWidth / 2, screenHeight / 2 + actionTimer, (String) commandQueue.elementAt(0),
                        8, 33, 3, frameTimer,
                        0);
            } else {
                for (int i = 0; i < commandQueue.size(); i++) {
                    HG.drawString(g, screenWidth / 2,
                            screenHeight / 2 + actionTimer + (i - (commandQueue.size() - 1)) * HG.getFontHeight(8),
                            (String) commandQueue.elementAt(i), 8, 33, 3,
                            frameTimer, 0);
                }
        }
    }

    public final void drawScreen(Graphics g) {

        // Works down the summary from below the top strip, offset by the list's scroll; each box's
        // height is read from tileFlags at box * 9 + 1 (19 for box 2, 1 for box 0, 10 for box 1).
        int _y = HG.constants[1625] * 2 + listScroll;

        // Drawn only once the page has slid fully into place.
        if (targetIndex == 0) {
            g.setFont(fonts[1]);
            g.setColor(0xffffff);

            g.setClip(0, HG.constants[1625] * 2, screenWidth,
                    screenHeight - HG.constants[1625] - HG.constants[1625] * 2);

            paintText(2, 15, _y, colors[19], colors[14], g);
            _y += tileFlags[19] + 2;
            paintText(0, 15, _y, colors[18], colors[14], g);
            _y += tileFlags[1] + 2;

            // The number sits to the right of its label when the number, icon, label and a
            // 45-pixel margin fit the width; otherwise it takes a row of its own.
            int goldLabelWidth = HG.getStringWidth((String) itemLists[0].lastElement(), fonts[tileFlags[3]]);
            int numberWidth;
            if ((numberWidth = drawNumber(null, 0, 0, gold)) + HG.constants[1914] + goldLabelWidth + 45 < screenWidth) {
                int rowHeight = Math.max(HG.constants[1915], HG.getFontHeight(tileFlags[3]));
                HG.drawSprite(g, screenWidth - numberWidth - 15,
                        _y - 2 - rowHeight + (rowHeight - HG.constants[1915] >> 1), 191, buttonIcon1);
                drawNumber(g, screenWidth - numberWidth - 15, _y - 2 - rowHeight + (rowHeight - HG.constants[1925] >> 1), lastPage);
            } else {
                HG.drawSprite(g, screenWidth - numberWidth - 15, _y, 191, buttonIcon1);
                drawNumber(g, screenWidth - numberWidth - 15, _y + (HG.constants[1915] - HG.constants[1925] >> 1),
                        lastPage);
                _y += HG.constants[1915];
            }

            paintText(1, 15, _y, colors[18], colors[14], g);
            _y += tileFlags[10] + 10;
            int timeLabelWidth = HG.getStringWidth((String) itemLists[1].lastElement(), fonts[tileFlags[12]]);
            int timeWidth;
            // The time's width is four digits plus the colon: 4 × (digit width + 1) + colon width.
            if ((timeWidth = 4 * (HG.constants[1924] + 1) + HG.constants[1934]) + HG.constants[1964] + timeLabelWidth
                    + 45 < screenWidth) {
                int timeRowHeight = Math.max(HG.constants[1965], HG.getFontHeight(tileFlags[12]));
                HG.drawSprite(g, screenWidth - timeWidth + 0 - 15,
                        _y - 10 - timeRowHeight + (timeRowHeight - HG.constants[1965] >> 1), 196, bonus);
                drawTime(g, screenWidth - timeWidth - 15,
                        _y - 10 - timeRowHeight + (timeRowHeight - HG.constants[1925] >> 1), lastLink, true);
            } else {
                HG.drawSprite(g, screenWidth - timeWidth - 15, _y, 196, bonus);
                drawTime(g, screenWidth - timeWidth - 15, _y + (HG.constants[1965] - HG.constants[1925] >> 1),
                        lastLink, true);
                _y += HG.constants[1965];
            }

            // The rest appears once the gold counter has finished.
            if (lastPage == gold) {
                // medal rank: 2 at worst, one less for each record met, so 0 is the best
                int medalRank = 2;
                if (gold <= maxLevelC) {
                    medalRank--;
                }
                if (queryValue(0) <= maxLevelB) {
                    medalRank--;
                }
                paintText(3, 15, _y, colors[19], colors[14], g);
                _y += tileFlags[28] + 2;

                // The medal shows only when this run beats the stored rating; it cycles through
                // its frames every 5 frames, with the rank in the high nibble.
                if (levelCounts[checkpoint] > medalRank) {
                    int medalFrame = frameCounter % (HG.constants[1641] * 5) / 5;
                    HG.drawSprite(g, screenWidth / 2, _y, 164, medalFrame << 0 | medalRank << 4);
                    _y += HG.constants[1645];
                }
                _y += 10;
                paintText(5, 15, _y, colors[18], colors[14], g);
                _y += tileFlags[46] + 2;
                paintText(0, 15, _y, colors[18], colors[14], g);
                _y += tileFlags[1] + 2;
                int labelWidth = HG.getStringWidth((String) itemLists[0].lastElement(), fonts[tileFlags[3]]);
                // The par gold and par time follow, laid out the same way as the results.
                if ((numberWidth = drawNumber(null, 0, 0, maxLevelC)) + HG.constants[1914] + labelWidth + 45 < screenWidth) {
                    int rowHeight = Math.max(HG.constants[1915], HG.getFontHeight(tileFlags[3]));
                    HG.drawSprite(g, screenWidth - numberWidth - 15,
                            _y - 2 - rowHeight + (rowHeight - HG.constants[1915] >> 1), 191, 0);
                    drawNumber(g, screenWidth - numberWidth - 15, _y - 2 - rowHeight + (rowHeight - HG.constants[1925] >> 1),
                            maxLevelC);
                } else {
                    HG.drawSprite(g, screenWidth - numberWidth - 15, _y, 191, 0);
                    drawNumber(g, screenWidth - numberWidth - 15,
                            _y + (HG.constants[1915] - HG.constants[1925] >> 1), maxLevelC);
                    _y += HG.constants[1915];
                }

                paintText(1, 15, _y, colors[18], colors[14], g);
                _y += tileFlags[10] + 2;
                labelWidth = HG.getStringWidth((String) itemLists[1].lastElement(), fonts[tileFlags[12]]);
                if ((timeWidth = 4 * (HG.constants[1924] + 1) + HG.constants[1934]) + HG.constants[1964]
                        + labelWidth + 45 < screenWidth) {
                    int timeRowHeight = Math.max(HG.constants[1965], HG.getFontHeight(tileFlags[12]));
                    HG.drawSprite(g, screenWidth - timeWidth + 0 - 15,
                            _y - 2 - timeRowHeight + (timeRowHeight - HG.constants[1965] >> 1), 196, 0);
                    drawTime(g, screenWidth - timeWidth - 15,
                            _y - 2 - timeRowHeight + (timeRowHeight - HG.constants[1925] >> 1), maxLevelB, true);
                } else {
                    HG.drawSprite(g, screenWidth - timeWidth - 15, _y, 196, 0);
                    drawTime(g, screenWidth - timeWidth - 15,
                            _y + (HG.constants[1965] - HG.constants[1925] >> 1), maxLevelB, true);
                    _y += HG.constants[1965];
                }

                // An extra text appears when no level was ever recorded in timerStart, or when the
                // run's types include a group not yet in bestTime.
                if ((timerStart == 0L) || unlockFlag(-1)) {
                    _y += 10;
                    paintText(6, 15, _y, colors[18], colors[14], g);
                    _y += tileFlags[55] + 2;
                }

                // extra line when this is the only level with a count and the top medal was earned
                boolean onlyLevel = false;
                if (levelCounts[checkpoint] != 0 && medalRank == 0) {
                    onlyLevel = true;
                    for (int i = 0; i < levelCounts.length; i++) {
                        if (levelCounts[i] != 0 && i != checkpoint) {
                            onlyLevel = false;
                        }
                    }
                }
                if (onlyLevel) {
                    _y += 10;
                    paintText(7, 15, _y, colors[19], colors[14], g);
                    _y += tileFlags[64] + 2 + 10;
                }
            }

            // The summary's height, which sets the scroll limits in handleInput and handleDrag.
            footerHeight = _y - listScroll;

            g.setClip(0, screenHeight - HG.constants[1625], screenWidth, HG.constants[1625]);
            // Arrows show when more lies below or the list is scrolled.
            if (_y > screenHeight - HG.constants[1625]) {
                HG.drawSprite(g, (screenWidth >> 1) - HG.constants[1604], screenHeight, 160, 16391);
            }
            if (listScroll < 0) {
                HG.drawSprite(g, (screenWidth >> 1) + HG.constants[1604], screenHeight, 160, 16392);
            }
        }

    }

    public final synchronized void layoutPage(int id) {
        // The arguments fill the header with width 360, visible height 99 and arrow sprite 160;
        // the height is replaced below.
        footerItems = createListData(360, 99, 0, 160);
        layoutText(footerItems, HG.getText(id), layoutSpecA);
        final int[] pInfo = (int[]) footerItems[0];
        // The page is at least 120 minus the strip height (60 on the result page) and at most half
        // the screen minus a font-8 line and the strip: with a 320-pixel screen, a 16-pixel font
        // and a 20-pixel strip, that is between 100 and 124.
        if (levelMode != 7) {
            footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - HG.constants[1625],
                    Math.max(120 - HG.constants[1625], pInfo[9]));
        } else {
            footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - HG.constants[1625],
                    Math.max(60 - HG.constants[1625], pInfo[9]));
        }
        pInfo[3] = footerHeight;
    }

    public final synchronized void layoutPageWithIcon(int id) {
        footerItems = createListData(360, 99, 0, 160);
        // Text 66 heads the page in the laneValues style, followed by the text itself.
        layoutText(footerItems, HG.getText(66), laneValues);
        layoutText(footerItems, HG.getText(id), layoutSpecA);
        final int[] pInfo = (int[]) footerItems[0];
        if (levelMode != 7) {
            footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - HG.constants[1625],
                    Math.max(120 - HG.constants[1625], pInfo[9]));
        } else {
            footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - HG.constants[1625],
                    Math.max(60 - HG.constants[1625], pInfo[9]));
        }
        pInfo[3] = footerHeight;
    }

    public final synchronized void layoutPageWithItems(int page, int id) {
        footerItems = createListData(360, 99, 0, 160);
        layoutText(footerItems, HG.getText(page), layoutSpecA);
        // Each text listed in itemGroups[id] follows in the layoutSpecC style, and the height
        // allows 21 more pixels.
        for (int i = 0; i < itemGroups[id].length; i++) {
            layoutText(footerItems, HG.getText(itemGroups[id][i]), layoutSpecC);
        }
        final int[] pInfo = (int[]) footerItems[0];

        footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - HG.constants[1625],
                Math.max(120 - HG.constants[1625], pInfo[9] + 6 + 15));

        pInfo[3] = footerHeight;
    }

    public final synchronized void layoutPageWithTwoIcons(int id1, int id2) {
        footerItems = createListData(360, 99, 0, 160);
        layoutText(footerItems, HG.getText(id1), colValues);
        layoutText(footerItems, HG.getText(id2), layoutSpecA);
        final int[] pInfo = (int[]) footerItems[0];

        footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - HG.constants[1625],
                Math.max(120 - HG.constants[1625], pInfo[9] + 6 + 15));

        pInfo[3] = footerHeight;
    }

    public final synchronized void layoutPageWithSprite(int id, int id2, int id3) {
        footerItems = createListData(360, 99, 0, 160);
        // The icon sprite and its drawing argument go into laneSpeeds[7] and [9]; -1 means no
        // icon.
        laneSpeeds[7] = id2;
        laneSpeeds[9] = id3;
        if (id2 != -1) {
            // The icon's y offset depends on bits 32 and 2 of the sprite's flags at [3]: the
            // sprite's height at [5] or half of it, minus the value at [7], or just minus that
            // value.
            if ((HG.constants[id2 * 10 + 3] & 32) != 0) {
                laneSpeeds[8] = (HG.constants[id2 * 10 + 5]) - HG.constants[id2 * 10 + 7];
            } else {
                if ((HG.constants[id2 * 10 + 3] & 2) != 0) {
                    laneSpeeds[8] = (HG.constants[id2 * 10 + 5] / 2) - HG.constants[id2 * 10 + 7];
                } else {
                    laneSpeeds[8] = -HG.constants[id2 * 10 + 7];
                }
            }
        }
        layoutText(footerItems, HG.getText(id), laneSpeeds);
        final int[] pInfo = (int[]) footerItems[0];

        footerHeight = Math.min(screenHeight / 2 - fonts[8].getHeight() - HG.constants[1625],
                Math.max(120 - HG.constants[1625], pInfo[9] + 6 + 15));

        pInfo[3] = footerHeight;
    }

    public final void reset() {
        // Restores everything that script opcodes 29 to 33 may have switched off.
        canSave = true;
        drawOverlay = true;
        active = true;
        canScroll = true;
        drawBackground = true;
        commandTimer = 0;
        actionTimer = 0;
        drawOverlay = true;

        // The panel is 120 pixels high at the bottom of the screen, and the end menu's bar sits
        // below it.
        panelTop = screenHeight - 120;
        cursorPos = 0;
        barY = screenHeight - (HG.constants[2034] + 22);

        moveCursor(-1);
        cursorX = -1;
        cursorY = -1;
        levelMode = 0;
        cameraOffset = 0;
        // Slot 2 is the first unit card after the two fixed entries, and the carousel offset
        // centres it.
        selectedSlot = 2;
        carouselOffset = -(selectedSlot * 112);
        cursorCol = 2;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        snapToGrid();
        // All 64 cards are cleared, with -1 meaning no sprite.
        for (int i = 0; i < 64; i++) {
            hpValues[i] = costValues[i] = -1;
            itemFlags[i] = 0;
            gridCells[i] = 0;
        }
        // Styles for layoutText entries: [0] alignment bits, [3] font, [5] colour, and [4] and [6]
        // further arguments to HG.drawString; laneSpeeds has room for an icon in [7] to [9].
        layoutSpecA = new int[7];
        layoutSpecA[3] = 5;
        layoutSpecA[0] = 1;
        layoutSpecA[5] = colors[6];
        layoutSpecA[6] = 0;
        layoutSpecA[4] = 0;
        colValues = new int[7];
        colValues[3] = 6;
        colValues[0] = 1;
        colValues[5] = colors[7];
        colValues[6] = 0;
        colValues[4] = 0;
        laneSpeeds = new int[10];
        laneSpeeds[3] = 5;
        laneSpeeds[0] = 4;
        laneSpeeds[5] = colors[6];
        laneSpeeds[6] = 0;
        laneSpeeds[4] = 0;
        laneSpeeds[7] = -1;
        laneSpeeds[9] = -1;
        layoutSpecC = new int[7];
        layoutSpecC[3] = 7;
        layoutSpecC[0] = 1;
        layoutSpecC[5] = colors[8];
        layoutSpecC[6] = 0;
        layoutSpecC[4] = 0;
        laneValues = new int[7];
        laneValues[3] = 6;
        laneValues[0] = 1;
        laneValues[5] = colors[9];
        laneValues[6] = 0;
        laneValues[4] = 0;
    }

    public final void resetFlags() {
        // Runs one step of the level's script; update2 calls this every frame in state 101.
        runScript(choices);
    }

    public final boolean isActive() {
        if (choices[0] == 1) {
            return true;
        }
        return false;
    }

    public final void initFlags(int flags[], int val) {
        if (flags == null) {
            return;
        }
        // Any wait the previous script was in is dropped.
        conditionState = 0;
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        // A negative script number leaves the slot stopped; otherwise the script runs from pc 0
        // with an empty stack starting at 12 and no return address.
        if (val < 0) {
            return;
        }
        flags[0] = 1;
        flags[1] = val;
        flags[11] = 12;
        flags[10] = -1;
    }

    public static long lastFrameTime;
    public short[] shortTable = new short[64];
    public String hintText = null;
    public static short[][] effectFrames;
    public static short[] effectX;
    public static short[] effectY;
    public static byte[] effectType;
    public static byte[] effectDx;
    public static byte[] effectDy;
    public static short[] effectLife;
    public static int effectHead;
    public static byte[] animSlots;
    public static short[][] animFrames;
    public static short[] animX;
    public static byte[] animColumn;
    public static int effectCount;
    public int levelTimeMs = 0;
    public int cardClicks = 0;
    public int comboCount = 0;
    public int accumX = 0;
    public int accumY = 0;
    public byte[] bonusStates = new byte[5];

    // Interprets the bytecode of a script slot. Slot layout: [0] running flag, [1] script index,
    // [2] program counter, [3] pending opcode, [4..8] operands, [10] saved return address (-1 if none),
    // [11] stack pointer; the operand stack starts at index 12.
    public final void runScript(int[] script)
    {
      if (script == null)
        return;
      if (script[0] == 0)
        return;

      // The loop runs until an opcode yields or halts. The decoded opcode and its operands are
      // saved, so a yielded opcode resumes on the next frame without being decoded again.
      byte[] code = boardRows[script[1]];
      int pc = script[2];
      int op = script[3];
      int a1 = script[4];
      int a2 = script[5];
      int a3 = script[6];
      int a4 = script[7];
      int a5 = script[8];
      int u = 0;
      int sp = script[11];
      int halt = 0;
      int stop = 0;

      do
      {
          // op 0 means the last opcode finished, so the next one is fetched and decoded; running
          // past the end of the code stops the script.
          if (op == 0)
          {
            if (pc >= code.length)
            {
              halt = 1;
              break;
            }

            switch (op = code[(pc++)])
            {
            case 2:
              // Operand formats: 2 and 113 take a signed 16-bit value; 4, 5, 18 and 97 an unsigned
              // byte; 19 two signed bytes; 24 to 28 and 34 three-byte text ids; and the jumps 81
              // to 88 an unsigned 16-bit address.
              a1 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));
              break;
            case 4:
            case 5:
              a1 = code[(pc++)] & 0xFF;
              break;
            case 18:
              a1 = code[(pc++)] & 0xFF;
              break;
            case 19:
              a1 = code[(pc++)];
              a2 = code[(pc++)];
              break;
            case 21:
              a1 = code[(pc++)];
              a2 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));

              a3 = code[(pc++)];
              break;
            case 22:
              a1 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));

              a2 = code[(pc++)];
              break;
            case 24:
              a1 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a2 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a3 = code[(pc++)];
              break;
            case 25:
              a1 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              // Stored mode numbers are one higher, so a stored 0 gives -1, which returns to the
              // previous mode.
              a2 = code[(pc++)] - 1;
              break;
            case 26:
              a1 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a2 = code[(pc++)];
              a3 = code[(pc++)] - 1;
              break;
            case 27:
            case 28:
              a1 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a2 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a3 = code[(pc++)] - 1;
              break;
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
              a1 = code[(pc++)];
              break;
            case 34:
              a1 = ((code[(pc++)] & 0xFF) << 16 | (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF)));

              a2 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));

              a3 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));

              a4 = code[(pc++)] - 1;
              break;
            case 81:
            case 82:
            case 83:
            case 84:
            case 86:
            case 87:
            case 88:
              a1 = ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF);
              break;
            case 90:
              a1 = ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF) << 16 | ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF);

              break;
            case 97:
              a1 = code[(pc++)] & 0xFF;
              break;
            // 98 pops the value it sets and reads the counter id from the code.
            case 98:
              sp--;
              a2 = script[sp];
              a1 = code[(pc++)] & 0xFF;
              break;
            case 99:
              a1 = code[(pc++)] & 0xFF;
              a2 = ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF) << 16 | ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF);

              break;
            case 100:
              a1 = ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF) << 16 | ((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF);

              break;
            case 113:
              a1 = (short)(((code[(pc++)] & 0xFF) << 8 | code[(pc++)] & 0xFF));
              break;
            case 127:
              pc++;
              break;
            default:
              break;
            }

          }

          // With u at 1, op is cleared after execution; an opcode that waits sets u to 0 to stay
          // pending.
          u = 1;

          switch (op)
          {
          case 0:
          case 21:
          case 22:
          case 127:
            break;
          case 1:
            halt = 1;
            break;
          // Waits a1 ms, 30 per frame, and finishes one frame after going below 0: from 90 it
          // takes five calls, through 60, 30, 0 and -30.
          case 2:
            if (a1 >= 0)
            {
              a1 -= 30;
              u = 0;
            }
            stop = 1;
            break;
          // Yields, so the rest runs on the next frame.
          case 3:
            stop = 1;
            break;
          // Restarts the slot with script a1 and resets its state.
          case 4:
            initFlags(script, a1);

            op = 0;
            pc = 0;
            sp = 12;
            code = boardRows[script[1]];
            break;
          // Call, one level deep only: the return address holds pc in its low 16 bits and the
          // script index from bit 16 up. A call made while another is pending halts the script.
          case 5:
            if (script[10] == -1)
            {
              script[10] = (pc + (script[1] << 16));
              script[1] = a1;
              code = boardRows[script[1]];
              pc = 0;
            }
            else {
              halt = 1;
            }
            break;
          case 6:
            if (script[10] != -1)
            {
              script[1] = (script[10] >> 16 & 0xFF);
              code = boardRows[script[1]];
              pc = (script[10] & 0xFFFF);
              script[10] = -1;
            }
            else {
              halt = 1;
            }
            break;
          // Pans the camera to column a1 in camera mode 1.
          case 18:
            mode = 1;
            fieldCount = clamp(a1 * 36, levelIndex, fieldTimer);
            break;
          // Clears the 0x1000 lock on the types in groups a1 to a2 and refreshes the carousel.
          case 19:
            for (int i = a1; i <= a2; i++)
              for (int j = 0; j < Unit.typeTable.length; j++)
              {
                if (Unit.typeTable[j][9] == i)
                  Unit.typeTable[j][0] &= -4097;
              }
            buildMenu(-cameraOffset);
            break;
          case 20:
            // Opcode 20 reads its two bytes here, since it has no decode case, and locks those
            // groups.
            a1 = code[(pc++)];
            a2 = code[(pc++)];
            int i;
            for (i = a1; i <= a2; i++)
              for (int j = 0; j < Unit.typeTable.length; j++)
              {
                if (Unit.typeTable[j][9] == i)
                  Unit.typeTable[j][0] |= 4096;
              }
            buildMenu(-cameraOffset);
            break;
          case 24:
            startStage(a1, a2, a3);
            break;
          case 25:
            layoutPage(a1);
            setMode(4);
            defaultState = a2;
            break;
          case 26:
            layoutPageWithItems(a1, a2);
            setMode(4);
            defaultState = a3;
            break;
          case 27:
            layoutPageWithTwoIcons(a1, a2);
            setMode(4);
            defaultState = a3;
            break;
          case 28:
            if (HG.isOptionOn(6))
            {
              layoutPageWithIcon(HG.randomBetween(a1, a2, false));

              setMode(4);
              defaultState = a3;
            }
            else
            {
              setMode(a3);
              conditionState = 0;

              op = code[(pc++)];
              if (op != 55)
              {
                u = 0;
                stop = 1;
              }
            }
            break;
          case 29:
            drawBackground = (a1 == 1);
            break;
          case 30:
            active = (a1 == 1);
            break;
          case 31:
            canScroll = (a1 == 1);
            break;
          case 32:
            drawOverlay = (a1 == 1);
            break;
          case 33:
            canSave = (a1 == 1);
            break;
          case 34:
            layoutPageWithSprite(a1, a2, a3);

            setMode(4);
            defaultState = a4;
            break;
          case 48:
          case 49:
          case 50:
          case 51:
          case 52:
          case 53:
          case 54:
          case 55:
          case 56:
            if (conditionState == op)
            {
              u = 0;
              stop = 1;
            }
            else if (a1 != Integer.MAX_VALUE)
            {
              conditionState = op;
              a1 = Integer.MAX_VALUE;
              u = 0;
              stop = 1;
            }
            else {
              a1 = 0;
            }
            break;
          case 81:
            pc = a1;
            break;
          case 82:
            sp--;if (script[sp] != 0) pc = a1; break;
          case 83:
            sp--;if (script[sp] == 0) pc = a1; break;
          case 84:
            sp--;if (script[sp] < 0) pc = a1; break;
          case 86:
            sp--;if (script[sp] > 0) pc = a1; break;
          case 87:
            sp--;if (script[sp] == 0) pc = a1; break;
          case 88:
            sp--;if (script[sp] != 0) pc = a1; break;
          case 89:
            sp--;
            a1 = script[sp];
          case 90:
            sp--;
            a2 = script[sp];
            a3 = 0;
            if (a2 > a1) a3 = 1;
            else if (a2 < a1) a3 = -1;
            script[(sp++)] = a3;
            break;
          case 97:
            a2 = queryValue(a1);
            script[(sp++)] = a2;
            break;
          case 98:
            setCounter(a1, a2);
            break;
          case 99:
            addCounter(a1, a2);
            break;
          case 100:
            script[(sp++)] = a1;
            break;
          case 101:
            sp--;
            break;
          case 102:
            sp--;
            a1 = script[sp];
            sp--;
            a2 = script[sp];
            script[(sp++)] = a2;
            script[(sp++)] = a1;
            break;
          case 103:
            sp--;
            a1 = script[sp];
            script[(sp++)] = a1;
            script[(sp++)] = a1;
            break;
          case 104:
            sp--;
            a1 = script[sp];
            sp--;
            a2 = script[sp];
            script[(sp++)] = a2;
            script[(sp++)] = a1;
            script[(sp++)] = a2;
            break;
          case 113:
            if (a1 >= 0)
              script[(sp++)] = HG.randomInt(a1, false);
            else
              script[(sp++)] = HG.randomBetween(a1, -a1, false);
            break;
          case 114:
            sp--;
            a2 = script[sp];
            sp--;
            a1 = script[sp];
            script[(sp++)] = (a1 + a2);
            break;
          case 115:
            sp--;
            a2 = script[sp];
            sp--;
            a1 = script[sp];
            script[(sp++)] = (a1 - a2);
            break;
          case 116:
            sp--;
            a2 = script[sp];
            sp--;
            a1 = script[sp];
            script[(sp++)] = (a1 * a2);
            break;
          case 117:
            sp--;
            a2 = script[sp];
            sp--;
            a1 = script[sp];
            script[(sp++)] = (a1 / a2);
            break;
          default:
            halt = 1;
            break;
          }

          if (sp < 12)
            halt = 1;
          if (u != 0)
            op = 0;
      }
      while ((stop == 0) && (halt == 0));

      if (halt != 0)
      {
        script[0] = 0; return;
      }
      script[2] = pc;
      script[3] = op;
      script[11] = sp;
      script[4] = a1;
      script[5] = a2;
      script[6] = a3;
      script[7] = a4;
      script[8] = a5;
    }

    public final int queryValue(int queryId)
    {
      switch (queryId)
      {
      case 0:
        return this.levelTimeMs / 1000 + (this.levelTimeMs % 1000 > 0 ? 1 : 0);
      case 2:
        return this.cardClicks / 1000 + (this.cardClicks % 1000 > 0 ? 1 : 0);
      case 3:
        return this.gold;
      case 4:
        return Unit.liveCount;
      case 5:
        return Unit.killCount;
      case 6:
        if (this.completed) {
          return 1;
        }
        return 0;
      case 1:
      }
      return 0;
    }

    private final void setCounter(int counterId, int value)
    {
      switch (counterId)
      {
      case 3:
        this.accumY = value;
        return;
      case 4:
        this.accumX = value;
        return;
      case 5:
        this.comboCount = value;
        return;
      case 0:
      case 1:
      case 2:
      }
    }

    private final void addCounter(int counterId, int delta)
    {
      switch (counterId)
      {
      case 1:
        this.gold += delta;
        buildMenu(-this.cameraOffset);
        return;
      case 3:
        this.accumY += delta;
        return;
      case 4:
        this.accumX += delta;
        return;
      case 5:
        this.comboCount += delta;
        return;
      case 0:
      case 2:
      }
    }

    public final void saveGame()
    {
      try
      {
        HG.openStore(pageNumber);
        HG.beginWrite();
        HG.outputStream.writeInt(buttonCount);
        HG.outputStream.writeInt(buttonFocus);
        HG.outputStream.writeInt(checkpoint);
        int unitCount = Unit.sortedUnits.size();
        HG.outputStream.writeInt(unitCount);
        for (int i = 0; i < unitCount; i++)
        {
          Unit unit = (Unit)Unit.sortedUnits.elementAt(i);
          int protectedFlag = 0;
          for (int j = 0; j < columnCount; j++)
          {
            if (unit.typeId == Unit.protectedTypes[j])
              protectedFlag = 1;
          }
          if (protectedFlag != 0)
          {
            HG.outputStream.writeInt(-1);
          }
          else
          {
            HG.outputStream.writeInt(unit.typeId);
            HG.outputStream.writeInt(unit.screenX);
            HG.outputStream.writeInt(unit.screenY);
          }
        }
        HG.outputStream.writeShort(Unit.liveCount);
        HG.outputStream.writeShort(Unit.killCount);

        HG.outputStream.writeInt(gold);
        HG.outputStream.writeInt(levelTimeMs);
        HG.endWrite(pageNumber);
        HG.saveData = null;
        HG.outputStream = null;
        HG.saveIndex = null;
        HG.inputStream = null;
        // An exception skips this, so hasFocus is cleared only after a complete write.
        hasFocus = false;
      }
      catch (Exception exception) {
        exception.printStackTrace();
        HG.saveData = null;
        HG.outputStream = null;
      }
    }

    public final void loadGame(int slot) {
      if (!HG.hasRecord(slot))
        return;
      try
      {
        HG.beginRead(slot);
        buttonCount = HG.inputStream.readInt();
        buttonFocus = HG.inputStream.readInt();
        checkpoint = HG.inputStream.readInt();
        this.lastCheckpoint = this.checkpoint;
        loadLevel(this.checkpoint, true);
        for (int i = 0; i < Unit.sortedUnits.size(); i++)
        {
          Unit unit = (Unit)Unit.sortedUnits.elementAt(i);
          int protectedFlag = 0;
          for (int j = 0; j < columnCount; j++)
          {
            if (unit.typeId == Unit.protectedTypes[j])
              protectedFlag = 1;
          }
          if (protectedFlag == 0)
          {
            unit.detach();
            unit.release();
            i--;
          }
        }
        int unitCount = HG.inputStream.readInt();
        int i;
        for (i = 0; i < unitCount; i++)
        {
          int typeId = HG.inputStream.readInt();
          if (typeId != -1)
          {
            int x = HG.inputStream.readInt();
            int y = HG.inputStream.readInt();
            Unit unit = new Unit(typeId, x, y, false);
            unit.insertSorted();
          }
        }

        Unit.liveCount = HG.inputStream.readShort();
        Unit.killCount = HG.inputStream.readShort();

        this.gold = HG.inputStream.readInt();
        this.levelTimeMs = HG.inputStream.readInt();
        Unit.linksCurrent = false;
        while (!GameCanvas.getInstance().fillUnits())
        {
        }
      }
      catch (Exception exception) {
        exception.printStackTrace();
        // A record that cannot be read whole starts the level afresh, not half resumed.
        pendingLevel = -1;
        loadLevel(checkpoint, false);
      }
      HG.saveData = null;
      HG.outputStream = null;
      HG.saveIndex = null;
      HG.inputStream = null;
    }

    public final void saveCheckpoint(int checkpoint)
    {
      HG.openStore(checkpoint);
      this.bonusStates[(checkpoint - 4)] = ((byte)this.checkpoint);
      saveProgress();
      HG.writeRecord(checkpoint, HG.readRecord(pageNumber));

      this.hasFocus = true;
    }

    public static final void spawnEffect(int effectType, int x, int y) {
      if (effectType == 0)
        return;
      synchronized (GameCanvas.effectType)
      {
        GameCanvas.effectType[effectHead] = ((byte)effectType);
        effectX[effectHead] = ((short)x);
        effectY[effectHead] = ((short)y);
        if (effectFrames[effectHead] == null)
          effectFrames[effectHead] = HG.newAnimation(-1);
        switch (effectType)
        {
        case 6:
          HG.setAnimation(effectFrames[effectHead], 76);
          effectLife[effectHead] = 500;
          break;
        case 7:
          HG.setAnimation(effectFrames[effectHead], 79);
          effectLife[effectHead] = 500;
          break;
        case 11:
          HG.setAnimation(effectFrames[effectHead], 77);
          effectLife[effectHead] = 500;
          break;
        case 12:
          HG.setAnimation(effectFrames[effectHead], 78);
          effectLife[effectHead] = 500;
          break;
        case 13:
          HG.setAnimation(effectFrames[effectHead], 80);
          effectLife[effectHead] = 500;
          break;
        case 14:
          if (state != 102)
            HG.playSound(20);
          HG.setAnimation(effectFrames[effectHead], 77);
          effectLife[effectHead] = 500;
          break;
        default:
          break;
        }
        effectHead = ((effectHead + 1) % GameCanvas.effectType.length);
      }
    }

    public static final void spawnBurst(int effectType, int x, int y, short param1, short param2, int param3)
    {
      if (effectType == 0)
        return;
      synchronized (GameCanvas.effectType)
      {
        GameCanvas.effectType[effectHead] = ((byte)effectType);
        effectX[effectHead] = ((short)x);
        effectY[effectHead] = ((short)y);
        if (effectFrames[effectHead] == null)
          effectFrames[effectHead] = HG.newAnimation(param1);
        switch (effectType)
        {
        case 8:
          GameCanvas.effectType[effectHead] = 9;
          HG.setAnimation(effectFrames[effectHead], 75);
          effectFrames[effectHead][2] = param1;
          effectFrames[effectHead][3] = param2;
          effectLife[effectHead] = Short.MAX_VALUE;
          effectDx[effectHead] = ((byte)HG.randomBetween(-5, 5, true));
          effectDy[effectHead] = ((byte)-HG.randomInt(10, true));
          break;
        case 10:
        case 15:
          effectFrames[effectHead][2] = param1;
          effectFrames[effectHead][3] = param2;
          HG.setAnimation(effectFrames[effectHead], -1);
          effectLife[effectHead] = Short.MAX_VALUE;
          effectDx[effectHead] = ((byte)param3);
          effectDy[effectHead] = ((byte)HG.randomBetween(-2, 0, true));
          effectPeriod = Math.max(effectPeriod, 6);
          break;
        default:
          break;
        }
        effectHead = ((effectHead + 1) % GameCanvas.effectType.length);
      }
    }

    public static final void updateEffects()
    {
      synchronized (GameCanvas.effectType)
      {
        for (int i = 0; i < effectType.length; i++)
        {
          if (effectType[i] != 0)
          {
            effectLife[i] -= 30;
            if (effectLife[i] < 0)
            {
              effectLife[i] = 0;
              effectType[i] = 0;
            }
            else {
              if (cursorPos != 0)
                effectY[i] = ((short)(effectY[i] + cursorPos));

              HG.animate(effectFrames[i]);
              switch (effectType[i])
              {
              case 8:
              case 9:
                effectX[i] = ((short)(effectX[i] + effectDx[i]));
                effectY[i] = ((short)(effectY[i] + effectDy[i]));
                if ((frameCounter % 4 == 0) || (effectDy[i] < 0))
                  effectDy[i] += 1;
                if (((effectY[i] > screenHeight) || (Unit.collides(effectX[i] + 18, effectY[i], false))))
                {
                  effectType[i] = 0;
                }
                break;
              case 10:
                effectX[i] = ((short)(effectX[i] + effectDx[i]));
                effectY[i] = ((short)(effectY[i] + effectDy[i]));
                if ((frameCounter % 4 == 0) || (effectDy[i] < 0))
                  effectDy[i] += 1;
                if (((effectY[i] > screenHeight) || (Unit.collides(effectX[i] + HG.spriteData[954] / 2, effectY[i], true))))
                {
                  effectType[i] = 0;
                }

                break;
              case 15:
                effectY[i] = ((short)(effectY[i] + effectDy[i]));
                if ((frameCounter % 4 == 0) || (effectDy[i] < 0))
                  effectDy[i] += 1;
                if ((Short.MAX_VALUE - effectLife[i]) % 120 == 0)
                  effectX[i] = ((short)(effectX[i] + effectDx[i]));
                if (((effectY[i] > screenHeight) || (Unit.collides(effectX[i] + HG.spriteData[954] / 2, effectY[i], true))))
                {
                  effectType[i] = 0;
                }
                break;
              default:
                break;
              }
            }
          }
        }
      }
    }

    public final void drawEffects(Graphics graphics, boolean draw) {
      synchronized (GameCanvas.effectType)
      {
        for (int i = 0; i < effectType.length; i++)
        {
          if (draw)
          {
            switch (effectType[i])
            {
            case 0:
            case 10:
            case 14:
            case 15:
              break;
            default:
              HG.drawAnimation(graphics, effectFrames[i], effectX[i], effectY[i]); } continue;
          }

          switch (effectType[i])
          {
          case 10:
          case 14:
          case 15:
            HG.drawAnimation(graphics, effectFrames[i], effectX[i], effectY[i]);
          }
        }
      }
    }

    public static final void fireProjectile(int effectType, int x, int column)
    {
      if (effectType <= -1)
        return;
      synchronized (animSlots) {
        if (removeAnimAt(x))
          return;
        animSlots[effectCount] = ((byte)effectType);
        animX[effectCount] = ((short)x);
        animColumn[effectCount] = ((byte)column);
        if (animFrames[effectCount] == null)
          animFrames[effectCount] = HG.newAnimation(-1);
        HG.setAnimation(animFrames[effectCount], 87 + effectType);

        spawnEffect(6, x * 36, panelTop - cellRows * 36 + Unit.blockedColumns[column] * 36 + HG.spriteData[(HG.animTable[(87 + effectType)][0] * 10 + 7)]);

        HG.playSound(22);
        effectCount = ((effectCount + 1) % animSlots.length);
      }
    }

    public static HG engine;
    public static boolean ready = true;
    public static long elapsedMs;
    public static int frameCount = 0;
    public static int backgroundColor = 0;
    private static int comboCount2 = 0;
    private boolean blinkPhase = false;
    private boolean blinkState = false;
    public short[] attackFrames = new short[5];
    public short[] attackDelays = new short[5];
    public short[] attackPower = new short[5];
    public short areaWidth;
    public short areaHeight;
    public short[] blinkCounters = new short[3];
    public short[] idleCounters = new short[3];
    public static boolean keyEnabled;
    public int laneOffset = 0;
    public int laneCount = 0;
    public static int clicks;
    public static int hits;
    public static int stageBonus;
    public static int infoFlags;
    public int achievements = 0;


    public static final boolean removeAnimAt(int x)
    {
        boolean removed = false;
        for (int i = 0; i < animSlots.length; i++)
        {
            if (animSlots[i] != -1 && animX[i] == x)
            {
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
        if (mode == 4 || mode == 2)
        {
            removeAllAnims();
            return;
        }
        if (levelMode == 3 && (lastSelected == -2 || lastSelected == -3))
        {
            removeAllAnims();
            return;
        }
        if (levelMode == 6)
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
                HG.animate(animFrames[i]);
            }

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
        fireProjectile(HG.randomInt(5, false), col, lane);
    }

    public final void drawAnimations(Graphics g)
    {
        synchronized (animSlots)
        {
            for (int i = 0; i < animSlots.length; i++)
            {
                if (animSlots[i] != -1)
                {
                    HG.drawAnimation(g, animFrames[i], animX[i] * 36, panelTop - cellRows * 36 + Unit.blockedColumns[animColumn[i]] * 36);
                }
            }

        }
    }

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
            attackPower[i] = (short)HG.randomBetween(-HG.frameData[attackFrames[i] * 10 + 5], areaHeight, false);
        }

    }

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
            attackDelays[k] = (short)HG.randomBetween(-HG.frameData[attackFrames[k] * 10 + 4], areaWidth, false);
            attackPower[k] = (short)HG.randomBetween(0, areaHeight - HG.frameData[attackFrames[k] * 10 + 5], false);
        }

    }

    public final void drawSprites(Graphics g)
    {
        for (int i = 0; i < 3; i++)
        {
            HG.drawSprite(g, idleCounters[i] - scrollX * 150 / 100, panelTop + scrollY / 2, blinkCounters[i], 0);
        }

    }

    public final void layoutSprites(int i)
    {
        int seed = HG.newSeed(true);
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
            idleCounters[j] = (short)HG.randomBetween(j * i / 3, (j + 1) * i / 3, true);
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
        if (pendingLevel == -1)
        {
            levelTimeMs = 0;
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
            if (pendingLevel == -1 && difficulty != 1)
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
        buildMenu(1);
        if (pendingLevel != -1 || difficulty == 1)
        {
            setMode(2);
        }
        cursorX = cursorY = -1;
        layoutSprites(overlayLayer.length * 36 * 3 / 2);
        resetKeys();
        clearPageStates();
    }

    public final void showLevelComplete()
    {
        reset();
        int i = (screenHeight - Math.min(screenHeight, cellRows * 36) >> 1) + 1;
        panelTop = screenHeight - i;
        clearBoard();
        resetLevelState();
        mode = 5;
        bonus2 = 2;
        buildMenu(2);
        setMode(8);
        layoutSprites(overlayLayer.length * 36 * 3 / 2);
        LevelScreen.reset();
        resetKeys();
        clearPageStates();
    }

    private final void idleTick()
    {
        if (mode == 0)
        {
            levelTimeMs += 30;
        }
    }

    public final void loadProgress()
    {
        try
        {
            if (HG.hasRecord(1))
            {
                HG.beginRead(1);
                unlockedLevel = HG.inputStream.readInt();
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

                finished = HG.inputStream.readByte() == 1;
                HG.saveData = null;
                HG.outputStream = null;
                HG.saveIndex = null;
                HG.inputStream = null;
            } else
            {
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
            return;
        }
    }

    public final void saveProgress()
    {
        if (checkpoint > 30)
        {
            return;
        }
        try
        {
            HG.beginWrite();
            HG.outputStream.writeInt(unlockedLevel);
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
            HG.endWrite(1);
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

    public final boolean checkAchievements(int level, int tick, int bonus, int time, boolean won, boolean actual)
    {
        if (actual)
        {
            if (won)
            {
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

    /** The pause, in ms, between the last actor arriving or falling and the result panel. */
    public int runEndTimer = 0;

    /**
     * The run's part of the frame step. Once the start prompt is confirmed (Note.active), the
     * panel gives way to watching the run and the camera follows an actor; once no actor waits
     * or crosses any more, and two seconds later, the result panel.
     */
    public final void updateRun() {
        if (!Note.active || state != 101) {
            return;
        }
        if (levelMode == 6) {
            setMode(0);
            mode = 2;
            runEndTimer = 0;
            // State 110 opens screen 32 for the achievements this run brings.
            newAchievements = 0;
        }
        if (!Note.isOver()) {
            return;
        }
        runEndTimer += 30;
        if (runEndTimer >= 2000) {
            endRun(Note.fallen == 0);
        }
    }

    /**
     * State 110: the result panel slides up (mode 7). A success (alreadyChosen) shows gold, time,
     * the medal and the level's records through drawScreen, counting gold and time up from 0;
     * confirming stores the rating. A failure shows its message and confirming retries the
     * build saved at the start of the run. Achievements are checked here, while levelCounts
     * still holds the level's rating from before this run.
     */
    public final void endRun(boolean success) {
        int rating = 2;
        if (gold <= maxLevelC) {
            rating--;
        }
        if (queryValue(0) <= maxLevelB) {
            rating--;
        }
        checkAchievements(checkpoint, queryValue(0), gold, rating, success, true);
        alreadyChosen = success;
        setState(110);
        setMode(7);
        listScroll = 0;
        if (success) {
            footerItems = null;
            lastPage = 0;
            lastLink = 0;
            layoutResult();
        } else {
            layoutPage(3010);
        }
    }

    /** The texts of a held run's result panel, at the screen's width (endRun and a turn in state 110). */
    private final void layoutResult() {
        int width = screenWidth - 30;
        createText(HG.getText(3000), 2, width, -1, 8, 0x424);
        createText(HG.getText(3001), 0, width, -1, 3, 0x421);
        createText(HG.getText(3002), 1, width, -1, 3, 0x421);
        createText(HG.getText(3003), 3, width, -1, 3, 0x424);
        createText(HG.getText(3004), 5, width, -1, 3, 0x424);
        createText(HG.getText(3005), 6, width, -1, 3, 0x424);
        createText(HG.getText(3006), 7, width, -1, 3, 0x424);
    }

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
            if (HG.getText(302) != null)
            {
                g.setFont(fonts[3]);
                g.setColor(colors[0]);
                fontHeight = HG.getFontHeight(3);
                createText(HG.getText(301), 8, screenWidth, fontHeight, 3, 28);
                paintText(8, 0, screenHeight / 2 - 3 - fontHeight, colors[0], colors[0], g);
                return;
            } else
            {
                paused = false;
                return;
            }
        }
        if (HG.screenActive)
        {
            HG.paintScreen(g);
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);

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
            return;
        case -2:
            if (!HG.setupDone || loader == null)
            {
                return;
            }
            String s = HG.getText(260);
            if (s == null)
            {
                return;
            }
            percent = LoaderThread.progress;
            if (percent > 100)
            {
                percent = 100;
            }
            if (pageImage == null)
            {
                g.setColor(colors[3]);
                g.fillRect(0, 0, screenWidth, screenHeight);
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
            g.drawImage(pageImage, screenWidth / 2, screenHeight / 2, 3);
            g.setColor(colors[3]);
            int centerX = screenWidth >> 1;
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
            paintScene(g);
            if (alreadyChosen)
            {
                drawScreen(g);
                return;
            }
            drawFooter(g);
            return;

        case 150:
            paintFrame(g);
            paintScene(g);
            drawFooter(g);
            return;

        case 120:
        case 121:
        case 122:
        case 123:
            paintFrame(g);
            paintScene(g);
            drawFooter(g);
            drawMessages(g);
            return;

        case 104:
            paintScene(g);
            return;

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
        if (paused)
        {
            paused = false;
            HG.restoreMusic();
            return;
        }
        if (gameOver)
        {
            gameOver = false;
            HG.screenActive = false;
        }
    }

    // --- Handle pause/resume states ---
    public final void handlePause()
    {
        if (state == 3 || state == 1 || state == -2 || frameCount < 2)
        {
            return;
        }
        // While paused, sound 2, or no sound of 1, 2 and 5, stops every sound; music 1 or 5 alone
        // is kept, and onResume plays it again.
        if (paused)
        {
            if (!HG.isPlaying(1) && !HG.isPlaying(2) && !HG.isPlaying(5))
            {
                HG.stopAllSounds();
                return;
            }
            if (HG.isPlaying(2))
            {
                HG.stopAllSounds();
                return;
            } else
            {
                HG.pauseSounds();
                return;
            }
        }
        if (gameOver)
        {
            if (HG.isPlaying(2))
            {
                HG.stopAllSounds();
            }
            HG.screenStack.removeAllElements();
            HG.loadScreen(8);
            HG.screenActive = true;
        }
    }

    public final void run()
    {
        elapsedMs = System.currentTimeMillis() - lastFrameTime;
        if (elapsedMs < 30)
        {
            try
            {
                Thread.sleep(30 - elapsedMs);
            }
            catch (Exception e) { }
            elapsedMs = 30;
        }
        lastFrameTime = System.currentTimeMillis();
        if (ready)
        {
            frameCount++;
            update();
            if (!paused && !gameOver || state == 4)
            {
                update2();
            }
            HG.tickSound();
            Thread.yield();
        }
        repaint();
        Display.getDisplay(engine).callSerially(this);
    }

    public int action = 0;
    public short step = 0;

    @Override
    public final void sizeChanged(final int width, final int height) {
        // Only a change between the known width and height (a rotation) is handled
        if ((width != screenWidth && width != screenHeight) || (height != screenWidth && height != screenHeight)) {
            return;
        }
        // The size it already has is no turn: MicroEmulator's resizable device reports a turn
        // twice, and a second pass would move the panel again.
        if (width == screenWidth && height == screenHeight) {
            return;
        }
        screenWidth = width;
        screenHeight = height;
        switch (state) {
            case 101:
            case 102:
            case 103: {
                if (GameCanvas.panelTop != screenWidth - 120) {
                    final int offset = GameCanvas.panelTop - (screenWidth - 120);
                    GameCanvas.panelTop = screenHeight - 120 + offset;
                    final int fit = (screenHeight - Math.min(screenHeight, cellRows * 36) >> 1) + 1;
                    GameCanvas.panelTop = clamp(GameCanvas.panelTop, screenHeight - (screenHeight - 120), screenHeight - fit);
                }
                else {
                    GameCanvas.panelTop = screenHeight - 120;
                }
                GameCanvas.barY = screenHeight - (HG.resources[2034] + 22);
                final int savedScroll = scrollY;
                updateScrollRange();
                scrollY = savedScroll;
                centerX = screenWidth / 2 - centerOffset;
                centerY = screenHeight / 2;
                snapToGrid();
                break;
            }
            default:
                action = 7;
                onResize(screenWidth, screenHeight);
                break;
        }
        if (HG.screenActive) {
            HG.loadScreen(HG.currentScreen);
        }
    }

    // Each resource record has 10 entries: [8] is its group, [9] marks it as needed
    public final boolean prepareResources(final int n) {
        int length = HG.resourceFiles.length;
        while (--length >= 0) {
            HG.resources[length * 10 + 9] = 0;
        }
        System.gc();
        int length1 = HG.resourceFiles.length;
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
                LoaderThread.progress = 0;
                LoaderThread.progress += 5;
                HG.prepare();
                String property;
                if ((property = System.getProperty("microedition.locale")) != null) {
                    property = property.toUpperCase();
                }
                HG.setLocale(property);
                HG.options[0] = true;
                HG.options[1] = true;
                HG.setup();
                LoaderThread.progress += 5;
                sceneHandler = new GameMenu(engine);
                LoaderThread.progress += 5;
                loadData();
                HG.finishLoading();
                LoaderThread.progress += 5;
            }
            // fall through: first start also does the common setup
            case 2:
            case 5: {
                resetCounters();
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
                if (pendingLevel == -1) {
                    loadLevel(checkpoint, false);
                }
                else {
                    loadGame(pendingLevel);
                }
                switch (backgroundStyle) {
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
        if (!HG.loadPending()) {
            return false;
        }
        switch (n) {
            case 101:
            case 102: {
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

	public static int stateTimer = 0;
	public int pageScrollTarget = 0;
	public int pageScrollFriction = 0;
	public int errorCode = 0;

	// Snaps the cursor to the 36-pixel grid, or keeps it sliding while it is being dragged.
	private final void updateCameraPosition()
	{
		if (!autoScroll)
		{
			if (dragDeltaX <= 5 && dragDeltaX > 0)
			{
				centerX = (centerX + scrollX % 36) / 36 * 36 - scrollX % 36 + 36;
				dragDeltaX = 0;
			}
			else if (dragDeltaX >= -5 && dragDeltaX < 0)
			{
				centerX = (centerX + scrollX % 36) / 36 * 36 - scrollX % 36 - 36;
				dragDeltaX = 0;
			}
			else
			{
				dragDeltaX = 0;
				int pos;
				if ((pos = scrollX + centerX) % 36 > 18)
				{
					pos += 36;
				}
				int snap = pos / 36 * 36 - scrollX;
				if (centerX != snap)
				{
					if (pageScrollTarget == 0)
					{
						centerX = snap;
					}
					else if (centerX < snap)
					{
						centerX += pageScrollTarget;
						if (pageScrollTarget > 0)
						{
							if (centerX > snap)
							{
								centerX = snap;
							}
						}
						else
						{
							snap -= 36;
							if (centerX < snap)
							{
								centerX = snap;
							}
						}
					}
					else
					{
						centerX += pageScrollTarget;
						if (pageScrollTarget > 0)
						{
							snap += 36;
							if (centerX > snap)
							{
								centerX = snap;
							}
						}
						else if (centerX < snap)
						{
							centerX = snap;
						}
					}
				}
				else
				{
					pageScrollTarget = 0;
				}
			}
		}
		else
		{
			if (dragDeltaX > 5)
			{
				pageScrollTarget = 6;
			}
			if (dragDeltaX < -5)
			{
				pageScrollTarget = -6;
			}
			centerX += pageScrollTarget;
		}
		if (!movingY)
		{
			int pos;
			if ((pos = scrollY + screenHeight - 120 - centerY) % 36 > 18)
			{
				pos += 36;
			}
			int snap = scrollY + screenHeight - 120 - pos / 36 * 36;
			if (bonusTime <= 5 && bonusTime > 0)
			{
				centerY = snap + 36;
				bonusTime = 0;
			}
			else if (bonusTime >= -5 && bonusTime < 0)
			{
				centerY = snap - 36;
				bonusTime = 0;
			}
			else
			{
				bonusTime = 0;
				if (centerY != snap)
				{
					if (pageScrollFriction == 0)
					{
						centerY = snap;
					}
					else if (centerY < snap)
					{
						centerY += pageScrollFriction;
						if (pageScrollFriction > 0)
						{
							if (centerY > snap)
							{
								centerY = snap;
							}
						}
						else
						{
							snap -= 36;
							if (centerY < snap)
							{
								centerY = snap;
							}
						}
					}
					else
					{
						centerY += pageScrollFriction;
						if (pageScrollFriction > 0)
						{
							snap += 36;
							if (centerY > snap)
							{
								centerY = snap;
							}
						}
						else if (centerY < snap)
						{
							centerY = snap;
						}
					}
				}
				else
				{
					pageScrollFriction = 0;
				}
			}
		}
		else
		{
			if (bonusTime > 5)
			{
				pageScrollFriction = 6;
			}
			if (bonusTime < -5)
			{
				pageScrollFriction = -6;
			}
			centerY += pageScrollFriction;
		}
		centerX = clamp(centerX, 0, screenWidth);
		centerY = clamp(centerY, 0, screenHeight);
		if (levelMode == 3)
		{
			if (lastSelected == -2)
			{
				atTarget = GridNode.isCellFree(centerX + scrollX, centerY - scrollY);
				return;
			}
			if (lastSelected != -3)
			{
				atTarget = Unit.canPlace(lastSelected, centerX + scrollX, centerY - scrollY - (panelTop - cellRows * 36));
				return;
			}
			atTarget = true;
		}
	}

	// Scrolls the map when the cursor comes near the screen edges.
	private final void clampScroll()
	{
		if (mode == 0)
		{
			if (scrollX > levelIndex && centerX < 75)
			{
				int half;
				int step = clampSymmetric(half = (75 - centerX) / 2, 6);
				scrollX -= step;
				centerX += step;
			}
			if (scrollX < fieldTimer)
			{
				int offset = 0;
				if (levelMode == 3)
				{
					offset = 0 + HG.gameValues[hpValues[selectedSlot] * 10 + 4];
				}
				if (centerX + offset > screenWidth - 75)
				{
					int half;
					int step = clampSymmetric(half = (screenWidth - 75 - (centerX + offset)) / 2, 6);
					scrollX -= step;
					centerX += step;
				}
			}
			if (scrollY < fieldHeight)
			{
				int offset = 0;
				if (levelMode == 3)
				{
					offset = 0 - HG.gameValues[hpValues[selectedSlot] * 10 + 5];
				}
				if (centerY + offset < 75)
				{
					int half;
					int step = clampSymmetric(half = (75 - (centerY + offset)) / 2, 6);
					scrollY += step;
					centerY += step;
				}
			}
			if (scrollY > fieldWidth && centerY > screenHeight - 120 - 75)
			{
				int half;
				int step = clampSymmetric(half = (screenHeight - 120 - 75 - centerY) / 2, 6);
				scrollY += step;
				centerY += step;
			}
			scrollX = clamp(scrollX, levelIndex, fieldTimer);
			scrollY = clamp(scrollY, fieldWidth, fieldHeight);
		}
	}

	private final void updateNavigation()
	{
		if (levelMode == 0 || levelMode == 7)
		{
			return;
		}
		if (levelMode == 8)
		{
			int limit = screenHeight - (HG.gameValues[2034] + 22);
			if (barY > limit)
			{
				int diff = barY - limit;
				barY -= diff * 2 / 10 + 1;
				if (barY < limit)
				{
					barY = limit;
				}
			}
		}
		if (levelMode == 9 && barY < screenHeight)
		{
			int gap = screenHeight - barY;
			barY += gap * 2 / 10 + 1;
			if (barY > screenHeight)
			{
				barY = screenHeight;
			}
		}
		if (levelMode != 1 && levelMode != 8 && centerY > panelTop)
		{
			if (itemCount > 0)
			{
				if (state == 102)
				{
					setMode(8);
				}
				else
				{
					setMode(1);
				}
				int offset;
				int sum;
				int steps = (sum = (offset = screenWidth / 2 - centerX) + sign(offset) * 48) / 112;
				int newSlot;
				if ((newSlot = clamp(selectedSlot - steps, 0, itemCount - 1)) != selectedSlot)
				{
					cursor -= steps * 112;
					carouselOffset = -newSlot * 112;
				}
				selectedSlot = newSlot;
				bonusTime = 0;
				dragDeltaX = 0;
				pageScrollFriction = 0;
				pageScrollTarget = 0;
			}
			else
			{
				centerY = panelTop;
			}
		}
		if (levelMode == 2 && canSave &&
		HG.gameValues[1954] + (screenWidth - HG.gameValues[1954] - HG.gameValues[1904] - HG.gameValues[1974] >> 1) -
		centerOffset < centerX && HG.gameValues[1954] + (screenWidth - HG.gameValues[1954] - HG.gameValues[1904] - HG.gameValues[1974] >> 1) - centerOffset + HG.gameValues[1974] > centerX &&
		0 <= centerY && 0 + HG.gameValues[1975] * 2 / 3 > centerY)
		{
			resetKeys();
			updateKeys();
			clearPageStates();
			setMode(5);
			bonusTime = 0;
			dragDeltaX = 0;
			pageScrollFriction = 0;
			pageScrollTarget = 0;
		}
	}

	public final void returnToMenu()
	{
		bonus2 = 6;
		buildMenu( -2 );
		setMode( 8 );
		Note.active = false;
	}

	// Scrolls the hint text for the selected card along the bottom of the screen.
	private final void drawHint(Graphics graphics)
	{
		if (hpValues.length == 0) {
			return;
		}
		if (animTick - errorCount > 1000) {
			switch (cameraOffset) {
				case 1:
					if (selectedSlot < 2) {
						if (hpValues.length > 0) {
							if (selectedSlot == 0) {
								hintText = HG.getText(189);
							} else {
								hintText = HG.getText(188);
							}
						}
					} else {
						short cell = gridCells[selectedSlot];
						if (Unit.typeTable[cell][8] >= 0) {
							hintText = HG.getText(Unit.hintTexts[Unit.typeTable[cell][8]]);
						} else {
							hintText = HG.getText(207);
						}
					}
					break;
			}
			Font font = fonts[3];
			int fontHeight = HG.getFontHeight(3);
			if (errorCode > screenWidth / 4 - font.stringWidth(hintText)) {
				graphics.setColor(colors[5]);
				graphics.drawLine(screenWidth / 4 - 1 + 0, screenHeight - fontHeight - 3, screenWidth / 4 - 1 + 0, screenHeight);
				graphics.drawLine(screenWidth / 4 * 3 - 0, screenHeight - fontHeight - 3, screenWidth / 4 * 3 - 0, screenHeight);
				graphics.setClip(screenWidth / 4 + 0, 0, screenWidth - 2 * (screenWidth / 4 + 0), screenHeight);
				graphics.setFont(font);
				graphics.setColor(colors[3]);
				graphics.drawString(hintText, errorCode + 1 - 0, screenHeight, 36);
				graphics.setColor(colors[12]);
				graphics.drawString(hintText, errorCode - 0, screenHeight - 1, 36);
				errorCode -= 2;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				return;
			}
		} else {
			errorCode = screenWidth / 4 * 3;
		}
	}

	private final void drawMap(Graphics graphics)
	{
		switch (levelMode)
		{
		case 0:
			int top = (screenHeight - Math.min(screenHeight, cellRows * 36) >> 1) + 1;
			if (panelTop >= screenHeight - top)
			{
				return;
			}
		case 1:
		case 2:
		case 3:
		case 5:
			graphics.setColor(colors[ 26 ]);
			graphics.fillRect(0, panelTop, screenWidth, 120);
			drawTiledRegion(graphics, 162, 0, panelTop, screenWidth, panelTop + 1);
			drawTiledRegion(graphics, 163, 0, screenHeight - HG.gameValues[1635] - (screenHeight - 120 - panelTop), screenWidth, screenHeight);
			drawParticles(graphics, 0, panelTop + 15);
			break;
		case 8:
		case 9:
			int width = HG.gameValues[2034] * HG.gameValues[2031] + 22;
			int height = HG.gameValues[2034] + 22;
			int y = barY;
			HG.drawSprite(graphics, screenWidth - width >> 1, y + height, 199, 0);
			HG.drawSprite(graphics, screenWidth + width >> 1, y + height, 200, 0);
			int left = screenWidth - width >> 1;
			graphics.setColor(colors[36]);
			graphics.fillRect(left + HG.gameValues[1674], y, width - 2 * HG.gameValues[1674], HG.gameValues[2034] + 22);
			for (int x = left + HG.gameValues[1674]; x < (screenWidth + width >> 1) - HG.gameValues[1674]; x += HG.gameValues[1674])
			{
				HG.drawSprite(graphics, x, y, 167, 1);
			}
			HG.drawSprite(graphics, left, y, 167, 0);
			HG.drawSprite(graphics, (screenWidth + width >> 1) - HG.gameValues[1674], y, 167, 2);
			int rowY;
			for (int row = rowY = y + HG.gameValues[1675]; row < screenHeight; row += HG.gameValues[1675])
			{
				HG.drawSprite(graphics, left, row, 167, 16);
				HG.drawSprite(graphics, (screenWidth + width >> 1) - HG.gameValues[1674], row, 167, 18);
			}
		}
		graphics.setColor(colors[ 5 ]);
		int cardY = screenHeight - 97 - 6 - (screenHeight - 120 - panelTop);
		switch (levelMode)
		{
		case 1:
			if (itemCount > 0)
			{
				graphics.fillRect(screenWidth / 2 - 48 + cursor + carouselOffset + selectedSlot * 112 + 2, cardY + 2, 93, 93);
			}
		default:
			for (int slot = selectedSlot; slot < itemCount; slot++)
			{
				int offset = slot - selectedSlot;
				int x;
				if ((x = screenWidth / 2 - 48 + cursor + offset * 112 + carouselOffset + selectedSlot * 112) > screenWidth) break;
				graphics.drawRect(x, cardY, 96, 96);
				HG.drawSprite(graphics, x + (97 - HG.gameValues[ hpValues[ slot ] * 10 + 4 ]) / 2,
							  cardY + (97 - HG.gameValues[ hpValues[ slot ] * 10 + 5 ]) / 2, hpValues[ slot ], costValues[ slot ]);
				 if ( itemFlags[ slot ] == 0 )
				{
					HG.drawSprite( graphics, x, cardY, 186, 0 );
					HG.drawSprite( graphics, x + 97, cardY + 97, 187, 0 );
				}
			}
			for (int index = selectedSlot - 1; index >= 0; index--)
			{
				int distance = selectedSlot - index;
				int x;
				if ((x = screenWidth / 2 - 48 + cursor - distance * 112 + carouselOffset + selectedSlot * 112) < -97)
				{
					break;
				}
				graphics.drawRect(x, cardY, 96, 96);
				HG.drawSprite( graphics, x + (97 - HG.gameValues[ hpValues[ index ] * 10 + 4 ]) / 2, cardY + (97 - HG.gameValues[ hpValues[ index ] * 10 + 5 ]) / 2, hpValues[ index ], costValues[ index ] );
				if ( itemFlags[ index ] == 0 )
				{
					HG.drawSprite( graphics, x, cardY, 186, 0 );
					HG.drawSprite( graphics, x + 97, cardY + 97, 187, 0 );
				}
			}
			break;
		case 4:
		case 6:
			drawFooter(graphics);
			break;
		case 8:
		case 9:
			int width = HG.gameValues[2034] * HG.gameValues[2031] + 22;
			int height = HG.gameValues[2034] + 22;
			int left = screenWidth - width + 22 >> 1;
			for (int col = 0; col < HG.gameValues[2031]; col++)
			{
				if (col == selectedSlot)
				{
					HG.drawSprite(graphics, left + col * HG.gameValues[2034], barY + height, 203, col << 0 | 16);
				}
				else
				{
					HG.drawSprite(graphics, left + col * HG.gameValues[2034], barY + height, 203, col << 0);
				}
			}
		}
		if (levelMode == 1)
		{
			if (selectedSlot > 0)
			{
				int x = screenWidth / 2 + cursor - 48 + carouselOffset + selectedSlot * 112;
				if (cursor < -10)
				{
					HG.drawSprite(graphics, x, cardY + 48, 161, 16389);
				}
				else
				{
					HG.drawSprite(graphics, x, cardY + 48, 161, 16384);
				}
			}
			if (selectedSlot < itemCount - 1)
			{
				int x = screenWidth / 2 + cursor + 48 + carouselOffset + selectedSlot * 112;
				if (cursor > 10)
				{
					HG.drawSprite(graphics, x, cardY + 48, 161, 16394);
				}
				else
				{
					HG.drawSprite(graphics, x, cardY + 48, 161, 16393);
				}
			}
			drawHint(graphics);
			if (difficulty == 0 || difficulty == 3)
			{
				drawInfoBar(graphics);
			}
		}
	}

	private final void drawButtons(Graphics graphics, boolean drawRight)
	{
		if (cursorY != -1)
		{
			HG.drawSprite(graphics, 4 + HG.gameValues[1854] - cardIndex, screenHeight + HG.gameValues[1855] * 2, 185, cursorY);
		}
		if (cursorX != -1 && (cursorX != 16384 || conditionState != 56 || !blinkState))
		{
			HG.drawSprite(graphics, 4 - cardIndex, screenHeight + cardIndex, 185, cursorX);
		}
		if (drawRight)
		{
			HG.drawSprite(graphics, screenWidth - 4 - HG.gameValues[1854], screenHeight, 185, 16389);
		}
	}

	private final void drawCursor(Graphics graphics)
	{
		if (!canScroll)
		{
			return;
		}
		int offsetX = 0;
		int offsetY = 0;
		if (levelMode == 3)
		{
			switch (lastSelected)
			{
			case -3:
				offsetX = HG.gameValues[1894] / 2;
				offsetY = HG.gameValues[1895] / 2;
				HG.drawSprite(graphics, centerX - offsetX + centerOffset, centerY - offsetY, 189, 0);
				break;
			case -2:
				offsetX = HG.gameValues[1884] / 2;
				offsetY = HG.gameValues[1885] / 2;
				HG.drawSprite(graphics, centerX - offsetX + centerOffset, centerY - offsetY, 188, 0);
				break;
			default:
				short spriteX = Unit.typeTable[ lastSelected ][ 5 ];
				short spriteY = Unit.typeTable[ lastSelected ][ 6 ];
				if ( Unit.typeTable[ lastSelected ][ 3 ] != -32768 )
				{
					HG.drawSprite( graphics, centerX - spriteX + centerOffset, centerY - spriteY, Unit.typeTable[ lastSelected ][ 1 ], Unit.typeTable[ lastSelected ][ 3 ] );
				}
				else
				{
					HG.drawSprite(graphics, centerX - spriteX + centerOffset, centerY - spriteY, Unit.typeTable[lastSelected][1], 0);
				}
				if (atTarget)
				{
					Unit.drawFootprint(graphics, lastSelected, centerX + centerOffset, centerY, frameCounter % 20 < 3 ? 16777215 : 9437184);
				}
				// Pick the footprint cell with the largest second value, ties going to the largest first value.
				int best = 0;
				int bestValue = Integer.MIN_VALUE;
				for (int k = 0; k < Unit.footprintOffsets[ lastSelected ].length; k += 2)
				{
					if (bestValue < Unit.footprintOffsets[ lastSelected ][ k + 1 ])
					{
						best = Unit.footprintOffsets[ lastSelected ][ k + 0 ];
						bestValue = Unit.footprintOffsets[ lastSelected ][ k + 1 ];
					}
					else if (bestValue == Unit.footprintOffsets[ lastSelected ][ k + 1 ])
					{
						best = Math.max(best, Unit.footprintOffsets[ lastSelected ][ k + 0 ]);
					}
				}
				offsetX = best * 36;
				offsetY = 0;
				break;
			}
		}
		switch (levelMode)
		{
		case 2:
			HG.drawSprite(graphics, centerX + centerOffset, centerY, 184, 16395);
			return;
		case 3:
			if (atTarget)
			{
				HG.drawSprite(graphics, centerX + offsetX + centerOffset, centerY + offsetY, 184, 16396);
			}
			else
			{
				HG.drawSprite(graphics, centerX + offsetX + centerOffset, centerY + offsetY, 184, 16397);
			}
			int left;
			int top;
			int width;
			int height;
			switch (lastSelected)
			{
			case -3:
				left = centerX - HG.gameValues[1894] / 2 - 5;
				top = centerY - HG.gameValues[1895] / 2 - 5;
				width = HG.gameValues[1894] / 2 + (HG.gameValues[1844] - HG.metrics[88]) + 10;
				height = HG.gameValues[1895] / 2 + HG.gameValues[1845] + 10;
				break;
			case -2:
				left = centerX - HG.gameValues[1884] / 2 - 5;
				top = centerY - HG.gameValues[1885] / 2 - 5;
				width = HG.gameValues[1884] / 2 + (HG.gameValues[1844] - HG.metrics[88]) + 10;
				height = HG.gameValues[1885] / 2 + HG.gameValues[1845] + 10;
				break;
			default:
				left = centerX - Unit.typeTable[ lastSelected ][ 5 ] - 5;
				top = centerY - Unit.typeTable[ lastSelected ][ 6 ] - 5;
				width = Math.max( offsetX + HG.gameValues[ 1844 ] + HG.metrics[ 88 ] + Unit.typeTable[ lastSelected ][ 5 ], HG.gameValues[ Unit.typeTable[ lastSelected ][ 1 ] * 10 + 4 ] ) + 10;
				height = Unit.typeTable[ lastSelected ][ 6 ] + HG.gameValues[ 1845 ] + HG.metrics[ 89 ] + 10;
				break;
			}
			// Corner brackets around the selection.
			graphics.setColor(colors[5]);
			graphics.drawLine(left + centerOffset, top, left + 5 + centerOffset, top);
			graphics.drawLine(left + centerOffset, top, left + centerOffset, top + 5);
			graphics.drawLine(left + width - 5 + centerOffset, top, left + width + centerOffset, top);
			graphics.drawLine(left + width + centerOffset, top, left + width + centerOffset, top + 5);
			graphics.drawLine(left + centerOffset, top + height, left + 5 + centerOffset, top + height);
			graphics.drawLine(left + centerOffset, top + height - 5, left + centerOffset, top + height);
			graphics.drawLine(left + width - 5 + centerOffset, top + height, left + width + centerOffset, top + height);
			graphics.drawLine(left + width + centerOffset, top + height - 5, left + width + centerOffset, top + height);
			return;
		case 5:
		case 6:
			HG.drawSprite(graphics, HG.gameValues[1954] + (screenWidth - HG.gameValues[1954] - HG.gameValues[1904] - HG.gameValues[1974] >> 1) + 16, 27, 184, 16396);
		}
	}

	private final void snapToGrid()
	{
		int pos;
		if ((pos = scrollX + centerX) % 36 > 18)
		{
			pos += 36;
		}
		centerX = pos / 36 * 36 - scrollX;
		int posY;
		if ((posY = scrollY + screenHeight - 120 - centerY) % 36 > 18)
		{
			posY += 36;
		}
		centerY = scrollY + screenHeight - 120 - posY / 36 * 36;
		bonusTime = 0;
		dragDeltaX = 0;
		pageScrollFriction = 0;
		pageScrollTarget = 0;
	}

	public final void drawFooter( Graphics graphics )
	{
		int footerY = screenHeight - HG.gameValues[ 1625 ] - footerHeight - 15 - 6;
		graphics.setColor( colors[ 26 ] );
		graphics.fillRect( 0, footerY + HG.gameValues[ 1625 ], screenWidth, footerHeight - HG.gameValues[ 1625 ] );
		drawTiledRegion( graphics, 162, 0, footerY, screenWidth, footerY + HG.gameValues[ 1625 ] );
		drawTiledRegion( graphics, 163, 0, screenHeight - HG.gameValues[ 1625 ] - HG.gameValues[ 1635 ], screenWidth, screenHeight - HG.gameValues[ 1625 ] );
		drawTiledRegion( graphics, 162, 0, screenHeight - HG.gameValues[ 1625 ], screenWidth, screenHeight );
		if ( cursorFlags != -1 )
		{
			HG.drawSprite( graphics, HG.gameValues[ 1604 ] + 0, screenHeight, 160, cursorFlags );
		}
		if ( cursorTarget != -1 )
		{
			HG.drawSprite( graphics, screenWidth - HG.gameValues[ 1604 ] * 2 - 0, screenHeight, 160, cursorTarget );
		}
		drawLayoutText( graphics, footerItems, screenWidth / 2, screenHeight - HG.gameValues[ 1625 ] - footerHeight + 6 - 12, 17 );
	}

	// Draws a non-negative number as digit sprites, right to left, and returns its width.
	// With a null graphics it only measures.
	private final int drawNumber( Graphics graphics, int x, int y, int value )
	{
		if ( value < 0 )
		{
			return 0;
		}
		int digits = 0;
		int rest = value;
		do
		{
			digits++;
		} while ( ( rest /= 10 ) > 0 );
		int step = HG.gameValues[ 1924 ] + 1;
		if ( graphics != null )
		{
			int digitX = x + digits * step;
			do
			{
				HG.drawSprite( graphics, digitX, y, 192, value % 10 );
				value /= 10;
				digitX -= step;
			} while ( value > 0 );
		}
		return digits * step;
	}

	private final void drawScore(Graphics graphics)
	{
		if (!drawBackground)
		{
			return;
		}
		if (levelMode != 7)
		{
			HG.drawSprite(graphics, screenWidth, 0, 190, 0);
			drawNumber(graphics, screenWidth - 48 - drawNumber(null, 0, 0, lastPage), 4, lastPage);
			return;
		}
		HG.drawSprite(graphics, screenWidth / 2 + HG.gameValues[1904] / 2, screenHeight / 2 + 9, 191, buttonIcon1);
		drawNumber(graphics, screenWidth / 2 + HG.gameValues[1904] / 2 - HG.gameValues[1914] - drawNumber(null, 0, 0, lastPage), screenHeight / 2 + 9, lastPage);
	}

    /**
     * Starts the loader for state n: the loading bar shows until prepareResources(n) is done. A
     * fresh start of a level above unlockedLevel is refused, whatever path asks for it.
     */
    public final void changeState(int n) {
        if (n == 101 && pendingLevel == -1 && checkpoint > unlockedLevel) {
            return;
        }
        loader = new LoaderThread(this, n);
        loader.start();
    }

    /**
     * Enters state n and does its entry work. The loader calls it from its own thread, so state
     * takes its new value last: until then paint and update2 see the state before.
     */
    public final void setState(int n) {
        switch (n) {
            case 1:
                // The first load is done; the title page (3) follows. Its art is missing, so the
                // page is a blank placeholder image.
                pageImage = Image.createImage(screenWidth * 3 / 4, screenHeight / 4);
                break;
            case 3:
                lastPageLoadTime = animTick;
                break;
            case 2:
            case 5:
                HG.showMainMenu();
                break;
            case 101:
                // The lanes the file leaves open are laid before the level starts, as loadGame
                // does after it places the saved pieces.
                while (!fillUnits()) {
                }
                startLevel();
                // The saved build, if any, is now taken; the next start is a fresh one unless
                // its caller names a record again (state 123's first level).
                pendingLevel = -1;
                break;
            case 102:
                while (!fillUnits()) {
                }
                showLevelComplete();
                // On the first play the intro explains the bottom bar first: page 0 is text
                // 266, update's case 150 turns the pages 267-272 and ends in state 102.
                if (!finished) {
                    n = 150;
                    introPage = 0;
                    layoutPage(266);
                    setMode(4);
                }
                break;
            case 120:
            case 121:
            case 122:
            case 123:
                // The closing sequence: one page each, confirm steps on (update), 123 ends it.
                layoutPage(2070 + n - 120);
                setMode(4);
                break;
            default:
                break;
        }
        focusIndex = animTick;
        loadingDone = false;
        state = n;
    }

    /**
     * The per-frame game step (run() calls it after update() unless paused or after game over).
     * It runs only while a level is on screen; update() already calls handleInput in the states
     * that take input.
     */
    public final void update2() {
        updateStart();
        switch (state) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 110:
            case 120:
            case 121:
            case 122:
            case 123:
            case 150:
                break;
            default:
                return;
        }
        updateScroll();
        updateTimer();
        updateShake();
        updateEffects();
        updateGame();
        updateScene();
        releaseAnimations();
        // The level clock and the level's script run only while the level is played.
        if (state == 101) {
            idleTick();
            resetFlags();
        }
        Unit.advanceAll();
        Note.updateAll();
        GridNode.update();
        updateRun();
    }

    /**
     * The start states' part of the frame step: the end of the first load (1) moves on to the
     * title page (3), and that to the menu (2) after three seconds, or at once when fire has set
     * lastPageLoadTime to Integer.MIN_VALUE.
     */
    public final void updateStart() {
        if (state == 1) {
            setState(3);
        } else if (state == 3 && lastPageLoadTime + 3000 < animTick) {
            // On the first play the intro comes first: state 102 over the first level enters it.
            if (finished) {
                setState(2);
            } else {
                inMenu = false;
                changeState(102);
            }
        }
    }

    public final void updateFrame() {
        frameCounter++;
        animTick += (int) elapsedMs;
    }

    /** One-time start: allocates what the level code fills, then reads the header and the progress. */
    public final void loadData() {
        historyList = new Vector();
        animatedSprites = new Vector();
        animatedOverlays = new Vector();
        effectFrames = new short[32][];
        effectX = new short[32];
        effectY = new short[32];
        effectType = new byte[32];
        effectDx = new byte[32];
        effectDy = new byte[32];
        effectLife = new short[32];
        animSlots = new byte[8];
        animFrames = new short[8][];
        animX = new short[8];
        animColumn = new byte[8];
        for (int i = 0; i < animSlots.length; i++) {
            animSlots[i] = -1;
        }
        loadHeader();
        loadProgress();
    }

    /**
     * A rotation in any state but the level's own (sizeChanged keeps 101-103 in place): what was
     * sized at state entry takes the new size. The menu screens, GameMenu, the loading bar and
     * the pause page lay out as they paint, and sizeChanged reopens a shown screen.
     */
    public final void onResize(int width, int height) {
        // The title page's placeholder, sized at the end of the first load.
        if (pageImage != null) {
            pageImage = Image.createImage(width * 3 / 4, height / 4);
        }
        if (state < 101) {
            return;
        }
        // The result, closing and intro states show the level under their page. The old height
        // is the new width: the panel, the bar and the cursor keep their distance from the bottom
        // edge, and the scroll stays in the range the panel and the width leave.
        panelTop += height - width;
        barY += height - width;
        centerY += height - width;
        updateScrollRange();
        if (state == 110 && alreadyChosen) {
            layoutResult();
        }
        // The page keeps its text and takes its height as layoutPage clamps it.
        if (footerItems != null) {
            int[] pInfo = (int[]) footerItems[0];
            footerHeight = Math.min(height / 2 - fonts[8].getHeight() - HG.constants[1625],
                    Math.max((levelMode != 7 ? 120 : 60) - HG.constants[1625], pInfo[9]));
            pInfo[3] = footerHeight;
        }
    }

    /** Where the finger went down and was last seen, the screen entry it went down on, and whether it has moved. */
    private int pressX, lastPointerX, lastPointerY, pressedEntry = -3;
    private boolean pointerMoved;

    /** The states whose level takes touches: those in which update runs handleInput, and 103. */
    private final boolean touchesLevel() {
        return state >= 101 && state <= 103 || state == 110 || state >= 120 && state <= 123 || state == 150;
    }

    public final void pointerPressed(int x, int y) {
        pressX = lastPointerX = x;
        dragStartY = lastPointerY = y;
        pointerMoved = false;
        // Non-zero while a finger is down.
        dragOffset = 1;
        if (paused) {
            return;
        }
        if (HG.screenActive) {
            if ((pressedEntry = HG.entryAt(x, y)) >= 0) {
                HG.selectedItem = pressedEntry;
            }
        } else if (touchesLevel()) {
            // A new gesture may move or rotate the held piece again.
            fadeIn = false;
            handleTouch(x, y, false);
        }
    }

    public final void pointerDragged(int x, int y) {
        dragOffset = 1;
        if (Math.abs(x - pressX) > 8 || Math.abs(y - dragStartY) > 8) {
            pointerMoved = true;
        }
        if (paused) {
            return;
        }
        if (HG.screenActive) {
            // A paged item turns its pages; elsewhere a drag scrolls the screen's items.
            if (pressedEntry >= 0 && HG.screenItems[HG.currentScreen][pressedEntry * 4 + 2] == HG.ITEM_PAGES) {
                handleScroll(lastPointerX, lastPointerY, x, y, pressedEntry);
            } else if (pointerMoved) {
                HG.scrollY = clamp(HG.scrollY + y - lastPointerY, HG.minScrollY, 0);
            }
        } else if (touchesLevel()) {
            handleDrag(x, y, lastPointerX, lastPointerY);
        }
        lastPointerX = x;
        lastPointerY = y;
    }

    public final void pointerReleased(int x, int y) {
        dragOffset = 0;
        if (paused) {
            // As key 19 does.
            onResume();
            return;
        }
        if (HG.screenActive) {
            // A page dragged less than a page goes back to its place.
            HG.scrollX = 0;
            // A tap chooses the item under it; the soft-key areas act as the soft keys.
            if (!pointerMoved && pressedEntry != -3 && HG.entryAt(x, y) == pressedEntry) {
                if (pressedEntry >= 0) {
                    HG.confirmScreen();
                } else {
                    keyPressed(pressedEntry == -1 ? -6 : -7);
                    keyReleased(pressedEntry == -1 ? -6 : -7);
                }
            }
        } else if (state == 3) {
            // As fire does.
            lastPageLoadTime = Integer.MIN_VALUE;
        } else if (touchesLevel()) {
            // A release after a drag only ends the drag; a tap also acts as fire.
            if (!pointerMoved) {
                handleTouch(x, y, true);
            }
            endDrag();
        }
    }

    /**
     * The tile tables: rows of {tile value, animation id}. readRules picks them by backgroundStyle
     * (0: buttonSlots for the overlay, buttonCosts for the objects; 1: buttonTargets for the
     * overlay; 2: blockTable for the overlay, buttonKinds for the objects), and readGrids turns
     * each matching cell into an animation. The tile values are those of tools/make_data.py: 2 an
     * animated bank top, 0 the water. drawObjectLayer and drawOverlayLayer draw the frames from
     * the layer's sheet plus buttonGroup.
     */
    static {
        buttonSlots = new int[][] {{2, 92}};
        buttonCosts = new int[][] {{0, 93}};
        buttonTargets = new int[][] {{2, 94}};
        blockTable = new int[][] {{2, 95}};
        buttonKinds = new int[][] {{0, 96}};
    }
}
