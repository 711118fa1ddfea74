/*
 * Holds one mutable static setting, panelMargin, starting at 40.
 */
package unnamed;

public final class TimingConfig {
    public static int panelMargin = 40;
}
