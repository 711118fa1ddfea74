/*
 * Keeps the whole board in static state: a width-by-height grid of per-tile bytes, up to twelve
 * room rectangles with flag bits, and up to 36 doors that link rooms by id. init builds one of
 * seven fixed layouts through addRoom, addDoor and placeInitialObject, and it needs resetRoomFlags
 * to have allocated roomFlags first. Building and moving start with beginBuild or beginMove, which
 * mark candidate anchors with findPlacements and snapshot the tile bytes. They end with
 * confirmPlacement, cancelBuild or cancelMove, which restore the snapshot, clear the candidates
 * and call placeObject, whose neighbour marks removeObject undoes. The same state also serves room
 * route search over doors, tile and screen coordinate conversion, money and rating bookkeeping,
 * and dialog and goal panels filled through addText and the shared textStyle.
 */
package unnamed;

import game.HG;

public final class GameBoard {
   // per tile: [0] floor, [1] row wall, [2] column wall, [3] object id, [4] flags, [6] effect levels, [7] access marks
   private static byte[][][] tiles = null;
   /**
    * One row per added room, in addRoom call order rather than by id: [0] room id, [1] left, [2]
    * top, [3] right and [4] bottom as exclusive bounds, [5] the capacity argument, [6] 1 for an
    * indoor floor and 0 for an outdoor one, [7] the indoor floor colour or 0. Twelve rows are
    * allocated, so a layout may add at most twelve rooms.
    */
   public static byte[][] rooms = null;
   /**
    * One row per addDoor call: [0] and [1] hold the two room ids as passed, and [2] is set to 0.
    * Only the first doorCount rows are valid, and the route search and findDoor read no further.
    */
   private static byte[][] doorLinks = null;
   /**
    * Per door, four coordinates: [0],[1] a tile on the first room's side of the shared border and
    * [2],[3] the matching tile on the second room's side. addDoor explains how the sides are
    * chosen.
    */
   public static byte[][] doorTiles = null;
   /**
    * Scratch array reused by findPath. It is first filled with 1 for the rooms the caller wants
    * excluded and then handed to searchPath as its visited set.
    */
   private static byte[] roomBlocked = null;
   /**
    * Indexed by room row: bit 1 marks an open room and bit 2 an unlocked one. init does not
    * allocate it, so resetRoomFlags must run before init. setRoomFlag only ORs bits in, so without
    * that call the flags of a previous layout would carry over.
    */
   public static byte[] roomFlags = null;
   public static int width = 0;
   public static int height = 0;
   public static int roomCount = 0;
   private static int doorCount = 0;
   /**
    * Depth of the shortest route found so far by searchPath. findPath resets it to 9999, a value
    * no route through twelve rooms can reach.
    */
   private static int bestPathLength;
   /**
    * Room that the shortest route enters first after leaving the start, or -1 when findPath found
    * no route.
    */
   public static int bestPathRoom;
   /**
    * Inclusive tile rectangle of the current selection as grown by expandSelection. All four
    * values are -1 when nothing is selected.
    */
   public static int selectStartX = -1;
   public static int selectStartY = -1;
   public static int selectEndX = -1;
   public static int selectEndY = -1;
   /**
    * Tile set by addDoor for the last door built with the locked wall pattern. confirmDialog sends
    * a unit to this tile for dialog type 7.
    */
   public static int liftX;
   public static int liftY;
   /**
    * Tiles collected by addBlocked, four per locked door. The arrays hold ten entries, and init
    * resets the count.
    */
   public static int[] blockedX;
   public static int[] blockedY;
   public static int blockedCount;
   public static boolean active;
   public static int counter;
   /**
    * Snapshot of bytes 3, 4 and 7 of every tile. saveBackup always takes it right after
    * findPlacements, so it also holds the candidate bits that findPlacements set.
    */
   private static byte[][][] backup = null;
   /**
    * Tile offsets relative to an object's anchor. loadEntrances writes the entrance offsets first,
    * and findPlacements appends the body and then the one-tile ring. The arrays hold 32 entries,
    * so the entrances plus sizeX*sizeY plus 2*(sizeX+sizeY)+4 ring tiles must fit; a 2x2 object
    * with two entrances uses 2+4+12 = 18.
    */
   private static int[] footprintX;
   private static int[] footprintY;
   private static int footprintCount;
   /**
    * Row index into the style tables of addText. showDialog and showGoals set it before their
    * addText calls, and it keeps its last value between calls.
    */
   private static int textStyle = 0;
   /**
    * Attribute arrays passed along with the spacer bytes added to panels. showDialog allocates
    * fresh ones each time it runs.
    */
   private static int[] smallSpacer;
   private static int[] largeSpacer;
   /**
    * First object tile id that belongs to the last object type. expandSelection only grows over
    * ids below this one.
    */
   private static int lastTypeStart;
   /**
    * Maps an object tile id, as stored in tile byte 3, to its object type index. Id 0 is never
    * handed out, so 0 can mean an empty tile.
    */
   public static byte[] objectTypes;

   /**
    * Allocates twelve zeroed flag bytes, one per possible room row. Call this before init, because
    * addRoom writes into this array.
    */
   public static void resetRoomFlags() {
      roomFlags = new byte[12];
   }

   /**
    * Sizes every board array for the given width and height, assigns object tile ids, derives the
    * view scroll limits, builds the chosen layout and finally turns outdoor tiles of value 101
    * into edge variants. The layout number selects one hard-coded branch, and any other value
    * leaves a board with no rooms. skipObjects suppresses the starting objects and the unit spawn
    * but not the rooms or doors.
    */
   public static void init(int boardWidth, int boardHeight, int layout, boolean skipObjects) {
      width = boardWidth;
      height = boardHeight;
      // Allocates one extra column and row. addDoor scans room borders up to and including the
      // exclusive right and bottom edges, and findPlacements reads walls at x + sizeX and y +
      // sizeY; both can equal width or height.
      tiles = new byte[width + 1][height + 1][8];
      rooms = new byte[12][8];
      roomBlocked = new byte[12];
      doorLinks = new byte[36][5];
      doorTiles = new byte[36][];
      // The snapshot covers only the real board, width by height, which matches the loops in
      // saveBackup and restoreBackup.
      backup = new byte[width][height][3];
      objectTypes = new byte[127];
      footprintX = new int[32];
      footprintY = new int[32];
      blockedX = new int[10];
      blockedY = new int[10];
      blockedCount = 0;
      doorCount = 0;
      roomCount = 0;
      // Hands out consecutive tile ids starting at 1, one per footprint tile of each object type
      // that has a non-empty data row, and records the owning type in objectTypes. Example: if
      // type 1 is 2x1 and type 2 is 1x1, type 1 gets ids 1 and 2 and type 2 gets id 3. objectTypes
      // has 127 slots, so the total must stay below 127, which also keeps the ids positive as
      // bytes.
      int id = 1;
      for(int type = 0; type < GameData.objects.length; type++) {
         if(GameData.objects[type].length > 0) {
            int size = GameData.objects[type][0] * GameData.objects[type][1];
            // Set only when the final type has a non-empty row; otherwise lastTypeStart keeps its
            // previous value.
            if(type == GameData.objects.length - 1) {
               lastTypeStart = id;
            }
            for(int part = 0; part < size; part++) {
               objectTypes[id] = (byte)type;
               id++;
            }
         }
      }

      // Scroll limits for the diamond-shaped map: the horizontal extent grows with height to the
      // left and with width to the right, and the vertical extent grows with width plus height.
      GameScreen.viewMinX = GameScreen.viewOffsetX + MapRenderer.tileWidth / 2 - height * (MapRenderer.tileWidth / 2);
      GameScreen.viewMaxX = -(GameScreen.viewOffsetX + MapRenderer.tileWidth / 2) + width * (MapRenderer.tileWidth / 2);
      GameScreen.viewMinY = GameScreen.viewOffsetY + MapRenderer.tileHeight / 2 - 80;
      GameScreen.viewMaxY = -(GameScreen.viewOffsetY + MapRenderer.tileHeight) + width * (MapRenderer.tileHeight / 2) + height * (MapRenderer.tileHeight / 2);
      // When the minimum exceeds the maximum, the map is smaller than the view on that axis, so
      // scrolling on that axis is locked.
      if(GameScreen.viewMinX > GameScreen.viewMaxX) {
         GameScreen.scrollLocked = true;
      } else {
         GameScreen.scrollLocked = false;
      }

      if(GameScreen.viewMinY > GameScreen.viewMaxY) {
         GameScreen.scrollLockedY = true;
      } else {
         GameScreen.scrollLockedY = false;
      }

      // Each layout adds its rooms first, then its doors, then its starting objects. addDoor needs
      // both rooms already added because it reads their rectangles and open flags. Objects must
      // come after doors, because door tiles get access byte -1, which findPlacements rejects for
      // object bodies. In every layout the room ids equal their addRoom order, which keeps the
      // row-indexed roomBlocked and roomFlags consistent with the id-indexed door search.
      if(layout == 0) {
         // Room 0 is indoor, walled, unlocked and open. The other rooms use floor styles of 64 or
         // more, which addRoom draws as outdoor patterns, and they are not open.
         addRoom(0, 10, 15, 14, 12, 1, 1, true, true, true, true, -1);
         addRoom(1, 0, 0, 10, 10, 97, 100, false, false, true, false, -1);
         addRoom(2, 0, 10, 10, 17, 65, 100, false, false, true, false, -1);
         addRoom(3, 10, 0, 14, 10, 81, 100, false, false, true, false, -1);
         addRoom(4, 10, 10, 14, 5, 67, 100, false, false, true, false, -1);
         // Worked case: room 0 covers x 10..23, y 15..26 and room 2 covers x 0..9, y 10..26, so
         // their shared border is column 10, y 15..27, with midpoint (27+15-1)/2 = 20. Only room 0
         // is open, so when the wall there is 10 or more the locked pattern applies. That pattern
         // shifts the door tiles to (10,21) in room 0 and (9,21) in room 2.
         addDoor(0, 2);
         // With skipObjects the board keeps its rooms and doors but gets no starting objects and
         // no spawned unit; the same rule holds in every layout.
         if(!skipObjects) {
            placeInitialObject(14, 17, 13, true);
            placeInitialObject(18, 20, 26, false);
            placeInitialObject(12, 19, 16, true);
            placeInitialObject(15, 15, 33, true);
            placeInitialObject(12, 23, 17, false);
            placeInitialObject(15, 12, 42, false);
            placeInitialObject(18, 13, 42, false);
            placeInitialObject(21, 12, 42, true);
            placeInitialObject(0, 8, 43, false);
            UnitManager.spawnUnit(16, 20, GameScreen.avatarLook);
         }
      }

      // Rooms 5 and 6 share the rectangle at (20,10). Room 6 is added later, so it repaints those
      // floor tiles with its outdoor pattern, and getRoomAt answers 6 there. Room 5 keeps its own
      // row, its flags and the walls it drew, since room 6 draws none.
      if(layout == 1) {
         addRoom(0, 10, 0, 10, 10, 1, 2, true, true, true, true, -1);
         addRoom(1, 20, 0, 10, 10, 2, 1, true, true, true, true, -1);
         addRoom(2, 10, 10, 10, 10, 3, 1, true, true, true, true, -1);
         addRoom(3, 0, 0, 10, 25, 65, 100, false, false, true, false, -1);
         addRoom(4, 10, 20, 10, 5, 66, 100, true, false, true, false, -1);
         addRoom(5, 20, 10, 10, 10, 67, 100, true, true, true, false, -1);
         addRoom(6, 20, 10, 10, 10, 67, 100, false, false, true, false, -1);
         addRoom(7, 20, 20, 10, 5, 66, 100, false, false, true, false, -1);
         addDoor(0, 1);
         addDoor(0, 2);
         addDoor(0, 3);
         if(!skipObjects) {
            placeInitialObject(14, 17, 13, false);
            placeInitialObject(24, 17, 41, false);
            placeInitialObject(25, 13, 41, false);
            placeInitialObject(27, 17, 41, true);
            placeInitialObject(9, 21, 43, true);
            placeInitialObject(15, 3, 26, false);
            placeInitialObject(12, 7, 9, false);
            UnitManager.spawnUnit(12, 4, GameScreen.avatarLook);
         }
      }

      if(layout == 2) {
         addRoom(0, 10, 18, 14, 8, 3, 2, true, true, true, true, -1);
         // Rooms 1 and 2 store capacities 5 and 9. They are created with unlocked false, so their
         // tiles carry the locked bit until unlockRoom runs.
         addRoom(1, 16, 10, 8, 8, 2, 1, true, true, false, true, 5);
         addRoom(2, 24, 10, 12, 16, 1, 1, true, true, false, true, 9);
         addRoom(3, 0, 0, 10, 10, 97, 100, false, false, true, false, -1);
         addRoom(4, 10, 0, 26, 10, 81, 100, false, false, true, false, -1);
         addRoom(5, 0, 10, 10, 16, 65, 100, false, false, true, false, -1);
         addRoom(6, 10, 10, 6, 8, 67, 100, false, false, true, false, -1);
         addDoor(0, 1);
         addDoor(0, 2);
         addDoor(0, 5);
         if(!skipObjects) {
            placeInitialObject(12, 21, 26, false);
            placeInitialObject(19, 20, 9, true);
            placeInitialObject(16, 23, 13, false);
            placeInitialObject(12, 18, 11, true);
            placeInitialObject(16, 18, 31, true);
            placeInitialObject(11, 11, 41, false);
            placeInitialObject(11, 14, 41, false);
            placeInitialObject(0, 8, 43, false);
            UnitManager.spawnUnit(19, 24, GameScreen.avatarLook);
         }
      }

      if(layout == 3) {
         addRoom(0, 14, 10, 8, 5, 3, 2, true, true, true, true, -1);
         addRoom(1, 16, 15, 10, 10, 1, 1, true, true, true, true, -1);
         addRoom(2, 10, 15, 6, 10, 2, 1, true, true, false, true, 5);
         addRoom(3, 0, 0, 10, 10, 97, 100, false, false, true, false, -1);
         addRoom(4, 10, 0, 16, 10, 81, 100, false, false, true, false, -1);
         addRoom(5, 0, 10, 10, 15, 65, 100, false, false, true, false, -1);
         addRoom(6, 10, 10, 4, 5, 67, 100, false, false, true, false, -1);
         addRoom(7, 22, 10, 4, 5, 67, 100, false, true, true, false, -1);
         addDoor(0, 1);
         addDoor(2, 1);
         addDoor(0, 4);
         if(!skipObjects) {
            placeInitialObject(11, 11, 42, false);
            placeInitialObject(11, 13, 42, false);
            placeInitialObject(23, 11, 42, true);
            placeInitialObject(23, 13, 42, false);
            UnitManager.spawnUnit(21, 20, GameScreen.avatarLook);
         }
      }

      if(layout == 4) {
         addRoom(0, 11, 11, 11, 16, 2, 1, true, true, false, true, 8);
         addRoom(1, 22, 19, 14, 8, 3, 2, true, true, true, true, -1);
         addRoom(2, 28, 11, 8, 8, 1, 1, true, true, true, true, -1);
         addRoom(3, 0, 0, 11, 11, 97, 100, false, false, true, false, -1);
         addRoom(4, 11, 0, 25, 11, 81, 100, false, false, true, false, -1);
         addRoom(5, 0, 11, 11, 16, 65, 100, false, false, true, false, -1);
         addRoom(6, 22, 11, 6, 8, 68, 100, false, true, true, false, -1);
         addDoor(1, 0);
         addDoor(1, 2);
         addDoor(2, 6);
         if(!skipObjects) {
            UnitManager.spawnUnit(32, 14, GameScreen.avatarLook);
            placeInitialObject(30, 13, 15, true);
            placeInitialObject(29, 15, 15, false);
            placeInitialObject(34, 11, 13, true);
            placeInitialObject(34, 13, 14, true);
            placeInitialObject(34, 16, 13, true);
            placeInitialObject(24, 20, 15, true);
            placeInitialObject(34, 20, 13, false);
            placeInitialObject(30, 20, 14, false);
            placeInitialObject(27, 23, 15, false);
            placeInitialObject(31, 23, 13, false);
            placeInitialObject(34, 24, 14, false);
            placeInitialObject(24, 24, 14, false);
            placeInitialObject(0, 9, 43, false);
            placeInitialObject(23, 11, 43, false);
            placeInitialObject(26, 17, 41, false);
            placeInitialObject(26, 12, 41, true);
         }
      }

      // Of the six doors, only 0-5 joins an open room to a closed one. It is therefore the only
      // door here that can take the locked pattern, which happens if its border wall value is 10
      // or more.
      if(layout == 5) {
         addRoom(0, 5, 10, 10, 10, 1, 1, true, true, true, true, -1);
         addRoom(1, 15, 10, 14, 10, 2, 2, true, true, false, true, 8);
         addRoom(2, 5, 20, 24, 3, 3, 3, true, true, true, true, -1);
         addRoom(3, 5, 23, 12, 10, 2, 2, true, true, false, true, 7);
         addRoom(4, 17, 23, 12, 10, 1, 1, true, true, false, true, 7);
         addRoom(5, 0, 0, 29, 10, 81, 100, false, false, true, false, -1);
         addRoom(6, 0, 10, 5, 23, 82, 100, false, false, true, false, -1);
         addDoor(0, 1);
         addDoor(0, 2);
         addDoor(1, 2);
         addDoor(2, 3);
         addDoor(2, 4);
         addDoor(0, 5);
         if(!skipObjects) {
            UnitManager.spawnUnit(12, 12, GameScreen.avatarLook);
            placeInitialObject(9, 11, 16, false);
            placeInitialObject(9, 15, 26, false);
            placeInitialObject(6, 14, 25, true);
            placeInitialObject(5, 10, 31, false);
            placeInitialObject(5, 12, 31, false);
            placeInitialObject(12, 10, 31, true);
            placeInitialObject(7, 18, 3, true);
            placeInitialObject(5, 16, 37, false);
            placeInitialObject(25, 20, 8, true);
         }
      }

      // This layout adds twelve rooms, which fills every row of rooms and roomFlags.
      if(layout == 6) {
         addRoom(0, 5, 12, 4, 8, 3, 2, true, true, true, true, -1);
         addRoom(1, 9, 8, 8, 8, 1, 3, true, true, true, true, -1);
         addRoom(2, 9, 16, 12, 8, 2, 1, true, true, true, true, -1);
         addRoom(3, 13, 0, 16, 8, 2, 1, true, true, false, true, 9);
         addRoom(4, 17, 8, 12, 8, 3, 3, true, true, false, true, 7);
         addRoom(5, 21, 16, 8, 8, 1, 2, true, true, false, true, 5);
         addRoom(6, 0, 0, 5, 12, 82, 100, false, false, true, false, -1);
         addRoom(7, 0, 12, 5, 8, 68, 100, false, false, true, false, -1);
         addRoom(8, 0, 20, 5, 4, 82, 100, false, false, true, false, -1);
         addRoom(9, 5, 0, 8, 8, 67, 100, false, false, true, false, -1);
         addRoom(10, 5, 8, 4, 4, 67, 100, false, false, true, false, -1);
         addRoom(11, 5, 20, 4, 4, 67, 100, true, false, true, false, -1);
         addDoor(0, 7);
         addDoor(0, 1);
         addDoor(0, 2);
         addDoor(1, 2);
         addDoor(1, 3);
         addDoor(1, 4);
         addDoor(2, 4);
         addDoor(2, 5);
         addDoor(3, 4);
         if(!skipObjects) {
            UnitManager.spawnUnit(12, 16, GameScreen.avatarLook);
            placeInitialObject(16, 19, 26, false);
            placeInitialObject(16, 17, 4, false);
            placeInitialObject(10, 8, 8, true);
            placeInitialObject(10, 20, 15, false);
            placeInitialObject(10, 16, 25, false);
            placeInitialObject(6, 22, 41, false);
            placeInitialObject(6, 9, 41, true);
            placeInitialObject(6, 2, 41, false);
         }
      }

      // floor tiles 101 next to tiles 100 become edge and corner variants
      for(int x = 0; x < width; x++) {
         for(int y = 0; y < height; y++) {
            if(tiles[x][y][0] == 101) {
               // All four corner tests run in turn, and each later match overwrites an earlier
               // one, so the last matching test in this order decides. Example: 100 to the left
               // and below gives 109; 100 to the left, below and above ends as 110.
               int corner = 0;
               if(x > 0 && y < height - 1 && tiles[x - 1][y][0] == 100 && tiles[x][y + 1][0] == 100) {
                  tiles[x][y][0] = 109;
                  corner = 1;
               }

               if(x < width - 1 && y < height - 1 && tiles[x + 1][y][0] == 100 && tiles[x][y + 1][0] == 100) {
                  tiles[x][y][0] = 112;
                  corner = 1;
               }

               if(x < width - 1 && y > 0 && tiles[x + 1][y][0] == 100 && tiles[x][y - 1][0] == 100) {
                  tiles[x][y][0] = 111;
                  corner = 1;
               }

               if(x > 0 && y > 0 && tiles[x - 1][y][0] == 100 && tiles[x][y - 1][0] == 100) {
                  tiles[x][y][0] = 110;
                  corner = 1;
               }

               // Edges are considered only when no corner matched, and again the last match wins:
               // below gives 108, above 106, right 107 and left 105. Tiles already rewritten no
               // longer equal 101, but neighbours are only compared against 100, so a rewrite
               // never changes the result for a later tile.
               if(corner == 0) {
                  if(y < height - 1 && tiles[x][y + 1][0] == 100) {
                     tiles[x][y][0] = 108;
                  }

                  if(y > 0 && tiles[x][y - 1][0] == 100) {
                     tiles[x][y][0] = 106;
                  }

                  if(x < width - 1 && tiles[x + 1][y][0] == 100) {
                     tiles[x][y][0] = 107;
                  }

                  if(x > 0 && tiles[x - 1][y][0] == 100) {
                     tiles[x][y][0] = 105;
                  }
               }
            }
         }
      }
   }

