/*
 * Keeps ids in a shared static array ordered by ascending priority, where priority comes from the
 * UnitManager.unitTable row of the unit each id maps to. insertSorted places a new id and shifts
 * the tail right, while moveItem bubbles an existing id up or down until its neighbour no longer
 * breaks the order. Callers own count and must size ids with room for one more slot than count.
 */
package unnamed;

public final class SortedIdList {
    public static int count;
    public static int[] ids;

    /**
     * Ids 100 to 199 index UnitAi.guestTable, ids from 200 index UnitAi.staffTable, and any other
     * id uses unit row 0. Columns 2, 1, 4 and 3 are packed with weights 1000000, 10000, 100 and 1,
     * so values 1, 3, 5 and 7 give 1030507.
     */
    private static int priorityOf(final int id) {
        short unitId = 0;
        if (id == 1) {
            unitId = 0;
        }
        if (id >= 100 && id < 200) {
            unitId = UnitAi.guestTable[id - 100][0];
        }
        if (id >= 200) {
            unitId = UnitAi.staffTable[id - 200][0];
        }
        return UnitManager.unitTable[unitId][2] * 1000000 + UnitManager.unitTable[unitId][4] * 100 + UnitManager.unitTable[unitId][1] * 10000 + UnitManager.unitTable[unitId][3];
    }

    public static void insertSorted(final int id) {
        final int newItemPriority = priorityOf(id);
        int insertAt = 0;
        // The scan stops at the first item whose priority is not lower, so a new id goes in front
        // of existing equals: priorities [5, 9] with a new 9 give insertAt 1, and an empty list
        // gives 0.
        for (int i = 0; i < SortedIdList.count; ++i) {
            final int listItemPriority = priorityOf(SortedIdList.ids[i]);
            if (listItemPriority < newItemPriority) {
                insertAt = i + 1;
            } else {
                insertAt = i;
                i = SortedIdList.count;
            }
        }
        ++SortedIdList.count;
        for (int k = SortedIdList.count - 1; k > insertAt; --k) {
            SortedIdList.ids[k] = SortedIdList.ids[k - 1];
        }
        SortedIdList.ids[insertAt] = id;
    }

    public static void moveItem(final int id, final boolean up) {
        int index = 0;
        // The last matching position wins; if id is absent, index stays 0 and the first element is
        // the one moved.
        for (int i = 0; i < SortedIdList.count; ++i) {
            if (SortedIdList.ids[i] == id) {
                index = i;
            }
        }
        final int priority = priorityOf((short) id);
        if (up && index > 0) {
            // Swaps toward the front only while the previous item has a strictly higher priority,
            // so the move stops beside an equal item.
            for (int j = index; j > 0; --j) {
                if (priority < priorityOf(SortedIdList.ids[j - 1])) {
                    final int moved = SortedIdList.ids[j];
                    SortedIdList.ids[j] = SortedIdList.ids[j - 1];
                    SortedIdList.ids[j - 1] = (short) moved;
                } else {
                    j = 0;
                }
            }
        } else if (!up && index < SortedIdList.count - 1) {
            for (int j = index; j < SortedIdList.count - 1; ++j) {
                if (priority > priorityOf(SortedIdList.ids[j + 1])) {
                    final int moved = SortedIdList.ids[j];
                    SortedIdList.ids[j] = SortedIdList.ids[j + 1];
                    SortedIdList.ids[j + 1] = (short) moved;
                } else {
                    j = SortedIdList.count - 1;
                }
            }
        }
    }
}
