package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's texts. A text id is group << 16 | index.
 *
 * The resource /l is a UTF-8 text file holding one string a line:
 * - a line starting with "@@" opens the next group ("@@ 0", "@@ 1", "@@ 2", in order);
 * - each following line is the string of the next index in that group, the first one index 0,
 *   so the string of id (g << 16 | i) is the i-th line after the marker of group g;
 * - an empty line is the empty string; the two characters \n stand for a line break;
 * - a "\r" before the line end is dropped, and so is a UTF-8 byte order mark at the start.
 *
 * Strings stored at run time by register/toId get ids in group 0x7F.
 */
public final class Text
{
	private static final int RUNTIME_GROUP = 0x7F;

	private static String[][] groups = new String[0][];
	private static final Vector runtime = new Vector();

	/** Loads all groups of /l; never throws. */
	public static void init()
	{
		try
		{
			InputStream in = Rand.openResource("/l");
			if (in == null)
				return;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				bytes.write(buf, 0, n);
			in.close();
			String data = new String(bytes.toByteArray(), "UTF-8");
			Vector groupList = new Vector();
			Vector lines = null;
			int pos = 0;
			if (data.length() > 0 && data.charAt(0) == '\uFEFF')
				pos = 1;
			while (pos < data.length())
			{
				int end = data.indexOf('\n', pos);
				if (end < 0)
					end = data.length();
				String line = data.substring(pos, end > pos && data.charAt(end - 1) == '\r' ? end - 1 : end);
				pos = end + 1;
				if (line.startsWith("@@"))
				{
					lines = new Vector();
					groupList.addElement(lines);
				}
				else if (lines != null)
					lines.addElement(unescape(line));
			}
			String[][] loaded = new String[groupList.size()][];
			for (int g = 0; g < loaded.length; g++)
			{
				lines = (Vector)groupList.elementAt(g);
				loaded[g] = new String[lines.size()];
				lines.copyInto(loaded[g]);
			}
			groups = loaded;
		}
		catch (Throwable e)
		{
			System.out.println("Text.init: " + e);
		}
	}

	/** init() has already read every group. */
	public static void loadGroups()
	{
	}

	private static String unescape(String s)
	{
		int i = s.indexOf("\\n");
		if (i < 0)
			return s;
		StringBuffer sb = new StringBuffer();
		int from = 0;
		while (i >= 0)
		{
			sb.append(s.substring(from, i)).append('\n');
			from = i + 2;
			i = s.indexOf("\\n", from);
		}
		return sb.append(s.substring(from)).toString();
	}

	/** The text of id; "" when it has none; never null. */
	public static String get(int id)
	{
		int group = id >>> 16;
		int index = id & 0xFFFF;
		if (group == RUNTIME_GROUP)
			return index < runtime.size() ? (String)runtime.elementAt(index) : "";
		if (group < groups.length && index < groups[group].length)
			return groups[group][index];
		return "";
	}

	/** Stores s (null as "") and returns its id; the same string gets the same id. */
	public static int register(String s)
	{
		if (s == null)
			s = "";
		int index = runtime.indexOf(s);
		if (index < 0)
		{
			index = runtime.size();
			runtime.addElement(s);
		}
		return RUNTIME_GROUP << 16 | index;
	}

	/** As register(s); flag has no known meaning. */
	public static int toId(String s, boolean flag)
	{
		return register(s);
	}

	public static String lookup(String s)
	{
		return s;
	}

	private static boolean isWide(char c)
	{
		return c >= '\u2E80';
	}

	/**
	 * Splits s into lines no wider than maxWidth in font f: at every '\n' (empty lines kept),
	 * else after the last space that fits, else between wide (CJK) characters, else per character. Null or "" gives no lines.
	 * A backslash is dropped and the character after it kept (GameBoard writes "$\\-").
	 */
	public static String[] wrapText(String s, Font f, int maxWidth)
	{
		if (s == null || s.length() == 0)
			return new String[0];
		if (f == null)
			f = Font.getDefaultFont();
		if (s.indexOf('\\') >= 0)
		{
			// a backslash keeps the next character as it is ("$\\-" shows "$-")
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c == '\\' && i + 1 < s.length())
					c = s.charAt(++i);
				sb.append(c);
			}
			s = sb.toString();
		}
		Vector lines = new Vector();
		int len = s.length();
		int start = 0;
		while (true)
		{
			int width = 0;
			int breakEnd = -1;
			int breakNext = -1;
			int i = start;
			while (i < len)
			{
				char c = s.charAt(i);
				if (c == '\n')
					break;
				if (i > start && (c == ' ' || isWide(c) || isWide(s.charAt(i - 1))))
				{
					breakEnd = i;
					breakNext = c == ' ' ? i + 1 : i;
				}
				width += f.charWidth(c);
				if (width > maxWidth)
					break;
				i++;
			}
			if (i >= len)
			{
				lines.addElement(s.substring(start, i));
				break;
			}
			if (s.charAt(i) == '\n')
			{
				lines.addElement(s.substring(start, i));
				start = i + 1;
				continue;
			}
			if (breakEnd > start)
			{
				lines.addElement(s.substring(start, breakEnd));
				start = breakNext;
			}
			else
			{
				if (i == start)
					i++;
				lines.addElement(s.substring(start, i));
				start = i;
			}
			if (start >= len)
				break;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