   /**
    * Copies the object id, flag and access bytes of each board tile. Floors, walls and effect
    * levels are not part of the snapshot, so restoreBackup cannot undo changes to them.
    */
   private static void saveBackup() {
      for(int x = 0; x < width; x++) {
         for(int y = 0; y < height; y++) {
            backup[x][y][0] = tiles[x][y][3];
            backup[x][y][1] = tiles[x][y][4];
            backup[x][y][2] = tiles[x][y][7];
         }
      }
   }

   /**
    * Writes the snapshot back. This undoes any object ids, flag bits and access marks changed
    * since the last saveBackup, and it also brings back the candidate bits that were set when the
    * snapshot was taken.
    */
   public static void restoreBackup() {
      for(int x = 0; x < width; x++) {
         for(int y = 0; y < height; y++) {
            tiles[x][y][3] = backup[x][y][0];
            tiles[x][y][4] = backup[x][y][1];
            tiles[x][y][7] = backup[x][y][2];
         }
      }
   }

   /**
    * The restored snapshot still carries the candidate marks, which is why clearCandidates must
    * follow restoreBackup.
    */
   public static void cancelBuild() {
      restoreBackup();
      clearCandidates();
      GameScreen.buildMode = false;
   }

   /**
    * beginMove removed the object before taking the snapshot, so restoring leaves it removed.
    * confirmPlacement then puts it back, either at the cursor or at its origin.
    */
   public static void cancelMove() {
      restoreBackup();
      clearCandidates();
      GameScreen.moveMode = false;
   }

   public static void closeInfo() {
      GameScreen.infoMode = false;
   }

   public static void closeMenu() {
      GameScreen.buildMenuOpen = false;
   }

   public static void closeTask() {
      GameScreen.choiceOpen = false;
   }

   /**
    * Takes the avatar look from column 22 of the first unitTable row. In mission mode it also
    * opens dialog 1, whose confirmation in confirmDialog leads on to dialog 2.
    */
   public static void endTutorial() {
      GameScreen.avatarPending = false;
      GameScreen.avatarEditorOpen = false;
      GameScreen.avatarLook = UnitManager.unitTable[0][22];
      if(GameScreen.missionMode) {
         showDialog(1);
      }
   }

   /**
    * Restores the view target and the cursor from the saved copies, so any code that opens the
    * staff dialogs must store those copies first.
    */
   public static void closeStaffDialogs() {
      GameScreen.staffDialog = false;
      GameScreen.staffListOpen = false;
      GameScreen.staffSelect = false;
      GameScreen.viewTargetX = GameScreen.savedViewTargetX;
      GameScreen.viewTargetY = GameScreen.savedViewTargetY;
      GameScreen.cursorX = GameScreen.savedCursorX;
      GameScreen.cursorY = GameScreen.savedCursorY;
   }

   /**
    * Enters build mode for an object type. Rotation is reset to 0 before findPlacements because
    * the footprint and the wall checks depend on GameScreen.rotation. The snapshot is taken after
    * the candidate marks exist.
    */
   public static void beginBuild(int type) {
      GameScreen.rotation = 0;
      GameScreen.selectedPrice = GameData.objects[type][3];
      GameScreen.wallMounted = false;
      // Category 16 or 19 in column 17 makes the object wall-mounted, which adds the wall-contact
      // test in findPlacements.
      if(GameData.objects[type][17] == 16 || GameData.objects[type][17] == 19) {
         GameScreen.wallMounted = true;
      }

      findPlacements(type, GameScreen.wallMounted);
      saveBackup();
      GameScreen.buildMode = true;
      GameScreen.selectedType = type;
   }

   /**
    * Enters move mode for the object at selectStart. The origin and its stored rotation are kept
    * so that confirmPlacement can put the object back if the new spot is rejected. The object is
    * removed with GameScreen.movedType before placements are searched, so its own tiles and
    * neighbour marks no longer block candidate anchors.
    */
   public static void beginMove(int type) {
      GameScreen.rotation = getRotation(selectStartX, selectStartY);
      GameScreen.wallMounted = false;
      if(GameData.objects[type][17] == 16 || GameData.objects[type][17] == 19) {
         GameScreen.wallMounted = true;
      }

      GameScreen.moveOriginX = selectStartX;
      GameScreen.moveOriginY = selectStartY;
      GameScreen.moveOriginRotation = GameScreen.rotation;
      removeObject(selectStartX, selectStartY, GameScreen.movedType, false);
      EntityTable.removeAtCursor();
      GameScreen.selectedPrice = GameData.objects[type][3];
      findPlacements(type, GameScreen.wallMounted);
      saveBackup();
      GameScreen.moveMode = true;
      GameScreen.selectedType = type;
   }

   /**
    * Recomputes candidates after the rotation changes. The old snapshot is restored and its
    * candidate bits cleared, new candidates are marked for the current rotation, and a fresh
    * snapshot is taken so that later cancels restore this state.
    */
   public static void refreshPlacement() {
      restoreBackup();
      clearCandidates();
      findPlacements(GameScreen.selectedType, GameScreen.wallMounted);
      saveBackup();
   }

   public static byte getFloor(int x, int y) {
      return tiles[x][y][0];
   }

   public static byte getRowWall(int x, int y) {
      return tiles[x][y][1];
   }

   public static byte getColumnWall(int x, int y) {
      return tiles[x][y][2];
   }

   /**
    * Selects the object under the cursor or clears the selection. getObjectAt with pick set may
    * move cursorTileX and cursorTileY onto a taller object further down the screen, so the
    * expansion starts from the picked tile. Objects whose category in column 17 is 21 or more
    * cannot be selected.
    */
   public static void updateSelection() {
      int found = 0;
      byte id;
      if((id = getObjectAt(GameScreen.cursorTileX, GameScreen.cursorTileY, true)) > 0 && GameData.objects[objectTypes[id]][17] < 21) {
         found = 1;
      }

      if(found != 0) {
         expandSelection(GameScreen.cursorTileX, GameScreen.cursorTileY);
         return;
      }

      selectStartX = -1;
      selectStartY = -1;
      selectEndX = -1;
      selectEndY = -1;
   }

   /**
    * Returns the object tile id at (x, y), or 0 when the tile is off the board. With pick set, it
    * first searches below the screen cursor for an object tall enough to cover it; when one is
    * found, it replaces x and y with that tile and moves the cursor tile and the cursor room
    * there.
    */
   public static byte getObjectAt(int x, int y, boolean pick) {
      if(pick) {
         // walk down from the cursor and take the first object tall enough to cover it
         for(int step = 0; step < 25; step++) {
            int packed;
            // Step n samples the point 2n pixels below the cursor, for n from 0 to 24. The result
            // of screenToTile is decoded as column = value % 128 and row = value / 128.
            int tileX = (packed = screenToTile(GameScreen.cursorX, GameScreen.cursorY + (step << 2) / 2)) % 128;
            int tileY;
            byte type;
            if((tileY = packed / 128) < height && tileY >= 0 && tileX < width && tileX >= 0 && tiles[tileX][tileY][3] > 0
                  && (type = objectTypes[tiles[tileX][tileY][3]]) > 0) {
               int reach = GameData.objects[type][23];
               // For category 2 objects, the last of the first 100 EntityTable slots with the same
               // coordinates decides: state 2 in its row 3 raises the reach by 32.
               if(GameData.objects[type][17] == 2) {
                  int instance = -1;
                  for(int index = 0; index < 100; index++) {
                     if(EntityTable.slots[0][index] > 0 && EntityTable.slots[1][index] == tileX && EntityTable.slots[2][index] == tileY) {
                        instance = index;
                     }
                  }

                  if(instance >= 0 && EntityTable.slots[3][instance] == 2) {
                     reach += 32;
                  }
               }

               // A tile found at step n is taken only if the object's reach in column 23 is at
               // least 4n. Example: at step 5 the sample is 10 pixels down and needs a reach of 20
               // or more. An object at the cursor itself (step 0) qualifies whenever its reach is
               // not negative.
               if(reach >= (step << 1 << 2) / 2) {
                  x = tileX;
                  y = tileY;
                  GameScreen.cursorTileX = tileX;
                  GameScreen.cursorTileY = tileY;
                  GameScreen.cursorRoom = getRoomAt(GameScreen.cursorTileX, GameScreen.cursorTileY);
                  // Setting step past 25 ends the search at the first match, which is the one
                  // nearest the cursor.
                  step = 99;
               }
            }
         }
      }

      // The bounds test uses x and y as possibly replaced by the pick search. When the search
      // finds nothing, the tile at the caller's original coordinates is returned.
      if(x >= 0 && x < width && y >= 0 && y < height) {
         return tiles[x][y][3];
      }

      return 0;
   }

   /**
    * The bonus level is the low five bits of byte 6, from 0 to 31.
    */
   public static byte getBonus(int x, int y) {
      return (byte)(tiles[x][y][6] & 0x1f);
   }

   /**
    * The penalty level is bits 5 and 6 of byte 6, from 0 to 3.
    */
   public static byte getPenalty(int x, int y) {
      return (byte)((tiles[x][y][6] & 0x60) / 32);
   }

   /**
    * Layout of flag byte 4 used by these accessors: bits 0-1 upgrade, bit 2 walk blocked, bit 3
    * locked, bits 4-5 rotation, bit 6 placement candidate.
    */
   public static byte getRotation(int x, int y) {
      return (byte)((tiles[x][y][4] & 0x30) / 16);
   }

   public static byte getUpgrade(int x, int y) {
      return (byte)(tiles[x][y][4] & 3);
   }

   /**
    * Mask 0x4f keeps the upgrade, walk, lock and candidate bits and clears the old rotation.
    * rotation must be 0 to 3, or it spills into the candidate bit.
    */
   private static void setRotation(int x, int y, int rotation) {
      tiles[x][y][4] = (byte)((tiles[x][y][4] & 0x4f) + (rotation << 4));
   }

   public static boolean isWalkBlocked(int x, int y) {
      if((tiles[x][y][4] & 4) == 4) {
         return true;
      }

      return false;
   }

   public static boolean isCandidate(int x, int y) {
      if((tiles[x][y][4] & 0x40) == 64) {
         return true;
      }

      return false;
   }

   public static boolean isUnlocked(int x, int y) {
      if((tiles[x][y][4] & 8) == 0) {
         return true;
      }

      return false;
   }

   /**
    * Keeps the penalty bits. value must be 0 to 31 or it overwrites them; updateEffects caps the
    * value at 31 before calling.
    */
   private static void setBonus(int x, int y, int value) {
      tiles[x][y][6] = (byte)(tiles[x][y][6] & 0x60);
      tiles[x][y][6] |= value;
   }

   /**
    * Keeps the bonus bits. value must be 0 to 3, which updateEffects guarantees by capping.
    */
   private static void setPenalty(int x, int y, int value) {
      tiles[x][y][6] = (byte)(tiles[x][y][6] & 0x1f);
      tiles[x][y][6] |= value << 5;
   }

   public static void markCandidate(int x, int y) {
      tiles[x][y][4] = (byte)(tiles[x][y][4] | 0x40);
   }

   /**
    * Mask 0x7c clears the two upgrade bits and bit 7 before ORing in the new level, so upgrade
    * must be 0 to 3.
    */
   public static void setUpgrade(int x, int y, int upgrade) {
      tiles[x][y][4] = (byte)(tiles[x][y][4] & 0x7c | upgrade);
   }

   /**
    * Mask 0x77 clears the locked bit 3 and bit 7 and leaves the other bits alone.
    */
   private static void unlockTile(int x, int y) {
      tiles[x][y][4] = (byte)(tiles[x][y][4] & 0x77);
   }

