import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable
{
	public static int frameCount = 0;

	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int[] colors;
	public static Font[] fonts;
	public static int stateTimer = 0;
	public static int state = -1;
	private static int counter = 0;
	public static byte[] dataBuffer = new byte[ MainCanvas.menuTableLength ];
	public static byte[] keyFlags = new byte[ 20 ];
	public static short[] tileFlags = new short[ 90 ];
	public static short[] cellTypes = new short[ 10 ];

	public static int mode;
	public static int scrollX;
	public static int scrollY;
	public static int levelIndex;
	public static int fieldTimer;
	public static int fieldHeight;
	public static int fieldWidth;
	private Vector commandQueue;
	private boolean blinkState = false;
	public static int cellRows;

	public static int centerOffset;
	public int bonus2 = 0;
	public short[] hpValues = new short[ 64 ];
	public short[] costValues = new short[ 64 ];
	public byte[] itemFlags = new byte[ 64 ];
	public short[] gridCells = new short[ 64 ];
	public int itemCount = 0;
	public int selectedSlot = 0;
	public int pageScroll = 0;
	public int page = 0;
	public int cameraOffset = 0;
	public int centerX = 180;
	public int centerY = 180;
	public int lastSelected = -1;
	public int cardIndex = 0;
	public short cursorX = 0;
	public short cursorY = 0;
	public int pageScrollTarget = 0;
	public int pageScrollFriction = 0;
	public int dragDeltaX = 0;
	public int bonusTime = 0;
	public boolean autoScroll = false;
	public boolean movingY = false;
	public short buttonIcon1 = 0;
	public boolean canScroll = true;
	public boolean drawBackground = true;
	public boolean active = true;
	public boolean canSave = true;
	public boolean atTarget = false;
	public Object[] footerItems;
	public int footerHeight;
	public short cursorFlags = -1;
	public short cursorTarget = -1;
	public static int panelTop;
	public static int barY;
	public String hintText = null;
	public int errorCode = 0;
	public int errorCount = 0;
	public int carouselOffset = 0;
	public int conditionState = 0;
	public int lastPage = 0;
	public static long bestTime;
	public static int animTick;
	public static int frameCounter;

	public static int difficulty;

	// Snaps the cursor to the 36-pixel grid, or keeps it sliding while it is being dragged.
	private final void updateCameraPosition()
	{
		if (!autoScroll)
		{
			// A drag of 1 to 5 pixels counts as a single step rather than a slide.
			if (dragDeltaX <= 5 && dragDeltaX > 0)
			{
				// Moves one cell right of the current cell. With scrollX 10 and centerX 100: 110 /
				// 36 * 36 = 108, minus 10 plus 36 gives 134, which is map x 144.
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
				// Rounds the map x to the nearest 36-pixel cell: a map x of 130 leaves 22, above
				// 18, so it snaps to 144.
				if ((pos = scrollX + centerX) % 36 > 18)
				{
					pos += 36;
				}
				int snap = pos / 36 * 36 - scrollX;
				if (centerX != snap)
				{
					// With no speed the cursor jumps to the grid point; otherwise it slides by the
					// speed per call and is stopped at the limit.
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
							// Moving away from the grid point, the slide may go one more cell, so
							// a flick lands on the next cell in its direction.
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
					// Reaching the grid point ends the slide.
					pageScrollTarget = 0;
				}
			}
		}
		else
		{
			// While dragging, only moves beyond 5 pixels set a speed of 6 per call; smaller moves
			// keep the earlier speed.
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
			// Rows are counted upward from the line screenHeight - 120, so they line up with that
			// line rather than with the top of the screen.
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
		if (page == 3)
		{
			if (lastSelected == -2)
			{
				// Map position is centerX + scrollX across and centerY - scrollY vertically, the
				// same signs clampScroll keeps constant.
				atTarget = GameMap.isPassable(centerX + scrollX, centerY - scrollY);
				return;
			}
			if (lastSelected != -3)
			{
				atTarget = ObjectTypes.canPlace(lastSelected, centerX + scrollX, centerY - scrollY - (panelTop - cellRows * 36));
				return;
			}
			// Selection -3 needs no placement check.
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
				// The step is half the cursor's depth into the 75-pixel margin, passed through
				// clampSymmetric with 6.
				int step = clampSymmetric(half = (75 - centerX) / 2, 6);
				// Scroll and cursor move by the same step, so scrollX + centerX, the map column
				// under the cursor, does not change.
				scrollX -= step;
				centerX += step;
			}
			if (scrollX < fieldTimer)
			{
				int offset = 0;
				if (page == 3)
				{
					// In placement the selected item's sprite width is added, so its right edge,
					// not the cursor, triggers the scroll.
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
			if (scrollY < fieldWidth)
			{
				int offset = 0;
				if (page == 3)
				{
					offset = 0 - HG.gameValues[hpValues[selectedSlot] * 10 + 5];
				}
				if (centerY + offset < 75)
				{
					int half;
					int step = clampSymmetric(half = (75 - (centerY + offset)) / 2, 6);
					// Both grow together, so centerY - scrollY, the map row under the cursor, does
					// not change.
					scrollY += step;
					centerY += step;
				}
			}
			if (scrollY > fieldHeight && centerY > screenHeight - 120 - 75)
			{
				int half;
				int step = clampSymmetric(half = (screenHeight - 120 - 75 - centerY) / 2, 6);
				scrollY += step;
				centerY += step;
			}
			scrollX = clamp(scrollX, levelIndex, fieldTimer);
			scrollY = clamp(scrollY, fieldHeight, fieldWidth);
		}
	}

	private final void updateNavigation()
	{
		if (page == 0 || page == 7)
		{
			return;
		}
		if (page == 8)
		{
			// Eases the bar up by a fifth of the gap plus one pixel per call; a 50-pixel gap
			// closes by 11. The extra pixel makes it reach the limit once the fifth rounds to
			// zero.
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
		if (page == 9 && barY < screenHeight)
		{
			int gap = screenHeight - barY;
			barY += gap * 2 / 10 + 1;
			if (barY > screenHeight)
			{
				barY = screenHeight;
			}
		}
		// A cursor pushed into the bottom panel switches to card selection; with no cards it is
		// held at panelTop.
		if (page != 1 && page != 8 && centerY > panelTop)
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
				// Turns the cursor's distance from screen centre into whole 112-pixel card steps,
				// pushed 48 pixels away from zero so a point anywhere on a neighbouring card
				// counts. With screenWidth 240 and centerX 10: offset 110, sum 158, steps 1,
				// selecting the previous slot; centerX 200 gives offset -80, sum -128, steps -1.
				int steps = (sum = (offset = screenWidth / 2 - centerX) + sign(offset) * 48) / 112;
				int newSlot;
				// itemCount is above zero here, so the clamp range 0..itemCount - 1 is never
				// empty.
				if ((newSlot = clamp(selectedSlot - steps, 0, itemCount - 1)) != selectedSlot)
				{
					// carouselOffset keeps carouselOffset + selectedSlot * 112 at zero, so drawMap
					// places the selected card at screenWidth / 2 - 48 + pageScroll. Shifting
					// pageScroll by steps * 112 leaves the new card where it already was, unless
					// the clamp shortened the step.
					pageScroll -= steps * 112;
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
		// A tap inside the top strip, using the same x origin that drawCursor uses for pages 5 and
		// 6 and the top two thirds of its height, opens mode 5.
		if (page == 2 && canSave &&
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
		setCameraOffset( -2 );
		setMode( 8 );
		Note.active = false;
	}

	// Scrolls the hint text for the selected card along the bottom of the screen.
	private final void drawHint(Graphics graphics)
	{
		if (hpValues.length == 0) {
			return;
		}
		// The hint waits more than 1000 animTick units after errorCount; until then errorCode is
		// reset to the right edge of the middle band.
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
						if (ObjectTypes.typeTable[cell][8] >= 0) {
							hintText = HG.getText(ObjectTypes.spareInts[ObjectTypes.typeTable[cell][8]]);
						} else {
							hintText = HG.getText(207);
						}
					}
					break;
			}
			Font font = fonts[3];
			int fontHeight = HG.getFontHeight(3);
			// errorCode is the text's left x, so scrolling 2 pixels per call stops once the text's
			// right end passes screenWidth / 4.
			if (errorCode > screenWidth / 4 - font.stringWidth(hintText)) {
				graphics.setColor(colors[5]);
				graphics.drawLine(screenWidth / 4 - 1 + 0, screenHeight - fontHeight - 3, screenWidth / 4 - 1 + 0, screenHeight);
				graphics.drawLine(screenWidth / 4 * 3 - 0, screenHeight - fontHeight - 3, screenWidth / 4 * 3 - 0, screenHeight);
				// Text is clipped to the middle half of the screen; the full clip is restored
				// before returning.
				graphics.setClip(screenWidth / 4 + 0, 0, screenWidth - 2 * (screenWidth / 4 + 0), screenHeight);
				graphics.setFont(font);
				// The shadow is drawn one pixel right and down, before the text.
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
		switch (page)
		{
		case 0:
			// Page 0 returns before drawing anything once panelTop reaches the margin left by
			// centring the grid; otherwise it falls through into the panel drawing.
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
			fillWithSprite(graphics, 162, 0, panelTop, screenWidth, panelTop + 1);
			fillWithSprite(graphics, 163, 0, screenHeight - HG.gameValues[1635] - (screenHeight - 120 - panelTop), screenWidth, screenHeight);
			drawPanelContent(graphics, 0, panelTop + 15);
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
		// The card row sits 103 pixels above the bottom of the 120-pixel band and follows panelTop
		// as the band moves.
		int cardY = screenHeight - 97 - 6 - (screenHeight - 120 - panelTop);
		switch (page)
		{
		case 1:
			if (itemCount > 0)
			{
				graphics.fillRect(screenWidth / 2 - 48 + pageScroll + carouselOffset + selectedSlot * 112 + 2, cardY + 2, 93, 93);
			}
		default:
			// Cards are 96 wide at a 112-pixel pitch; this loop draws rightward from the selection
			// until past the screen, the next one leftward until fully off it.
			for (int slot = selectedSlot; slot < itemCount; slot++)
			{
				int offset = slot - selectedSlot;
				int x;
				if ((x = screenWidth / 2 - 48 + pageScroll + offset * 112 + carouselOffset + selectedSlot * 112) > screenWidth) break;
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
				if ((x = screenWidth / 2 - 48 + pageScroll - distance * 112 + carouselOffset + selectedSlot * 112) < -97)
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
		if (page == 1)
		{
			if (selectedSlot > 0)
			{
				int x = screenWidth / 2 + pageScroll - 48 + carouselOffset + selectedSlot * 112;
				if (pageScroll < -10)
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
				int x = screenWidth / 2 + pageScroll + 48 + carouselOffset + selectedSlot * 112;
				if (pageScroll > 10)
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
		// With cursorX 16384 and conditionState 56, the left button blinks with blinkState.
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
		if (page == 3)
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
				short spriteX = ObjectTypes.typeTable[ lastSelected ][ 5 ];
				short spriteY = ObjectTypes.typeTable[ lastSelected ][ 6 ];
				if ( ObjectTypes.typeTable[ lastSelected ][ 3 ] != -32768 )
				{
					HG.drawSprite( graphics, centerX - spriteX + centerOffset, centerY - spriteY, ObjectTypes.typeTable[ lastSelected ][ 1 ], ObjectTypes.typeTable[ lastSelected ][ 3 ] );
				}
				else
				{
					HG.drawSprite(graphics, centerX - spriteX + centerOffset, centerY - spriteY, ObjectTypes.typeTable[lastSelected][1], 0);
				}
				if (atTarget)
				{
					// The footprint flashes 0xFFFFFF for 3 of every 20 frames.
					ObjectTypes.drawFootprint(graphics, lastSelected, centerX + centerOffset, centerY, frameCounter % 20 < 3 ? 16777215 : 9437184);
				}
				// Pick the footprint cell with the largest second value, ties going to the largest first value.
				int best = 0;
				int bestValue = Integer.MIN_VALUE;
				for (int k = 0; k < ObjectTypes.footprintOffsets[ lastSelected ].length; k += 2)
				{
					if (bestValue < ObjectTypes.footprintOffsets[ lastSelected ][ k + 1 ])
					{
						best = ObjectTypes.footprintOffsets[ lastSelected ][ k + 0 ];
						bestValue = ObjectTypes.footprintOffsets[ lastSelected ][ k + 1 ];
					}
					else if (bestValue == ObjectTypes.footprintOffsets[ lastSelected ][ k + 1 ])
					{
						best = Math.max(best, ObjectTypes.footprintOffsets[ lastSelected ][ k + 0 ]);
					}
				}
				// The marker sits best cells to the right of the cursor, on the cursor's row.
				offsetX = best * 36;
				offsetY = 0;
				break;
			}
		}
		switch (page)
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
			int extra = 0;
			int left;
			int top;
			int width;
			int height;
			switch (lastSelected)
			{
			case -3:
				left = centerX - HG.gameValues[1894] / 2 - 5;
				top = centerY - HG.gameValues[1895] / 2 - 5;
				width = HG.gameValues[1894] / 2 + (HG.gameValues[1844] - HG.gameOffsets[88]) + 10;
				height = HG.gameValues[1895] / 2 + HG.gameValues[1845] + 10;
				break;
			case -2:
				left = centerX - HG.gameValues[1884] / 2 - 5;
				top = centerY - HG.gameValues[1885] / 2 - 5;
				width = HG.gameValues[1884] / 2 + (HG.gameValues[1844] - HG.gameOffsets[88]) + 10;
				height = HG.gameValues[1885] / 2 + HG.gameValues[1845] + 10;
				break;
			default:
				left = centerX - ObjectTypes.typeTable[ lastSelected ][ 5 ] - 5;
				top = centerY - ObjectTypes.typeTable[ lastSelected ][ 6 ] - 5;
				width = Math.max( offsetX + HG.gameValues[ 1844 ] + HG.gameOffsets[ 88 ] + ObjectTypes.typeTable[ lastSelected ][ 5 ], HG.gameValues[ ObjectTypes.typeTable[ lastSelected ][ 1 ] * 10 + 4 ] ) + 10;
				height = ObjectTypes.typeTable[ lastSelected ][ 6 ] + HG.gameValues[ 1845 ] + HG.gameOffsets[ 89 ] + 10;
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

	/**
	 * Rounds the cursor to the nearest cell on both axes, as updateCameraPosition does, and clears
	 * every drag and speed value.
	 */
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
		fillWithSprite( graphics, 162, 0, footerY, screenWidth, footerY + HG.gameValues[ 1625 ] );
		fillWithSprite( graphics, 163, 0, screenHeight - HG.gameValues[ 1625 ] - HG.gameValues[ 1635 ], screenWidth, screenHeight - HG.gameValues[ 1625 ] );
		fillWithSprite( graphics, 162, 0, screenHeight - HG.gameValues[ 1625 ], screenWidth, screenHeight );
		if ( cursorFlags != -1 )
		{
			HG.drawSprite( graphics, HG.gameValues[ 1604 ] + 0, screenHeight, 160, cursorFlags );
		}
		if ( cursorTarget != -1 )
		{
			HG.drawSprite( graphics, screenWidth - HG.gameValues[ 1604 ] * 2 - 0, screenHeight, 160, cursorTarget );
		}
		drawFooterItems( graphics, footerItems, screenWidth / 2, screenHeight - HG.gameValues[ 1625 ] - footerHeight + 6 - 12, 17 );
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
		// The do-while counts zero as one digit.
		do
		{
			digits++;
		} while ( ( rest /= 10 ) > 0 );
		int step = HG.gameValues[ 1924 ] + 1;
		if ( graphics != null )
		{
			// Digits are drawn right to left from digits * step: for 305 with step 8, sprites go
			// at x + 24, x + 16 and x + 8.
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
		if (page != 7)
		{
			HG.drawSprite(graphics, screenWidth, 0, 190, 0);
			// Measures first, so the number's last digit ends 48 pixels from the right edge.
			drawNumber(graphics, screenWidth - 48 - drawNumber(null, 0, 0, lastPage), 4, lastPage);
			return;
		}
		HG.drawSprite(graphics, screenWidth / 2 + HG.gameValues[1904] / 2, screenHeight / 2 + 9, 191, buttonIcon1);
		drawNumber(graphics, screenWidth / 2 + HG.gameValues[1904] / 2 - HG.gameValues[1914] - drawNumber(null, 0, 0, lastPage), screenHeight / 2 + 9, lastPage);
	}

}
