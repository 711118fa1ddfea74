/*
 * Runs a timed track minigame for one unit's treatment, and keeps the research bookkeeping that
 * feeds it. initTables fills per-entry research counters, and the value -9999 marks a finished
 * entry. When startLevel builds a level, each researched upgrade among the first upgradesOffered
 * adds its four bonus values into hitCounts. startLevel then generates rows of target runs with
 * margin cells around them and resets all run state. updateTick moves a fixed-point cursor along
 * the current row and settles pending hits, health, score and row results, while advanceCursor
 * walks the columns crossed since lastColumn to queue hits and change health. All state is static
 * and shared, so only one level runs at a time.
 */
package unnamed;

public final class GameState
{
    /**
     * Remaining research per treatment, starting at 100 times the treatment's column 0 value;
     * -9999 means done.
     */
    public static int[] treatmentResearchLeft;
    public static int[] upgradeResearchLeft;
    public static int treatmentsOffered;
    public static int upgradesOffered;
    public static int currentUnit;
    public static int treatment;
    private static int startSpeed;
    /**
     * One row per track segment, columns + 1 wide: 0 is open, 1 is a margin or cleared cell, and
     * values above 1 are unhit target cells that pending hits wear down.
     */
    public static byte[][] cellGrid;
    public static byte[] rowHits;
    public static byte[] rowTargets;
    public static byte[] rowThresholds;
    /**
     * Row 0 holds a countdown per slot and row 1 the column that slot will hit; a slot whose
     * countdown is 0 is free.
     */
    private static short[][] pendingHits;
    public static int rowIndex;
    private static int missCount;
    public static int perfectCount;
    public static int lateCount;
    private static int streak;
    private static int streakLevel;
    public static int totalCells;
    public static int columns;
    /**
     * Cursor position in hundredths of a column, so cursorX / 100 is the column index; with 90
     * columns the right end is 9000.
     */
    public static int cursorX;
    /**
     * Look-ahead distance for the cursor hint, refilled each tick up to boostLimit while input is
     * idle.
     */
    public static int boost;
    private static int moveStep;
    private static int lastColumn;
    private static int boostLimit = 5;
    private static int direction = 1;
    /**
     * Health rises from minHealth; reaching 100 ends the row early, and cursor movement drains it
     * by one point per column crossed.
     */
    public static int health = 0;
    private static int minHealth;
    public static boolean levelDone;
    public static boolean levelOver;
    private static int bonusStreak;
    public static int speedMul;
    private static int rowBonus;
    private static int pauseFrames;
    private static int endDelay;
    private static int rowDelay;
    private static int delayCounter;
    private static int baseScore;
    private static int checkpointScore;
    private static int flashFrames;
    public static int score;
    public static int gameState;
    public static int messageTimer;
    private static int idleSound;
    private static boolean needsSound;
    public static int[] hitCounts;
    public static int initialBeat = 0;
    /**
     * tickIndex selects the hitCounts bonus added to the boost refill, lowIndex the one that
     * lowers health gain in advanceCursor, and hitSlots sizes hitCounts.
     */
    public static int tickIndex = 1;
    private static int lowIndex = 2;
    private static int hitSlots = 4;


    /**
     * Research cost is 100 per point in column 0, so a treatment with 3 there needs 300.
     */
    public static void initTables()
    {
        treatmentResearchLeft = new int[ GameData.treatments.length ];
        for( int i = 0; i < GameData.treatments.length; i++ )
        {
            treatmentResearchLeft[i] = 100 * GameData.treatments[i][0];
        }
        upgradeResearchLeft = new int[ GameData.upgradeTable.length ];
        for( int i = 0; i < GameData.upgradeTable.length; i++ )
        {
            upgradeResearchLeft[i] = 100 * GameData.upgradeTable[i][0];
        }
    }


    /**
     * Uses the same -9999 sentinel as finished research, so isTreatmentResearched reports true
     * afterwards.
     */
    static public void markDead( int index )
    {
        treatmentResearchLeft[index] = -9999;
    }


    static public boolean isTreatmentResearched( int index )
    {
        return treatmentResearchLeft[index] == -9999;
    }