   private static void setWalkBlocked(int x, int y) {
      tiles[x][y][4] = (byte)(tiles[x][y][4] | 4);
   }

   private static void setRoomFlag(int room, int flag) {
      roomFlags[room] |= flag;
   }

   /**
    * True only when every bit of flag is set. A negative room, such as the -1 from getRoomAt,
    * gives false instead of indexing out of range. room is a row index, the same index addRoom
    * used with setRoomFlag.
    */
   public static boolean hasRoomFlag(int room, int flag) {
      boolean result = false;
      if(room >= 0 && (roomFlags[room] & flag) == flag) {
         result = true;
      }

      return result;
   }

   /**
    * room is a row index into rooms. Clears the locked bit on every tile of the room's rectangle,
    * so isUnlocked and findPlacements accept those tiles, and then sets flag 2.
    */
   public static void unlockRoom(int room) {
      for(int x = rooms[room][1]; x < rooms[room][3]; x++) {
         for(int y = rooms[room][2]; y < rooms[room][4]; y++) {
            unlockTile(x, y);
         }
      }

      setRoomFlag(room, 2);
   }

   /**
    * Counts the rows that have both the open bit (1) and the unlocked bit (2). All twelve slots
    * are checked; rows never added stay 0 after resetRoomFlags and are not counted.
    */
   public static int countOpenRooms() {
      int count = 0;
      for(int room = 0; room < 12; room++) {
         if(hasRoomFlag(room, 2) && hasRoomFlag(room, 1)) {
            count++;
         }
      }

      return count;
   }

   /**
    * Coordinates off the board are ignored. findPlacements relies on this when it subtracts
    * footprint offsets from unit positions.
    */
   private static void clearCandidate(int x, int y) {
      if(x >= 0 && y >= 0 && x < width && y < height) {
         tiles[x][y][4] = (byte)(tiles[x][y][4] & 0x3f);
      }
   }

   public static void clearCandidates() {
      for(int x = 0; x < width; x++) {
         for(int y = 0; y < height; y++) {
            clearCandidate(x, y);
         }
      }
   }

   /**
    * Manhattan distance, |x1-x2| + |y1-y2|; for example, (1,2) to (4,0) gives 5.
    */
   public static int distance(int x1, int y1, int x2, int y2) {
      return Math.abs(x1 - x2) + Math.abs(y1 - y2);
   }

   /**
    * Grows an inclusive rectangle from (x, y) over neighbouring tiles whose object id is from 1 to
    * lastTypeStart-1, stopping at any wall between two tiles. A column wall stored on tile x
    * separates x-1 from x, and a row wall stored on tile y separates y-1 from y. Any qualifying
    * tile extends the rectangle, including a tile of a touching neighbouring object.
    */
   public static void expandSelection(int x, int y) {
      int doneLeft = 0;
      selectStartX = x;
      selectStartY = y;
      while(selectStartX > 0 && selectStartY >= 0 && selectStartY < height && doneLeft == 0) {
         // The directions run in order: left, then up along the new left column, then right from
         // x, then down along the new right column. Example: for a 2x2 object at (3,4) clicked at
         // (4,5), left reaches column 3, up reaches row 4, right stays at 4 and down stays at 5,
         // giving (3,4) to (4,5).
         if(getObjectAt(selectStartX - 1, selectStartY, false) > 0 && getObjectAt(selectStartX - 1, selectStartY, false) < lastTypeStart && getColumnWall(selectStartX, selectStartY) == 0) {
            selectStartX--;
            continue;
         }

         doneLeft = 1;
      }

      int doneUp = 0;
      while(selectStartY > 0 && selectStartX >= 0 && selectStartX < width && doneUp == 0) {
         if(getObjectAt(selectStartX, selectStartY - 1, false) > 0 && getObjectAt(selectStartX, selectStartY - 1, false) < lastTypeStart && getRowWall(selectStartX, selectStartY) == 0) {
            selectStartY--;
            continue;
         }

         doneUp = 1;
      }

      int doneRight = 0;
      selectEndX = x;
      selectEndY = y;
      // Right and down start again from the clicked tile, not from the result of the left and up
      // passes.
      while(selectEndX < width - 1 && selectEndY >= 0 && selectEndY < height && doneRight == 0) {
         if(getObjectAt(selectEndX + 1, selectEndY, false) > 0 && getObjectAt(selectEndX + 1, selectEndY, false) < lastTypeStart && getColumnWall(selectEndX + 1, selectEndY) == 0) {
            selectEndX++;
            continue;
         }

         doneRight = 1;
      }

      int doneDown = 0;
      while(selectEndY < height - 1 && selectEndY >= 0 && selectEndX < width && doneDown == 0) {
         if(getObjectAt(selectEndX, selectEndY + 1, false) > 0 && getObjectAt(selectEndX, selectEndY + 1, false) < lastTypeStart && getRowWall(selectEndX, selectEndY + 1) == 0) {
            selectEndY++;
            continue;
         }

         doneDown = 1;
      }
   }

   /**
    * Records a door between two room ids and carves it into their shared border. Room A's
    * rectangle is marked including its exclusive right and bottom edges, and room B's rectangle,
    * also taken inclusively, is then scanned for marked tiles; for touching rooms these form the
    * line along their common edge. The door is centred on that line, and its tiles get access byte
    * -1 on both sides. When the border wall value is 10 or more, the wall bytes there are
    * rewritten. doorCount advances on every call, even when no border was found.
    */
   public static void addDoor(int roomA, int roomB) {
      int indexA = 0;
      int indexB = 0;
      byte[][] covered = new byte[width + 1][height + 1];
      int firstX = -1;
      int firstY = -1;
      int lastX = -1;
      int lastY = -1;
      int outerSide = 0;
      int innerSide = 0;
      int locked = 0;
      doorLinks[doorCount][0] = (byte)roomA;
      doorLinks[doorCount][1] = (byte)roomB;
      doorLinks[doorCount][2] = 0;
      // The last row with a matching id wins. If no row matches, row 0 is used.
      for(int room = 0; room < roomCount; room++) {
         if(rooms[room][0] == roomA) {
            indexA = room;
         }
      }

      for(int x = rooms[indexA][1]; x <= rooms[indexA][3]; x++) {
         for(int y = rooms[indexA][2]; y <= rooms[indexA][4]; y++) {
            if(x <= width && y <= height) {
               covered[x][y] = 1;
            }
         }
      }

      for(int room = 0; room < roomCount; room++) {
         if(rooms[room][0] == roomB) {
            indexB = room;
            // locked becomes 1 when exactly one of the two rooms has the open flag. That selects
            // the four-value wall pattern below and sets liftX and liftY.
            if(hasRoomFlag(indexA, 1) && !hasRoomFlag(indexB, 1) || hasRoomFlag(indexB, 1) && !hasRoomFlag(indexA, 1)) {
               locked = 1;
            }
         }
      }

      // the shared border of both rooms
      for(int x = rooms[indexB][1]; x <= rooms[indexB][3]; x++) {
         for(int y = rooms[indexB][2]; y <= rooms[indexB][4]; y++) {
            if(x <= width && y <= height && covered[x][y] == 1) {
               if(firstX == -1 && firstY == -1) {
                  firstX = x;
                  firstY = y;
               } else {
                  lastX = x;
                  lastY = y;
                  // After two or more border tiles the orientation is known, and equal x means a
                  // vertical border. If the border lies on A's left edge, A's tile is at firstX
                  // and B's at firstX-1, so slot 0 gets firstX. Otherwise the border is B's left
                  // edge and slot 2 gets firstX. Either way, slots 0-1 end up inside A and slots
                  // 2-3 inside B.
                  if(firstX == lastX) {
                     if(x == rooms[indexA][1]) {
                        outerSide = 2;
                        innerSide = 0;
                     } else {
                        outerSide = 0;
                        innerSide = 2;
                     }
                  }

                  // Applies the same rule to a horizontal border, using A's top edge.
                  if(firstY == lastY) {
                     if(y == rooms[indexA][2]) {
                        outerSide = 2;
                        innerSide = 0;
                     } else {
                        outerSide = 0;
                        innerSide = 2;
                     }
                  }
               }
            }
         }
      }

      // Nothing more happens unless at least two border tiles were found; in that case doorTiles
      // for this door stays null.
      if(firstX != -1 && lastX != -1) {
         if(firstX == lastX) {
            doorTiles[doorCount] = new byte[4];
            // The midpoint is (lastY+firstY-1)/2, and style is 6 plus the wall value one tile
            // above the midpoint rounded down to tens. Example: a wall of 23 gives style 26, while
            // no wall gives 6, which skips every wall edit below.
            int style = 6 + getColumnWall(firstX, (lastY + firstY - 1) / 2 - 1) / 10 * 10;
            // Access byte -1 on the three border tiles around the midpoint, and on their
            // neighbours across the border, keeps object bodies off the doorway, because
            // findPlacements rejects negative access bytes.
            tiles[firstX][(lastY + firstY - 1) / 2 - 1][7] = -1;
            tiles[firstX][(lastY + firstY - 1) / 2][7] = -1;
            tiles[firstX][(lastY + firstY - 1) / 2 + 1][7] = -1;
            doorTiles[doorCount][innerSide] = (byte)firstX;
            doorTiles[doorCount][innerSide + 1] = (byte)((lastY + firstY - 1) / 2);
            doorTiles[doorCount][outerSide] = (byte)(firstX - 1);
            doorTiles[doorCount][outerSide + 1] = (byte)((lastY + firstY - 1) / 2);
            if(firstX > 0) {
               tiles[firstX - 1][(lastY + firstY - 1) / 2 - 1][7] = -1;
               tiles[firstX - 1][(lastY + firstY - 1) / 2][7] = -1;
               tiles[firstX - 1][(lastY + firstY - 1) / 2 + 1][7] = -1;
            }

            // An open door writes style, style+1 and style+2 into the column-wall bytes of the
            // three middle tiles, from bottom to top.
            if(style >= 10) {
               if(locked == 0) {
                  tiles[firstX][(lastY + firstY - 1) / 2 + 1][2] = (byte)style;
                  tiles[firstX][(lastY + firstY - 1) / 2][2] = (byte)(style + 1);
                  tiles[firstX][(lastY + firstY - 1) / 2 - 1][2] = (byte)(style + 2);
               } else {
                  tiles[firstX][(lastY + firstY - 1) / 2 + 2][2] = 106;
                  tiles[firstX][(lastY + firstY - 1) / 2 + 1][2] = 107;
                  tiles[firstX][(lastY + firstY - 1) / 2][2] = 108;
                  tiles[firstX][(lastY + firstY - 1) / 2 - 1][2] = 109;
                  liftX = firstX;
                  liftY = (lastY + firstY - 1) / 2 + 1;
                  addBlocked(liftX, liftY - 1);
                  addBlocked(liftX, liftY);
                  addBlocked(liftX - 1, liftY - 1);
                  addBlocked(liftX - 1, liftY);
                  doorTiles[doorCount][innerSide + 1] = (byte)((lastY + firstY - 1) / 2 + 1);
                  doorTiles[doorCount][outerSide + 1] = (byte)((lastY + firstY - 1) / 2 + 1);
                  // Rewrites the rest of the border around the opening. The upper run starts with
                  // 105 at firstY and ends with 100 next to the opening; the lower run starts with
                  // 105 at midpoint+3 and ends with 100 at lastY-1; the tiles between get 101 plus
                  // Rand.next(4). In the layout 0 example these runs are y 15 to 18 and y 23 to
                  // 26.
                  for(int y = firstY; y < (lastY + firstY - 1) / 2 - 1; y++) {
                     int wall;
                     if(y == firstY) {
                        wall = 105;
                     } else if(y == (lastY + firstY - 1) / 2 - 2) {
                        wall = 100;
                     } else {
                        wall = 101 + Rand.next(4);
                     }

                     tiles[firstX][y][2] = (byte)wall;
                  }

                  for(int y = (lastY + firstY - 1) / 2 + 3; y < lastY; y++) {
                     int wall;
                     if(y == (lastY + firstY - 1) / 2 + 3) {
                        wall = 105;
                     } else if(y == lastY - 1) {
                        wall = 100;
                     } else {
                        wall = 101 + Rand.next(4);
                     }

                     tiles[firstX][y][2] = (byte)wall;
                  }
               }
            }
         } else {
            // A horizontal border follows the same steps with x and y swapped: it uses row-wall
            // bytes and puts the tile on the other side at firstY-1.
            doorTiles[doorCount] = new byte[4];
            int style = 6 + getRowWall((lastX + firstX - 1) / 2 - 1, firstY) / 10 * 10;
            tiles[(lastX + firstX - 1) / 2 - 1][firstY][7] = -1;
            tiles[(lastX + firstX - 1) / 2][firstY][7] = -1;
            tiles[(lastX + firstX - 1) / 2 + 1][firstY][7] = -1;
            doorTiles[doorCount][innerSide] = (byte)((lastX + firstX - 1) / 2);
            doorTiles[doorCount][innerSide + 1] = (byte)firstY;
            doorTiles[doorCount][outerSide] = (byte)((lastX + firstX - 1) / 2);
            doorTiles[doorCount][outerSide + 1] = (byte)(firstY - 1);
            if(firstY > 0) {
               tiles[(lastX + firstX - 1) / 2 - 1][firstY - 1][7] = -1;
               tiles[(lastX + firstX - 1) / 2][firstY - 1][7] = -1;
               tiles[(lastX + firstX - 1) / 2 + 1][firstY - 1][7] = -1;
            }

            if(style >= 10) {
               if(locked == 0) {
                  tiles[(lastX + firstX - 1) / 2 + 1][firstY][1] = (byte)style;
                  tiles[(lastX + firstX - 1) / 2][firstY][1] = (byte)(style + 1);
                  tiles[(lastX + firstX - 1) / 2 - 1][firstY][1] = (byte)(style + 2);
               } else {
                  tiles[(lastX + firstX - 1) / 2 - 1][firstY][1] = 109;
                  tiles[(lastX + firstX - 1) / 2][firstY][1] = 108;
                  tiles[(lastX + firstX - 1) / 2 + 1][firstY][1] = 107;
                  tiles[(lastX + firstX - 1) / 2 + 2][firstY][1] = 106;
                  liftX = (lastX + firstX - 1) / 2 + 1;
                  liftY = firstY;
                  addBlocked(liftX - 1, liftY);
                  addBlocked(liftX, liftY);
                  addBlocked(liftX - 1, liftY - 1);
                  addBlocked(liftX, liftY - 1);
                  // Here the locked pattern moves both door tiles one column right, to midpoint+1.
                  doorTiles[doorCount][innerSide] = (byte)((lastX + firstX - 1) / 2 + 1);
                  doorTiles[doorCount][outerSide] = (byte)((lastX + firstX - 1) / 2 + 1);
                  for(int x = firstX; x < (lastX + firstX - 1) / 2 - 1; x++) {
                     int wall;
                     if(x == firstX) {
                        wall = 105;
                     } else if(x == (lastX + firstX - 1) / 2 - 2) {
                        wall = 100;
                     } else {
                        wall = 101 + Rand.next(4);
                     }

                     tiles[x][firstY][1] = (byte)wall;
                  }

                  for(int x = (lastX + firstX - 1) / 2 + 3; x < lastX; x++) {
                     int wall;
                     if(x == (lastX + firstX - 1) / 2 + 3) {
                        wall = 105;
                     } else if(x == lastX - 1) {
                        wall = 100;
                     } else {
                        wall = 101 + Rand.next(4);
                     }

                     tiles[x][firstY][1] = (byte)wall;
                  }
               }
            }
         }
      }

      // Door indices follow the order of addDoor calls; doorLinks has 36 rows.
      doorCount++;
   }

   /**
    * Looks up the door joining two room ids. A match in the stored order returns the door index. A
    * match with the rooms swapped returns index + 128 + ((doorTiles length / 2 - 1) << 8), so bit
    * 7 marks the reversed direction; for four-byte entries that is index + 384. Example: in layout
    * 1, findDoor(2, 0) finds door 1, stored as (0, 2), and returns 385. -1 means no door, and with
    * several matches the last one wins.
    */
   public static short findDoor(int roomA, int roomB) {
      short door = -1;
      for(int index = 0; index < doorCount; index++) {
         if(doorLinks[index][0] == roomA && doorLinks[index][1] == roomB) {
            door = (short)index;
         }

         // reversed direction: flag 128, door length in the high byte
         if(doorLinks[index][1] == roomA && doorLinks[index][0] == roomB) {
            door = (short)(index + 128 + (doorTiles[index].length / 2 - 1 << 8));
         }
      }

      return door;
   }

