/*
 * Turns raw key events into press, hold, repeat and release callbacks on HG, one binding at a
 * time. postKey and clearPending record key bits between frames. pollKeys folds those bits into
 * the held set once per poll. It then walks every binding in KeyMap.keyTable and compares this
 * poll's active bits with the last poll's to decide which HG handler to call. buildKeyMasks must
 * run once before any polling, because pollKeys reads slot 3 of each binding as a key mask. All
 * state is static and shared.
 */
package unnamed;

import game.HG;

/** Input handling for key events in the game. */
public final class KeyInput {
    /**
     * One bit per key index (a pair position in KeyMap.keyCodes) for each key currently treated as
     * down.
     */
    private static int heldMask = 0;
    private static int pressedMask = 0;
    /**
     * Holds the keys released since the last poll. After pollKeys it keeps only keys that were
     * pressed and released within the same poll, so those stay held for one poll and are dropped
     * on the next.
     */
    private static int releasedMask = 0;
    /**
     * One bit per binding index, set when any of that binding's keys is held; prevActiveMask keeps
     * the previous poll's bits so press, hold and release edges can be told apart.
     */
    private static int activeMask = 0;
    private static int prevActiveMask = 0;

    /**
     * Rewrites each binding as four ints. Entries 0 to 2 are copied, and entry 3 becomes the OR of
     * 1 << keyIndex for each key code stored from position 3 on. A code that is not in
     * KeyMap.keyCodes gives index -1, and 1 << -1 sets bit 31 because Java uses only the low five
     * bits of a shift count.
     */
    public static void buildKeyMasks() {
        int i = KeyMap.keyTable.length;
        
        while (--i >= 0) {
            int[] oldTable = KeyMap.keyTable[i];
            int[] newTable = new int[4];
            KeyMap.keyTable[i] = newTable;
            
            System.arraycopy(oldTable, 0, newTable, 0, 3);
            
            int j = oldTable.length;
            while (--j >= 3) {
                newTable[3] |= 1 << keyIndex(oldTable[j]);
            }
        }
    }

    public static void pollKeys() {
        prevActiveMask = activeMask;
        activeMask = 0;
        heldMask |= pressedMask;
        
        if (releasedMask != 0) {
            releasedMask &= heldMask;
            // Example: a key on bit 2 pressed and released before this poll gives pressed=4 and
            // released=4, so toProcess = 4 & ~4 = 0. The key stays held now and is cleared on the
            // next poll, when pressed is 0.
            int toProcess = releasedMask & ~pressedMask;
            releasedMask &= ~toProcess;
            heldMask &= ~toProcess;
        }
        
        pressedMask = 0;
        int currentHeld = heldMask;
        int i = KeyMap.keyTable.length;
        
        while (--i >= 0) {
            int[] binding = KeyMap.keyTable[i];
            // If any of a binding's keys is still in releasedMask, that key was tapped within one
            // poll, so the binding counts as a fresh press even if it was active last poll.
            boolean wasActive = ((prevActiveMask & 1 << i) != 0) && ((releasedMask & binding[3]) == 0);
            int flags = binding[1];
            boolean isActive = (binding[3] & currentHeld) != 0;
            boolean shouldAct = false;
            
            if (isActive) {
                activeMask |= 1 << i;
                
                if (wasActive) {
                    if ((flags & 2) != 0) {
                        shouldAct = HG.handleKeyPress(binding[0], false, true);
                    }
                } else {
                    boolean isRepeat = false;
                    int now = HG.NOW;
                    
                    // Flag 4 treats a second press within 500 HG.NOW units of the binding's
                    // previous press as a repeat. Flag 1 acts on every fresh press, and flag 2
                    // acts on every poll the binding stays held.
                    if ((flags & 4) != 0) {
                        int prevTime = binding[2];
                        
                        isRepeat = (now - prevTime) <= 500;
                        
                        if (isRepeat) {
                            int j = KeyMap.keyTable.length;
                            
                            // a later press of a non-overlapping binding cancels the repeat
                            while (--j >= 0) {
                                if (KeyMap.keyTable[j][2] > prevTime && (KeyMap.keyTable[j][3] & binding[3]) == 0) {
                                    isRepeat = false;
                                    break;
                                }
                            }
                        }
                    }
                    
                    // The time is stamped only after the check, so the comparison above uses the
                    // earlier press time.
                    binding[2] = now;
                    
                    if ((flags & 1) != 0 || isRepeat) {
                        shouldAct = HG.handleKeyPress(binding[0], isRepeat, false);
                    }
                }
            } else if (wasActive) {
                shouldAct = HG.handleKeyRelease(binding[0]);
            }
            
            // When a handler returns true, every held and pressed key is marked released and the
            // poll ends. Lower-indexed bindings are skipped and keep their activeMask bits clear
            // for this poll.
            if (shouldAct) {
                clearPending();
                return;
            }
        }
    }

    /**
     * Scans the pairs from the end and compares only even positions; it returns the pair number,
     * or -1 when the code is absent.
     */
    private static int keyIndex(int keyCode) {
        int i = KeyMap.keyCodes.length;
        
        while ((i -= 2) >= 0) {
            if (KeyMap.keyCodes[i] == keyCode) return i >> 1;
        }
        
        return -1;
    }

    public static void postKey(int keyCode, boolean isPress) {
        int index = keyIndex(keyCode);
        
        // A press first marks every held and pending key released, so on the next poll only the
        // new key stays down.
        if (isPress) {
            clearPending();
            pressedMask |= 1 << index;
        } else {
            releasedMask |= 1 << index;
        }
    }

    public static void clearPending() {
        releasedMask |= heldMask | pressedMask;
    }

    /**
     * Joins the texts of the keys in KeyMap.keyGroups[groupIndex] with ", ", appends ":\n" and the
     * text of prefixKey unless it is -1, then ends with two newlines; an empty group yields only
     * that tail.
     */
    public static String describeKeys(int groupIndex, int prefixKey) {
        StringBuffer sb = new StringBuffer();
        int[] keys = KeyMap.keyGroups[groupIndex];
        int count = keys.length;
        
        for (int i = 0; i < count; i++) {
            sb = sb.append(Text.get(keys[i]));
            
            if (i + 1 < count) {
                sb = sb.append(',').append(' ');
            }
        }
        
        if (prefixKey != -1) {
            sb = sb.append(':').append('\n').append(Text.get(prefixKey));
        }
        
        sb = sb.append('\n').append('\n');
        
        return sb.toString();
    }
}
