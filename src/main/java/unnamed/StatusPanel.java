/*
 * Lays out and paints the bottom status panel and the message box for two game modes: gameState 2
 * draws the current board row, a score and a health gauge, while other values, such as 1, draw a
 * scrolling ring of notes with a centred marker. initLayout must run before showMessage or
 * paintPanel, since it computes the box, bar and cell metrics held in the static fields and then
 * builds the first text panel. paintPanel reads GameState, BattleState and GameScreen each frame
 * and saves the marker position in cursorX and cursorY for the level-0 pointer drawn at its end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusPanel {
	
	private static int panelX;
	public static int panelY;
	
	private static int barWidth;
	private static int barHeight;
	private static int rowHeight;
	
	/**
	 * Pixel width of one board column; the bar is exactly columns times this wide.
	 */
	private static int cellWidth;
	private static int margin;
	public static int frameCounter = 0;
	
	/**
	 * Portrait width plus 4 px of gap; the text panel is narrowed and shifted right by it, and
	 * paintPanel draws the portrait only while it is above 0, which always holds after initLayout.
	 */
	private static int labelWidth = 0;
	private static int portraitSprite = 0;
	/**
	 * Screen position of the last marker drawn by paintPanel, kept so the level-0 pointer can
	 * follow it.
	 */
	private static int cursorX;
    private static int cursorY;
    /**
     * When set on level 0, paintPanel draws a bobbing pointer at cursorX, cursorY.
     */
    public static boolean cursorVisible = false;
	
	/**
	 * Message box rectangle, set by initLayout; showMessage sizes the text panel from its width
	 * and height.
	 */
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	
	// Prepares the panel metrics from the active screen and pushes the initial status text.
	public static void initLayout(int gameState) {
		margin = 4;

		// fit one cell per board column into the screen width
		cellWidth = (barWidth = GraphicsTable.screenWidth - 2 * 16) / GameState.columns;
		// Example: screen width 240 and 9 columns give cellWidth (240-32)/9 = 23, so barWidth
		// becomes 207 rather than 208, and the leftover pixel goes to the centring below.
		barWidth = GameState.columns * cellWidth;   // exact fit, no stray gap
	
		barHeight = 40;
		// rowHeight is used only for panelY, reserving room for one row of slot icons plus 24 px.
		rowHeight = 24 + GraphicsTable.getSpriteHeight(46);
	
		panelX = (GraphicsTable.screenWidth - barWidth) / 2;
		
		// Both branches stack the bar, sprite 2, the icon row and the margin up from the bottom;
		// the other mode then lowers the panel by sprite 34's height less 13 px, and paintPanel
		// raises its icon row by the same amount for gameState 1.
		if(gameState == 2){
			panelY = GraphicsTable.screenHeight - barHeight - GraphicsTable.getSpriteHeight(2) - rowHeight - margin;
			// The portrait is picked per treatment in mode 2 and is fixed otherwise.
			portraitSprite = GameData.treatments[GameState.treatment][2];
		}else{
			panelY = GraphicsTable.screenHeight - barHeight - GraphicsTable.getSpriteHeight(2) - rowHeight - margin;
			panelY += GraphicsTable.getSpriteHeight(34)-13;
			portraitSprite = 68;
		}
		
		boxWidth = GraphicsTable.screenWidth - 2 * margin;
		// text box tall enough for three font heights plus margins
		boxHeight = GraphicsTable.getFontHeight(1) * 6 / 2 + 4 * margin;
		boxX = (GraphicsTable.screenWidth - boxWidth) / 2;
		boxY = 40;
		
		labelWidth = GraphicsTable.getSpriteWidth(portraitSprite)+4;
		
		// A portrait taller than three text lines grows the box so it keeps the same 16 px of
		// padding.
		if(GraphicsTable.getSpriteHeight(portraitSprite) + 4 * margin > boxHeight)
			boxHeight = GraphicsTable.getSpriteHeight(portraitSprite) + 4 * margin;
		
		// This call must stay after the box and label metrics are set, because showMessage sizes
		// the new panel from them.
		showMessage(Text.get(65769));
	}
	
	/**
	 * Replaces GameScreen.panelLabel with a new TextPanel sized to the box interior, less the
	 * portrait column and 8 px of padding each side, and loads the string into it.
	 */
	public static void showMessage(String s){
		int[] attribs = new int[7];
		
		attribs[0] = 0x00000011;
		attribs[2] = GraphicsTable.getFontHeight(1);  // line spacing
		attribs[3] = 0x00000001;
		attribs[4] = 0;
		attribs[5] = 0x00FFFFFF;    // text colour
		attribs[6] = 0x00FFA0A0;
		
		GameScreen.panelLabel = new TextPanel(boxWidth - 16 - labelWidth, boxHeight - 16, 0);
		GameScreen.panelLabel.setDragOrigin(0, 0);
		GameScreen.panelLabel.scrollBarX = boxWidth - labelWidth - 24 + GraphicsTable.getSpriteWidth(340) - 3;
		GameScreen.panelLabel.addText(s, attribs);
	}
	
	/**
	 * With drawFrame false only the slot icon row is drawn, unslid and without a current-cell
	 * highlight; with true the message box, frame rows and bar are drawn as well.
	 */
	public static void paintPanel(Graphics g, int gameState, boolean drawFrame) {
		
		if(drawFrame){
			// message box frame
			GraphicsTable.drawNineSlice(g, boxX, boxY, boxWidth, boxHeight, 342, -1, 0x00161342, true);
			
			// portrait left of the text
			if(labelWidth > 0)
				GraphicsTable.drawSpriteFrame(g, boxX + 8, boxY + 8, portraitSprite, 0, 20);
			
			// text at the top of the box
			if((GameState.gameState == 0 && gameState == 2) || (BattleState.phase == 0 && gameState == 1)){
				if(GameScreen.panelLabel != null)
					GameScreen.panelLabel.paint(g, boxX + 8 + labelWidth, boxY + 8, 20);
			}
			
			// text centred vertically while a message is shown
			if(GameState.messageTimer > 0){
				// Centring uses the panel's contentHeight, so a short message sits in the middle
				// of the box.
				if(GameScreen.panelLabel != null)
					GameScreen.panelLabel.paint(g, boxX + 8 + labelWidth, boxY + boxHeight / 2 - GameScreen.panelLabel.contentHeight / 2, 20);
			}
			
			// Ends of the top frame row reach 11 px past the corner sprites; drawBar fills the
			// span between the two end images.
			int panelLeft = panelX - GraphicsTable.getSpriteWidth(32) - 11;
			int panelRight = panelX + barWidth + GraphicsTable.getSpriteWidth(33) - GraphicsTable.getSpriteWidth(31) + 11;
			
			// The top row sits directly above panelY, so it is lifted by sprite 30's height.
			int rowY = panelY-GraphicsTable.getSpriteHeight(30);
			GraphicsTable.drawImage(g, panelLeft, rowY, 30);
			MapRenderer.drawBar(g, panelLeft+GraphicsTable.getSpriteWidth(30), rowY, panelRight-panelLeft-GraphicsTable.getSpriteWidth(30), 29, 0, 0);
			GraphicsTable.drawImage(g, panelRight , rowY, 31);
			
			rowY = panelY;
			GraphicsTable.drawImage(g, panelLeft + 11, rowY, 32);
			GraphicsTable.drawImage(g, panelX + barWidth, rowY, 33);
			
			if(gameState == 2){
				// lower row with the value and the gauge
				rowY += GraphicsTable.getSpriteHeight(32);
				panelLeft = panelX - GraphicsTable.getSpriteWidth(32)+5;
				panelRight = panelX + barWidth + GraphicsTable.getSpriteWidth(33) - GraphicsTable.getSpriteWidth(36)-5;
				
				GraphicsTable.drawImage(g, panelLeft, rowY, 34);
				MapRenderer.drawBar(g, panelLeft+GraphicsTable.getSpriteWidth(34), rowY, panelRight-panelLeft-GraphicsTable.getSpriteWidth(34), 35, 0, 0);
				GraphicsTable.drawImage(g, panelRight , rowY, 36);
				
				// Sprite 43 is repeated leftwards down to x 0 and rightwards up to the screen
				// width so the row reaches both screen edges.
				for(int i = panelLeft; i >= 0; i -= GraphicsTable.getSpriteWidth(43))
					GraphicsTable.drawSpriteFrame(g, i, rowY + 8, 43, 0, 8);
				for(int i = panelRight + GraphicsTable.getSpriteWidth(36); i < GraphicsTable.screenWidth; i += GraphicsTable.getSpriteWidth(43))
					GraphicsTable.drawImage(g, i, rowY + 8, 43);
				
				// Score is shown in hundreds: 12345 becomes 123.
				GraphicsTable.drawNumber(g, panelX + 16, rowY + GraphicsTable.getSpriteHeight(34) / 2, GameState.score / 100, 3, 27);
				
				// gauge background
				int boostWidth = barWidth - 68;
				// The gauge starts 68 px into the bar, after the score, and spans barWidth minus
				// 68 px; sprite 44 caps its left end and a dark fill covers the rest.
				g.clipRect(panelX + 68, rowY + 8, boostWidth + 1, 16);
				GraphicsTable.drawImage(g, panelX + 68, rowY + 8, 44);
				
				g.setColor(0x003D3001);
				g.fillRect(panelX + 68 + GraphicsTable.getSpriteWidth(44), rowY + 8, boostWidth - GraphicsTable.getSpriteWidth(44), 16);
				GraphicsTable.resetClip(g);
				
				// filled part, clipped to the health percentage
				g.clipRect(panelX + 68, rowY + 8, (boostWidth - 2) * GameState.health / 100, 16);
				// The clip just set limits this image and the bright fill to
				// (boostWidth-2)*health/100 px; boostWidth 140 and health 50 give 69 px.
				GraphicsTable.drawImage(g, panelX + 68, rowY + 8, 45);
				
				g.setColor(0x00AF3901);
				g.fillRect(panelX + 68 + GraphicsTable.getSpriteWidth(44), rowY + 8, boostWidth - GraphicsTable.getSpriteWidth(44), 16);
				GraphicsTable.resetClip(g);
			}else{
				// lower row without gauge
				rowY += GraphicsTable.getSpriteHeight(32);
				panelLeft = panelX - GraphicsTable.getSpriteWidth(32)+5;
				panelRight = panelX + barWidth + GraphicsTable.getSpriteWidth(33) - GraphicsTable.getSpriteWidth(41)-5;
				
				GraphicsTable.drawImage(g, panelLeft, rowY, 39);
				MapRenderer.drawBar(g, panelLeft+GraphicsTable.getSpriteWidth(39), rowY, panelRight-panelLeft-GraphicsTable.getSpriteWidth(39), 40, 0, 0);
				GraphicsTable.drawImage(g, panelRight , rowY, 41);
				
				for(int i = panelLeft; i >= 0; i -= GraphicsTable.getSpriteWidth(40))
					GraphicsTable.drawSpriteFrame(g, i, rowY, 40, 0, 8);
				for(int i = panelRight + GraphicsTable.getSpriteWidth(41); i < GraphicsTable.screenWidth; i += GraphicsTable.getSpriteWidth(40))
					GraphicsTable.drawImage(g, i, rowY, 40);
			}
		}
		
		// slot icons under the bar
		int slotCount = 0, litSlot = 0;
		int iconCount = 0, cellsPerSlot = 0, currentCell = 0;
		int slideOff = 0;
		// In mode 2 there are always 4 slots, each with a per-treatment number of cells; otherwise
		// every note is one slot of one cell.
		if (gameState == 2) {
			iconCount = GameState.totalCells;
			currentCell = GameState.rowIndex;
			slotCount = 4;
		} else {
			// one icon per chain slot, slid so the active slot is centred
			iconCount = BattleState.noteCount;
			slotCount = BattleState.noteCount;
			cellsPerSlot = 1;
			currentCell = BattleState.stepIndex;
			// Offset that centres the active icon: 5 notes of 20 px with stepIndex 0 give
			// stepTimer + (0-5+1)*10 = stepTimer-40, moving the strip 40 px right so icon 0 sits
			// at screen centre before stepTimer shifts it.
			slideOff = BattleState.stepTimer + ((BattleState.stepIndex << 1) - iconCount + 1) * ((GraphicsTable.getSpriteWidth(46)) / 2);
		}

		// The strip of iconCount icons is centred; in mode 2 slideOff stays 0, so fills drawn at
		// iconX line up with frames drawn at iconX - slideOff.
		int iconX = (GraphicsTable.screenWidth - iconCount * GraphicsTable.getSpriteWidth(46)) / 2;
		int iconY = panelY + GraphicsTable.getSpriteHeight(32) + GraphicsTable.getSpriteHeight(34);
	
		if(gameState == 1)
			iconY -= GraphicsTable.getSpriteHeight(34)-13;
		
		// Without the frame the strip is drawn centred and does not slide.
		if(!drawFrame)	slideOff = 0;
		// shelf behind the slot icons
		GraphicsTable.drawSpriteFrame(g, iconX - slideOff, iconY - 3, 37, 0, 8);
		GraphicsTable.drawImage(g, iconX + iconCount * GraphicsTable.getSpriteWidth(46) - slideOff, iconY - 3, 38);

		g.setColor(141, 136, 167);
        g.fillRect(iconX - slideOff, iconY - 3, iconCount * GraphicsTable.getSpriteWidth(46), GraphicsTable.getSpriteHeight(37));
		
        g.setColor(0, 0, 0);
        // Baseline under the shelf, 6 px longer than the strip at each end.
        g.drawLine(iconX - slideOff-6, iconY - 3 + GraphicsTable.getSpriteHeight(37), iconX + iconCount * GraphicsTable.getSpriteWidth(46) + 6-slideOff, iconY - 3 + GraphicsTable.getSpriteHeight(37));
		
		// k walks slots while cell counts icons across all slots, which is what currentCell and
		// the hit arrays are indexed by; lane is the sprite 46 frame.
		for (int k = 0, lane = 0, cell = 0; k < slotCount; k++) {
			// cells per slot come from the level spec
			if (gameState == 2) {
				cellsPerSlot = GameData.treatments[GameState.treatment][5 + k];
				lane = k;
			}
			if (gameState == 1) {
				lane = BattleState.sequence[k];
			}

			for (int i = 0; i < cellsPerSlot; i++) {

				g.setColor(0, 0, 0);
                g.fillRect(iconX - slideOff, iconY, GraphicsTable.getSpriteWidth(46), GraphicsTable.getSpriteHeight(46));
                g.setColor(0, 0x7F, 0);

				if (gameState == 2) {
					// Fill scales hits to the threshold: with a 20 px icon, 3 hits of 4 give 15
					// px; rowThresholds must not hold 0.
					int fillH = GraphicsTable.getSpriteHeight(46) * GameState.rowHits[cell] / GameState.rowThresholds[cell];
					if (GameState.rowHits[cell] >= GameState.rowThresholds[cell]) {
						fillH = GraphicsTable.getSpriteHeight(46);
						g.setColor(0, 0xFF, 0);
					}
					// A cell is filled red when it missed its threshold and its row is already
					// behind rowIndex, or is the current row after the level is done or over.
					if (GameState.rowHits[cell] < GameState.rowThresholds[cell] && (cell < GameState.rowIndex || (cell == GameState.rowIndex && (GameState.levelDone || GameState.levelOver)))) {
						g.setColor(0xFF, 0, 0);
						fillH = GraphicsTable.getSpriteHeight(46);
					}
					if (fillH > 0)
						g.fillRect(iconX, iconY + GraphicsTable.getSpriteHeight(46) - fillH, GraphicsTable.getSpriteWidth(46), fillH);
					// Reaching rowTargets adds a yellow outline and an inner box whose inset steps
					// 0, 1, 2, 3 px over each 8 frames, so it pulses.
					if(GameState.rowHits[cell] >= GameState.rowTargets[cell]){
						g.setColor(0xFF, 0xFF, 0);
						
						g.drawRect(iconX, iconY+GraphicsTable.getSpriteHeight(46)-fillH, GraphicsTable.getSpriteWidth(46), fillH);
						g.drawRect(iconX + 2 + GameScreen.frameCounter % 8 / 2, iconY+GraphicsTable.getSpriteHeight(46)-fillH + 2 + GameScreen.frameCounter % 8 / 2, GraphicsTable.getSpriteWidth(46) - 4 - (GameScreen.frameCounter % 8 / 2 << 1), fillH - 4 - (GameScreen.frameCounter % 8 / 2 << 1));
					}
				} else {
					// Battle fill divides by targetHits, and targetHits-1 grey lines split the
					// icon evenly: targetHits 4 on a 20 px icon puts lines at 5, 10 and 15 px.
					int fillH = GraphicsTable.getSpriteHeight(46) * BattleState.slotHits[cell] / BattleState.targetHits;

					// gauge with divider lines
                    g.setColor(0x7F, 0x7F, 0x7F);
					for(int line = 1; line < BattleState.targetHits; line++){
						g.setColor(0x7F, 0x7F, 0x7F);
                        g.drawLine(iconX-slideOff + 2, iconY + line * GraphicsTable.getSpriteHeight(46) / BattleState.targetHits, iconX-slideOff + GraphicsTable.getSpriteWidth(46) - 2, iconY + line * GraphicsTable.getSpriteHeight(46) / BattleState.targetHits);
					}
					if (BattleState.slotHits[cell] <= BattleState.targetHits)
						g.setColor(0, 0xFF, 0);
					// slotHits of -1 marks a failed slot; this red overrides the green set just
					// above and fills the whole icon.
					if (BattleState.slotHits[cell] == -1) {
						g.setColor(0xFF, 0, 0);
						fillH = GraphicsTable.getSpriteHeight(46);
					}
					if (fillH > 0)
						g.fillRect(iconX-slideOff, iconY + GraphicsTable.getSpriteHeight(46) - fillH, GraphicsTable.getSpriteWidth(46), fillH);
					// The pulsing box appears only when hits equal targetHits exactly.
					if (BattleState.slotHits[cell] == BattleState.targetHits) {
						g.setColor(0xFF, 0xFF, 0);
						g.drawRect(iconX-slideOff + 2 + GameScreen.frameCounter % 8 / 2, iconY + GraphicsTable.getSpriteHeight(46) - fillH + 2 + GameScreen.frameCounter % 8 / 2, GraphicsTable.getSpriteWidth(46) - 4 - (GameScreen.frameCounter % 8 / 2 << 1), fillH - 4 - (GameScreen.frameCounter % 8 / 2 << 1));
					}
				}

				GraphicsTable.drawSprite(g, iconX-slideOff, iconY, 46, lane);
				
				if (cell == currentCell && drawFrame) {
					// highlight the current slot
					g.setColor(0xFF, 0xFF, 0xFF);
                    g.drawRect(iconX-slideOff, iconY, GraphicsTable.getSpriteWidth(46)-2, GraphicsTable.getSpriteHeight(46));
                    g.drawRect(iconX-slideOff - 1, iconY - 1, GraphicsTable.getSpriteWidth(46), GraphicsTable.getSpriteHeight(46)+2);
                    // In battle, sprite 27 at the screen bottom shows frame targetHits - slotHits,
                    // the hits still missing for the current cell.
                    if (gameState != 2){
						GraphicsTable.drawSpriteFrame(g, iconX + GraphicsTable.getSpriteWidth(46) / 2-slideOff, GraphicsTable.screenHeight, 27, BattleState.targetHits - BattleState.slotHits[cell], 33);
					}
					// litSlot is the slot holding the current cell; mode 2 uses it as the frame of
					// the bar's background tiles, and it stays 0 if no cell matched.
					litSlot = k;
				}
				iconX += GraphicsTable.getSpriteWidth(46);
				cell++;
			}
		}
		
		
		if(drawFrame){
			if (gameState == 2) {
				g.setColor(0x733EBA);
				g.fillRect(panelX, panelY, barWidth, barHeight);
				g.clipRect(panelX, panelY, barWidth, barHeight);
				
				for(int tileX = panelX;tileX < panelX+barWidth;tileX+=GraphicsTable.getSpriteWidth(47))
					GraphicsTable.drawSprite(g, tileX, panelY, 47, litSlot);
				
				GraphicsTable.resetClip(g);
				
				// current row of the board, one cell per column
				for (int i = 0; i < GameState.columns; i++) {
					// Cells at 0 or below merge into one dark run and i jumps to the run's last
					// cell, so the loop's i++ moves past it.
					int run = 0;
					// run of empty cells
					while (GameState.cellGrid[GameState.rowIndex][i + run] <= 0 && i + run < GameState.columns)
						run++;
					if (run > 0) {
						g.setColor(0x371E59);// empty column
						g.fillRect(panelX + i * cellWidth, panelY, cellWidth * run, barHeight);
						i += run - 1;
					}
					if (GameState.cellGrid[GameState.rowIndex][i] > 1) {
						// run of equal heights, drawn as one capped fill
						int runH = GameState.cellGrid[GameState.rowIndex][i] * barHeight / 10;
						// runH maps a height to the bar with 10 as full height: a value of 5 in a
						// 40 px bar gives a 20 px strip from panelY+10; cells equal to 1 match
						// neither branch and keep the tiled background.
						run = 0;
						byte height = GameState.cellGrid[GameState.rowIndex][i];
						while (GameState.cellGrid[GameState.rowIndex][i + run] == height && i + run < GameState.columns)
							run++;
						g.setColor(0x733EBA);
						g.fillRect(panelX + i * cellWidth, panelY, cellWidth * run, barHeight);
						g.setColor(0xBFA5E1);// height of the run
						g.fillRect(panelX + i * cellWidth, panelY + (barHeight - runH) / 2, cellWidth * run, runH);
						i += run - 1;
					}
				}
				
				g.setColor(0xFF,0xFF,0xFF);
				g.drawLine(panelX, panelY + barHeight / 2, panelX + barWidth, panelY + barHeight / 2);
				
				// GameState.cursorX is in hundredths of a cell: 250 with 23 px cells puts the
				// marker 57 px into the bar; the marker rises 4 px per boost step.
				GraphicsTable.drawSpriteFrame(g, panelX + GameState.cursorX * cellWidth / 100, panelY + barHeight / 2 - (2 * GameState.boost << 2) / 2, 28, 0, 36);

				cursorX = panelX + GameState.cursorX * cellWidth / 100;
				cursorY = panelY + barHeight / 2 - GraphicsTable.getSpriteHeight(28);

                g.setColor(0x7F, 0x7F, 0x7F);
                g.drawLine(panelX + GameState.cursorX * cellWidth / 100, panelY + barHeight / 2, panelX + GameState.cursorX * cellWidth / 100 + 2, panelY + barHeight / 2);
			} else {
				g.setColor(0x7B76D6);
				g.fillRect(panelX, panelY, barWidth, barHeight);
				
				final int slotW = GraphicsTable.getSpriteWidth(46);
				
				// 中心点 = 当前元素居中
				final int centerX = GraphicsTable.screenWidth / 2;
				// BattleState.fraction is in thousandths of a slot: 500 with 20 px slots draws the
				// head note 10 px left of centre, so notes glide between steps.
				final int baseX = centerX - BattleState.fraction * slotW / 1000;
				final int y = panelY + 4;
				int drawX = baseX;
				
				g.clipRect(panelX, panelY, barWidth, barHeight);
				// ── 左：当前 slot 左侧所有元素 ──
				
				for (int k = 0; ; k++) {
					if (drawX <= 0) break;
					// Walks back from headPos; adding ringSize before the modulo keeps the index
					// non-negative across the first wrap, and negative notes leave a gap.
					int note = BattleState.notes[(BattleState.headPos - k + BattleState.ringSize) % BattleState.ringSize];
					
					if (note >= 0){
						// A note awaiting a pick is drawn 8 px lower for each pickStep.
						if(BattleState.pickIndex==(BattleState.headPos - k + BattleState.ringSize) % BattleState.ringSize && BattleState.pickPending)
							GraphicsTable.drawSprite(g,drawX, y+(BattleState.pickStep<<2<<2)/2, 46, note);
						else GraphicsTable.drawSprite(g, drawX, y, 46, note);
					}
							
					drawX -= slotW;
				}
					
				// ── 右：当前 slot 右侧所有元素 ──
	
				drawX = baseX + slotW;
				
				// Starts at 1 because the head note was already drawn by the left-hand loop.
				for (int k = 1; ; k++) {
					if (drawX >= GraphicsTable.screenWidth) break;
					int note = BattleState.notes[(BattleState.headPos + k) % BattleState.ringSize];
					
					if (note >= 0){
						if(BattleState.pickIndex==(BattleState.headPos + k) % BattleState.ringSize && BattleState.pickPending)
							GraphicsTable.drawSprite(g, drawX, y+(BattleState.pickStep<<2<<2)/2, 46, note);
						else GraphicsTable.drawSprite(g, drawX, y, 46, note);
					}
					
					drawX += slotW;
				}
				
				GraphicsTable.resetClip(g);
				
				// marker over the centre slot
				int markerX = GraphicsTable.screenWidth / 2;
				int markerY = panelY ;
				
				GraphicsTable.drawSpriteFrame(g, markerX, markerY + BattleState.phaseTimer, 42, 0, 33);
				// cursorY is the marker's top; the countdown below shows restTimer/20+1, so 45
				// shows 3, and below 20 it shows 1 only on ticks where restTimer%4 is 0 or 1.
				cursorX = markerX;
				cursorY = markerY + BattleState.phaseTimer - GraphicsTable.getSpriteHeight(42);
				
				// number blinks during the last 20 ticks
				if(BattleState.restTimer / 20 > 0 || BattleState.restTimer % 4 < 2)
				GraphicsTable.drawNumber(g, markerX, markerY - 20 + BattleState.phaseTimer, BattleState.restTimer / 20 + 1, 33, 27);
			}
		}
		
		// The pointer bobs 0 to 18 px over each 10 frames at the last saved marker position, which
		// is from an earlier call when drawFrame is false.
		if(GameScreen.currentLevel == 0 && cursorVisible)
			GraphicsTable.drawSpriteFrame(g, cursorX, cursorY+(GameScreen.frameCounter%10<<2)/2, 259, 0, 33);
		
	}
}