    static public void setResearchedTreatment( int value )
    {
        GameScreen.researchedTreatment = value;
    }


    /**
     * Sets the done sentinel and counts the completion on GameScreen; a second call for the same
     * index counts again.
     */
    static public void finishTreatmentResearch( int index )
    {
        treatmentResearchLeft[index] = -9999;
        GameScreen.treatmentsResearched++;
    }


    static public boolean isUpgradeResearched( int index )
    {
        return upgradeResearchLeft[index] == -9999;
    }


    static public void setResearchedUpgrade( int value )
    {
        GameScreen.researchedUpgrade = value;
    }


    static public void finishUpgradeResearch( int index )
    {
        upgradeResearchLeft[index] = -9999;
        GameScreen.upgradesResearched++;
    }


    /**
     * Only checks when from is below to, reading column 9 of upgrade from: a negative value, or an
     * upgrade already researched, counts as blocked; otherwise, and whenever from >= to, the
     * result is false.
     */
    static public boolean hasBlockedRange( int from, int to )
    {
        boolean blocked = false;
        if( from < to )
        {
            int required;
            if( ( required = GameData.upgradeTable[from][9] ) < 0 )
            {
                blocked = true;
            } else if( isUpgradeResearched( required ) )
            {
                blocked = true;
            }
        }
        return blocked;
    }


    /**
     * Looks at the diagonal neighbour of the entity in slot index: with flag bit 0 clear it goes
     * one column left and one row down with rotation 0, with it set the opposite way with rotation
     * 1. The last object type is placed or removed there only when the neighbour is in the same
     * room as the entity.
     */
    private static void moveSelectionTo( int index, boolean forward )
    {
        int col = EntityTable.slots[1][index];
        int row = EntityTable.slots[2][index];
        byte zone = GameBoard.getRoomAt( col, row );
        if( ( EntityTable.slots[5][index] & 1 ) == 0 )
        {
            col--;
            row++;
            GameScreen.rotation = 0;
        } else
        {
            col++;
            row--;
            GameScreen.rotation = 1;
        }
        if( GameBoard.getRoomAt( col, row ) == zone )
        {
            if( forward )
            {
                GameBoard.placeObject( col, row, GameData.objects.length - 1, true );
            } else
            {
                GameBoard.removeObject( col, row, GameData.objects.length - 1, true );
            }
        }
    }


    static public void moveSelectionForward( int index )
    {
        moveSelectionTo( index, true );
    }


    static public void moveSelectionBackward( int index )
    {
        moveSelectionTo( index, false );
    }


