package app.linkage;

/**
 * Wrapper around one entry of the server's player list.
 */
public class MetricAccessor extends Flags {

    public MetricAccessor(Object h) {
        super(h);
    }
    /** The profile of the listed player. */
    public UuidAccessor getMetric() {
        return new UuidAccessor(PacketAccessor.getInfoProfile(AppContext.getInstance().packets, handle));
    }
    /** The player's last reported response time in milliseconds. */
    public int getMetricCount() {
        return PacketAccessor.getInfoResponseTime(AppContext.getInstance().packets, handle);
    }
}
