package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusPanel {
	
	private static int panelX;
	public static int panelY;
	
	private static int barWidth;
	private static int barHeight;
	private static int rowHeight;
	
	private static int cellWidth;
	private static int margin;
	public static int frameCounter = 0;
	
	private static int labelWidth = 0;
	private static int portraitSize = 0;
	private static int cursorX;
    private static int cursorY;
    public static boolean cursorVisible = false;
	
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	
	// Prepares the panel metrics from the active screen and pushes the initial status text.
	public static void initLayout(int gameState) {
		margin = 4;

		// fit one cell per board column into the screen width
		cellWidth = (barWidth = GraphicsTable.screenWidth - 2 * 16) / GameState.columns;
		barWidth = GameState.columns * cellWidth;   // exact fit, no stray gap
	
		barHeight = 40;
		rowHeight = 24 + GraphicsTable.getSpriteHeight(46);
	
		panelX = (GraphicsTable.screenWidth - barWidth) / 2;
		
		if(gameState == 2){
			panelY = GraphicsTable.screenHeight - barHeight - GraphicsTable.getSpriteHeight(2) - rowHeight - margin;
			portraitSize = GameData.altInfo[GameState.treatment][2];
		}else{
			panelY = GraphicsTable.screenHeight - barHeight - GraphicsTable.getSpriteHeight(2) - rowHeight - margin;
			panelY += GraphicsTable.getSpriteHeight(34)-13;
			portraitSize = 68;
		}
		
		boxWidth = GraphicsTable.screenWidth - 2 * margin;
		// text box tall enough for three font heights plus margins
		boxHeight = GraphicsTable.getFontHeight(1) * 6 / 2 + 4 * margin;
		boxX = (GraphicsTable.screenWidth - boxWidth) / 2;
		boxY = 40;
		
		labelWidth = GraphicsTable.getSpriteWidth(portraitSize)+4;
		
		if(GraphicsTable.getSpriteHeight(portraitSize) + 4 * margin > boxHeight)
			boxHeight = GraphicsTable.getSpriteHeight(portraitSize) + 4 * margin;
		
		showMessage(Text.get(65769));
	}
	
	public static void showMessage(String s){
		int[] boxSkin = new int[7];
		
		boxSkin[0] = 0x00000011;
		boxSkin[2] = GraphicsTable.getFontHeight(1);  // line spacing
		boxSkin[3] = 0x00000001;
		boxSkin[4] = 0;
		boxSkin[5] = 0x00FFFFFF;    // text colour
		boxSkin[6] = 0x00FFA0A0;
		
		GameScreen.panelLabel = new TextPanel(boxWidth - 16 - labelWidth, boxHeight - 16, 0);
		GameScreen.panelLabel.setDragOrigin(0, 0);
		GameScreen.panelLabel.scrollBarX = boxWidth - labelWidth - 24 + (GraphicsTable.getSpriteWidth(340) << 1) / 2 - 3;
		GameScreen.panelLabel.addText(s, boxSkin);
	}
	
	public static void paintPanel(Graphics g, int gameState, boolean drawFrame) {
		
		if(drawFrame){
			// message box frame
			GraphicsTable.drawNineSlice(g, boxX, boxY, boxWidth, boxHeight, 342, -1, 0x00161342, true);
			
			// portrait left of the text
			if(labelWidth > 0)
				GraphicsTable.drawSpriteFrame(g, boxX + 8, boxY + 8, portraitSize, 0, 20);
			
			// text at the top of the box
			if((GameState.gameState == 0 && gameState == 2) || (BattleState.phase == 0 && gameState == 1)){
				if(GameScreen.panelLabel != null)
					GameScreen.panelLabel.paint(g, boxX + 8 + labelWidth, boxY + 8, 20);
			}
			
			// text centred vertically while a message is shown
			if(GameState.messageTimer > 0){
				if(GameScreen.panelLabel != null)
					GameScreen.panelLabel.paint(g, boxX + 8 + labelWidth, boxY + boxHeight / 2 - GameScreen.panelLabel.contentHeight / 2, 20);
			}
			
			int panelLeft = panelX - GraphicsTable.getSpriteWidth(32) - 11;
			int panelRight = panelX + barWidth + GraphicsTable.getSpriteWidth(33) - GraphicsTable.getSpriteWidth(31) + 11;
			
			int yt = panelY-GraphicsTable.getSpriteHeight(30);
			GraphicsTable.drawImage(g, panelLeft, yt, 30);
			MapRenderer.drawBar(g, panelLeft+GraphicsTable.getSpriteWidth(30), yt, panelRight-panelLeft-GraphicsTable.getSpriteWidth(30), 29, 0, 0);
			GraphicsTable.drawImage(g, panelRight , yt, 31);
			
			yt = panelY;
			GraphicsTable.drawImage(g, panelLeft + 11, yt, 32);
			GraphicsTable.drawImage(g, panelX + barWidth, yt, 33);
			
			if(gameState == 2){
				// lower row with the value and the gauge
				yt += GraphicsTable.getSpriteHeight(32);
				panelLeft = panelX - GraphicsTable.getSpriteWidth(32)+5;
				panelRight = panelX + barWidth + GraphicsTable.getSpriteWidth(33) - GraphicsTable.getSpriteWidth(36)-5;
				
				GraphicsTable.drawImage(g, panelLeft, yt, 34);
				MapRenderer.drawBar(g, panelLeft+GraphicsTable.getSpriteWidth(34), yt, panelRight-panelLeft-GraphicsTable.getSpriteWidth(34), 35, 0, 0);
				GraphicsTable.drawImage(g, panelRight , yt, 36);
				
				for(int i = panelLeft; i >= 0; i -= GraphicsTable.getSpriteWidth(43))
					GraphicsTable.drawSpriteFrame(g, i, yt + 8, 43, 0, 8);
				for(int i = panelRight + GraphicsTable.getSpriteWidth(36); i < GraphicsTable.screenWidth; i += GraphicsTable.getSpriteWidth(43))
					GraphicsTable.drawImage(g, i, yt + 8, 43);
				
				GraphicsTable.drawNumber(g, panelX + 16, yt + GraphicsTable.getSpriteHeight(34) / 2, GameState.score / 100, 3, 27);
				
				// gauge background
				int boostWidth = barWidth - 68;
				g.clipRect(panelX + 68, yt + 8, boostWidth + 1, 16);
				GraphicsTable.drawImage(g, panelX + 68, yt + 8, 44);
				
				g.setColor(0x003D3001);
				g.fillRect(panelX + 68 + GraphicsTable.getSpriteWidth(44), yt + 8, boostWidth - GraphicsTable.getSpriteWidth(44), 16);
				GraphicsTable.resetClip(g);
				
				// filled part, clipped to the health percentage
				g.clipRect(panelX + 68, yt + 8, (boostWidth - 2) * GameState.health / 100, 16);
				GraphicsTable.drawImage(g, panelX + 68, yt + 8, 45);
				
				g.setColor(0x00AF3901);
				g.fillRect(panelX + 68 + GraphicsTable.getSpriteWidth(44), yt + 8, boostWidth - GraphicsTable.getSpriteWidth(44), 16);
				GraphicsTable.resetClip(g);
			}else{
				// lower row without gauge
				yt += GraphicsTable.getSpriteHeight(32);
				panelLeft = panelX - GraphicsTable.getSpriteWidth(32)+5;
				panelRight = panelX + barWidth + GraphicsTable.getSpriteWidth(33) - GraphicsTable.getSpriteWidth(41)-5;
				
				GraphicsTable.drawImage(g, panelLeft, yt, 39);
				MapRenderer.drawBar(g, panelLeft+GraphicsTable.getSpriteWidth(39), yt, panelRight-panelLeft-GraphicsTable.getSpriteWidth(39), 40, 0, 0);
				GraphicsTable.drawImage(g, panelRight , yt, 41);
				
				for(int i = panelLeft; i >= 0; i -= GraphicsTable.getSpriteWidth(40))
					GraphicsTable.drawSpriteFrame(g, i, yt, 40, 0, 8);
				for(int i = panelRight + GraphicsTable.getSpriteWidth(41); i < GraphicsTable.screenWidth; i += GraphicsTable.getSpriteWidth(40))
					GraphicsTable.drawImage(g, i, yt, 40);
			}
		}
		
		// slot icons under the bar
		int sc = 0, si = 0;
		int mode = 0, sn = 0, cur = 0;
		int slideOff = 0;
		if (gameState == 2) {
			mode = GameState.totalCells;
			cur = GameState.rowIndex;
			sc = 4;
		} else {
			// one icon per chain slot, slid so the active slot is centred
			mode = BattleState.noteCount;
			sc = BattleState.noteCount;
			sn = 1;
			cur = BattleState.stepIndex;
			slideOff = BattleState.stepTimer + ((BattleState.stepIndex << 1) - mode + 1) * ((GraphicsTable.getSpriteWidth(46)) / 2);
		}

		int fx = (GraphicsTable.screenWidth - mode * GraphicsTable.getSpriteWidth(46)) / 2;
		int fy = panelY + GraphicsTable.getSpriteHeight(32) + GraphicsTable.getSpriteHeight(34);
	
		if(gameState == 1)
			fy -= GraphicsTable.getSpriteHeight(34)-13;
		
		if(!drawFrame)	slideOff = 0;
		// shelf behind the slot icons
		GraphicsTable.drawSpriteFrame(g, fx - slideOff, fy - 3, 37, 0, 8);
		GraphicsTable.drawImage(g, fx + mode * GraphicsTable.getSpriteWidth(46) - slideOff, fy - 3, 38);

		g.setColor(141, 136, 167);
        g.fillRect(fx - slideOff, fy - 3, mode * GraphicsTable.getSpriteWidth(46), GraphicsTable.getSpriteHeight(37));
		
        g.setColor(0, 0, 0);
        g.drawLine(fx - slideOff-6, fy - 3 + GraphicsTable.getSpriteHeight(37), fx + mode * GraphicsTable.getSpriteWidth(46) + 6-slideOff, fy - 3 + GraphicsTable.getSpriteHeight(37));
		
		for (int k = 0, lane = 0, sk = 0; k < sc; k++) {
			// cells per slot come from the level spec
			if (gameState == 2) {
				sn = GameData.altInfo[GameState.treatment][5 + k];
				lane = k;
			}
			if (gameState == 1) {
				lane = BattleState.sequence[k];
			}

			for (int i = 0; i < sn; i++) {

				g.setColor(0, 0, 0);
                g.fillRect(fx - slideOff, fy, GraphicsTable.getSpriteWidth(46), GraphicsTable.getSpriteHeight(46));
                g.setColor(0, 0x7F, 0);

				if (gameState == 2) {
					int p = GraphicsTable.getSpriteHeight(46) * GameState.rowHits[sk] / GameState.rowThresholds[sk];
					if (GameState.rowHits[sk] >= GameState.rowThresholds[sk]) {
						p = GraphicsTable.getSpriteHeight(46);
						g.setColor(0, 0xFF, 0);
					}
					if (GameState.rowHits[sk] < GameState.rowThresholds[sk] && (sk < GameState.rowIndex || (sk == GameState.rowIndex && (GameState.levelDone || GameState.levelOver)))) {
						g.setColor(0xFF, 0, 0);
						p = GraphicsTable.getSpriteHeight(46);
					}
					if (p > 0)
						g.fillRect(fx, fy + GraphicsTable.getSpriteHeight(46) - p, GraphicsTable.getSpriteWidth(46), p);
					if(GameState.rowHits[sk] >= GameState.rowTargets[sk]){
						g.setColor(0xFF, 0xFF, 0);
						
						g.drawRect(fx, fy+GraphicsTable.getSpriteHeight(46)-p, GraphicsTable.getSpriteWidth(46), p);
						g.drawRect(fx + 2 + GameScreen.frameCounter % 8 / 2, fy+GraphicsTable.getSpriteHeight(46)-p + 2 + GameScreen.frameCounter % 8 / 2, GraphicsTable.getSpriteWidth(46) - 4 - (GameScreen.frameCounter % 8 / 2 << 1), p - 4 - (GameScreen.frameCounter % 8 / 2 << 1));
					}
				} else {
					int p = GraphicsTable.getSpriteHeight(46) * BattleState.slotHits[sk] / BattleState.targetHits;

					// gauge with divider lines
                    g.setColor(0x7F, 0x7F, 0x7F);
					for(int jj = 1; jj < BattleState.targetHits; jj++){
						g.setColor(0x7F, 0x7F, 0x7F);
                        g.drawLine(fx-slideOff + 2, fy + jj * GraphicsTable.getSpriteHeight(46) / BattleState.targetHits, fx-slideOff + GraphicsTable.getSpriteWidth(46) - 2, fy + jj * GraphicsTable.getSpriteHeight(46) / BattleState.targetHits);
					}
					if (BattleState.slotHits[sk] <= BattleState.targetHits)
						g.setColor(0, 0xFF, 0);
					if (BattleState.slotHits[sk] == -1) {
						g.setColor(0xFF, 0, 0);
						p = GraphicsTable.getSpriteHeight(46);
					}
					if (p > 0)
						g.fillRect(fx-slideOff, fy + GraphicsTable.getSpriteHeight(46) - p, GraphicsTable.getSpriteWidth(46), p);
					if (BattleState.slotHits[sk] == BattleState.targetHits) {
						g.setColor(0xFF, 0xFF, 0);
						g.drawRect(fx-slideOff + 2 + GameScreen.frameCounter % 8 / 2, fy + GraphicsTable.getSpriteHeight(46) - p + 2 + GameScreen.frameCounter % 8 / 2, GraphicsTable.getSpriteWidth(46) - 4 - (GameScreen.frameCounter % 8 / 2 << 1), p - 4 - (GameScreen.frameCounter % 8 / 2 << 1));
					}
				}

				GraphicsTable.drawSprite(g, fx-slideOff, fy, 46, lane);
				
				if (sk == cur && drawFrame) {
					// highlight the current slot
					g.setColor(0xFF, 0xFF, 0xFF);
                    g.drawRect(fx-slideOff, fy, GraphicsTable.getSpriteWidth(46)-2, GraphicsTable.getSpriteHeight(46));
                    g.drawRect(fx-slideOff - 1, fy - 1, GraphicsTable.getSpriteWidth(46), GraphicsTable.getSpriteHeight(46)+2);
                    if (gameState != 2){
						GraphicsTable.drawSpriteFrame(g, fx + GraphicsTable.getSpriteWidth(46) / 2-slideOff, GraphicsTable.screenHeight, 27, BattleState.targetHits - BattleState.slotHits[sk], 33);
					}
					si = k;
				}
				fx += GraphicsTable.getSpriteWidth(46);
				sk++;
			}
		}
		
		
		if(drawFrame){
			if (gameState == 2) {
				g.setColor(0x733EBA);
				g.fillRect(panelX, panelY, barWidth, barHeight);
				g.clipRect(panelX, panelY, barWidth, barHeight);
				
				for(int kk = panelX;kk < panelX+barWidth;kk+=GraphicsTable.getSpriteWidth(47))
					GraphicsTable.drawSprite(g, kk, panelY, 47, si);
				
				GraphicsTable.resetClip(g);
				
				// current row of the board, one cell per column
				for (int i = 0; i < GameState.columns; i++) {
					int e = 0;
					// run of empty cells
					while (GameState.cellGrid[GameState.rowIndex][i + e] <= 0 && i + e < GameState.columns)
						e++;
					if (e > 0) {
						g.setColor(0x371E59);// empty column
						g.fillRect(panelX + i * cellWidth, panelY, cellWidth * e, barHeight);
						i += e - 1;
					}
					if (GameState.cellGrid[GameState.rowIndex][i] > 1) {
						// run of equal heights, drawn as one capped fill
						int h = GameState.cellGrid[GameState.rowIndex][i] * barHeight / 10;
						e = 0;
						byte v = GameState.cellGrid[GameState.rowIndex][i];
						while (GameState.cellGrid[GameState.rowIndex][i + e] == v && i + e < GameState.columns)
							e++;
						g.setColor(0x733EBA);
						g.fillRect(panelX + i * cellWidth, panelY, cellWidth * e, barHeight);
						g.setColor(0xBFA5E1);// height of the run
						g.fillRect(panelX + i * cellWidth, panelY + (barHeight - h) / 2, cellWidth * e, h);
						i += e - 1;
					}
				}
				
				g.setColor(0xFF,0xFF,0xFF);
				g.drawLine(panelX, panelY + barHeight / 2, panelX + barWidth, panelY + barHeight / 2);
				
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
				final int baseX = centerX - BattleState.fraction * slotW / 1000;
				final int y = panelY + 4;
				int drawX = baseX;
				
				g.clipRect(panelX, panelY, barWidth, barHeight);
				// ── 左：当前 slot 左侧所有元素 ──
				
				for (int k = 0; ; k++) {
					if (drawX <= 0) break;
					int s = BattleState.notes[(BattleState.headPos - k + BattleState.ringSize) % BattleState.ringSize];
					
					if (s >= 0){
						if(BattleState.pickIndex==(BattleState.headPos - k + BattleState.ringSize) % BattleState.ringSize && BattleState.pickPending)
							GraphicsTable.drawSprite(g,drawX, y+(BattleState.pickStep<<2<<2)/2, 46, s);
						else GraphicsTable.drawSprite(g, drawX, y, 46, s);
					}
							
					drawX -= slotW;
				}
					
				// ── 右：当前 slot 右侧所有元素 ──
	
				drawX = baseX + slotW;
				
				for (int k = 1; ; k++) {
					if (drawX >= GraphicsTable.screenWidth) break;
					int s = BattleState.notes[(BattleState.headPos + k) % BattleState.ringSize];
					
					if (s >= 0){
						if(BattleState.pickIndex==(BattleState.headPos + k) % BattleState.ringSize && BattleState.pickPending)
							GraphicsTable.drawSprite(g, drawX, y+(BattleState.pickStep<<2<<2)/2, 46, s);
						else GraphicsTable.drawSprite(g, drawX, y, 46, s);
					}
					
					drawX += slotW;
				}
				
				GraphicsTable.resetClip(g);
				
				// marker over the centre slot
				int ax = GraphicsTable.screenWidth / 2;
				int ay = panelY ;
				
				GraphicsTable.drawSpriteFrame(g, ax, ay + BattleState.phaseTimer, 42, 0, 33);
				cursorX = ax;
				cursorY = ay + BattleState.phaseTimer - GraphicsTable.getSpriteHeight(42);
				
				// number blinks during the last 20 ticks
				if(BattleState.restTimer / 20 > 0 || BattleState.restTimer % 4 < 2)
				GraphicsTable.drawNumber(g, ax, ay - 20 + BattleState.phaseTimer, BattleState.restTimer / 20 + 1, 33, 27);
			}
		}
		
		if(GameScreen.currentLevel == 0 && cursorVisible)
			GraphicsTable.drawSpriteFrame(g, cursorX, cursorY+(GameScreen.frameCounter%10<<2)/2, 259, 0, 33);
		
	}
}
