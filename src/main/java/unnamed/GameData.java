package unnamed;

public final class GameData {

	public static int[][] objects = new int[1][0];
	public static int[][] levelParams = new int[7][13];
	public static int[][][] missions = new int[7][1][20];
	public static int[][][] levelStages = new int[7][1][7];
	public static int[][] altInfo = new int[1][10];
	public static int[][] upgradeTable = new int[1][10];
	public static short[][][] LEVEL_TIMINGS = new short[7][1][6];
	public static short[][] optionLimits = new short[5][4];
	public static short[][] SPAWN_TABLE = new short[1][7];
	public static byte[][][] LEVEL_PATHS = new byte[7][1][2];
	public static byte[][][] LEVEL_GROUPS = new byte[7][1][2];
	public static int[][][] LEVEL_KINDS = new int[7][1][1];
	public static int[][] S_STATS = new int[1][36];
	public static byte[][][] levelPalettes = new byte[7][2][1];
	public static byte[][] requirements = new byte[1][3];

	public static void load() {
	}
}