   /**
    * Appends one tile to blockedX/blockedY. Callers add four tiles per locked door, and the arrays
    * have ten slots.
    */
   private static void addBlocked(int x, int y) {
      blockedX[blockedCount] = x;
      blockedY[blockedCount] = y;
      blockedCount++;
   }

   /**
    * Finds the shortest door route from room from to room to. It leaves the route's first step in
    * bestPathRoom and its number of doors beyond that step in bestPathLength. Rooms lacking the
    * open flag are excluded unless includeClosed is set, and rooms lacking the unlocked flag are
    * excluded unless includeLocked is set.
    */
   public static void findPath(int from, int to, boolean includeLocked, boolean includeClosed) {
      bestPathLength = 9999;
      bestPathRoom = -1;
      for(int room = 0; room < roomCount; room++) {
         if(!hasRoomFlag(room, 1) && !includeClosed || !hasRoomFlag(room, 2) && !includeLocked) {
            roomBlocked[room] = 1;
         } else {
            roomBlocked[room] = 0;
         }
      }

      // The search starts once from each permitted neighbour of from, with depth 0 meaning that
      // neighbour is the target. Example with doors 0-1, 0-2 and 1-2, from 0 to 2: the branch
      // through room 1 finds depth 1 first, then the direct branch reaches 2 at depth 0, so
      // bestPathRoom becomes 2. On equal depths the branch found first is kept, because the test
      // is strictly less.
      for(int door = 0; door < doorCount; door++) {
         if(doorLinks[door][0] == from || doorLinks[door][1] == from) {
            if(doorLinks[door][0] == from && roomBlocked[doorLinks[door][1]] == 0) {
               searchPath(0, doorLinks[door][1], doorLinks[door][0], doorLinks[door][1], to, roomBlocked);
            }

            if(doorLinks[door][1] == from && roomBlocked[doorLinks[door][0]] == 0) {
               searchPath(0, doorLinks[door][0], doorLinks[door][1], doorLinks[door][0], to, roomBlocked);
            }
         }
      }
   }

   /**
    * Depth-first search over every simple route. On entry it is enough to mark previous rather
    * than current: a room's own doors never lead back to itself, and the room becomes marked as
    * soon as the search moves on from it. Clearing the mark on exit lets other branches pass
    * through the same room.
    */
   private static void searchPath(int depth, int firstRoom, int previous, int current, int target, byte[] visited) {
      visited[previous] = 1;
      if(current == target) {
         if(depth < bestPathLength) {
            bestPathLength = depth;
            bestPathRoom = firstRoom;
         }
      } else {
         for(int door = 0; door < doorCount; door++) {
            if(doorLinks[door][0] == current || doorLinks[door][1] == current) {
               if(doorLinks[door][0] == current && visited[doorLinks[door][1]] == 0) {
                  searchPath(depth + 1, firstRoom, current, doorLinks[door][1], target, visited);
               }

               if(doorLinks[door][1] == current && visited[doorLinks[door][0]] == 0) {
                  searchPath(depth + 1, firstRoom, current, doorLinks[door][0], target, visited);
               }
            }
         }
      }

      // The from room is marked by each top-level call on entry and unmarked on exit, so it stays
      // excluded throughout every branch.
      visited[previous] = 0;
   }

   /**
    * Returns the id of the room whose rectangle contains the tile, with right and bottom bounds
    * exclusive, or -1 if there is none. Where rooms overlap, the room added last wins.
    */
   public static byte getRoomAt(int x, int y) {
      byte room = -1;
      for(int index = 0; index < roomCount; index++) {
         if(x >= rooms[index][1] && y >= rooms[index][2] && x < rooms[index][3] && y < rooms[index][4]) {
            room = rooms[index][0];
         }
      }

      return room;
   }

   /**
    * Appends a room row, sets its open and unlocked flags by row index, and paints its rectangle:
    * floor bytes, locked bits, and walls along its top row and left column. Where rooms overlap,
    * later rooms overwrite the floor bytes and lock bits of earlier ones, but walls only where
    * they draw new walls. Nothing is clipped, so the rectangle must lie inside the board arrays.
    */
   public static void addRoom(int roomId, int left, int top, int roomWidth, int roomHeight, int floorStyle, int wallStyle,
         boolean rowWalls, boolean columnWalls, boolean unlocked, boolean open, int capacity) {
      int column = 0;
      int row = 0;
      rooms[roomCount][0] = (byte)roomId;
      rooms[roomCount][1] = (byte)left;
      rooms[roomCount][2] = (byte)top;
      rooms[roomCount][3] = (byte)(left + roomWidth);
      rooms[roomCount][4] = (byte)(top + roomHeight);
      rooms[roomCount][5] = (byte)capacity;
      if(open) {
         setRoomFlag(roomCount, 1);
      }

      if(unlocked) {
         setRoomFlag(roomCount, 2);
      }

      roomCount++;
      int wallColor;
      // wallStyle 100 takes the last value of the level's wall palette as it is. Other styles
      // index the palette from 1 and fold a positive entry into 1 to 8 with (v-1)%8+1; for
      // example, an entry of 11 gives 3.
      if(wallStyle != 100) {
         wallColor = (GameData.levelPalettes[GameScreen.currentLevel][1][wallStyle - 1] - 1) % 8 + 1;
      } else {
         wallColor = GameData.levelPalettes[GameScreen.currentLevel][1][GameData.levelPalettes[GameScreen.currentLevel][1].length - 1];
      }

      int outdoor;
      // Floor styles below 64 are indoor: a positive palette entry folds into a colour from 1 to
      // 4, stored in row column 7, and each tile becomes colour*10 plus Rand.next(3), so colour 2
      // gives floors from 20 up. Styles of 64 and up are outdoor pattern floorStyle-64; the
      // layouts use 65, 66, 67, 68, 81, 82 and 97, which are patterns 1, 2, 3, 4, 17, 18 and 33.
      if(floorStyle < 64) {
         rooms[roomCount - 1][7] = (byte)((GameData.levelPalettes[GameScreen.currentLevel][0][floorStyle - 1] - 1) % 4 + 1);
         outdoor = 0;
      } else {
         rooms[roomCount - 1][7] = 0;
         outdoor = 1;
      }

      for(; row < roomHeight; row++) {
         for(; column < roomWidth; column++) {
            byte floor;
            if(outdoor == 0) {
               floor = (byte)((byte)(rooms[roomCount - 1][7] * 10) + Rand.next(3));
               rooms[roomCount - 1][6] = 1;
            } else {
               // Outdoor tiles start at 102 plus Rand.next(3), and the patterns below overwrite
               // some positions. Pattern 3, and any pattern number not tested here, keeps that
               // base.
               int pattern = floorStyle - 64;
               byte tile = (byte)(102 + Rand.next(3));
               // Pattern 1: column 1 and the last three columns get 101 plus Rand.next(1). The
               // middle half of the columns then becomes 100, with 118 on even rows in column
               // roomWidth/2-1. For a width of 10, the 100 band is columns 2 to 6 and 118 sits in
               // column 4.
               if(pattern == 1) {
                  if(column == roomWidth - 3 || column == roomWidth - 2 || column == roomWidth - 1 || column == 1) {
                     tile = (byte)(101 + Rand.next(1));
                  }

                  if(column >= roomWidth / 4 && column < roomWidth * 3 / 4) {
                     tile = 100;
                     if(column == roomWidth / 2 - 1 && row % 2 == 0) {
                        tile = 118;
                     }
                  }
               }

               // Pattern 2 marks rows 1 to 3. Pattern 4 marks columns 1 to 3, and rows 3 and 4
               // beyond column 3.
               if(pattern == 2 && (row == 1 || row == 2 || row == 3)) {
                  tile = (byte)(101 + Rand.next(1));
               }

               if(pattern == 3) {
                  tile = (byte)(102 + Rand.next(3));
               }

               if(pattern == 4 && ((row == 3 || row == 4) && column > 3 || column == 1 || column == 2 || column == 3)) {
                  tile = (byte)(101 + Rand.next(1));
               }

               // Pattern 17 applies the rules of pattern 1 to rows instead of columns, with 117 on
               // even columns.
               if(pattern == 17) {
                  if(row == roomHeight - 3 || row == roomHeight - 2 || row == roomHeight - 1 || row == 1) {
                     tile = (byte)(101 + Rand.next(1));
                  }

                  if(row >= roomHeight / 4 && row < roomHeight * 3 / 4) {
                     tile = 100;
                     if(row == roomHeight / 2 - 1 && column % 2 == 0) {
                        tile = 117;
                     }
                  }
               }

               // Pattern 18 marks the three columns before the last one.
               if(pattern == 18 && (column == roomWidth - 2 || column == roomWidth - 3 || column == roomWidth - 4)) {
                  tile = (byte)(101 + Rand.next(1));
               }

               // Pattern 33 combines patterns 1 and 17. The row band is applied last, so where
               // both bands cross the tile ends as 100 or 117.
               if(pattern == 33) {
                  if(column == roomWidth - 3 || column == roomWidth - 2 || column == roomWidth - 1 || column == 1) {
                     tile = (byte)(101 + Rand.next(1));
                  }

                  if(row == roomHeight - 3 || row == roomHeight - 2 || row == roomHeight - 1 || row == 1) {
                     tile = (byte)(101 + Rand.next(1));
                  }

                  if(column >= roomWidth / 4 && column < roomWidth * 3 / 4) {
                     tile = 100;
                     if(column == roomWidth / 2 - 1 && row % 2 == 0) {
                        tile = 118;
                     }
                  }

                  if(row >= roomHeight / 4 && row < roomHeight * 3 / 4) {
                     tile = 100;
                     if(row == roomHeight / 2 - 1 && column % 2 == 0) {
                        tile = 117;
                     }
                  }
               }

               floor = tile;
               rooms[roomCount - 1][6] = 0;
            }

            // The floor is written at (left+column, top+row) without bounds checks, so the room
            // must fit on the board.
            tiles[left + column][top + row][0] = floor;
            if(unlocked) {
               unlockTile(left + column, top + row);
            } else {
               // A room created locked sets bit 3 on each of its tiles; unlockRoom clears it
               // later.
               tiles[left + column][top + row][4] = (byte)(tiles[left + column][top + row][4] | 8);
            }

            // Top-row walls go into the tile's row-wall byte, with base = wallColor*10. The first
            // column gets base+5; the last column's formula reduces to base+0; the columns between
            // get base plus Rand.next(4)+1. Example: wallColor 3 and width 4 give 35, two values
            // of 30 plus Rand.next(4)+1, and then 30.
            if(row == 0 && rowWalls) {
               byte base = (byte)(wallColor * 10);
               byte wall;
               if(column <= 0) {
                  wall = (byte)(base + (5 - column));
               } else if(column >= roomWidth - 1) {
                  wall = (byte)(base + (5 - (1 - (roomWidth - column) + 1 + 4)));
               } else {
                  wall = (byte)(base + (Rand.next(4) + 1));
               }

               tiles[left + column][top + row][1] = wall;
            }

            // Left-column walls follow the same scheme down the rows and are stored in the
            // column-wall byte.
            if(column == 0 && columnWalls) {
               byte base = (byte)(wallColor * 10);
               byte wall;
               if(row <= 0) {
                  wall = (byte)(base + (5 - row));
               } else if(row >= roomHeight - 1) {
                  wall = (byte)(base + (5 - (1 - (roomHeight - row) + 1 + 4)));
               } else {
                  wall = (byte)(base + (Rand.next(4) + 1));
               }

               tiles[left + column][top + row][2] = wall;
            }
         }

         column = 0;
      }
   }

   /**
    * Writes the object's entrance offsets into the start of footprintX/footprintY and returns how
    * many it wrote. A run of column-22 tiles starts at (column 18, column 19) and steps along x
    * for objects wider than deep, otherwise along y; one extra entrance can come from columns 20
    * and 21. A pair of zeros means no entrance, so offset (0,0) cannot be given. Example: start
    * (0,1) with count 3 on a 3x1 object gives (0,1), (1,1) and (2,1).
    */
   private static int loadEntrances(int type) {
      int count = 0;
      if(GameData.objects[type][18] != 0 || GameData.objects[type][19] != 0) {
         int x = GameData.objects[type][18];
         int y = GameData.objects[type][19];
         for(int index = 0; index < GameData.objects[type][22]; index++) {
            footprintX[count] = x;
            footprintY[count] = y;
            if(GameData.objects[type][0] > GameData.objects[type][1]) {
               x++;
            } else {
               y++;
            }

            count++;
         }
      }

      if(GameData.objects[type][20] != 0 || GameData.objects[type][21] != 0) {
         footprintX[count] = GameData.objects[type][20];
         footprintY[count] = GameData.objects[type][21];
         count++;
      }

      // Odd rotations swap the x and y of each offset, matching the size swap the callers do; the
      // example above becomes (1,0), (1,1) and (1,2). GameScreen.rotation must be set before the
      // call.
      if(GameScreen.rotation % 2 == 1) {
         for(int index = 0; index < count; index++) {
            int swap = footprintX[index];
            footprintX[index] = footprintY[index];
            footprintY[index] = swap;
         }
      }

      return count;
   }

   /**
    * Marks with the candidate bit every anchor tile, meaning the top-left body tile, at which the
    * object could stand at the current rotation. Each anchor is tested against the entrance, body
    * and ring offsets and then against the wall rules. Finally, anchors whose body would cover a
    * unit position lose their mark. Earlier marks are not cleared here, so callers run
    * clearCandidates or restoreBackup first.
    */
   public static void findPlacements(int type, boolean onWall) {
      footprintCount = 0;
      int entrances = loadEntrances(type);
      int sizeX;
      int sizeY;
      if(GameScreen.rotation % 2 == 0) {
         sizeX = GameData.objects[type][0];
         sizeY = GameData.objects[type][1];
      } else {
         sizeX = GameData.objects[type][1];
         sizeY = GameData.objects[type][0];
      }

      // footprint: entrances, then the body, then the surrounding ring
      footprintCount = entrances;
      for(int dy = 0; dy < sizeY; dy++) {
         for(int dx = 0; dx < sizeX; dx++) {
            footprintX[footprintCount] = dx;
            footprintY[footprintCount] = dy;
            footprintCount++;
         }
      }

      // Offsets below bodyEnd, the entrances and the body, must be free. The offsets from bodyEnd
      // on form the ring, which is tested only for strong marks.
      int bodyEnd = footprintCount;
      for(int dy = -1; dy < sizeY + 1; dy++) {
         for(int dx = -1; dx < sizeX + 1; dx++) {
            if(dy == -1 || dy == sizeY || dx == -1 || dx == sizeX) {
               footprintX[footprintCount] = dx;
               footprintY[footprintCount] = dy;
               footprintCount++;
            }
         }
      }

      for(int x = 0; x <= width - sizeX; x++) {
         for(int y = 0; y <= height - sizeY; y++) {
            int valid = 1;
            // Entrance and ring tests compare against the room that contains the anchor.
            byte room = getRoomAt(x, y);
            for(int index = 0; index < footprintCount; index++) {
               int tileX = x + footprintX[index];
               int tileY = y + footprintY[index];
               if(tileX >= 0 && tileY >= 0 && tileX < width && tileY < height) {
                  if(index < bodyEnd) {
                     // A body or entrance tile fails when it is locked, occupied, carries a
                     // negative access mark from a door or a nearby object, or is crossed by a
                     // wall inside the object: a row wall on any row below the anchor row or a
                     // column wall right of the anchor column. Walls on the anchor's own top row
                     // and left column are allowed, so objects can stand against room walls.
                     if(!isUnlocked(tileX, tileY) || tiles[tileX][tileY][3] > 0 || tiles[tileX][tileY][7] < 0 || tiles[tileX][tileY][1] > 0 && tileY > y
                           || tiles[tileX][tileY][2] > 0 && tileX > x) {
                        valid = 0;
                     }

                     // Entrance tiles must also give the same getRoomAt value as the anchor.
                     if(index < entrances && room != getRoomAt(tileX, tileY)) {
                        valid = 0;
                     }

                     // Floor values of 60 or more fail. Indoor floors are colour*10 plus
                     // Rand.next(3) with a colour from 1 to 4, while the outdoor patterns write
                     // values from 100 up, so this keeps objects on indoor floors.
                     if(tiles[tileX][tileY][0] >= 60) {
                        valid = 0;
                     }
                  } else if(tiles[tileX][tileY][7] <= -10 && room == getRoomAt(tileX, tileY)) {
                     valid = 0;
                  }
               } else if(index < bodyEnd) {
                  valid = 0;
               }
            }

            // Wall-mounted objects need a wall along their whole back: at rotation 0 a column wall
            // on every tile of the anchor column, and at rotation 1 a row wall on every tile of
            // the anchor row. Rotations 2 and 3 get no wall test here.
            if(onWall && valid != 0) {
               if(GameScreen.rotation == 0) {
                  for(int offset = 0; offset < sizeY; offset++) {
                     if(getColumnWall(x, y + offset) == 0) {
                        valid = 0;
                     }
                  }
               }

               if(GameScreen.rotation == 1) {
                  for(int offset = 0; offset < sizeX; offset++) {
                     if(getRowWall(x + offset, y) == 0) {
                        valid = 0;
                     }
                  }
               }
            }

            // Rejects an object that fits exactly between two parallel walls without touching a
            // crossing one: column walls at (x,y) and (x+sizeX,y) with no row wall at (x,y) or
            // (x,y+sizeY), or the reverse. Example: a 3-wide object whose left wall is at x and
            // whose next wall is at x+3 fails unless one of those row walls is present.
            int rowWallStart = 0;
            int rowWallEnd = 0;
            int columnWallStart = 0;
            int columnWallEnd = 0;
            if(valid != 0) {
               if(getColumnWall(x, y) > 0) {
                  columnWallStart = 1;
               }

               if(getColumnWall(x + sizeX, y) > 0) {
                  columnWallEnd = 1;
               }

               if(getRowWall(x, y) > 0) {
                  rowWallStart = 1;
               }

               if(getRowWall(x, y + sizeY) > 0) {
                  rowWallEnd = 1;
               }

               if(columnWallStart != 0 && columnWallEnd != 0 && rowWallStart == 0 && rowWallEnd == 0) {
                  valid = 0;
               }

               if(rowWallStart != 0 && rowWallEnd != 0 && columnWallStart == 0 && columnWallEnd == 0) {
                  valid = 0;
               }
            }

            if(valid != 0) {
               markCandidate(x, y);
            }
         }
      }

      // Each of the first 35 unitTable rows supplies a tile in its columns 1 and 2. Every anchor
      // whose body would cover that tile loses its mark; such anchors are found by subtracting
      // each body offset from the tile.
      for(int entity = 0; entity < 35; entity++) {
         for(int dx = 0; dx < sizeX; dx++) {
            for(int dy = 0; dy < sizeY; dy++) {
               clearCandidate(UnitManager.unitTable[entity][1] - dx, UnitManager.unitTable[entity][2] - dy);
            }
         }
      }
   }

