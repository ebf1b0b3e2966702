/*
 * Lists the selectable upscalers with display labels; all except FSR1 count as temporal.
 */
package dev.ralrefen.render;

/** User-selectable upscaling method. */
public enum UpscalingMethod
{
    FSR1("FSR 1"),
    FSR2_1("FSR 2.1"),
    FSR3_1_5("FSR 3.1.5");

    private final String label;

    UpscalingMethod(String label)
    {
        this.label = label;
    }

    public String label()
    {
        return label;
    }

    public boolean temporal()
    {
        return this != FSR1;
    }
}
