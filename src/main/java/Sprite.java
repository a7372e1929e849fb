import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//-----------------------------------------------------------------------------
/**
 *	An object class to use for dynamic sprites (in game interactive objects).
*/
public final class Sprite
{
//-----------------------------------------------
	/** Information about each object type.
	 *
	 * Indices:
	 *		0:	attributes (low 3 bits = sprite kind; 4 = vanishes without debris)
	 *		1:	image
	 *		2:	shadow image: -1 = none
	 *		3:	image frame (-32768 = animated)
	 *		5:	center x within image
	 *		6:	center y within image
	 *		7:	render layer
	 *		8:	property index into tileProps (-1 = none)
	 *		9:	group
	 *		10:	number of objects of the group still allowed
	 */
	public static short	tileInfo[][];
	
	
//-----------------------------------------------

	/** Cell offsets (x, y pairs) occupied by each object type. */
	public static byte tileOffsets[][];

	/** Pairs of part indices that are linked together for each object type. */
	public static byte tileLinks[][];

	/** Properties of destroyable parts, selected by index 8 of tileInfo. */
	public static short tileProps[][];
	
	
//-----------------------------------------------
	/** Object types held in the placed-object slots. */
	public static int[] placedKinds = null;
	/** Rows that are kept reserved at the borders of the world. */
	public static int[] reservedRows = null;
	
	
//-----------------------------------------------
	/** Order table for the object types. */
	public static int spawnOrder[];
	
	
//-----------------------------------------------
	/** list of all active sprites, sorted by depth */
	public static Vector sprites = new Vector(128);
	/** statistical: how many were created */
	public static short spriteCount = 0;
	/** statistical: how many were destroyed */
	public static short removedCount = 0;
	/** true while the sprites are linked with their parts */
	public static boolean built = false;

	
//-----------------------------------------------
	/** x of the object, snapped to the 18 pixel grid */
	public int x;
	/** y of the object, snapped to the 18 pixel grid */
	public int y;
	/** the tileType of this object */
	public int typeIndex;
	/** sort key for the drawing order */
	public int depth;
	/** fall speed while falling; 0 while resting */
	public int fallTimer;
	