    // Starts a new level: decodes row metadata, computes hit positions, generates random
    // spawns based on excitement/difficulty, resets all state to initial values
    static public void startLevel( int unit )
    {
        currentUnit = unit;

        int ref = UnitManager.unitTable[currentUnit][0];
        // Subtraction binds before the mask, so a stored 5 gives treatment 4, and the mask keeps
        // the index within 0..1023.
        treatment = UnitAi.guestTable[ ref - 100 ][22] - 1 & 1023;
        startSpeed = GameData.treatments[treatment][9];
        // baseScore is both the starting score and the floor that penalties never push score
        // below.
        score = baseScore = 100 * GameData.treatments[treatment][4];
        checkpointScore = baseScore;

        // Bit 0 of the unit's field 22 picks which idle sound ids to draw from, starting at 17 or
        // at 19.
        if( ( UnitManager.unitTable[currentUnit][22] & 1 ) > 0 )
        {
            idleSound = 17 + Rand.next( 2 );
        } else
        {
            idleSound = 19 + Rand.next( 2 );
        }
        needsSound = true;

        // Each grid row is one segment, so the row count is the sum of four treatment counts.
        totalCells = GameData.treatments[treatment][5] + GameData.treatments[treatment][6] + GameData.treatments[treatment][8] + GameData.treatments[treatment][7];
        columns = 90;
        rowBonus = UnitAi.guestTable[ ref - 100 ][23];
        // A guest value of 30 gives a health floor of 70, leaving 30 points before health reaches
        // 100.
        minHealth = 100 - UnitAi.guestTable[ ref - 100 ][5];

        cellGrid = new byte[ totalCells ][ columns + 1 ];
        rowHits = new byte[ totalCells ];
        pendingHits = new short[ 2 ][ columns + 1 ];
        rowTargets = new byte[ totalCells ];
        rowThresholds = new byte[ totalCells ];
        hitCounts = new int[ hitSlots ];

        rowIndex = 0;
        cursorX = 0;
        lastColumn = -1;
        boost = boostLimit;
        direction = 1;
        // Cursor advance per tick in hundredths of a column; startSpeed 40 gives 140, about 1.4
        // columns per tick before speedMul.
        moveStep = 100 + startSpeed;
        speedMul = 1;
        bonusStreak = 0;
        flashFrames = 0;
        missCount = 0;
        perfectCount = 0;
        lateCount = 0;
        streak = 0;
        streakLevel = 0;
        health = minHealth;
        levelDone = false;
        levelOver = false;
        // delayCounter holds the cursor still for this many ticks; endDelay and rowDelay are
        // loaded into it at level end and between rows.
        pauseFrames = 2;
        endDelay = 10;
        rowDelay = 10;
        delayCounter = pauseFrames;

        // Adds columns 5 to 8 of each researched upgrade into the four hitCounts slots.
        for( int i = 0; i < upgradesOffered; i++ )
        {
            if( isUpgradeResearched( i ) )
            {
                for( int j = 0; j < 4; j++ )
                {
                    hitCounts[j] += GameData.upgradeTable[i][j + 5];
                }
            }
        }

        for( int i = 0; i < totalCells; i++ )
        {
            // Runs start at column 10, and x advances only by gaps, never by the previous span, so
            // runs may overlap.
            int x = 10;
            int excitement = startSpeed / 10 + 1;
            rowTargets[i] = 0;
            // Run count scales with startSpeed: at 40 excitement is 5, giving Rand.next(2) plus 3
            // runs.
            int hitsHere = Rand.next( excitement / 2 ) + ( excitement + 1 ) / 2;
            // Margin painted on each side of a run; startSpeed 40 gives 60/20 + 1 = 4, plus
            // hitCounts[0].
            int margin = ( 100 - startSpeed ) / 20 + 1 + hitCounts[0];
            for( int j = 0; j < hitsHere; j++ )
            {
                int gap;
                // Dividing the remaining room by the runs still to place spreads the runs along
                // the row.
                if( x < columns && ( gap = Rand.next( ( columns - x - 2 ) / ( hitsHere - j ) ) ) > 0 )
                {
                    x += gap;
                }
                if( x < columns )
                {
                    int span;
                    if( ( span = Rand.next( ( columns - x ) / ( hitsHere - j ) ) ) <= 0 )
                    {
                        span = 1;
                    }
                    int from;
                    if( ( from = x - margin ) < 0 )
                    {
                        from = 0;
                    }
                    int to;
                    if( ( to = x + span + margin ) > columns )
                    {
                        to = columns;
                    }
                    // Margins fill only open cells, so they never overwrite a target from an
                    // earlier run.
                    for( int col = from; col < to; col++ )
                    {
                        if( cellGrid[i][col] == 0 )
                        {
                            cellGrid[i][col] = 1;
                        }
                    }
                    // Cells already at 10 are skipped, so overlapping runs are not counted twice
                    // in rowTargets.
                    for( int col = x; col < x + span; col++ )
                    {
                        if( cellGrid[i][col] < 2 )
                        {
                            cellGrid[i][col] = 10;
                            rowTargets[i]++;
                        }
                    }
                }
            }
            // Hits needed to pass the row, at least 1; 12 targets with rowBonus 50 give 6.
            rowThresholds[i] = (byte) ( rowTargets[i] * rowBonus / 100 );
            if( rowThresholds[i] <= 0 )
            {
                rowThresholds[i] = 1;
            }
        }
        // While gameState is 0, updateTick only counts down messageTimer.
        gameState = 0;
        messageTimer = 0;
        StatusPanel.cursorVisible = false;
    }


