package unnamed;

/**
 * A pair of amounts with their icons, drawn by TextPanel as one list item.
 */
public final class IconValue
{
	public int value;
	public short iconId;
	public short iconFrame;
	public int altValue;
	public short altIconId;
	public short altIconFrame;
}
