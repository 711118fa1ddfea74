package unnamed;

/** Key binding with its labels. */
public final class KeyBinding {
    
    public short iconId;
    public short iconFrame;
    public String[] lines;
    
    public KeyBinding(short iconId, short iconFrame, String[] lines) {
        this.iconId = iconId;
        this.iconFrame = iconFrame;
        this.lines = lines;
    }
}