   /**
    * Writes an object's tiles at anchor (x, y) for the current GameScreen.rotation and marks its
    * neighbours. Without force, the anchor must already be a candidate, so findPlacements must
    * have run with the same type and rotation. With force, any anchor on the board is accepted and
    * no neighbour marks are written. Returns whether the tiles were written.
    */
   public static boolean placeObject(int x, int y, int type, boolean force) {
      boolean placed = false;
      int entrances = loadEntrances(type);
      int sizeX;
      int sizeY;
      if(GameScreen.rotation % 2 == 0) {
         sizeX = GameData.objects[type][0];
         sizeY = GameData.objects[type][1];
      } else {
         sizeX = GameData.objects[type][1];
         sizeY = GameData.objects[type][0];
      }

      // Body tiles get consecutive ids starting at PlaylistState.firstTileId[type], row by row, so
      // the anchor holds the first id; updateEffects finds objects by that id.
      int firstId = PlaylistState.firstTileId[type];
      int passable;
      // A value of 1 in column 2 makes the body walkable: mask 0x7b clears the walk-blocked bit.
      // Otherwise the bit is set.
      if(GameData.objects[type][2] == 1) {
         passable = 1;
      } else {
         passable = 0;
      }

      byte nextId = (byte)firstId;
      // The bounds test keeps the whole body on the board; the candidate bit is read at the anchor
      // only.
      if(x >= 0 && y >= 0 && y <= height - sizeY && x <= width - sizeX && (isCandidate(x, y) || force)) {
         placed = true;
         for(int ty = y - 1; ty < y + sizeY + 1; ty++) {
            for(int tx = x - 1; tx < x + sizeX + 1; tx++) {
               if(tx >= x && tx < x + sizeX && ty >= y && ty < y + sizeY) {
                  tiles[tx][ty][3] = nextId++;
                  if(passable != 0) {
                     tiles[tx][ty][4] = (byte)(tiles[tx][ty][4] & 0x7b);
                  } else {
                     setWalkBlocked(tx, ty);
                  }

                  // The rotation is stored in every body tile. beginMove reads it back at
                  // selectStart, and removeObject at its anchor.
                  setRotation(tx, ty, GameScreen.rotation);
               } else if(!force && tx >= 0 && ty >= 0 && tx < width && ty < height) {
                  // access marks around the object; entrances weigh 10
                  int weight = 1;
                  // A ring tile that matches one of the entrance offsets weighs 10; every other
                  // ring tile weighs 1.
                  for(int index = 0; index < entrances; index++) {
                     if(tx == footprintX[index] + x && ty == footprintY[index] + y) {
                        weight = 10;
                     }
                  }

                  // Eight exclusive cases cover left, top-left, bottom-left, top, bottom, right,
                  // top-right and bottom-right. A mark is skipped when a wall separates the tile
                  // from the body: the left side checks the column wall of the tile to its right,
                  // the right side its own column wall, the top side the row wall of the tile
                  // below, and the bottom side its own row wall; corners need both clear. Only
                  // tiles at 0 or below are lowered. Example: a lone 1x1 object with no walls
                  // turns its eight neighbours from 0 to -1.
                  if(tx < x && ty >= y && ty < y + sizeY && tiles[tx + 1][ty][2] == 0 && tiles[tx][ty][7] <= 0) {
                     tiles[tx][ty][7] -= weight;
                  }

                  if(tx < x && ty < y && tiles[tx + 1][ty][2] == 0 && tiles[tx][ty + 1][1] == 0 && tiles[tx][ty][7] <= 0) {
                     tiles[tx][ty][7] -= weight;
                  }

                  if(tx < x && ty >= y + sizeY && tiles[tx + 1][ty][2] == 0 && tiles[tx][ty][1] == 0 && tiles[tx][ty][7] <= 0) {
                     tiles[tx][ty][7] -= weight;
                  }

                  // Body tests reject any negative mark, so two objects cannot stand on adjacent
                  // tiles unless a wall separates them.
                  if(ty < y && tx >= x && tx < x + sizeX && tiles[tx][ty + 1][1] == 0 && tiles[tx][ty][7] <= 0) {
                     tiles[tx][ty][7] -= weight;
                  }

                  if(ty >= y + sizeY && tx >= x && tx < x + sizeX && tiles[tx][ty][1] == 0 && tiles[tx][ty][7] <= 0) {
                     tiles[tx][ty][7] -= weight;
                  }

                  if(tx >= x + sizeX && ty >= y && ty < y + sizeY && tiles[tx][ty][2] == 0 && tiles[tx][ty][7] <= 0) {
                     tiles[tx][ty][7] -= weight;
                  }

                  if(tx >= x + sizeX && ty < y && tiles[tx][ty][2] == 0 && tiles[tx][ty + 1][1] == 0 && tiles[tx][ty][7] <= 0) {
                     tiles[tx][ty][7] -= weight;
                  }

                  if(tx >= x + sizeX && ty >= y + sizeY && tiles[tx][ty][2] == 0 && tiles[tx][ty][1] == 0
                        && tiles[tx][ty][7] <= 0) {
                     tiles[tx][ty][7] -= weight;
                  }
               }
            }
         }
      }

      return placed;
   }

   /**
    * Reverses placeObject for an object anchored at (x, y): it clears the body tiles and raises
    * the neighbour marks again. The rotation is read from the anchor tile and written into
    * GameScreen.rotation, so loadEntrances swaps offsets as it did at placement; the value stays
    * there for the caller.
    */
   public static void removeObject(int x, int y, int type, boolean force) {
      int sizeX;
      int sizeY;
      if((GameScreen.rotation = getRotation(x, y)) == 0) {
         sizeX = GameData.objects[type][0];
         sizeY = GameData.objects[type][1];
      } else {
         sizeX = GameData.objects[type][1];
         sizeY = GameData.objects[type][0];
      }

      int entrances = loadEntrances(type);
      for(int ty = y - 1; ty < y + sizeY + 1; ty++) {
         for(int tx = x - 1; tx < x + sizeX + 1; tx++) {
            // Cleared body tiles get id 0, upgrade 0 and rotation 0, with the walk-blocked bit
            // set.
            if(tx >= x && tx < x + sizeX && ty >= y && ty < y + sizeY) {
               tiles[tx][ty][3] = 0;
               setUpgrade(tx, ty, 0);
               setWalkBlocked(tx, ty);
               setRotation(tx, ty, 0);
            } else if(!force && tx >= 0 && ty >= 0 && tx < width && ty < height) {
               int weight = 1;
               for(int index = 0; index < entrances; index++) {
                  if(tx == footprintX[index] + x && ty == footprintY[index] + y) {
                     weight = 10;
                  }
               }

               // Uses the same eight cases as placeObject, adding the weight back to marks that
               // are negative. With the same walls and entrances this cancels the placement
               // exactly: a plain neighbour goes from -1 back to 0, and a -1 door mark that
               // placement lowered to -2 returns to -1.
               if(tx < x && ty >= y && ty < y + sizeY && tiles[tx + 1][ty][2] == 0 && tiles[tx][ty][7] < 0) {
                  tiles[tx][ty][7] += weight;
               }

               if(tx < x && ty < y && tiles[tx + 1][ty][2] == 0 && tiles[tx][ty + 1][1] == 0 && tiles[tx][ty][7] < 0) {
                  tiles[tx][ty][7] += weight;
               }

               if(tx < x && ty >= y + sizeY && tiles[tx + 1][ty][2] == 0 && tiles[tx][ty][1] == 0 && tiles[tx][ty][7] < 0) {
                  tiles[tx][ty][7] += weight;
               }

               if(ty < y && tx >= x && tx < x + sizeX && tiles[tx][ty + 1][1] == 0 && tiles[tx][ty][7] < 0) {
                  tiles[tx][ty][7] += weight;
               }

               if(ty >= y + sizeY && tx >= x && tx < x + sizeX && tiles[tx][ty][1] == 0 && tiles[tx][ty][7] < 0) {
                  tiles[tx][ty][7] += weight;
               }

               if(tx >= x + sizeX && ty >= y && ty < y + sizeY && tiles[tx][ty][2] == 0 && tiles[tx][ty][7] < 0) {
                  tiles[tx][ty][7] += weight;
               }

               if(tx >= x + sizeX && ty < y && tiles[tx][ty][2] == 0 && tiles[tx][ty + 1][1] == 0 && tiles[tx][ty][7] < 0) {
                  tiles[tx][ty][7] += weight;
               }

               if(tx >= x + sizeX && ty >= y + sizeY && tiles[tx][ty][2] == 0 && tiles[tx][ty][1] == 0 && tiles[tx][ty][7] < 0) {
                  tiles[tx][ty][7] += weight;
               }
            }
         }
      }
   }

