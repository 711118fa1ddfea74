package unnamed;

public final class EntityTable {
	
	/**
	 * ownerCount is indexed by type. kindCount and activeKindCount are indexed by category,
	 * objects[type][17].
	 */
	public static byte[] ownerCount;
	public static byte[] kindCount;
	public static byte[] activeKindCount;
	// Slot rows: 0 type, 1 x, 2 y, 5 orientation and frame bits, 6 category, 7 anchor slot.
	public static byte[][] slots;
	public static int slotCursor;
	
	// Finds an empty sprite slot and materializes optional multi-cell shapes.
	public static boolean place(int type, int x, int y, int orientation, int anchor) {
		boolean placed = false;
		
		// Returns false only when all 100 slots are occupied.
		for (int i = 0; i < 100; i++) {
			// first free slot
			if (slots[0][i] == 0) {
				slots[0][i] = (byte) type;
				slots[6][i] = (byte) GameData.objects[type][17];
				slots[1][i] = (byte) x;
				slots[2][i] = (byte) y;
				slots[5][i] = (byte) orientation;
				// Rows 3 and 4 are reset here because removal clears only rows 0 and 6.
				slots[3][i] = 0;
				slots[4][i] = 0;
				slots[7][i] = (byte) anchor;
				placed = true;
				
				// only anchor slots are counted per type
				if (anchor < 0) {
					ownerCount[type]++;
					activeKindCount[GameData.objects[type][17]]++;
				}
				
				kindCount[GameData.objects[type][17]]++;
				
				if (GameScreen.currentLevel == 0) {
					if (GameData.objects[type][17] == 10)
						GameBoard.setFlag(8);
					if (GameData.objects[type][17] == 2)
						GameBoard.setFlag(2);
				}
				
				// multi-cell bodies materialize secondary cells
				if (GameData.objects[type][22] > 1 && anchor < 0) {
					int n = GameData.objects[type][22];
					
					for (int j = 1; j < n; j++) {
						int ox = x,
						    oy = y;
						
						// Shapes wider than tall extend right for orientation 0 and upward for
						// orientation 1. Other shapes extend down for orientation 0 and right for
						// orientation 1.
						if (GameData.objects[type][0] > GameData.objects[type][1]) {
							if (orientation == 0) ox += j;
							if (orientation == 1) oy -= j;
						} else {
							if (orientation == 0) oy += j;
							if (orientation == 1) ox += j;
						}
						// Packing and unpacking gives back the same cell for 0 <= ox < 256 and oy
						// >= 0: ox 3, oy 5 packs to 1283, and 1283 % 256 = 3, 1283 / 256 = 5.
						int xy = ox + (oy << 8);
						place(type, xy % 256, xy / 256, orientation, i);
					}
				}
				
				// Ends the scan after the first free slot. The recursive calls have already
				// claimed other slots, since slot i was filled first.
				i = 100;
			}
		}
		
		return placed;
	}
	
	// Free sprite slots are all zero.
	// removes the selected type's slots inside the board's selection area
	public static void removeAtCursor() {
		
		int xLeft = GameBoard.selectStartX,
		    yTop = GameBoard.selectStartY,
		    xRight = GameBoard.selectEndX,
		    yBottom = GameBoard.selectEndY;
		int type = GameScreen.movedType;
		
		// The owner counts drop once per call. kindCount drops once per swept slot, and it always
		// uses movedType's category, not each slot's own.
		ownerCount[type]--;
		activeKindCount[GameData.objects[type][17]]--;
		
		for (int i = 0; i < 100; i++) {
			// sweep every slot inside the zone
			if (slots[0][i] > 0 && slots[1][i] >= xLeft && slots[1][i] <= xRight && slots[2][i] >= yTop && slots[2][i] <= yBottom) {
				kindCount[GameData.objects[type][17]]--;
				
				// reset units whose action targets this slot
				for (int j = 0; j < 35; j++) {
					// Only actions 10, 11, 20 and 30 aimed at this slot are cleared.
					if (UnitManager.unitTable[j][25] == i && (UnitManager.unitTable[j][14] == 11 || UnitManager.unitTable[j][14] == 10 || UnitManager.unitTable[j][14] == 30 || UnitManager.unitTable[j][14] == 20)) {
						UnitManager.unitTable[j][14] = 0;
						UnitManager.unitTable[j][7] = 0;
					}
				}
				
				if (GameScreen.playerSlot == i) {
					UnitManager.unitTable[0][14] = 0;
					UnitManager.unitTable[0][7] = 0;
					GameScreen.playerTask = 0;
					GameScreen.playerSlot = -1;
					GameScreen.playerObjectKind = -1;
					GameScreen.playerObjectType = -1;
					GameScreen.playerChoice = -1;
				}
				
				slots[0][i] = 0;
				slots[6][i] = 0;
			}
		}
	}
	