	/** the parts linked to this sprite */
	public Vector parts = new Vector(4);

	
//-----------------------------------------------
	/** Unlink the sprite from its parts and from the placed-object slots. */
	public final void detach() {
		// Any change in linkage makes buildAll relink everything on its next call.
		built = false;
		int _l = 0;
		for (_l = 0; _l<parts.size(); _l++) {
			Cell cell = (Cell) parts.elementAt(_l);
		
			cell.owners.removeElement(this);
		}
		
		parts.removeAllElements();
		
		//check if this is a placed object
		for (_l = 0; _l < Game.placedCount; _l++) {
			// The loop does not stop at the first match, so every slot holding this sprite is
			// cleared.
			if (typeIndex != placedKinds[_l]) { continue; }
			for (int _m = 0; _m < Game.placedSprites[_l].length; _m++) {
				if (Game.placedSprites[_l][_m] == this) {
					Game.placedSprites[_l][_m] = null;
				}
			}
		}
	}
	
	
//-----------------------------------------------
	/** Spread damage units evenly over the linked parts. */
	public final void spreadDamage(int distribute) {
		if (parts.size() >= 1) {
			// Integer division drops the remainder: 10 over 3 parts gives 3 each. With no parts
			// the loop below does nothing.
			distribute /= parts.size();
		}
	
		Cell cell = null;
		for (int _n = 0; _n < parts.size(); _n++) {
			cell = (Cell) parts.elementAt(_n);
		
			cell.damage(distribute);
		}
	}
	
	
//-----------------------------------------------
	/** Destroy the object: drop debris for its parts and remove it from the world. */
	public final void place() {
		// Kind 4 only unlinks. It skips the backpack, debris, effect, counter and releaseGroup, so
		// the sprite stays in the sprites list.
		boolean bVanish = ((tileInfo[typeIndex][0] & 0x0007) == 4 ? true : false );
		if (bVanish) { 
			detach();
			return;
		}
		
		{
			/** add to the backpack (if not already a placed item) */
			int _m = 0;
			int _n = 0;
			// Types held in placed-object slots are never added to the backpack.
			while (_n < Game.placedCount) {
				if (typeIndex == placedKinds[_n]) { _m++; break; }
				_n++;
			}
			
			if (_m == 0) {
				Game.backpack.addElement(this);
			}
		}
		
		int _e = -1;
		if (tileInfo[typeIndex][8] == -1) {
			_e = 142;
		} else {
			// Column 13 of the properties picks the debris particle. Any other value leaves _e at
			// -1.
			switch (tileProps[tileInfo[typeIndex][8]][13]) {
			case 1: _e = 142; break;
			case 2: _e = 144; break;
			case 3: _e = 143; break;
			case 4: _e = 141; break;
			}
		}
		
		for (int _f = 0; _f < parts.size(); _f++) { //drop one item for each part of the object
			// groundY - rows*18 is the screen y of the world's top row; it converts world y to
			// screen y here and in painting.
			Game.spawnParticles(8, x, y + (Game.groundY - Game.rows * 18), (short) _e, (short) 0, 0);
		}
		
		Game.spawnEffect(13, x, y  + (Game.groundY - Game.rows * 18));
		// Only raises the level to at least 3, never lowers it.
		Game.alertLevel = Math.max(Game.alertLevel, 3);
		removedCount++;
		
		// Unlinking comes before releaseGroup, which removes the sprite from the sprites list.
		detach();
		releaseGroup();
	}
	
	
//-----------------------------------------------
	/** Show a hint or comment relating to this object. */
	public final void showHint() {
		if (HG.isOptionOn(2)) {
			int messageIndex = 15;
			if (tileInfo[typeIndex][8] != -1) {
				switch (tileProps[tileInfo[typeIndex][8]][13]) {
				case 3: messageIndex = 16; break;
				default: messageIndex = 15;
				}
			}
			HG.showMessage(messageIndex);
		}
	}
	
	
//-----------------------------------------------
	/** Unlink the sprite and let it start falling. */
	public final void remove() { 
		detach();
		fallTimer = 1;
	}
	
	
//-----------------------------------------------
	/** Render the sprite on the screen (or only its shadow) */
	public final void paintSprite(Graphics g, boolean shadow) {
		int x0 = x - tileInfo[typeIndex][5];
		// Subtracting the center from the position gives the image's top-left corner.
		int y0 = Game.groundY - Game.rows * 18 + y - tileInfo[typeIndex][6];
		
		if (shadow) {
			if (tileInfo[typeIndex][2] == -1) { return; }
	
			// -32768 in the frame slot marks an animated type; the frame alternates between 0 and
			// 1 as Game.time passes in steps of 650.
			if (tileInfo[typeIndex][3] == -32768) {
				// animated: alternate between two frames over time
				HG.drawImage(g, x0 + 3, y0, tileInfo[typeIndex][2], (x + Game.time / 650) % 2);
			} else {
				// The shadow is shifted 3 pixels right of the sprite.
				HG.drawImage(g, x0 + 3, y0, tileInfo[typeIndex][2], tileInfo[typeIndex][3]);
			}
			return;
		}
		
		
		if (tileInfo[typeIndex][3] == -32768) {
			// animated: alternate between two frames over time
			HG.drawImage(g, x0, y0, tileInfo[typeIndex][1], (x + Game.time / 650) % 2);
		} else {
			HG.drawImage(g, x0, y0, tileInfo[typeIndex][1], tileInfo[typeIndex][3]);
		}	
		
		//draw sprite damage
		int _l = 0;
		// Damage overlays are drawn only for types that are not held in placed-object slots.
		for (int _m = 0; _m < Game.placedCount; _m++) {
			if (typeIndex != placedKinds[_m]) { continue; }
			_l++;
			break;
		}
		
		if (_l == 0) {
			Cell cell = null;
			for (int _n = 0; _n < parts.size(); _n++) {
				if ((cell = (Cell) parts.elementAt(_n)).props == null) { continue; }
				{
					/** draw the remaining health of the cell */
					int percent = 0;
					// Sums all health kinds against the maximum in props[1]. E.g. (30 + 5 + 0) *
					// 100 / 70 = 50, which selects frame 3.
					percent = ((cell.health + cell.pendingHealth + cell.bonusHealth) * 100) / cell.props[1];
					// An intact cell always shows the full frame 8, whatever its sums give.
					if (cell.isIntact()) {
						percent = 100;
					}
					
					int rem = 0;
					if (percent <= 12) {
						rem = 0;
					} else if (percent <= 25) {
						rem = 1;
					} else if (percent <= 38) {
						rem = 2;
					} else if (percent <= 50) {
						rem = 3;
					} else if (percent < 63) {
						rem = 4;
					} else if (percent < 75) {
						rem = 5;
					} else if (percent < 88) {
						rem = 6;
					} else if (percent < 100) {
						rem = 7;
					} else {
						rem = 8;
					}
					
					//draw image to show remaining percentage
					HG.drawImage(g, cell.column * 18, cell.row * 18 + (Game.groundY - Game.rows * 18), 198, rem << 0 | 0);
				}
			}
		}
	}
	
	
//-----------------------------------------------
	/** Locate an alternate tile of the same group for adding into the backpack. */
	public static final int findSameGroup(int index, boolean increment) { 
		// The search wraps around the table. E.g. with types 2, 5 and 7 in one group, searching
		// forward from 7 returns 2. A type alone in its group returns its own index.
		short group = tileInfo[index][9];
		
		if (increment) {
			for (int _o = index + 1; _o < tileInfo.length; _o++) {
				if (tileInfo[_o][9] != group) { continue; }
				return _o;			
			}
			
			for (int _o = 0; _o < index; _o++) {
				if (tileInfo[_o][9] != group) { continue; }
				return _o;
			}	
		} else {
			for (int _o = index - 1; _o >= 0; _o--) {
				if (tileInfo[_o][9] != group) { continue; }
				return _o;			
			}
			
			for (int _o = tileInfo.length - 1; _o > index; _o--) {
				if (tileInfo[_o][9] != group) { continue; }
				return _o;
			}
		}

		
		return index;
	}
	
	
//-----------------------------------------------
	/** Place (true) or pick up (false) an object. */
	public final void toggle(boolean on) { 
		if (!on) {
			detach();
			releaseGroup();
		} else {
			insertSorted();
		}
		// The cells are updated after both placing and picking up.
		Cell.updateAll();
	}
	

//-----------------------------------------------
	/** Create another instance of a type at a location. */
	public Sprite(int _i, int _j, int _k, boolean isSprite) { 
		typeIndex = _i;
		// Rounds to the nearest multiple of 18 (e.g. 26 becomes 18, 27 becomes 36), so every
		// object sits on the cell grid.
		x = (((_j + 9) / 18) * 18);
		y = (((_k + 9) / 18) * 18);
		
		if (isSprite) {
			spriteCount++;
			Game.backpack.addElement(this);
		}
		
		// Types sharing a group share one count in index 10: every type of the group is
		// decremented, not just this one. A count of 0 or below is left as it is.
		if (tileInfo[_i][10] > 0) {
			{ //restrict number of objects within a group
				for (int _e = 0; _e < tileInfo.length; _e++) {
					if (tileInfo[_e][9] == tileInfo[_i][9]) {
						tileInfo[_e][10]--;
					}
				}
			}

		}
	}
	
	
//-----------------------------------------------
	/** Insert the sprite into the depth-sorted world list. */
	public final synchronized void insertSorted() {
		// Forces buildAll to relink the parts on its next call.
		built = false;
	
		//determine z (depth)
		depth = (tileInfo[typeIndex][7] * 32768) + (((Game.rows * 18) - y) * 128) + x;
		
		// sort z order
		Sprite entry = null;
		int _h = 0;
		_h = 0;
		while (_h < sprites.size()) {
			entry = (Sprite) sprites.elementAt(_h);
			// Strict comparison places a new sprite after existing ones of equal depth, so ties
			// keep their insertion order.
			if (entry.depth > depth) {
				sprites.insertElementAt(this, _h);
				return;
			}
			_h++;
		}
		sprites.addElement(this);
	}
	
	
//-----------------------------------------------
	/** Free the group slot and remove the sprite from the world list. */
	public synchronized final void releaseGroup() { 
		{ //check group for releasable entries
			// A count of 0 is incremented here, though the constructor never decrements one.
			// Negative counts are never changed by either.
			if (tileInfo[typeIndex][10] >= 0) {
				for (int _e = 0; _e < tileInfo.length; _e++) {
					if (tileInfo[_e][9] == tileInfo[typeIndex][9]) {
						tileInfo[_e][10]++;
					}
				}
			}
		}
		sprites.removeElement(this);
	}
	
	
//-----------------------------------------------
	/** Clear the sprite list and the counters. */
	public static final void clearAll() {
		sprites.removeAllElements();
		spriteCount = 0;
		removedCount = 0;
		built = false;
	}	
	
	
//-----------------------------------------------
	/** Create the parts of the object and link them together. */
	public final void linkParts() {
		/** Reset parts. */
		parts.removeAllElements();
		
		/** Properties of the parts, if any. */
		short link = tileInfo[typeIndex][8];
		// Without a property row the parts are created with null properties.
		short prop[] = link != -1 ? tileProps[link] : null;
		
		int _j = 0;
		for (_j = 0; _j < tileOffsets[typeIndex].length; _j += 2) {
			// Offsets are in cells and are added to the sprite's cell column and row.
			Cell cell = Cell.set(this, x / 18 + tileOffsets[typeIndex][_j + 0], y / 18 + tileOffsets[typeIndex][_j + 1], prop);
			parts.addElement(cell);
		}
		for (_j = 0; _j < tileLinks[typeIndex].length; _j += 2) {
			// Link entries are positions in parts, which follow the order of the offset pairs, so
			// they must be smaller than the number of pairs.
			Cell p = (Cell) parts.elementAt(tileLinks[typeIndex][_j + 0]);
			Cell c = (Cell) parts.elementAt(tileLinks[typeIndex][_j + 1]);
			p.link(c, prop);
		}
	}
	

//-----------------------------------------------
	/** Link all resting sprites with their parts (once, until a sprite changes). */
	public static final void buildAll() { 
		// Falling sprites (nonzero fallTimer) get no parts until they rest again.
		if (built) { return; }
		
		Cell.resetGrid();
		int _h = 0;
		while (_h < sprites.size()) {
			Sprite sprite = (Sprite) sprites.elementAt(_h);
			if (sprite.fallTimer == 0) {
				sprite.linkParts();
			}
			
			_h++;
		}
		
		// Runs after the linking, so the reserved cells it clears override the cells the sprites
		// set.
		fillGaps();
		built = true;
	}
	
	
//-----------------------------------------------
	/** Clear the reserved cells at the edges of the solid tiles and at the borders of the world. */
	private static final void fillGaps() { 
		// solidTiles is indexed [column][row]. The loop stops one column early because the next
		// column is read too.
		for (int _j = 0; _j < Game.solidTiles.length - 1; _j++) {
			for (int _k = 0; _k < Game.solidTiles[_j].length; _k++) {
				if (Game.solidTiles[_j][_k] == -1) { continue; }	//no tile here
				if (Game.solidTiles[_j + 1][_k] == -1) { continue; } //no tile to the right
				
				// Only the top edge of a two-column run counts: the row above must be empty in
				// both columns, unless this is row 0.
				if (_k != 0) {
					if (!((Game.solidTiles[_j][_k - 1] == -1) && (Game.solidTiles[_j +1 ][_k - 1] == -1))) {
						continue;
					}
				}	
			
				int x = _j + 1;
				// Converts a terrain row to a world row: terrain rows are the bottom rows of the
				// world.
				int y = Game.rows - Game.terrainRows + _k ;
			
				for (int _g = 0; _g < reservedRows.length; _g++) {
					if (reservedRows[_g] == y) {
						if (Cell.grid[x][y] != null) {
							Cell.set(null, x, y,  null);
						}
						break;
					}
				}
			}
		}
	
		/** clear the border columns on the reserved rows */
		for (int _j = 0; _j < reservedRows.length; _j++) {
			// Columns 0 and solidTiles.length are cleared on every reserved row.
			Cell.set(null, 0, reservedRows[_j], null);
			Cell.set(null, Game.solidTiles.length, reservedRows[_j], null);
		}
	}
	
	
//-----------------------------------------------
	/** Advance the falling sprites and release them once they have landed. */
	public static final void advance() { 
		for (int _h = 0; _h < sprites.size(); _h++) {
			Sprite sprite = (Sprite) sprites.elementAt(_h);
			
			if (sprite.fallTimer <= 0) { continue; }
		
			// The sprite falls by fallTimer pixels each frame, and fallTimer grows by one every
			// third frame, so the fall speeds up.
			sprite.y += sprite.fallTimer;
			if ((Game.frame % 3) == 0) {
				sprite.fallTimer++;
			}
			/** check if we've landed**/
			if (tryMoveTo(sprite.x, sprite.y + (Game.groundY - Game.rows * 18), false)) {
				// releaseGroup takes the sprite out of sprites, so the next one is at _h now.
				sprite.releaseGroup();
				_h--;
			}
		}
	}
	
	
//-----------------------------------------------
	/** Check whether the location hits ground or a tile; spawns the impact effect if so. */
	public static final boolean tryMoveTo(int x, int y, boolean airborne) { 
		// x is in world pixels and y in screen pixels. A negative x always counts as a hit.
		int x0 = x / 18;
		if (x < 0) { return true; }
		
		// Anything lower than 9 pixels above groundY is tested against the ground tiles only.
		if (y > ((Game.groundY - 9)  ))  {
			if (Game.groundTiles == null) {
				return false;
			}
			// With groundFlag 0, or a column past the ground tiles, nothing is hit.
			if ((x0 < Game.groundTiles.length) && (Game.groundFlag != 0)) {
				
				/** ground segments */						
				if ((Game.groundTiles[x0].length > 1) && (Game.groundTiles[x0][1] != -1)) {
					if (!airborne) {
						Game.spawnEffect(12, x, y);
					} else {
						// An airborne hit spawns two effects, half an image width to each side.
						Game.spawnEffect(12, x + HG.imageWidths[1404]  / 2, y);
						Game.spawnEffect(12, x - HG.imageWidths[1404]  / 2, y);
					}
				} else {
					if (!airborne) {
						Game.spawnEffect(11, x, y);
					} else {
						Game.spawnEffect(14, x + HG.imageWidths[1394] / 2, y);
						Game.spawnEffect(14, x - HG.imageWidths[1394] / 2, y);
					}
				}              
				
				return true;
			}
		} else {
			//check if the location is hitting a tile
			
			int y0 = (y - (Game.groundY - Game.rows * 18)) / 18;
			// Shifts the world row so that row 0 is the top row of solidTiles.
			y0-= (Game.rows - Game.solidTiles[0].length);
			if (
				(Game.solidTiles != null)
				&& (x0 > 0) 
				&& (y0 > 0) 
				&& (x0 < Game.solidTiles.length) 
				&& (y0 < Game.solidTiles[x0].length)
				&& (Game.solidTiles[x0][y0] != -1)
			) {
				
				/** landed on a solid tile */						
				Game.spawnEffect(12, x, y - 18);
						
				return true;
			} 
			
			if (
				(Game.groundTiles != null)
				&& (x0 > 0) 
				&& (y0 > 0) 
				&& (x0 < Game.groundTiles.length) 
				&& (y0 < Game.groundTiles[x0].length)
			) {
				//skip the reserved rows
				if (airborne) {
					// Airborne checks pass freely through a reserved row and the two rows above
					// it.
					for (int _j = 0; _j < reservedRows.length; _j++) {
						if (((Game.rows - reservedRows[_j]) == y0)
							|| ((Game.rows - reservedRows[_j]) == y0 + 1)
							|| ((Game.rows - reservedRows[_j]) == y0 + 2)
						) {
							return false;
						}
					}
				}
				
				if (Game.groundTiles[x0][y0] != -1) {
					/** landed on top of a tile's ground section */						
					Game.spawnEffect(12, x, y);
					
					return true;
				}
			}
		}
		return false;
	}
	

//-----------------------------------------------
	/** Paint the shadows of all objects within range. */
	public static final void paintRange(Graphics g, int left, int right) { 
		Sprite sprite = null;
		int x1 = left;
		int x2 = right;
		for (int _h = 0; _h < sprites.size(); _h++) {
			sprite = (Sprite) sprites.elementAt(_h);
			// Sprites more than 36 pixels (two cells) outside the range are skipped. The extra 3
			// on the left matches the shadow's 3 pixel shift.
			if ((sprite.x < x1 - 36 - 3) || (sprite.x > x2 + 36)) {
				continue;
			}

			sprite.paintSprite(g, true);
		}
	}



//-----------------------------------------------
	/** Paint all objects within range in depth order up to depth 65536;
	 * 	returns the index of the first sprite not painted. */
	public static final int paintUntil(Graphics g, int left, int right) { 
		Sprite sprite = null;
		int x1 = left;
		int x2 = right;
		for (int _h = 0; _h < sprites.size(); _h++) {
			sprite = (Sprite) sprites.elementAt(_h);
			// The list is sorted by depth, so the first sprite past the limit ends the pass. 65536
			// is 2 * 32768, the start of layer 2.
			if (sprite.depth > 65536) {
				return _h;
			}
			if ((sprite.x < x1 - 36 - 3) || (sprite.x > x2 + 36)) {
				continue;
			}

			sprite.paintSprite(g, false);
		}
		
		return sprites.size();
	}

//-----------------------------------------------
	/** Paint all objects within range in depth order from offset up to depth 131072;
	 * 	returns the index of the first sprite not painted. */
	public static final int paintFrom(Graphics g, int left, int right, int offset) { 
		Sprite sprite = null;
		int x1 = left;
		int x2 = right;
		for (int _h = offset; _h < sprites.size(); _h++) {
			sprite = (Sprite) sprites.elementAt(_h);
			// 131072 is 4 * 32768, the start of layer 4.
			if (sprite.depth > 131072) {
				return _h;
			}
			if ((sprite.x < x1 - 36 - 3) || (sprite.x > x2 + 36)) {
				continue;
			}

			sprite.paintSprite(g, false);
		}
		
		return sprites.size();
	}
	
//-----------------------------------------------
	/** Paint all remaining objects within range, starting at offset. */
	public static final void paintAll(Graphics g, int left, int right, int offset) { 
		Sprite sprite = null;
		int x1 = left;
		int x2 = right;
		for (int _h = offset; _h < sprites.size(); _h++) {
			sprite = (Sprite) sprites.elementAt(_h);
			if ((sprite.x < x1 - 36 - 3) || (sprite.x > x2 + 36)) {
				continue;
			}

			sprite.paintSprite(g, false);
		}
	}	
	
	
//-----------------------------------------------
	/** Check if a tile can be placed at the location. */
	public static final boolean canPlace(int type, int x, int y){
		// Snaps to the grid the same way as the constructor.
		int x0 = (((x + 9) / 18) * 18);
		int y0 = (((y + 9) / 18) * 18);	
		
		int px = 0;
		int py = 0;
		switch (tileInfo[type][0] & 0x0007) {
		case 1: //check that no solid tile lies under a free cell
			for (int _j = 0; _j < tileOffsets[type].length; _j += 2) {
				px = x0 / 18 + tileOffsets[type][_j + 0];
				py = y0 / 18 + tileOffsets[type][_j + 1];
				// Here a column equal to groundTiles.length is still accepted; kinds 2 and 3
				// reject it.
				if ((px < 0) || (px > Game.groundTiles.length)) {
					return false;
				}
				if ((py < 0) || (py > Game.rows - 2)) {
					return false;
				}
				
				/** if slot is free, check the solid tiles below it. */
				if ((Cell.grid[px][py] == null) || (Cell.grid[px][py].props != null)) {
					py += (Game.terrainRows - Game.rows);
					// Rows outside 1 to terrainRows-2 of the terrain are not checked.
					if ((py <= 0) || (py >= Game.terrainRows - 1)) { continue; }
					
					//check solid tile under me
					int _q;
					if (px < Game.solidTiles.length) { 
						_q = Game.solidTiles[px][py - 1];
						if (_q != -1) {
							return false;
						}
					}
					//check solid tile to the left
					_q = Game.solidTiles[px - 1][py - 1];
					if (_q != -1) {
							return false;
					}
				}
			}
			break;
		case 2:
		// Free cells must lie on row rows-2, with no solid tile in this column or the one to its
		// left. Kind 2 also checks groundTiles, kind 3 floorTiles. All other kinds always pass.
		case 3: //free cells may only be on the lowest row over clear ground
			for (int _j = 0; _j < tileOffsets[type].length; _j += 2) {
				px = x0 / 18 + tileOffsets[type][_j + 0];
				py = y0 / 18 + tileOffsets[type][_j + 1];
				if ((px < 0) || (px > Game.groundTiles.length - 1)) {
					return false;
				}
				
				if ((Cell.grid[px][py] == null) || (Cell.grid[px][py].props != null)) {
					if (py != Game.rows - 2) {
						return false;
					}
					
					int _q;
					_q = Game.solidTiles[px][Game.terrainRows - 2];
					if (_q != -1) {
							return false;
					}
					_q = Game.solidTiles[px - 1][Game.terrainRows - 2];
					if (_q != -1) {
							return false;
					}
					
					if ((tileInfo[type][0] & 0x0007) == 2) {
						_q = Game.groundTiles[px][1];
						if (_q != -1) {
							return false;
						}
						_q = Game.groundTiles[px - 1][1];
						if (_q != -1) {
							return false;
						}
					}
					
					if ((tileInfo[type][0] & 0x0007) == 3) {
						_q = Game.floorTiles[px][1];
						if (_q != -1) {
							return false;
						}
						_q = Game.floorTiles[px - 1][1];
						if (_q != -1) {
							return false;
						}
					}
				}
			}
		}
		

		return true;
	}
	

//-----------------------------------------------
	/** Mark the cells occupied by the object with small squares. */
	public static final void drawHighlight(Graphics g, int _i, int x0, int y0, int color){
		g.setColor(color);
		for (int _j = 0; _j < tileOffsets[_i].length; _j += 2) {
			// Each 4x4 square is centred on a cell's corner point.
			g.fillRect(x0 + tileOffsets[_i][_j + 0] * 18 - 2, y0 + tileOffsets[_i][_j + 1] * 18 - 2, 4, 4);
		}
	}
}