   /**
    * Rebuilds the bonus and penalty levels of the whole board from scratch. All levels are cleared
    * first. Then every object's anchor, found as a tile whose id equals a
    * PlaylistState.firstTileId entry, spreads its effect over rectangles of growing size.
    */
   public static void updateEffects() {
      for(int x = 0; x < width; x++) {
         for(int y = 0; y < height; y++) {
            setBonus(x, y, 0);
            setPenalty(x, y, 0);
         }
      }

      for(int x = 0; x < width; x++) {
         for(int y = 0; y < height; y++) {
            byte id;
            if((id = getObjectAt(x, y, false)) > 0) {
               // The type is found by scanning firstTileId for the anchor's id, starting at type
               // 1.
               for(int type = 1; type < PlaylistState.firstTileId.length; type++) {
                  if(id == PlaylistState.firstTileId[type]) {
                     byte upgrade = getUpgrade(x, y);
                     int noise = 0;
                     int noiseStep = 0;
                     int noiseRange = 0;
                     // Only category 15 in column 17 produces a penalty: strength 30 over five
                     // rings, dropping by 5 per ring after the second.
                     if(GameData.objects[type][17] == 15) {
                        noise = 30;
                        noiseRange = 5;
                        noiseStep = 5;
                     }

                     // Bonus strength shrinks as upgrades rise: column 10 * 1000 / (100 +
                     // upgrade*5). Example: column 10 = 4 with upgrade 2 gives 4000/110 = 36. A
                     // column 11 of 25 makes the per-ring drop 25*36/100 = 9, and column 12 + 1
                     // rings are drawn.
                     int bonus = GameData.objects[type][10] * 10 * 100 / (100 + upgrade * 5);
                     int bonusStep = GameData.objects[type][11] * bonus / 100;
                     int bonusRange = GameData.objects[type][12] + 1;
                     // The first rectangle runs from the anchor to x plus column 0 and y plus
                     // column 1, inclusive, so it covers the object's top and left edge tiles plus
                     // the tiles just past its far sides. Each later rectangle is one tile larger
                     // on every side, and only its border tiles are touched.
                     int left = x;
                     int top = y;
                     int right = x + GameData.objects[type][0];
                     int bottom = y + GameData.objects[type][1];
                     int first = 1;
                     // spread outwards ring by ring, weaker after the first ring
                     while(noiseRange > 0 || bonusRange > 0) {
                        for(int tx = left; tx <= right; tx++) {
                           for(int ty = top; ty <= bottom; ty++) {
                              if(tx >= 0 && ty >= 0 && tx < width && ty < height
                                    && (tx == left || tx == right || ty == top || ty == bottom)) {
                                 if(bonusRange > 0 && bonus > 0) {
                                    int value;
                                    // Each ring adds strength/10 to the level, capped at 31. With
                                    // the example numbers, the rings add 3, 3, 2, 1 and then 0.
                                    if((value = getBonus(tx, ty) + bonus / 10) > 31) {
                                       value = 31;
                                    }

                                    setBonus(tx, ty, value);
                                 }

                                 if(noiseRange > 0 && noise > 0) {
                                    int value;
                                    // A penalty adds noise/10, capped at 3. A category 15 object
                                    // gives 3, 3, 2, 2 and 1 over its five rings, so one such
                                    // object is enough to reach the cap near it.
                                    if((value = getPenalty(tx, ty) + noise / 10) > 3) {
                                       value = 3;
                                    }

                                    setPenalty(tx, ty, value);
                                 }
                              }
                           }
                        }

                        // Both ranges count down together. The loop continues while either one is
                        // positive, and the effect whose range has run out stops because of its
                        // own range test.
                        noiseRange--;
                        bonusRange--;
                        left--;
                        top--;
                        right++;
                        bottom++;
                        // The first pass skips the decrease, so the first two rings share the full
                        // strength.
                        if(first != 0) {
                           first = 0;
                           continue;
                        }

                        bonus -= bonusStep;
                        noise -= noiseStep;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Packs the screen position of tile (x, y) into one int: the horizontal position plus 4096 in
    * the low 13 bits and the vertical position plus 4096 from bit 13 up. Decode with (v & 8191) -
    * 4096 and (v >> 13) - 4096. The horizontal value must stay within -4096 to 4095 or it corrupts
    * the vertical half. Tile (0,0) packs to 4096 + (4096 << 13).
    */
   public static int tileToScreen(int x, int y) {
      return x * MapRenderer.tileWidth / 2 - y * MapRenderer.tileWidth / 2 + 4096 + (y * MapRenderer.tileHeight / 2 + x * MapRenderer.tileHeight / 2 + 4096 << 13);
   }

   /**
    * Converts a screen point to a tile and returns column + row*128, the encoding getObjectAt
    * decodes with % 128 and / 128. The point is shifted into world space by the view offset and
    * taken relative to a screen-centred origin, then split into two diagonal axes, each divided by
    * half a tile width.
    */
   public static int screenToTile(int screenX, int screenY) {
      int originX = GraphicsTable.screenWidth / 2 - MapRenderer.tileWidth / 2;
      int originY = GraphicsTable.screenHeight / 2 - MapRenderer.tileWidth / 2;
      int worldX = screenX + (GameScreen.viewX - MapRenderer.tileWidth / 2);
      int worldY = screenY + (GameScreen.viewY - MapRenderer.tileHeight / 2);
      int dx = worldX - originX;
      int dy = worldY - originY;
      // Example, writing h for tileWidth/2: dx = 0 and dy = 2h give across = -2h and along = 2h,
      // hence row 2 and column 2, returned as 2 + 256 = 258. Division truncates towards zero, so
      // small negative offsets land on row or column 0.
      int across = dx / 2 - dy;
      int along = dx / 2 + dy;
      int tileY = -(across / (MapRenderer.tileWidth / 2));
      return along / (MapRenderer.tileWidth / 2) + (tileY << 7);
   }

   /**
    * Adds to one of the four rating categories, clamps the result to 0..maxRatings[category] and
    * recomputes totalRating as the sum of categories 0 to 3. Example: a rating of 18 with a
    * maximum of 20 plus 5 stays at 20, while minus 30 gives 0.
    */
   public static void addRating(int amount, int category) {
      GameScreen.ratings[category] += amount;
      if(GameScreen.ratings[category] > GameScreen.maxRatings[category]) {
         GameScreen.ratings[category] = GameScreen.maxRatings[category];
      }

      if(GameScreen.ratings[category] < 0) {
         GameScreen.ratings[category] = 0;
      }

      GameScreen.totalRating = 0;
      for(int index = 0; index < 4; index++) {
         GameScreen.totalRating += GameScreen.ratings[index];
      }
   }

   /**
    * Rating value of an object of this type given how many are owned: column 8 reduced by column 9
    * percent per owned object, never below 0. Types whose column 8 is 0 or less give 0. With
    * placed false, one is subtracted from the owned count. Example: base 20, 10 percent per object
    * and 3 owned give 20*70/100 = 14.
    */
   public static int getRatingBonus(int type, boolean placed) {
      int bonus = 0;
      int base;
      if((base = GameData.objects[type][8]) > 0) {
         int owned = EntityTable.ownerCount[type];
         if(!placed) {
            owned--;
         }

         if((bonus = base * (100 - owned * GameData.objects[type][9]) / 100) < 0) {
            bonus = 0;
         }
      }

      return bonus;
   }

   /**
    * Batches income for the money popup. While moneyPopupTimer is 7 or more, the amount is added
    * to pendingMoney. Otherwise the earlier pending amount is moved into money, this amount
    * becomes the new pending amount, and sound channel 11 is queued. Example: 50 arriving with the
    * timer at 0 and then 30 arriving at 10 leave 80 pending.
    */
   public static void addMoney(int amount) {
      if(GameScreen.moneyPopupTimer < 7) {
         GameScreen.money += GameScreen.pendingMoney;
         GameScreen.pendingMoney = amount;
         Sound.queueChannel(11);
      } else {
         GameScreen.pendingMoney += amount;
      }

      // The cap of 99999 applies to money alone; pendingMoney can exceed it until it is moved
      // across. The timer restarts at 14 on every call.
      if(GameScreen.money > 99999) {
         GameScreen.money = 99999;
      }

      GameScreen.moneyPopupTimer = 14;
   }

   public static void resetCounters() {
      // Replaces priceSettings with five zeros.
      GameScreen.priceSettings = new int[5];
   }

   public static void setTextStyle(int style) {
      textStyle = style;
   }

   /**
    * Opens dialog type and fills GameScreen.dialogLabel for it. Each type's first addText call
    * passes reset true, which clears the panel, and later calls append to it. textStyle starts at
    * 4 and is switched for headings and for unaffordable prices. Types that have no branch here,
    * such as 16, leave the panel's earlier content in place.
    */
   public static void showDialog(int type) {
      GameScreen.dialogOpen = true;
      GameScreen.dialogType = type;
      GameScreen.dialogMaxHeight = GraphicsTable.screenHeight * 3 / 4;
      textStyle = 4;
      smallSpacer = new int[6];
      largeSpacer = new int[6];
      // A nonzero dialogSlide is replaced by -1 with a timer of 100; a value of 0 is left alone.
      if(GameScreen.dialogSlide != 0) {
         GameScreen.dialogSlide = -1;
         GameScreen.dialogTimer = 100;
      }

      if(type == 1) {
         addText(GameScreen.dialogLabel, Text.get(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][12]), -1, 0, true, false);
      }

      if(type == 3) {
         addText(GameScreen.dialogLabel, Text.get(GameData.levelParams[GameScreen.currentLevel][12]), -1, 0, true, false);
         Sound.stopAllPlayers();
         Sound.startSound(3);
      }

      if(type == 2) {
         GameScreen.infoShown = true;
         showGoals(GameScreen.dialogLabel, true, false, true, false);
      }

      if(type == 4) {
         addText(GameScreen.dialogLabel, Text.get(1), -1, 0, true, false);
         addText(GameScreen.dialogLabel, "\n" + Text.get(65758) + ": " + GameScreen.dialogPrice, -1, 0, false, false);
         // Affordability counts pendingMoney as well as money, which matches the test
         // confirmDialog makes for type 4.
         if(GameScreen.money + GameScreen.pendingMoney >= GameScreen.dialogPrice) {
            addText(GameScreen.dialogLabel, "\n" + Text.get(2), -1, 0, false, false);
         } else {
            textStyle = 1;
            addText(GameScreen.dialogLabel, "\n" + Text.get(111), -1, 0, false, false);
         }
      }

      if(type == 5) {
         addText(GameScreen.dialogLabel, Text.get(65765), -1, 0, true, false);
         addText(GameScreen.dialogLabel, "\n" + Text.get(65758) + ": " + GameScreen.dialogPrice, -1, 0, false, false);
         addText(GameScreen.dialogLabel, "\n" + Text.get(65766), -1, 0, false, false);
      }

      if(type == 6) {
         // Types 6 and 7 lower the height cap by 80 plus one font-1 line, and addText uses that
         // cap to limit the panel height.
         GameScreen.dialogMaxHeight -= 80 + GraphicsTable.getFontHeight(1);
         addText(GameScreen.dialogLabel, Text.get(108) + ": " + GameScreen.dialogPrice, -1, 0, true, false);
         addText(GameScreen.dialogLabel, "\n" + Text.get(48), -1, 0, false, false);
      }

      if(type == 7) {
         GameScreen.dialogMaxHeight -= 80 + GraphicsTable.getFontHeight(1);
         addText(GameScreen.dialogLabel, Text.get(108) + ": " + GameScreen.dialogPrice, -1, 0, true, false);
         addText(GameScreen.dialogLabel, "\n" + Text.get(26), -1, 0, false, false);
         addText(GameScreen.dialogLabel, "\n" + Text.get(27), -1, 0, false, false);
      }

      if(type == 8) {
         if(GameScreen.money + GameScreen.pendingMoney >= GameScreen.specialCost) {
            addText(GameScreen.dialogLabel, Text.get(113), -1, 0, true, false);
         } else {
            textStyle = 1;
            addText(GameScreen.dialogLabel, Text.get(112), -1, 0, true, false);
            textStyle = 4;
         }

         addText(GameScreen.dialogLabel, "\n" + Text.get(65758) + ": " + GameScreen.specialCost, -1, 0, false, false);
         addText(GameScreen.dialogLabel, Text.get(0) + ": " + GameScreen.specialRating, -1, 0, false, false);
      }

      if(type == 9) {
         addText(GameScreen.dialogLabel, Text.get(124), -1, 0, true, false);
      }

      if(type == 10) {
         addText(GameScreen.dialogLabel, Text.get(15), -1, 0, true, false);
      }

      // Daily report for the previous day: every figure reads slot (day+6)%7 of the seven-day ring
      // buffers, and the rating change compares that slot with slot (day+5)%7. Example: on day 0
      // those are slots 6 and 5.
      if(type == 11) {
         textStyle = 6;
         addText(GameScreen.dialogLabel, Text.get(65570), -1, 0, true, false);
         GameScreen.dialogLabel.addByte(new Byte((byte)8), smallSpacer);
         if(GameScreen.daysInDebt > 0) {
            textStyle = 1;
            // When daysInDebt is positive, an extra block in style 1 is added.
            addText(GameScreen.dialogLabel, Text.get(65572), 370, 4, false, true);
            GameScreen.dialogLabel.addByte(new Byte((byte)8), smallSpacer);
         }

         textStyle = 4;
         int change;
         String sign;
         if((change = GameScreen.ratingHistory[(GameScreen.day + 7 - 1) % 7] - GameScreen.ratingHistory[(GameScreen.day + 7 - 2) % 7]) >= 0) {
            sign = "+";
         } else {
            sign = "";
         }

         addText(GameScreen.dialogLabel, "" + Text.get(65760) + ": " + sign + change, 370, 0, false, true);
         // In free play, a total above the stored best replaces the best and shows the gain;
         // otherwise the stored best is shown.
         if(GameScreen.freePlayMode) {
            if(GameScreen.bestRatings[GameScreen.currentLevel - 1] < GameScreen.totalRating) {
               addText(GameScreen.dialogLabel, Text.get(65689) + " (+" + (GameScreen.totalRating - GameScreen.bestRatings[GameScreen.currentLevel - 1]) + ")", -1, 0, false, false);
               GameScreen.bestRatings[GameScreen.currentLevel - 1] = GameScreen.totalRating;
            } else {
               addText(GameScreen.dialogLabel, Text.get(65568) + ": " + GameScreen.bestRatings[GameScreen.currentLevel - 1], -1, 0, false, false);
            }
         }

         // The income lines with positive values are joined with newlines into one block, so the
         // panel gets a single item for all of them. The cost lines below are built the same way.
         String income = "";
         int hasIncome = 0;
         if(GameScreen.roomIncome[(GameScreen.day + 7 - 1) % 7] > 0) {
            hasIncome = 1;
            income = income + Text.get(65770) + ": $" + GameScreen.roomIncome[(GameScreen.day + 7 - 1) % 7];
         }

         if(GameScreen.serviceIncome[(GameScreen.day + 7 - 1) % 7] > 0) {
            if(hasIncome != 0) {
               income = income + "\n";
            }

            hasIncome = 1;
            income = income + Text.get(65627) + ": $" + GameScreen.serviceIncome[(GameScreen.day + 7 - 1) % 7];
         }

         if(GameScreen.saleIncome[(GameScreen.day + 7 - 1) % 7] > 0) {
            if(hasIncome != 0) {
               income = income + "\n";
            }

            hasIncome = 1;
            income = income + Text.get(65762) + ": $" + GameScreen.saleIncome[(GameScreen.day + 7 - 1) % 7];
         }

         if(hasIncome != 0) {
            GameScreen.dialogLabel.addByte(new Byte((byte)8), smallSpacer);
            addText(GameScreen.dialogLabel, income, 370, 1, false, true);
         }

         String costs = "";
         int hasCosts = 0;
         if(GameScreen.rentExpense[(GameScreen.day + 7 - 1) % 7] > 0) {
            hasCosts = 1;
            costs = costs + Text.get(65759) + ": $\\-" + GameScreen.rentExpense[(GameScreen.day + 7 - 1) % 7];
         }

         if(GameScreen.wageExpense[(GameScreen.day + 7 - 1) % 7] > 0) {
            if(hasCosts != 0) {
               costs = costs + "\n";
            }

            hasCosts = 1;
            costs = costs + Text.get(3) + ": $\\-" + GameScreen.wageExpense[(GameScreen.day + 7 - 1) % 7];
         }

         if(GameScreen.purchaseExpense[(GameScreen.day + 7 - 1) % 7] > 0) {
            if(hasCosts != 0) {
               costs = costs + "\n";
            }

            hasCosts = 1;
            costs = costs + Text.get(65762) + ": $\\-" + GameScreen.purchaseExpense[(GameScreen.day + 7 - 1) % 7];
         }

         if(GameScreen.specialExpense[(GameScreen.day + 7 - 1) % 7] > 0) {
            if(hasCosts != 0) {
               costs = costs + "\n";
            }

            hasCosts = 1;
            costs = costs + Text.get(109) + ": $\\-" + GameScreen.specialExpense[(GameScreen.day + 7 - 1) % 7];
         }

         if(hasCosts != 0) {
            GameScreen.dialogLabel.addByte(new Byte((byte)8), smallSpacer);
            addText(GameScreen.dialogLabel, costs, 370, 2, false, true);
         }

         // The balance is the three incomes minus the four costs for that slot, and it is shown
         // even when every figure is zero.
         int balance = GameScreen.roomIncome[(GameScreen.day + 7 - 1) % 7] + GameScreen.saleIncome[(GameScreen.day + 7 - 1) % 7]
               + GameScreen.serviceIncome[(GameScreen.day + 7 - 1) % 7] - GameScreen.rentExpense[(GameScreen.day + 7 - 1) % 7]
               - GameScreen.wageExpense[(GameScreen.day + 7 - 1) % 7] - GameScreen.purchaseExpense[(GameScreen.day + 7 - 1) % 7]
               - GameScreen.specialExpense[(GameScreen.day + 7 - 1) % 7];
         String prefix = "";
         GameScreen.dialogLabel.addByte(new Byte((byte)8), smallSpacer);
         addText(GameScreen.dialogLabel, "" + Text.get(65802) + ": $" + prefix + balance, 370, 3, false, true);
         if(GameScreen.missionMode) {
            showGoals(GameScreen.dialogLabel, false, true, false, false);
         }
      }

      // Types 12 and 31 share this summary and differ in their heading; only type 12 adds the
      // level cost line and the mission goals.
      if(type == 12 || type == 31) {
         textStyle = 6;
         if(type == 12) {
            addText(GameScreen.dialogLabel, Text.get(65696), -1, 0, true, false);
         } else {
            addText(GameScreen.dialogLabel, Text.get(131072), -1, 0, true, false);
         }

         GameScreen.dialogLabel.addByte(new Byte((byte)8), smallSpacer);
         textStyle = 4;
         addText(GameScreen.dialogLabel, Text.get(65803) + ": " + GameScreen.totalRating, 370, 0, false, true);
         // Level parameters 8 to 11 are printed beside ratings 0, 2, 1 and 3, in that order.
         addText(GameScreen.dialogLabel, "\n" + Text.get(65762) + ": " + GameScreen.ratings[0] + "/" + GameData.levelParams[GameScreen.currentLevel][8], -1, 0, false, false);
         addText(GameScreen.dialogLabel, "" + Text.get(65761) + ": " + GameScreen.ratings[2] + "/" + GameData.levelParams[GameScreen.currentLevel][9], -1, 0, false, false);
         addText(GameScreen.dialogLabel, "" + Text.get(65763) + ": " + GameScreen.ratings[1] + "/" + GameData.levelParams[GameScreen.currentLevel][10], -1, 0, false, false);
         addText(GameScreen.dialogLabel, "" + Text.get(109) + ": " + GameScreen.ratings[3] + "/" + GameData.levelParams[GameScreen.currentLevel][11], -1, 0, false, false);
         String guestShare;
         // Shares are whole percentages, and 0% when there are no cases; for example, 3 happy
         // guests out of 4 give 75%.
         if(GameScreen.unhappyGuests + GameScreen.happyGuests > 0) {
            int percent = GameScreen.happyGuests * 100 / (GameScreen.unhappyGuests + GameScreen.happyGuests);
            guestShare = percent + "%";
         } else {
            guestShare = "0%";
         }

         addText(GameScreen.dialogLabel, "\n" + Text.get(65767) + ": " + guestShare, -1, 0, false, false);
         String taskShare;
         if(GameScreen.failedTasks + GameScreen.doneTasks > 0) {
            int percent = GameScreen.doneTasks * 100 / (GameScreen.failedTasks + GameScreen.doneTasks);
            taskShare = percent + "%";
         } else {
            taskShare = "0%";
         }

         addText(GameScreen.dialogLabel, Text.get(65768) + ": " + taskShare, -1, 0, false, false);
         if(type == 12) {
            if(GameData.levelParams[GameScreen.currentLevel][4] > 0) {
               GameScreen.dialogLabel.addByte(new Byte((byte)16), largeSpacer);
               addText(GameScreen.dialogLabel, Text.get(65759) + ": $" + GameData.levelParams[GameScreen.currentLevel][4], -1, 0, false, false);
            }

            if(GameScreen.missionMode) {
               showGoals(GameScreen.dialogLabel, false, true, false, false);
            }
         }
      }

      if(type == 13) {
         addText(GameScreen.dialogLabel, Text.get(65548), -1, 0, true, false);
      }

      if(type == 14) {
         addText(GameScreen.dialogLabel, Text.get(65549), -1, 0, true, false);
      }

      if(type == 15) {
         addText(GameScreen.dialogLabel, Text.get(131154), -1, 0, true, false);
         if(GameScreen.day >= GameScreen.deadlineDay) {
            addText(GameScreen.dialogLabel, "\n" + Text.get(131155), -1, 0, false, false);
         } else {
            addText(GameScreen.dialogLabel, "\n" + Text.get(65687), -1, 0, false, false);
         }

         addText(GameScreen.dialogLabel, "\n" + Text.get(131158), -1, 0, false, false);
      }

      if(type == 17) {
         addText(GameScreen.dialogLabel, Text.get(65648), -1, 0, true, false);
      }

      if(type == 18) {
         textStyle = 5;
         addText(GameScreen.dialogLabel, Text.get(65793) + "\n\n", GameData.treatments[GameScreen.researchedTreatment][2], 0, true, false);
         addText(GameScreen.dialogLabel, Text.get(GameData.treatments[GameScreen.researchedTreatment][1]), -1, 0, false, false);
      }

      if(type == 19) {
         textStyle = 5;
         addText(GameScreen.dialogLabel, Text.get(123) + "\n\n", GameData.upgradeTable[GameScreen.researchedUpgrade][2], 0, true, false);
         addText(GameScreen.dialogLabel, Text.get(GameData.upgradeTable[GameScreen.researchedUpgrade][1]), -1, 0, false, false);
      }

      if(type == 20) {
         textStyle = 5;
         addText(GameScreen.dialogLabel, Text.get(4), -1, 0, true, false);
      }

      if(type == 21) {
         textStyle = 5;
         addText(GameScreen.dialogLabel, Text.get(65751 + Rand.next(5)), -1, 0, true, false);
      }

      // Types from 101 up map to consecutive text ids, with type 101 taking the first.
      if(type >= 101) {
         addText(GameScreen.dialogLabel, Text.get(131165 + (type - 101)), -1, 0, true, false);
      }
   }

   /**
    * Lists the goals of the current mission part on panel, and showProgress adds current/target to
    * each line. Dialog panels get the list appended once. The info panel is measured afterwards
    * and can get the compact second pass.
    */
   public static void showGoals(TextPanel panel, boolean reset, boolean showProgress, boolean showHint, boolean hideDeadline) {
      // the goals panel is rebuilt once in compact form when its content is too tall
      while(true) {
         String line;
         // Dialog panels get a block heading, preceded by a large spacer unless the panel is being
         // reset. The info panel gets a plain heading in style 2.
         if(panel != GameScreen.infoLabel) {
            if(!reset) {
               GameScreen.dialogLabel.addByte(new Byte((byte)16), largeSpacer);
            }

            line = Text.get(131156) + ":\n\n";
            addText(panel, line, 370, 5, reset, true);
            textStyle = 6;
         } else {
            textStyle = 2;
            line = Text.get(131156) + ":\n\n";
            addText(panel, line, -1, 0, reset, false);
         }

         // Levels above 6, and parts outside 0 to levelParams[2]-1, show only the heading.
         if(GameScreen.currentLevel > 6 || GameScreen.currentLevelPart < 0 || GameScreen.currentLevelPart >= GameData.levelParams[GameScreen.currentLevel][2]) {
            return;
         }

         // A mission column below 0 means there is no such goal. Lines appear in the order of
         // columns 0, 1, 3, 2, 5, 6, 4 and 8, then columns 9 and 10 under one shared heading, then
         // the requirements from column 7.
         if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][0] >= 0) {
            if(showProgress) {
               line = Text.get(65550) + ": " + GameScreen.money + "/" + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][0];
            } else {
               line = Text.get(65550) + ": " + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][0];
            }

            addText(panel, line, -1, 0, false, false);
         }

         if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][1] >= 0) {
            if(showProgress) {
               line = Text.get(65760) + ": " + GameScreen.totalRating + "/" + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][1];
            } else {
               line = Text.get(65760) + ": " + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][1];
            }

            addText(panel, line, -1, 0, false, false);
         }