    // Updates the track each tick: moves the cursor, applies health/damage, tracks
    // hit targets, and triggers level transitions
    static public void updateTick()
    {
        // Set to 1 when a return sweep finishes this tick, which silences the end-of-row messages
        // below.
        int changed = 0;
        if( gameState > 0 )
        {
            StatusPanel.cursorVisible = false;
            // Shows the hint when the cell boost + 3 columns ahead in the direction of travel is a
            // target.
            if( direction == 1 && !levelDone && cursorX / 100 + boost + 3 < columns && cellGrid[rowIndex][cursorX / 100 + boost + 3] > 1 )
            {
                StatusPanel.cursorVisible = true;
            }
            if( direction == -1 && !levelDone && cursorX / 100 - boost - 3 > 0 && cellGrid[rowIndex][cursorX / 100 - boost - 3] > 1 )
            {
                StatusPanel.cursorVisible = true;
            }
            // delayCounter counts down on every tick it is positive. Once the level is over,
            // reaching zero or an empty message timer reports the result. More than one miss
            // abandons the task with a value built from perfect and late rows. Otherwise the
            // harvest value is 100 minus 25 per miss plus 25 per perfect row, so 1 miss and 3
            // perfect rows give 150.
            if( delayCounter > 0 && ( --delayCounter == 0 || messageTimer == 0 ) && levelOver )
            {
                GameScreen.treatmentActive = false;
                if( missCount > 1 )
                {
                    UnitAi.abandonTask( currentUnit, GameScreen.playerSlot, -100 + perfectCount * 20 + lateCount * 10 );
                } else
                {
                    UnitAi.harvest( currentUnit, GameScreen.playerSlot, 100 - missCount * 25 + perfectCount * 25, score / 100 );
                }
            }
            // Recorded before the move, so the drain below measures the columns crossed this tick.
            lastColumn = cursorX / 100;
            // Health reaching 100 cuts the row short: the row's hits are cleared, the cursor
            // sweeps back, and flashFrames holds off health decay for 8 ticks.
            if( health >= 100 && !levelDone )
            {
                levelDone = true;
                bonusStreak = 0;
                flashFrames = 8;
                rowHits[rowIndex] = 0;
                StatusPanel.showMessage( "" + Text.get( 65783 ) );
                messageTimer = 30;
                streak = 0;
                streakLevel = 0;
                Sound.queueChannel( idleSound );
            }
            // Hitting every target also sends the cursor back; the praise message and its level,
            // capped at 2, appear only when score has not fallen below the checkpoint.
            if( rowHits[rowIndex] >= rowTargets[rowIndex] )
            {
                if( score >= checkpointScore && !levelDone && !levelOver )
                {
                    StatusPanel.showMessage( "" + Text.get( 65784 + streakLevel ) );
                    messageTimer = 30;
                    if( ++streakLevel > 2 )
                    {
                        streakLevel = 2;
                    }
                    Sound.queueChannel( 22 );
                }
                levelDone = true;
            }
            // During the return sweep the cursor runs backwards at four times speed while health
            // decays by a fifth per tick, or by 1 once below 5. The sweep ends only when the
            // cursor is at 0 and health is back at minHealth.
            if( levelDone )
            {
                speedMul = 4;
                direction = -1;
                if( flashFrames == 0 )
                {
                    if( health / 5 > 0 )
                    {
                        health -= health / 5;
                    } else
                    {
                        health--;
                    }
                } else
                {
                    flashFrames--;
                }
                if( delayCounter == 0 )
                {
                    // Shifting left and halving cancel out for values that do not overflow, so
                    // this adds direction × moveStep × speedMul; moveStep 140 at speedMul 4 moves
                    // 560, 5.6 columns.
                    cursorX += ( direction * moveStep * speedMul << 1 ) / 2;
                }
                if( cursorX <= 0 )
                {
                    cursorX = 0;
                }
                if( health < minHealth )
                {
                    health = minHealth;
                }
                if( cursorX == 0 && health == minHealth )
                {
                    levelDone = false;
                    speedMul = 1;
                    // Clearing levelDone lets the row-end check below run in this same tick, with
                    // cursorX already at 0.
                    checkpointScore = score;
                    changed = 1;
                }
            } else
            {
                if( delayCounter == 0 )
                {
                    cursorX += ( direction * moveStep * speedMul << 1 ) / 2;
                }
                speedMul = 1;
            }
            // Boost refills only while inputCooldown is 0, by 1 plus hitCounts[tickIndex] per
            // tick, capped at boostLimit.
            if( GameScreen.inputCooldown == 0 && ( boost += 1 + hitCounts[tickIndex] ) > boostLimit )
            {
                boost = boostLimit;
            }
            // Passing the right end turns the cursor around just inside the last column.
            if( cursorX >= columns * 100 && direction == 1 )
            {
                direction = -1;
                cursorX = columns * 100 - 1;
            }
            // Row end: the cursor has come back to column 0 on a normal pass.
            if( cursorX <= 0 && direction == -1 && !levelDone && !levelOver )
            {
                // Too few hits costs 10% of baseScore, floored at baseScore, and a second miss
                // ends the level with score 0.
                if( rowHits[rowIndex] < rowThresholds[rowIndex] )
                {
                    missCount++;
                    if( ( score -= baseScore * 10 / 100 ) < baseScore )
                    {
                        score = baseScore;
                    }
                    if( missCount > 1 )
                    {
                        delayCounter = endDelay;
                        score = 0;
                        levelOver = true;
                        // Cancels the increment below, so rowIndex keeps pointing at the failed
                        // row.
                        --rowIndex;
                    }
                    if( changed == 0 && !levelOver )
                    {
                        StatusPanel.showMessage( "" + Text.get( 65792 ) );
                        messageTimer = 20;
                    }
                    streak = 0;
                    streakLevel = 0;
                    Sound.queueChannel( 7 );
                }
                // Reaching the threshold passes the row; all targets make it perfect and add 10%
                // of baseScore, otherwise it counts as late.
                if( rowHits[rowIndex] >= rowThresholds[rowIndex] )
                {
                    if( rowHits[rowIndex] >= rowTargets[rowIndex] )
                    {
                        perfectCount++;
                        score += baseScore * 10 / 100;
                        Sound.queueChannel( 21 );
                    } else
                    {
                        lateCount++;
                        Sound.queueChannel( 21 );
                    }
                    // streak, capped at 4, offsets the message chosen below; it resets when the
                    // row left score no higher than the checkpoint.
                    if( score > checkpointScore )
                    {
                        if( ++streak > 4 )
                        {
                            streak = 4;
                        }
                    } else
                    {
                        streak = 0;
                        streakLevel = 0;
                    }
                    if( messageTimer == 0 && changed == 0 && !levelOver )
                    {
                        StatusPanel.showMessage( "" + Text.get( 65787 + streak ) );
                        messageTimer = 20;
                    }
                }
                // After the last row the level ends with rowIndex kept on that row; otherwise the
                // cursor restarts from the left after rowDelay ticks, with pending hits discarded.
                if( ++rowIndex >= totalCells )
                {
                    delayCounter = endDelay;
                    --rowIndex;
                    levelOver = true;
                } else
                {
                    delayCounter = rowDelay;
                    direction = 1;
                    cursorX = 0;
                    clearFlags();
                }
                checkpointScore = score;
            }
            // Each queued hit wears down its target cell by 2 plus Rand.next(3) per tick while its
            // countdown lasts. A cell that falls to 1 or below becomes cleared and counts as a
            // hit, adding baseScore/250 while health is within 2 of the floor.
            for( int i = 0; i < columns; i++ )
            {
                if( pendingHits[0][i] > 0 )
                {
                    pendingHits[0][i]--;
                    if( cellGrid[rowIndex][pendingHits[1][i]] > 1 )
                    {
                        cellGrid[rowIndex][pendingHits[1][i]] -= 2 + Rand.next( 3 );
                        if( cellGrid[rowIndex][pendingHits[1][i]] <= 1 )
                        {
                            cellGrid[rowIndex][pendingHits[1][i]] = 1;
                            rowHits[rowIndex]++;
                            if( health < minHealth + 2 )
                            {
                                score += baseScore / 250;
                            }
                        }
                    }
                }
            }
            // Movement costs health and bonusStreak one point per column crossed, except while
            // flashFrames runs; both are clamped afterwards.
            if( flashFrames == 0 )
            {
                health -= Math.abs( lastColumn - cursorX / 100 );
                bonusStreak -= Math.abs( lastColumn - cursorX / 100 );
            }
            if( bonusStreak < 0 )
            {
                bonusStreak = 0;
            }
            if( health < minHealth )
            {
                health = minHealth;
            }
            // Dropping below a third of the way from minHealth to 100 re-arms the idle sound;
            // minHealth 40 gives (80 + 100) / 3 = 60.
            if( health < ( ( minHealth << 1 ) + 100 ) / 3 )
            {
                needsSound = true;
            }
        }

        // Runs even when gameState is 0, so messages still expire.
        if( messageTimer > 0 )
        {
            messageTimer--;
        }
    }


