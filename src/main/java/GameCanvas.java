import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance = null;
	public static GameMenu sceneHandler = null;

	public static boolean paused = false,
			gameOver = false,
			inMenu = true;

	public static Thread gameThread = null;
	public static int[] colors;
	public static Font[] fonts;
	public static int lastPageLoadTime = Integer.MIN_VALUE,
			counter = 0,
			state = -1,
			entryCount = 0;
	public static boolean active2 = false;
	public static int[][] collisionGrid = null,

	/** entradas ativas */
	activeEntries = null;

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
	public static short[] cellTypes = new short[10];
	/* linhas de texto de cada caixa */
	public static Vector[] itemLists = new Vector[10];

	private int commandTimer;
	private int commandId;

	public static int backgroundStyle;
	public static int backgroundVariant;
	public static int[][] blockTable;
	public static int[][] collisionMap;

	public int bonus2 = 0;

	public int introPage = 0;

	public boolean finished = false;

	public short[] gridCells = new short[64];

	public int mode = 0;

	public int timer = 0;

	public short cursorX = 0;

	public boolean autoScroll = false;

	public short bonus = 0;

	public boolean active = true;
	public boolean firstEntry = true;

	public int returnScreen = -1;
	public static int menuScreen;

	public int lastScore = 0;
	public int lastTime = 0;
	public int levelIndex = 0;
	public int nextLevelIndex = 0;
	public static boolean playingLevel;
	public int score = 0;
	public byte[] levelRatings = new byte[30];
	public int gameCompleted = 0;
	public static int unlockedLevel;
	public int timeThreshold = 0;
	public int scoreThreshold = 0;
	public static int levelCursor;

	/** Número de vezes que o jogador pressionou a tecla na tela atual. */
	public short clickCount = 0;

	/* Rolagem horizontal das páginas ao arrastar */
	public final boolean handleScroll(int fromX, int fromY, int toX, int toY, int itemIndex) {
		// Only items of type 0x35 react to a drag, and the method returns false in every case.
		// Dragging right (dragX > 0) lowers scrollX, and dragging left raises it.
		int itemType = HG.screenItems[HG.currentScreen][itemIndex * 4 + 2];
		int dragX = toX - fromX;
		switch (itemType) {
			case 0x35: // '5'
				HG.scrollX -= dragX;
				// Undoes the drag when it would move past the first or the last page, so those
				// pages do not scroll beyond their edge.
				if (HG.pageIndex == 0 && dragX < 0 || HG.pageIndex == HG.getLastPage() && dragX > 0)
					HG.scrollX += dragX;
				if (HG.scrollX >= HG.layoutValues[1694] + 2) {
					// Goes back a page while scrollX is still past the threshold. The loop ends
					// only when previousPage lowers scrollX or pageIndex reaches 0.
					for (; HG.scrollX >= HG.layoutValues[1694] + 2 && HG.pageIndex > 0; HG.previousPage());
					break;
				}
				if (HG.scrollX <= -(HG.layoutValues[1694] + 2)) {
					// Same as above in the other direction, bounded by the last page.
					for (; HG.scrollX <= -(HG.layoutValues[1694] + 2) && HG.pageIndex < HG.getLastPage(); HG.nextPage());
				}
				break;
			default:
				break;
		}
		return false;
	}

	public static final void allocEntries(int numEntries) {
		// Reallocates only when the size changes, but the entries are cleared either way.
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
			// A whole word of -1 makes the low half negative, which findEntry treats as an unused
			// slot.
			for (int i = collisionGrid.length; --i >= 0;) {
				collisionGrid[i][2] = -1;
			}
		}
		entryCount = 0;


		// findEntry needs activeEntries to be set, so allocEntries or clearEntries must run first.
		activeEntries = collisionGrid;
	}

	public static final boolean addEntry(int x, int y, int width, int height,
			int scrollType, int entryFlags) {
		// Returns false instead of growing the array once all slots are used.
		if (collisionGrid == null || collisionGrid.length <= entryCount) {
			return false;
		}

		// Packs two values into each int, high half first, after cutting them to signed shorts.
		// For example x=10, y=20 gives 0x0014000A. The & 0xffff keeps a negative x from filling
		// the high half with ones.
		collisionGrid[entryCount][0] = (short) y << 16 & ~0xffff | (short) x & 0xffff;
		collisionGrid[entryCount][1] = (short) height << 16 & ~0xffff | (short) width & 0xffff;
		// A negative scrollType marks the entry as inactive, because findEntry skips any entry
		// whose low half is below zero.
		collisionGrid[entryCount][2] = (short) entryFlags << 16 & ~0xffff | (short) scrollType & 0xffff;

		entryCount++;

		return true;
	}

	public static final int findEntry(int x, int y) {
		// Scans the whole array from the end, so the entry added last wins where entries overlap.
		// Unused slots are skipped only because clearEntries marked them.
		int entryIndex = activeEntries.length;

		while (--entryIndex >= 0) {
			// VERIFICAR se a entrada está ativa
			if ((short) (activeEntries[entryIndex][2] & 0xffff) < 0) {
				continue;
			}

			short startX = (short) (activeEntries[entryIndex][0] & 0x0000ffff);
			int startY = (short) ((activeEntries[entryIndex][0] & 0xffff0000) >> 16);
			short width = (short) (activeEntries[entryIndex][1] & 0x0000ffff);
			short height = (short) ((activeEntries[entryIndex][1] & 0xffff0000) >> 16);

			short scrollState = (short) (activeEntries[entryIndex][2] & 0x0000ffff);

			// VERIFIQUE SE A ENTRADA FOI ROLADA
			if (scrollState == 0) {
				// Entries with scrollType 0 move with the screen. getScrollOffset returns
				// -scrollY, so this line adds scrollY.
				startY -= getScrollOffset();
			}

			// Both edges count as inside. An entry at x 0 with width 10 matches x 0 through 10.
			if (!(x < startX || x > startX + width || y < startY || y > startY + height)) {
				return entryIndex;
			}

		}

		return -1;
	}

	public static final int getScrollOffset() {
		return HG.screenActive
				? HG.scrollY * -1
						: 0;
	}

	public final void keyPressed(int keyCode) {
		// Limpe todos antes de registrar a nova tecla
		resetKeys();

		int newKey = -1;

		// Verifique o teclado
		switch (keyCode) {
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

		if (newKey >= 0) {
			// buffer values are 2 for pressed this frame, 3 for held and 1 for released. A
			// keyFlags value of 1 means a release is still to be applied.
			buffer[newKey] = 2;
			keyFlags[newKey] = 0;
		}
	}

	public final void keyRepeated(int keyCode) {
	}

	public final void keyReleased(int keyCode) {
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

	public static final void resetKeys() {
		for (int i = 0; i < 20; i++)
			keyFlags[i] = 1;
	}

	public static final void updateKeys() {
		// Itera através do menuTable (mapeamento físico para lógico)
		for (int i = 0; i < menuTableLength; i++) {
			byte[] mapping = menuTable[i];

			int keyLength = mapping.length;
			boolean isPressed = false;
			boolean isHeld = false;

			// Index 0 of each mapping is not a key; isKeyPressed uses it as a repeat marker.
			for (int j = 1; j < keyLength; j++) {
				// Verifique a tecla atual
				byte key = mapping[j];

				if (buffer[key] == 2)
					isPressed = true;
				else if (buffer[key] == 3)
					isHeld = true;
			}

			// A fresh press outranks a held key when several keys share one logical slot.
			if (isPressed) {
				dataBuffer[i] = 1;
			} else if (isHeld) {
				dataBuffer[i] = 2;
			} else
				dataBuffer[i] = 0;
		}

		// Ageing runs after the mapping. A key pressed and released between two frames is still
		// seen once as pressed, then drops to released.
		for (int i = 0; i < 20; i++) {
			// tecla recém-pressionada passa a ser mantida
			if (buffer[i] == 2)
				buffer[i] = 3;

			// Certifique-se de desmarcar solto
			if (keyFlags[i] == 1 || keyFlags[i] == 4) {
				buffer[i] = 1;
				keyFlags[i] = 0;
			}
		}
	}

	public static final boolean isKeyPressed(int keyCode) {
		boolean result = false;
		// Negative codes are never pressed. A held key counts only when its mapping's marker is
		// 15, which gives auto-repeat.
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
		int length = dataBuffer.length;

		for (int i = 0; i < length; i++) {
			dataBuffer[i] = 0;
		}
	}

	public final void update() {
		updateFrame();
		if (paused) {
			if (isKeyPressed(19)) {
				resumeGame();
			}
		} else if (HG.screenActive) {
			if (isKeyPressed(19)) {
				paused = true;
				suspendGame();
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
			if (HG.currentScreen == 13) {
				if (isKeyPressed(14)) {
					HG.previousPage();
				}
				if (isKeyPressed(15)) {
					HG.nextPage();
				}
			}
			// Reads the raw physical buffer, so only fresh presses of key 16 count. The tenth
			// press opens screen 15; later presses do not reopen it, because the test is == 10.
			if (HG.currentScreen == 8 && buffer[16] == 2 && ++clickCount == 10) {
				HG.openScreen(15);
			}
		} else {
			if (state == 6 && sceneHandler != null) {
				sceneHandler.update();
			}
			if (state != -2) {
				if (state != 3) {
					if (isKeyPressed(19)) {
						paused = true;
						suspendGame();
					}
					switch (mode) {
						case 6:
							break;
						case 7:
							if (state != 110 && isKeyPressed(11)) {
								gameOver = true;
								inMenu = false;
								suspendGame();
								clearPageStates();
								resetKeys();
							}
							break;
						default:
							if (isKeyPressed(11)) {
								gameOver = true;
								inMenu = false;
								suspendGame();
								clearPageStates();
								resetKeys();
							}
							break;
					}
				}
				switch (state) {
					case 3:
						if (isKeyPressed(4)) {
							lastPageLoadTime = Integer.MIN_VALUE;
						}
						break;
					case 101:
					case 102:
						updateScreen();
						break;
					case 103:
						if (!isKeyPressed(10) && !isKeyPressed(11) && !isKeyPressed(4)) {
							break;
						}
						commandId = 0;
						commandTimer = 1;
						break;
					case 110:
						updateScreen();
						if (!isKeyPressed(10) && !isKeyPressed(4)) {
							break;
						}
						if (playingLevel) {
							// só aceita o resultado quando ele se repete em duas confirmações
							if (lastScore == score && lastTime == getTimer(0)) {
								// valores >= 3 marcam níveis ainda não concluídos
								boolean lastUnplayed = false;
								// lastUnplayed stays true only when this level was the last one
								// still rated 3 or more.
								if (levelRatings[levelIndex] >= 3) {
									lastUnplayed = true;
									for (int j = 0; j < levelRatings.length; j++) {
										if (levelRatings[j] >= 3 && j != levelIndex) {
											lastUnplayed = false;
										}
									}
								}
								// The rating starts at 2 and loses one point each for score <=
								// scoreThreshold and for timer <= timeThreshold, giving 0 to 2.
								// The stored rating is only ever lowered.
								int rating = 2;
								if (score <= scoreThreshold) {
									rating--;
								}
								if (getTimer(0) <= timeThreshold) {
									rating--;
								}
								if (levelRatings[levelIndex] > rating) {
									levelRatings[levelIndex] = (byte) rating;
								}
								nextLevelIndex = levelIndex + 1;
								int unplayed = 0;
								// The clamp keeps the loop inside the 30 ratings. The level just
								// rated is counted after its update.
								unlockedLevel = clamp(unlockedLevel, 0, 29);
								for (int j = 0; j <= unlockedLevel; j++) {
									if (levelRatings[j] >= 3) {
										unplayed++;
									}
								}
								// With no open level left this unlocks one level, and the next
								// test then unlocks a second, so one win opens at most two levels.
								if (unplayed == 0 && unlockedLevel < 29) {
									unplayed++;
									unlockedLevel++;
								}
								if (unplayed == 1 && unlockedLevel < 29) {
									unlockedLevel++;
								}
								storeLevel(levelIndex);
								saveSettings();
								if (gameCompleted != 0) {
									inMenu = false;
									HG.screenStack.removeAllElements();
									if (lastUnplayed) {
										HG.loadScreen(29);
									} else {
										HG.loadScreen(32);
									}
									HG.screenActive = true;
									break;
								}
								if (levelIndex < 30) {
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
							lastScore = score;
							lastTime = getTimer(0);
							break;
						}
						returnScreen = menuScreen;
						changeState(101);
						break;
					case 120:
					case 121:
					case 122:
						updateScreen();
						if (!isKeyPressed(10) && !isKeyPressed(4)) {
							break;
						}
						// States 120 to 122 each advance to the next state on confirm.
						setState(state + 1);
						break;
					case 123:
						updateScreen();
						if (!isKeyPressed(10) && !isKeyPressed(4)) {
							break;
						}
						if (HG.returnToMenu) {
							HG.screenStack.removeAllElements();
							HG.screenActive = false;
							inMenu = true;
							changeState(5);
							break;
						}
						levelIndex = 0;
						nextLevelIndex = 0;
						levelCursor = 0;
						menuScreen = 2;
						changeState(101);
						break;
					case 150:
						updateScreen();
						if (!isKeyPressed(10) && !isKeyPressed(4)) {
							break;
						}
						introPage++;
						// Pages 1 to 6 show texts 267 to 272. The seventh confirm ends the intro.
						if (introPage >= 7) {
							finished = true;
							saveSettings();
							state = 102;
							setMode(8);
							break;
						}
						showText(266 + introPage, 203, introPage - 1);
						setMode(4);
						break;
					default:
						break;
				}
			}
		}
		// Runs last, so presses gathered since the previous frame are read above before they age.
		updateKeys();
	}

	/**
	 * tileFlags holds 9 shorts per box for 10 boxes, so box must be 0 to 9. Anchor 20 is TOP|LEFT.
	 */
	public static final void drawText(String text, int x, int y, int clipX, int clipY, int box, int color, int outlineColor, Graphics graphics) {
		short flags = tileFlags[box * 9 + 2];
		int clipWidth = tileFlags[box * 9 + 0];
		int clipHeight = tileFlags[box * 9 + 1];
		int savedClipX = 0;
		int savedClipY = 0;
		int savedClipWidth = 0;
		int savedClipHeight = 0;
		boolean customClip = (flags & 0x100) == 256;
		boolean outline = (flags & 0x80) == 128;
		// Shadow swaps the back colour for colors[15], and this also applies to the outline.
		boolean shadow = (flags & 0x200) == 512;
		boolean clipToGraphics = (flags & 0x400) == 1024;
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
				// Only this branch restores the clip afterwards. With 0x100 alone the narrowed
				// clip stays on graphics after return.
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
		// An empty clip after intersection draws nothing.
		if (clipWidth > 0 && clipHeight > 0) {
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			int textColor = color;
			int backColor = outlineColor;
			if (shadow) {
				backColor = colors[15];
			}
			if (outline) {
				graphics.setColor(backColor);
				// The eight neighbours are drawn in the back colour first, so the text drawn last
				// sits on top.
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
		itemLists[box] = null;
		tileFlags[box * 9 + 0] = (short) width;
		tileFlags[box * 9 + 1] = (short) height;
		tileFlags[box * 9 + 2] = (short) flags;
		tileFlags[box * 9 + 3] = (short) font;
		// With null text the box is still made visible, but paintText reads line 0 and needs at
		// least one line.
		if (text != null) {
			// flag 0x20: quebra o texto em várias linhas
			if ((flags & 0x20) == 32) {
				itemLists[box] = HG.wrapText(text, fonts[font], width, null);
			} else {
				itemLists[box] = new Vector<>(1);
				itemLists[box].addElement(text);
			}
			// A height of -1 means lines times font height. For example 3 lines at 12 px give 36.
			if (height == -1) {
				int textHeight = itemLists[box].size() * HG.getFontHeight(font);
				tileFlags[box * 9 + 1] = (short) textHeight;
			}
		}
		setTextVisible(box, 1);
	}

	public static final void setTextScroll(int box, int speedX, int speedY) {
		scrollData[box * 5 + 0] = (short) speedX;
		scrollData[box * 5 + 1] = (short) speedY;
		scrollData[box * 5 + 2] = 0;
	}

	public static final void setTextScrollDelay(int box, int delay) {
		scrollData[box * 5 + 3] = (short) delay;
		// Sets both the delay and its countdown. The offset advances only once the countdown
		// reaches 0.
		scrollData[box * 5 + 4] = (short) delay;
	}

	public static final void paintText(int box, int x, int y, int color, int outlineColor, Graphics graphics) {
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
			if ((flags & 8) == 8) {
				// Centres one line height vertically: (height - lineHeight) / 2.
				lineY += (height - lineHeight) / 2;
			}
			int textHeight = lines.size() * lineHeight;
			int firstWidth = HG.getStringWidth((String) lines.elementAt(0), font);
			boolean alignLeft = (flags & 1) == 1;
			boolean alignRight = (flags & 2) == 2;
			boolean alignCenter = (flags & 4) == 4;
			boolean scrolling = (flags & 0x10) == 16;
			boolean bounce = (flags & 0x40) == 64;
			int drawX = 0;
			boolean horizontal = scrollData[box * 5 + 0] != 0;
			short speedX = scrollData[box * 5 + 0];
			short speedY = scrollData[box * 5 + 1];
			boolean overflow = false;
			int wrapOffset = -1;
			if (!bounce) {
				if (scrolling) {
					// Horizontal looping uses a 20 px gap. For firstWidth 150 and width 100, a
					// second copy appears at +170 once the offset reaches 70.
					int maxOffset = firstWidth - width + 20;
					int offset;
					if ((offset = scrollData[box * 5 + 2]) < 0) {
						offset = -offset;
					}
					if (firstWidth > width) {
						overflow = true;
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
						if (textHeight <= offset) {
							// Once the text has scrolled its full height out, it restarts at the
							// box height, below the top.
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
				// A nonzero speedX scrolls sideways; otherwise the offset shifts the lines
				// vertically.
				if (horizontal) {
					if ((speedX = scrollData[box * 5 + 0]) != 0) {
						drawX -= scrollData[box * 5 + 2];
						// Resets the offset when the trailing copy reaches x, which closes the
						// loop.
						if (lineWidth > width && drawX + wrapOffset <= x && wrapOffset != -1) {
							scrollData[box * 5 + 2] = 0;
						}
					}
				} else {
					drawY += scrollData[box * 5 + 2];
				}
				drawText((String) lines.elementAt(line), drawX, drawY + line * lineHeight, x, y, box, color, outlineColor, graphics);
				if (wrapOffset > 0) {
					drawText((String) lines.elementAt(line), drawX + wrapOffset, drawY + line * lineHeight, x, y, box, color, outlineColor, graphics);
				}
			}
			if (overflow) {
				HG.getStringWidth((String) lines.elementAt(0), font);
				lines.size();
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
		// Returns params, items and values in that order. params holds type, height, x and y in
		// slots 0 to 3, and the other slots stay 0.
		Object[] data = new Object[3];
		int[] params = new int[10];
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

}
