package unnamed;

/** A text panel item: an icon beside lines of wrapped text. */
public final class TextBlock {
    
    public short iconId;
    public short iconFrame;
    public String[] lines;
    
    public TextBlock(short iconId, short iconFrame, String[] lines) {
        this.iconId = iconId;
        this.iconFrame = iconFrame;
        // Stores the caller's array itself, so later changes to that array show here.
        this.lines = lines;
    }
}
