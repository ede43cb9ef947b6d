/*
 * Flattens a prediction outcome into an immutable report of client position, predicted position,
 * per-axis offsets, horizontal and vertical uncertainty, an unprotected domain, a deviation value
 * and alerts. The from factory reads these out of a PredictionResult, falling back to zeros when
 * inputs are absent, and the constructor normalises null domain and alert arguments.
 */
package anticheat;

public final class PredictionReport {
    public final int tickIndex;
    public final long timestampPacket;
    public final double clientX;
    public final double clientY;
    public final double clientZ;
    public final double predictedX;
    public final double predictedY;
    public final double predictedZ;
    public final double offsetX;
    public final double offsetY;
    public final double offsetZ;
    public final double uncertaintyHorizontal;
    public final double uncertaintyVertical;
    public final ProtectionDomain unprotectedDomain;
    public final double deviation;
    public final String[] alerts;

    public PredictionReport(int tickIndex, long timestampPacket, double clientX, double clientY, double clientZ, double predictedX, double predictedY, double predictedZ, double offsetX, double offsetY, double offsetZ, double uncertaintyHorizontal, double uncertaintyVertical, ProtectionDomain unprotectedDomain, double deviation, String[] alerts) {
        this.tickIndex = tickIndex;
        this.timestampPacket = timestampPacket;
        this.clientX = clientX;
        this.clientY = clientY;
        this.clientZ = clientZ;
        this.predictedX = predictedX;
        this.predictedY = predictedY;
        this.predictedZ = predictedZ;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.uncertaintyHorizontal = uncertaintyHorizontal;
        this.uncertaintyVertical = uncertaintyVertical;
        // A null domain becomes ProtectionDomain.NONE, so readers never see null here.
        this.unprotectedDomain = unprotectedDomain == null ? ProtectionDomain.NONE : unprotectedDomain;
        this.deviation = deviation;
        // Null becomes an empty array, and a non-null array is cloned so later writes to the
        // caller's array don't change this report.
        this.alerts = alerts == null ? new String[0] : (String[])alerts.clone();
    }

    public static PredictionReport from(PredictionResult ctx) {
        // A null result yields a report with every number zero, domain NONE and no alerts.
        if (ctx == null) {
            return new PredictionReport(0, 0L, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, ProtectionDomain.NONE, 0.0, new String[0]);
        }
        // Without an input, the packet timestamp and client coordinates default to zero, while the
        // predicted and offset values still come from the result.
        long timestamp = ctx.input() == null ? 0L : ctx.input().timestampPacket();
        double clientX = ctx.input() == null ? 0.0 : ctx.input().x();
        double clientY = ctx.input() == null ? 0.0 : ctx.input().y();
        double clientZ = ctx.input() == null ? 0.0 : ctx.input().z();
        // Reports built here always carry an empty alert array.
        return new PredictionReport(ctx.tickIndex(), timestamp, clientX, clientY, clientZ, ctx.after().x, ctx.after().y, ctx.after().z, ctx.offsetX(), ctx.offsetY(), ctx.offsetZ(), ctx.uncertainty().horizontal(), ctx.uncertainty().vertical(), ctx.unprotectedDomain(), ctx.deviation(), new String[0]);
    }
}
