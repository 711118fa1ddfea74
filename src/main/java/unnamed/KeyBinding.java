package unnamed;

/** Key binding with its labels. */
public final class KeyBinding {
    
    public short keyCode;
    public short modifiers;
    public String[] labels;
    
    public KeyBinding(short keyCode, short modifiers, String[] labels) {
        this.keyCode = keyCode;
        this.modifiers = modifiers;
        this.labels = labels;
    }
}