    /**
     * Frees every pending hit slot so hits queued on the previous row cannot land on the new one.
     */
    static private void clearFlags()
    {
        for( int i = 0; i < columns; i++ )
        {
            pendingHits[0][i] = 0;
        }
    }


    /**
     * Walks one column at a time from lastColumn towards the cursor's column, skipping lastColumn
     * itself and including the target; since lastColumn starts at -1, the first walk of a level
     * begins at column 0.
     */
    static public void advanceCursor()
    {
        int targetColumn;
        if( ( targetColumn = cursorX / 100 ) != lastColumn )
        {
            for( int i = lastColumn; i != targetColumn; )
            {
                if( i < targetColumn )
                {
                    i++;
                } else
                {
                    i--;
                }
                if( i < columns && i >= 0 )
                {
                    // Each target cell passed queues a hit in the first free slot with a 10-tick
                    // countdown, and updateTick then wears the cell down.
                    if( cellGrid[rowIndex][i] > 1 )
                    {
                        int slot;
                        for( slot = 0; pendingHits[0][slot] > 0; slot++ )
                        {
                            // nop
                        }
                        pendingHits[0][slot] = 10;
                        pendingHits[1][slot] = (short) i;
                    }
                    // Crossing a margin cell raises health by 4 + bonusStreak/8 minus half of
                    // hitCounts[lowIndex], skipped once hitCounts[lowIndex] reaches 4 +
                    // bonusStreak/8; stopping on one adds 2 to bonusStreak.
                    if( cellGrid[rowIndex][i] == 1 )
                    {
                        if( hitCounts[lowIndex] < 4 + bonusStreak / 8 )
                        {
                            health += 4 + bonusStreak / 8 - hitCounts[lowIndex] / 2;
                        }
                        if( i == targetColumn )
                        {
                            bonusStreak += 2;
                        }
                    }
                    // Open cells raise health more, by 8 + bonusStreak/4 - hitCounts[lowIndex],
                    // and stopping on one adds 4.
                    if( cellGrid[rowIndex][i] == 0 )
                    {
                        health += 8 + bonusStreak / 4 - hitCounts[lowIndex];
                        if( i == targetColumn )
                        {
                            bonusStreak += 4;
                        }
                    }
                }
                // Checked after every step: above three quarters of the way from minHealth to 100,
                // each step costs up to 5 × baseScore/1000, floored at baseScore. With minHealth
                // 40 the limit is 55, so health 58 and baseScore 5000 cost 3 × 5 = 15.
                if( health > ( minHealth * 3 + 100 ) / 4 )
                {
                    if( score > baseScore )
                    {
                        int excess;
                        if( ( excess = health - ( minHealth * 3 + 100 ) / 4 ) > 5 )
                        {
                            excess = 5;
                        }
                        int loss = excess * ( baseScore / 1000 );
                        if( ( score -= loss ) < baseScore )
                        {
                            score = baseScore;
                        }
                    }
                    // The idle sound is queued once and then waits until updateTick re-arms
                    // needsSound.
                    if( needsSound )
                    {
                        Sound.queueChannel( idleSound );
                        needsSound = false;
                    }
                }
            }
            lastColumn = targetColumn;
        }
    }
}
