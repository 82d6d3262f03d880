/*
 * Four detector states, each with two flags: active is true for RISING and KEEPING, and edge is
 * true for RISING and DROPPING.
 */
package audio.spectral;

/**
 * Listener state of a musical onset detector.
 */
public enum OnsetState
{
    IDLING (false, false),
    RISING (true, true),
    KEEPING (true, false),
    DROPPING (false, true);

    public final boolean active;
    public final boolean edge;

    OnsetState(boolean active, boolean edge)
    {
        this.active = active;
        this.edge = edge;
    }

    /**
     * Returns the public active field.
     */
    public boolean isActive()
    {
        return active;
    }
}