	public static void tick() {
		// each occupied slot is updated every sixth frame

		for (int i = 0; i < 100; i++) {
			// Slot i updates only on frames where frameCounter % 6 equals i % 6, which spreads the
			// 100 slots over six frames.
			if (GameScreen.frameCounter % 6 == i % 6 && slots[0][i] > 0) {
				
				// category 18 advances its frame at random, up to 15
				if (slots[6][i] == 18) {
					if (Rand.next(100) == 0) {
						int frame;
						
						// Bits 1..4 of row 5 hold the frame (0..15) and bit 0 the orientation, so
						// adding 2 steps the frame and keeps the orientation. The state is the new
						// frame / 6: frames 1..5 give 0, 6..11 give 1, 12..15 give 2.
						if ((frame = (slots[5][i] & 30) / 2) < 15) {
							slots[5][i] = (byte) (slots[5][i] + 2);
							markArea(i, (frame + 1) / 6);
						}
					}
				}
				
				// category 19 cycles through its frames, then restarts
				if (slots[6][i] == 19) {
					int frame;
					
					// Old frames 0..5 advance and map to states 0, 0, 1, 1, 2, 2. At 6 the frame
					// restarts at 1, so frame 0 is not reached again.
					if ((frame = (slots[5][i] & 30) / 2) < 6) {
						slots[5][i] = (byte) (slots[5][i] + 2);
						markArea(i, frame / 2);
					} else {
						slots[5][i] = (byte) (slots[5][i] & 1);
						slots[5][i] = (byte) (slots[5][i] + 2);
						markArea(i, 0);
					}
				}
				
				// category 20 picks a random cell state
				if (slots[6][i] == 20) {
					if (Rand.next(10) == 0) {
						markArea(i, 0);
					} else {
						markArea(i, 1);
					}
				}
				
				int phase;
				
				// category 13 picks a random phase, never 0 unless row 3 holds 2
				if (slots[6][i] == 13) {
					if (slots[3][i] != 2) {
						phase = Rand.next(2) + 1;
					} else {
						phase = Rand.next(2);
					}
					
					int orientation = slots[5][i] & 1;
					// The phase overwrites the frame bits and keeps orientation bit 0.
					slots[5][i] = (byte) ((phase << 1) + orientation);
					markArea(i, phase);
				}
				
				// category 15 cycles through its frames, then restarts
				if (slots[6][i] == 15) {
					int frame;
					
					// Frames advance to 1, 2, 3 with matching states. At 3 the frame restarts at 1
					// with state 1.
					if ((frame = (slots[5][i] & 30) / 2) < 3) {
						slots[5][i] = (byte) (slots[5][i] + 2);
						markArea(i, frame + 1);
					} else {
						slots[5][i] = (byte) (slots[5][i] & 1);
						slots[5][i] = (byte) (slots[5][i] + 2);
						markArea(i, 1);
					}
				}
			}
		}
	}
	
	public static void markArea(int slot, int state) {
		// sets every board cell covered by the slot's footprint
		byte type = slots[0][slot];
		int orientation = slots[5][slot] & 1;
		int w = GameData.objects[type][0],
		    h = GameData.objects[type][1];
		
		if (orientation == 1) {
			w = GameData.objects[type][1];
			h = GameData.objects[type][0];
		}
		
		// Every slot, anchor or secondary, marks a full footprint starting at its own cell.
		for (int k = slots[1][slot]; k < slots[1][slot] + w; k++)
			for (int j = slots[2][slot]; j < slots[2][slot] + h; j++)
				GameBoard.setUpgrade(k, j, state);
	}
}