         if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][3] >= 0) {
            if(showProgress) {
               line = Text.get(131163) + ": " + GameScreen.guestsServedInLevel + "/" + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][3];
            } else {
               line = Text.get(131163) + ": " + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][3];
            }

            addText(panel, line, -1, 0, false, false);
         }

         if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][2] >= 0) {
            if(showProgress) {
               line = Text.get(131162) + ": " + GameScreen.guestsServed + "/" + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][2];
            } else {
               line = Text.get(131162) + ": " + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][2];
            }

            addText(panel, line, -1, 0, false, false);
         }

         if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][5] >= 0) {
            if(showProgress) {
               line = Text.get(131164) + ": " + GameScreen.juiceBarVisits + "/" + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][5];
            } else {
               line = Text.get(131164) + ": " + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][5];
            }

            addText(panel, line, -1, 0, false, false);
         }

         if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][6] >= 0) {
            if(showProgress) {
               line = Text.get(131159) + ": " + GameScreen.plungePoolVisits + "/" + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][6];
            } else {
               line = Text.get(131159) + ": " + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][6];
            }

            addText(panel, line, -1, 0, false, false);
         }

         if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][4] >= 0) {
            if(showProgress) {
               line = Text.get(131161) + ": " + GameScreen.roomsBought + "/" + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][4];
            } else {
               line = Text.get(131161) + ": " + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][4];
            }

            addText(panel, line, -1, 0, false, false);
         }

         if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][8] >= 0) {
            if(showProgress) {
               line = Text.get(131151) + ": " + UnitAi.countUnitsOfType(4) + "/" + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][8];
            } else {
               line = Text.get(131151) + ": " + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][8];
            }

            addText(panel, line, -1, 0, false, false);
         }

         if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][9] >= 0 || GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][10] >= 0) {
            addText(panel, Text.get(131152), -1, 0, false, false);
            if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][9] >= 0) {
               if(showProgress) {
                  line = Text.get(131150) + ": " + GameScreen.treatmentsResearched + "/" + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][9];
               } else {
                  line = Text.get(131150) + ": " + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][9];
               }

               addText(panel, line, -1, 0, false, false);
            }

            if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][10] >= 0) {
               if(showProgress) {
                  line = Text.get(131153) + ": " + GameScreen.upgradesResearched + "/" + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][10];
               } else {
                  line = Text.get(131153) + ": " + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][10];
               }

               addText(panel, line, -1, 0, false, false);
            }
         }

         // Requirement sets store triples (id, needed, kind). Kind 0 counts owned objects of type
         // id and uses that type's column-15 text as its label. Kind 1 counts active entries of
         // kind id. Any other kind reuses the previous values of line and have.
         if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][7] >= 0) {
            int count = GameData.requirements[GameScreen.requirementSet].length / 3;
            byte have = 0;
            addText(panel, Text.get(131157), -1, 0, false, false);
            for(int index = 0; index < count; index++) {
               if(GameData.requirements[GameScreen.requirementSet][index * 3 + 2] == 0) {
                  line = Text.get(GameData.objects[GameData.requirements[GameScreen.requirementSet][index * 3]][15]) + ": ";
                  have = EntityTable.ownerCount[GameData.requirements[GameScreen.requirementSet][index * 3]];
               }

               if(GameData.requirements[GameScreen.requirementSet][index * 3 + 2] == 1) {
                  line = Text.get(65707 + GameData.requirements[GameScreen.requirementSet][index * 3]) + ": ";
                  have = EntityTable.activeKindCount[GameData.requirements[GameScreen.requirementSet][index * 3]];
               }

               byte needed = GameData.requirements[GameScreen.requirementSet][index * 3 + 1];
               if(showProgress) {
                  line = line + have + "/" + needed;
               } else {
                  line = line + needed;
               }

               addText(panel, line, -1, 0, false, false);
            }
         }

         // Dialog panels go back to style 4 after the list, which was written in style 6.
         if(panel != GameScreen.infoLabel) {
            textStyle = 4;
         }

         // The deadline line shows the days left out of the mission's day count; for example,
         // deadlineDay 30 on day 25 with a 10-day limit gives 5/10.
         if(!hideDeadline && GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][11] >= 0) {
            String deadline;
            if(showProgress) {
               deadline = "\n" + Text.get(131160) + ": " + (GameScreen.deadlineDay - GameScreen.day) + "/" + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][11];
            } else {
               deadline = "\n" + Text.get(131160) + ": " + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][11];
            }

            addText(panel, deadline, -1, 0, false, false);
         }

         if(showHint) {
            panel.addByte(new Byte((byte)8), smallSpacer);
            addText(panel, Text.get(131073), -1, 0, false, false);
         }

         // Dialog panels are not measured, so only the info panel can take the second pass.
         if(panel != GameScreen.infoLabel) {
            return;
         }

         // The compact pass sets reset, progress, no deadline and no hint, and that exact flag set
         // ends the loop on that pass whether or not the list fits. A caller passing those flags
         // gets a single pass.
         if(panel.contentHeight <= panel.height || reset && showProgress && !showHint && hideDeadline) {
            break;
         }

         hideDeadline = true;
         showHint = false;
         showProgress = true;
         reset = true;
      }
   }

   /**
    * Appends text to panel, optionally with a sprite. Plain mode adds a text item in
    * styles[textStyle] and, when icon is 0 or more, a sprite item. Block mode wraps the text
    * beside the sprite into a TextBlock spanning the panel width, with tone as its row. Dialog
    * panels then get their height and scroll range recomputed.
    */
   private static void addText(TextPanel panel, String text, int icon, int tone, boolean reset, boolean asBlock) {
      // The tables are built fresh on every call with widths measured for this text, so each call
      // hands the panel new arrays. Rows 0 to 6 of styles are filled, and row 7 stays zero. The
      // columns are [0] 20 or 17, [1] the text width in font 1 plus 32 (font 2 for row 6), [2]
      // dialogY, [3] a font index, [4] 0, and [5] and [6] two packed values.
      int[][] styles = new int[8][7];
      int[] iconStyle = new int[6];
      int[][] blockStyles = new int[8][9];
      styles[0][0] = 20;
      styles[0][1] = GraphicsTable.measureString(text, GraphicsTable.getFont(1)) + 32;
      styles[0][2] = GameScreen.dialogY;
      styles[0][3] = 1;
      styles[0][4] = 0;
      styles[0][5] = 16777215;
      styles[0][6] = 8421631;
      styles[2][0] = 17;
      styles[2][1] = GraphicsTable.measureString(text, GraphicsTable.getFont(1)) + 32;
      styles[2][2] = GameScreen.dialogY;
      styles[2][3] = 1;
      styles[2][4] = 0;
      styles[2][5] = 16777215;
      styles[2][6] = 8421631;
      styles[1][0] = 20;
      styles[1][1] = GraphicsTable.measureString(text, GraphicsTable.getFont(1)) + 32;
      styles[1][2] = GameScreen.dialogY;
      styles[1][3] = 2;
      styles[1][4] = 0;
      styles[1][5] = 16711680;
      styles[1][6] = 8388608;
      styles[3][0] = 17;
      styles[3][1] = GraphicsTable.measureString(text, GraphicsTable.getFont(1)) + 32;
      styles[3][2] = GameScreen.dialogY;
      styles[3][3] = 2;
      styles[3][4] = 0;
      styles[3][5] = 16711680;
      styles[3][6] = 8388608;
      styles[4][0] = 20;
      styles[4][1] = GraphicsTable.measureString(text, GraphicsTable.getFont(1)) + 32;
      styles[4][2] = GameScreen.dialogY;
      styles[4][3] = 1;
      styles[4][4] = 0;
      styles[4][5] = 4668721;
      styles[4][6] = 8421631;
      styles[5][0] = 17;
      styles[5][1] = GraphicsTable.measureString(text, GraphicsTable.getFont(1)) + 32;
      styles[5][2] = GameScreen.dialogY;
      styles[5][3] = 1;
      styles[5][4] = 0;
      styles[5][5] = 4668721;
      styles[5][6] = 8421631;
      styles[6][0] = 20;
      styles[6][1] = GraphicsTable.measureString(text, GraphicsTable.getFont(2)) + 32;
      styles[6][2] = GameScreen.dialogY;
      styles[6][3] = 2;
      styles[6][4] = 0;
      styles[6][5] = 4668721;
      styles[6][6] = 8421631;
      // iconStyle is filled with the sprite size later and serves a single sprite item per call.
      iconStyle[0] = 17;
      iconStyle[5] = 0;
      iconStyle[3] = 0;
      // blockStyles fills only rows 0, 1, 4 and 5, and only row 0 sets column 8. Block mode reads
      // column 3 as the font and column 8 as the margin, so any other textStyle gives font 0 and
      // margin 0.
      blockStyles[0][0] = 20;
      blockStyles[0][1] = GraphicsTable.measureString(text, GraphicsTable.getFont(1)) + 32;
      blockStyles[0][2] = GameScreen.dialogY;
      blockStyles[0][3] = 1;
      blockStyles[0][4] = 0;
      blockStyles[0][5] = 16777215;
      blockStyles[0][6] = 8421631;
      blockStyles[0][7] = 0;
      blockStyles[0][8] = 4;
      blockStyles[4][0] = 20;
      blockStyles[4][1] = GraphicsTable.measureString(text, GraphicsTable.getFont(1)) + 32;
      blockStyles[4][2] = GameScreen.dialogY;
      blockStyles[4][3] = 1;
      blockStyles[4][4] = 0;
      blockStyles[4][5] = 4668721;
      blockStyles[4][6] = 8421631;
      blockStyles[5][0] = 17;
      blockStyles[5][1] = GraphicsTable.measureString(text, GraphicsTable.getFont(1)) + 32;
      blockStyles[5][2] = GameScreen.dialogY;
      blockStyles[5][3] = 1;
      blockStyles[5][4] = 0;
      blockStyles[5][5] = 4668721;
      blockStyles[5][6] = 8421631;
      blockStyles[1][0] = 20;
      blockStyles[1][1] = GraphicsTable.measureString(text, GraphicsTable.getFont(1)) + 32;
      blockStyles[1][2] = GameScreen.dialogY;
      blockStyles[1][3] = 2;
      blockStyles[1][4] = 0;
      blockStyles[1][5] = 16711680;
      blockStyles[1][6] = 8388608;
      // A reset restarts a dialog panel at dialogY. The info panel restarts at the larger screen
      // dimension minus 20 and minus two font-1 lines.
      if(reset) {
         if(panel != GameScreen.infoLabel) {
            panel.reset(panel.width, GameScreen.dialogY, panel.flags);
         } else {
            int size = GraphicsTable.screenHeight;
            if(GraphicsTable.screenWidth > GraphicsTable.screenHeight) {
               size = GraphicsTable.screenWidth;
            }

            panel.reset(panel.width, size - 20 - 2 * GraphicsTable.getFontHeight(1), panel.flags);
         }
      }

      // Empty text adds no text item, which lets a call add only a sprite.
      if(!asBlock) {
         if(text.length() > 0) {
            panel.addText(text, styles[textStyle]);
         }

         // The sprite's width and height go into iconStyle, and its height is added to the content
         // height.
         if(icon >= 0) {
            int[] style = iconStyle;
            int iconHeight = GraphicsTable.getSpriteHeight(icon);
            int iconWidth = GraphicsTable.getSpriteWidth(icon);
            Integer key = new Integer(icon);
            style[1] = iconWidth;
            style[2] = iconHeight;
            panel.items.addElement(key);
            panel.itemAttributes.addElement(style);
            panel.contentWidth = Math.max(panel.contentWidth, iconWidth);
            panel.contentHeight += iconHeight;
         }
      }

      if(asBlock) {
         int[] style = blockStyles[textStyle];
         short row = (short)tone;
         short image = (short)icon;
         int bulletWidth = GraphicsTable.getSpriteWidth(panel.font);
         int iconWidth = GraphicsTable.getSpriteWidth(image);
         int iconHeight = GraphicsTable.getSpriteHeight(image);
         int margin = style[8];
         // The wrap width is the panel width minus the width of the sprite named by panel.font,
         // minus the sprite width, minus the margin.
         String[] lines = Text.wrapText(text, GraphicsTable.getFont(style[3]), panel.width - bulletWidth - iconWidth - margin);
         int blockHeight = Math.max(lines.length * GraphicsTable.getFontHeight(style[3]), iconHeight);
         int blockWidth;
         style[1] = blockWidth = panel.width;
         style[2] = blockHeight;
         TextBlock block = new TextBlock(image, row, lines);
         panel.items.addElement(block);
         panel.itemAttributes.addElement(style);
         panel.contentHeight += blockHeight;
         panel.contentWidth = Math.max(panel.contentWidth, blockWidth);
      }

      // Dialog panels grow past dialogY only up to dialogMaxHeight: scroll = content - dialogY,
      // capped at dialogMaxHeight - dialogY, and height = dialogY + scroll. Example: with dialogY
      // 100 and cap 480, content 300 gives height 300, content 700 gives 480, and content 80
      // leaves scroll 0 and height 100.
      if(panel != GameScreen.infoLabel) {
         int contentHeight = panel.contentHeight;
         int maxHeight = GameScreen.dialogMaxHeight;
         GameScreen.dialogScroll = 0;
         if(contentHeight > GameScreen.dialogY && (GameScreen.dialogScroll = contentHeight - GameScreen.dialogY) > maxHeight - GameScreen.dialogY) {
            GameScreen.dialogScroll = maxHeight - GameScreen.dialogY;
         }

         panel.height = GameScreen.dialogScroll + GameScreen.dialogY;
      }

      // Each call returns the panel to its top.
      panel.resetScroll(0, 0);
   }

   /**
    * Copies the goal columns of the current mission part into GameScreen and restarts the matching
    * counters. A negative column means no goal: the money target becomes -99999 so any balance
    * passes, and the other targets become 0. guestsServed, juiceBarVisits, plungePoolVisits,
    * treatmentsResearched and upgradesResearched restart at 0 when their goal exists; roomsBought
    * and guestsServedInLevel are not reset here.
    */
   public static void loadGoals() {
      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][0] >= 0) {
         GameScreen.moneyGoal = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][0];
      } else {
         GameScreen.moneyGoal = -99999;
      }

      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][4] >= 0) {
         GameScreen.roomsBoughtGoal = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][4];
      } else {
         GameScreen.roomsBoughtGoal = 0;
      }

      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][3] >= 0) {
         GameScreen.guestsServedInLevelGoal = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][3];
      } else {
         GameScreen.guestsServedInLevelGoal = 0;
      }

      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][2] >= 0) {
         GameScreen.guestsServedGoal = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][2];
         GameScreen.guestsServed = 0;
      } else {
         GameScreen.guestsServedGoal = 0;
      }

      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][5] >= 0) {
         GameScreen.juiceBarVisitsGoal = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][5];
         GameScreen.juiceBarVisits = 0;
      } else {
         GameScreen.juiceBarVisitsGoal = 0;
      }

      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][6] >= 0) {
         GameScreen.plungePoolVisitsGoal = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][6];
         GameScreen.plungePoolVisits = 0;
      } else {
         GameScreen.plungePoolVisitsGoal = 0;
      }

      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][1] >= 0) {
         GameScreen.ratingGoal = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][1];
      } else {
         GameScreen.ratingGoal = 0;
      }

      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][7] >= 0) {
         GameScreen.requirementSet = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][7];
      } else {
         GameScreen.requirementSet = 0;
      }

      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][8] >= 0) {
         GameScreen.staffGoal = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][8];
      } else {
         GameScreen.staffGoal = 0;
      }

      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][9] >= 0) {
         GameScreen.treatmentsResearchedGoal = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][9];
         GameScreen.treatmentsResearched = 0;
      } else {
         GameScreen.treatmentsResearchedGoal = 0;
      }

      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][10] >= 0) {
         GameScreen.upgradesResearchedGoal = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][10];
         GameScreen.upgradesResearched = 0;
      } else {
         GameScreen.upgradesResearchedGoal = 0;
      }

      // The deadline counts from today. Without a day limit it is set 99999 days ahead.
      GameScreen.startDay = GameScreen.day;
      if(GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][11] >= 0) {
         GameScreen.deadlineDay = GameScreen.startDay + GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][11];
         return;
      }

      GameScreen.deadlineDay = GameScreen.startDay + 99999;
   }

   /**
    * Mission mode reads the offered treatments and upgrades from the current part. Free play first
    * points lastLevelIndex at the level's final part and reads them from there. The remaining
    * settings always come from the current part.
    */
   public static void loadLevelSettings() {
      if(GameScreen.missionMode) {
         GameState.treatmentsOffered = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][16];
         GameState.upgradesOffered = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][17];
      }

      if(GameScreen.freePlayMode) {
         GameScreen.lastLevelIndex = GameData.levelParams[GameScreen.currentLevel][2] - 1;
         GameState.treatmentsOffered = GameData.missions[GameScreen.currentLevel][GameScreen.lastLevelIndex][16];
         GameState.upgradesOffered = GameData.missions[GameScreen.currentLevel][GameScreen.lastLevelIndex][17];
      }

      GameScreen.specialRating = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][14];
      GameScreen.specialCost = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][13];
      GameScreen.specialDuration = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][15];
      GameScreen.variationChance = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][18];
      GameScreen.variationMax = GameData.missions[GameScreen.currentLevel][GameScreen.currentLevelPart][19];
      // Shifting left and then halving returns parameter 5 unchanged for values below 2^30; for
      // example, 40 becomes 80 and then 40 again.
      GameScreen.guestPatience = (GameData.levelParams[GameScreen.currentLevel][5] << 1) / 2;
      GameScreen.missionFailed = false;
   }

   /**
    * True when every goal set by loadGoals is met. Unset goals pass because their targets are 0
    * or, for money, -99999. Requirement triples are checked as in showGoals, and kinds other than
    * 0 and 1 are ignored.
    */
   public static boolean goalsReached() {
      boolean reached = true;
      if(GameScreen.money < GameScreen.moneyGoal) {
         reached = false;
      }

      if(GameScreen.totalRating < GameScreen.ratingGoal) {
         reached = false;
      }

      if(GameScreen.roomsBought < GameScreen.roomsBoughtGoal) {
         reached = false;
      }

      if(GameScreen.guestsServed < GameScreen.guestsServedGoal) {
         reached = false;
      }

      if(GameScreen.guestsServedInLevel < GameScreen.guestsServedInLevelGoal) {
         reached = false;
      }

      if(GameScreen.juiceBarVisits < GameScreen.juiceBarVisitsGoal) {
         reached = false;
      }

      if(GameScreen.plungePoolVisits < GameScreen.plungePoolVisitsGoal) {
         reached = false;
      }

      if(UnitAi.countUnitsOfType(4) < GameScreen.staffGoal) {
         reached = false;
      }

      if(GameScreen.treatmentsResearched < GameScreen.treatmentsResearchedGoal) {
         reached = false;
      }

      if(GameScreen.upgradesResearched < GameScreen.upgradesResearchedGoal) {
         reached = false;
      }

      if(GameScreen.requirementSet >= 0) {
         int count = GameData.requirements[GameScreen.requirementSet].length / 3;
         for(int index = 0; index < count; index++) {
            if(GameData.requirements[GameScreen.requirementSet][index * 3 + 2] == 0 && EntityTable.ownerCount[GameData.requirements[GameScreen.requirementSet][index * 3]] < GameData.requirements[GameScreen.requirementSet][index * 3 + 1]) {
               reached = false;
            }

            if(GameData.requirements[GameScreen.requirementSet][index * 3 + 2] == 1 && EntityTable.activeKindCount[GameData.requirements[GameScreen.requirementSet][index * 3]] < GameData.requirements[GameScreen.requirementSet][index * 3 + 1]) {
               reached = false;
            }
         }
      }

      // forceGoals overrides the result once and is cleared here, so the next call checks
      // normally.
      if(GameScreen.forceGoals) {
         GameScreen.forceGoals = false;
         reached = true;
      }

      return reached;
   }

   /**
    * Charges the special cost to money and to today's slot, day % 7, of the special expense
    * buffer, adds the special rating in category 3, and halves spawnTimer plus one; for example,
    * 20 becomes 11.
    */
   public static void paySpecial() {
      GameScreen.money -= GameScreen.specialCost;
      GameScreen.specialExpense[GameScreen.day % 7] += GameScreen.specialCost;
      addRating(GameScreen.specialRating, 3);
      GameScreen.spawnTimer = GameScreen.spawnTimer / 2 + 1;
      Sound.queueChannel(22);
   }

   /**
    * True when any bit of flag other than the sign bit is set in shownFlags, unlike hasRoomFlag,
    * which needs all bits.
    */
   public static boolean hasFlag(int flag) {
      if((GameScreen.shownFlags & flag) > 0) {
         return true;
      }

      return false;
   }

   public static void setFlag(int flag) {
      GameScreen.shownFlags |= flag;
   }

   /**
    * Places a layout's starting object at (x, y), with rotation 1 when rotated, then registers it
    * with EntityTable and adds its rating in category 0. The rating bonus is taken before
    * EntityTable.place runs.
    */
   public static void placeInitialObject(int x, int y, int type, boolean rotated) {
      int checked = 1;
      int rating = getRatingBonus(type, true);
      if(rotated) {
         GameScreen.rotation = 1;
      } else {
         GameScreen.rotation = 0;
      }

      // Category 21 or more is placed with force, which skips the candidate test and writes no
      // neighbour marks. Other objects must land on a candidate found for their own type and
      // rotation.
      if(GameData.objects[type][17] >= 21) {
         checked = 0;
      }

      if(checked != 0) {
         findPlacements(type, false);
         placeObject(x, y, type, false);
      } else {
         findPlacements(type, false);
         placeObject(x, y, type, true);
      }

      EntityTable.place(type, x, y, GameScreen.rotation, -1);
      addRating(rating, 0);
      // findPlacements left candidate bits on the board in both branches, and they are cleared
      // here.
      clearCandidates();
   }

   /**
    * Carries out the confirm action for GameScreen.dialogType and mostly ends by setting
    * dialogSlide to 1. Types 1, 3 and 15 return without setting it: 1 opens dialog 2 and 3 opens
    * dialog 31. Types 4 and 8 set dialogSlide themselves.
    */
   public static void confirmDialog() {
      if(GameScreen.dialogType == 1) {
         showDialog(2);
         return;
      }

      if(GameScreen.dialogType != 2) {
         // Buying a room checks money plus pendingMoney, as the dialog showed, then charges money
         // alone and unlocks the room row held in GameScreen.pendingRoom. The slide starts whether
         // or not the purchase went through.
         if(GameScreen.dialogType == 4) {
            if(GameScreen.money + GameScreen.pendingMoney >= GameScreen.dialogPrice) {
               GameScreen.roomsBought++;
               GameScreen.money -= GameScreen.dialogPrice;
               GameScreen.purchaseExpense[GameScreen.day % 7] += GameScreen.dialogPrice;
               unlockRoom(GameScreen.pendingRoom);
            }

            GameScreen.dialogSlide = 1;
            return;
         }

         if(GameScreen.dialogType == 6) {
            int entity = GameScreen.selectedStaff;
            int staffRow;
            // Unit type codes of 200 and up map to staffTable rows by subtracting 200. Lower codes
            // skip the staff changes and are not charged.
            if((staffRow = UnitManager.unitTable[entity][0] - 200) >= 0) {
               GameScreen.money -= GameScreen.dialogPrice;
               UnitAi.staffTable[staffRow][1] = 4;
               GameScreen.roomStaffState[UnitAi.staffTable[staffRow][13]] = 4;
               UnitAi.releaseOccupancy(entity);
               UnitManager.unitTable[entity][14] = 0;
               UnitManager.unitTable[entity][7] = 50;
            }

            // Afterwards the number of type-4 units is compared with an arrival limit. In mission
            // mode the limit is the current part's column 4, reached or exceeded. In free play it
            // is the largest column-4 value among parts whose column-5 rating threshold is met,
            // and it must be exceeded. Example: thresholds 0, 50 and 100 with limits 2, 3 and 5
            // and a total rating of 60 give a limit of 3.
            if(GameScreen.missionMode && UnitAi.countUnitsOfType(4) >= GameData.staffArrivals[GameScreen.currentLevel][GameScreen.currentLevelPart][4]) {
               UnitAi.retreatAll();
            }

            if(GameScreen.freePlayMode) {
               short limit = 0;
               for(int index = 0; index <= GameScreen.lastLevelIndex; index++) {
                  short value;
                  if(GameScreen.totalRating >= GameData.staffArrivals[GameScreen.currentLevel][index][5] && (value = GameData.staffArrivals[GameScreen.currentLevel][index][4]) > limit) {
                     limit = value;
                  }
               }

               if(UnitAi.countUnitsOfType(4) > limit) {
                  UnitAi.retreatAll();
               }
            }

            GameScreen.staffDialog = false;
         } else if(GameScreen.dialogType == 7) {
            int entity = GameScreen.selectedUnit;
            int staffRow;
            if((staffRow = UnitManager.unitTable[entity][0] - 200) >= 0) {
               UnitAi.releaseBuilding(entity);
               UnitAi.staffTable[staffRow][1] = 2;
               GameScreen.roomStaffState[UnitAi.staffTable[staffRow][13]] = 2;
               UnitManager.moveUnit(entity, liftX, liftY, false, false);
               UnitManager.unitTable[entity][7] = 10000;
               UnitManager.unitTable[entity][14] = 111;
            }

            GameScreen.staffDialog = false;
         } else if(GameScreen.dialogType == 5) {
            removeObject(selectStartX, selectStartY, GameScreen.movedType, false);
            addRating(-getRatingBonus(GameScreen.movedType, false), 0);
            UnitManager.resetMoveStates();
            EntityTable.removeAtCursor();
            updateEffects();
            GameScreen.money += GameScreen.dialogPrice;
            GameScreen.saleIncome[GameScreen.day % 7] += GameScreen.dialogPrice;
         } else {
            if(GameScreen.dialogType == 8) {
               if(GameScreen.money + GameScreen.pendingMoney >= GameScreen.specialCost) {
                  UnitManager.issueMoveOrder(0);
               }

               GameScreen.dialogSlide = 1;
               return;
            }

            // Type 13 cancels the task at BattleState's target and closes the choice. Type 14
            // abandons the task with a score of -100 plus 20 per perfect count and 10 per late
            // count; for example, 3 and 2 give -20.
            if(GameScreen.dialogType == 13) {
               UnitAi.cancelTask(BattleState.targetX, BattleState.targetY);
               GameScreen.checkInActive = false;
               GameScreen.choiceOpen = false;
            } else if(GameScreen.dialogType == 14) {
               UnitAi.abandonTask(GameState.currentUnit, GameScreen.playerSlot, -100 + GameState.perfectCount * 20 + GameState.lateCount * 10);
               GameScreen.treatmentActive = false;
            } else {
               // Type 15 closes the dialog immediately, resetting slide and timer, and calls
               // HG.handleCommand with (8, 2) when currentLevelPart is above 0, otherwise with (2,
               // currentLevel).
               if(GameScreen.dialogType == 15) {
                  GameScreen.dialogSlide = 0;
                  GameScreen.dialogTimer = 0;
                  GameScreen.dialogOpen = false;
                  if(GameScreen.currentLevelPart > 0) {
                     HG.handleCommand(8, 2);
                     return;
                  }

                  HG.handleCommand(2, GameScreen.currentLevel);
                  return;
               }

               if(GameScreen.dialogType == 3) {
                  showDialog(31);
                  return;
               }
            }
         }
      }

      GameScreen.dialogSlide = 1;
   }

   /**
    * Ends build or move mode at the cursor tile. In both modes the snapshot is restored and the
    * candidates cleared first, then findPlacements runs again, because placeObject without force
    * accepts only a candidate anchor. A rejected build stays in build mode and only plays sound 7.
    */
   public static void confirmPlacement() {
      if(GameScreen.buildMode) {
         GameScreen.inputCooldown = 8;
         if(GameScreen.placementValid) {
            // A build is charged PlaylistState.heat and credits PlaylistState.rating in category
            // 0; a move costs nothing.
            cancelBuild();
            findPlacements(GameScreen.selectedType, GameScreen.wallMounted);
            placeObject(GameScreen.cursorTileX, GameScreen.cursorTileY, GameScreen.selectedType, false);
            EntityTable.place(GameScreen.selectedType, GameScreen.cursorTileX, GameScreen.cursorTileY, GameScreen.rotation, -1);
            GameScreen.money -= PlaylistState.heat;
            GameScreen.purchaseExpense[GameScreen.day % 7] += PlaylistState.heat;
            addRating(PlaylistState.rating, 0);
            clearCandidates();
            updateEffects();
            Sound.queueChannel(8);
            return;
         }

         Sound.queueChannel(7);
         return;
      }

      // cancelMove leaves move mode before the placement, so the object is put down whether or not
      // the spot is valid.
      if(GameScreen.moveMode) {
         cancelMove();
         GameScreen.inputCooldown = 8;
         if(GameScreen.placementValid) {
            findPlacements(GameScreen.selectedType, GameScreen.wallMounted);
            placeObject(GameScreen.cursorTileX, GameScreen.cursorTileY, GameScreen.selectedType, false);
            EntityTable.place(GameScreen.selectedType, GameScreen.cursorTileX, GameScreen.cursorTileY, GameScreen.rotation, -1);
            Sound.queueChannel(8);
         } else {
            // A rejected move restores the original rotation before findPlacements, so the
            // candidates match the object's original footprint at its origin.
            GameScreen.rotation = GameScreen.moveOriginRotation;
            findPlacements(GameScreen.selectedType, GameScreen.wallMounted);
            placeObject(GameScreen.moveOriginX, GameScreen.moveOriginY, GameScreen.selectedType, false);
            EntityTable.place(GameScreen.selectedType, GameScreen.moveOriginX, GameScreen.moveOriginY, GameScreen.moveOriginRotation, -1);
            Sound.queueChannel(7);
         }

         clearCandidates();
         updateEffects();
      }
   }

   /**
    * Maps value from fromMin..fromMax onto toMin..toMax, clamping at both ends. Inside the range
    * the scale is (toMax - toMin + 1) / (fromMax - fromMin): mapping 0..10 onto 0..100 gives 50
    * for 5 and 90 for 9, while 10 itself returns exactly 100 through the clamp. fromMax must be
    * greater than fromMin.
    */
   public static int interpolate(int value, int fromMin, int toMin, int fromMax, int toMax) {
      int result;
      if(value <= fromMin) {
         result = toMin;
      } else if(value >= fromMax) {
         result = toMax;
      } else {
         result = toMin + (value - fromMin) * (toMax - toMin + 1) / (fromMax - fromMin);
      }

      return result;
   }
}
