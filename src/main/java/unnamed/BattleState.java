package unnamed;

/** The check-in mini-game: wish slots, the scrolling ring of items and the marker that grabs them. */
public final class BattleState {
    /**
     * phase, sequence and notes are only declared here; their values are set elsewhere.
     */
    public static int phase;
    public static int noteCount;
    public static int[] sequence;
    public static int[] slotHits;
    public static int targetHits;
    public static int[] slotDisplay;
    public static int[] notes;
    public static int ringSize;
    public static int headPos;
    public static int fraction;
    public static int speed;
    public static int speedBoost;
    public static boolean boostPending;
    public static int phaseState;
    public static int phaseTimer;
    public static boolean pickPending;
    public static int pickIndex;
    public static int pickStep;
    public static int stepTotal;
    public static int stepIndex;
    public static int stepActive;
    public static int stepTimer;
    public static int restTimer;
    public static int restDuration;
    public static int targetX;
    public static int targetY;
    public static int[] traits;
    public static int[] changed;

    // the current slot is complete or failed: slide on to the next one
    public static void finishPick() {
        // stepTotal never goes past noteCount - 1. At the last slot the call changes nothing, not
        // even stepActive.
        if (stepTotal < noteCount - 1) {
            stepTotal++;
            stepActive = 1;
        }
    }

    // How well the slot results fit treatment row `row` (kinds needed in GameData.treatments[row][5..8]).
    // All kinds covered: 127 (v/1000 >= 0, sure success). Otherwise q - 1000*(1+missing), where
    // q = (v+100000)%1000 in 0..62 grows with the share of covered kinds (success if q*q >= rand(64)<<6).
    public static int scoreSlot(final int row, final boolean commit) {
        int need = 0;
        int missing = 0;
        for (int t = 0; t < 4; t++) {
            int n = GameData.treatments[row][t + 5];
            need += n;
            for (int i = 0; i < noteCount; i++) {
                // A slot covers at most one needed unit of its own kind, so duplicate slots beyond
                // the need count nothing.
                if (slotDisplay[i] == t && n > 0) {
                    n--;
                }
            }
            missing += n;
        }
        // A row needing no kinds has need == 0 and returns here, so the division below never sees
        // zero.
        if (missing == 0) {
            return 127;
        }
        // Example: need 4 and missing 1 give 63*3/4 - 2000 = 47 - 2000 = -1953, which is q = 47.
        return 63 * (need - missing) / need - 1000 * (1 + missing);
    }
}
