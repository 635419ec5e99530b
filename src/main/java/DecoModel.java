/*
 * Holds the dive profile as an ordered list of compartment points along with the available gas
 * mixes. It also owns a 48-row table of tissue constants and the values derived from a gradient
 * factor and the unit choice. New points are appended with addCompartment, whose parent is always
 * the current last point. recalculateFrom reruns points in list order, so each parent is done
 * before its child. The class also converts between depth, pascals and atmospheres, and picks a
 * gas by an oxygen partial-pressure limit.
 */
import java.util.Vector;

final class DecoModel {
    /**
     * Compartment points in time order, where each element is the parent of the next.
     */
    Vector          tissues = new Vector(256, 256);
    Vector          gasMixes= new Vector(16, 16);
    DecoChekMini          decoChek;
    /**
     * Each row's first value acts as a half-time (decay rate = ln 2 / value). setGradientFactor
     * fills the second value as slopeFactor / value.
     */
    double          tissueConstants[][]   = {
        {0.46, 0} , {0.54, 0}, {0.63, 0},   {0.74, 0},  {0.86, 0},  {1, 0},     {1.17, 0},  {1.36, 0},
        {1.58, 0} , {1.85, 0}, {2.15, 0},   {2.51, 0},  {2.93, 0},  {3.41, 0},  {3.98, 0},  {4.64, 0},
        {5.41, 0} , {6.31, 0}, {7.36, 0},   {8.58, 0},  {10, 0},    {11.66, 0}, {13.59, 0}, {15.85, 0},
        {18.48, 0}, {21.54, 0},{25.12, 0},  {29.29, 0}, {34.15, 0}, {39.81, 0}, {46.42, 0}, {54.12, 0},
        {63.1, 0} , {73.56, 0},{85.77, 0},  {100, 0},   {116.59,0}, {135.94,0}, {158.49,0}, {184.78,0},
        {215.44,0}, {251.19,0},{292.86,0},  {341.45,0}, {398.11,0}, {464.16,0}, {541.17,0}, {630.96,0}
    };

    double          slopeFactor;
    double          surfaceOffset;
    boolean         imperial;
    double          depthScale;
    String          units;
    double          decayRates[]          = new double[48];
    double          ascentRate;
    double          stopStep;
    int             maxTime = 5760;

    /**
     * Only recalculates, leaving all times unchanged. Running in list order keeps each parent
     * ahead of its child.
     */
    public final void recalculateFrom(int i) {
        Compartment c;

        for (int p = i; p < tissues.size(); p++) {
            c = (Compartment) tissues.elementAt(p);
            c.calculate();
        }
    }

    private void setGradientFactor(double f) {
        // For f = 0, slopeFactor is 8 and surfaceOffset is 36000. For f = 10, they are 7 and
        // 30000.
        slopeFactor   = 8f - (f / 10f);
        surfaceOffset = 36000f - (f * 600f);

        double tissueRateConstant = 0.6931471805599453;   // ln 2

        for (int i=0; i< tissueConstants.length; i++) {
            tissueConstants[i][1] = slopeFactor / tissueConstants[i][0];
            decayRates[i]         = tissueRateConstant / tissueConstants[i][0];
        }

        // During construction the list is still empty, so this does nothing.
        recalculateFrom(0);
    }

    public final Compartment addCompartment(double time, double pressure, GasMix gas) {
        // The new point links to the current last point, or starts a chain when the list is empty.
        Compartment parent  = (tissues.size() > 0) ? (Compartment) tissues.lastElement() : null;
        Compartment comp    = new Compartment(this, parent, time, pressure, gas);

        tissues.addElement(comp);
        comp.refreshAll();

        return comp;
    }

    public final Compartment addCompartment(double time, double pressure) {
        Compartment parent = (tissues.size() > 0) ? (Compartment) tissues.lastElement() : null;
        // A point with no gas given keeps the previous point's gas by name, or Air if it is the
        // first.
        return addCompartment(time, pressure, new GasMix((parent == null) ? "Air" : parent.gas.name));
    }

    private double pressureOfDepth(double depth) {
        // depthScale is depth units per atmosphere, so 10 m metric gives 101325 Pa.
        return 101325.0 * depth / depthScale;
    }

    public final double absolutePressure(double depth) {
        return 101325.0 + pressureOfDepth(depth);
    }

    /**
     * Gives depth below the surface, so 202650 Pa in metric gives 10.
     */
    public final double toDepth(double pascals) {
        return depthScale * (pascals - 101325.0) / 101325.0;
    }

    public static double toPascals(double atmospheres) {
        // Uses 100000 Pa per atmosphere, while toAtmospheres divides by 101325.
        return 100000.0 * atmospheres;
    }

    public static double toAtmospheres(double pressure) {
        return pressure / 101325.0;
    }

    public final void setImperial(boolean imp) {
        imperial        = imp;
        units           = (imp) ? "ft" : "m";
        depthScale      = (imp) ? 33f : 10f;
        // Stored as pressures: metric 9 gives 91192.5 Pa and 3 gives 30397.5 Pa.
        ascentRate      = pressureOfDepth((imp) ? 30.0f : 9.0f);
        stopStep        = pressureOfDepth((imp) ? 10.0f : 3.0f);

        recalculateFrom(0);
    }

    public final GasMix selectGas(double pressure) {
        GasMix  mix;
        GasMix  ret;
        double  po2;
        double  gasPo2;

        // Falls back to the first mix, so gasMixes must not be empty.
        mix     = (GasMix)gasMixes.elementAt(0);
        po2     = toPascals(decoChek.ppo2Limit);


        // The oxygen limit is raised by 2 percent at shallow depths: imperial between 16 and 22,
        // or metric under 7.
        if (imperial && (toDepth(pressure) < 22f) && (toDepth(pressure) > 16f)) {
            po2 *= 1.02;
        }
        else if (!imperial && (toDepth(pressure) < 7f)) {
            po2 *= 1.02;
        }

        for (int i=0; i<gasMixes.size(); i++) {
            ret   = (GasMix)gasMixes.elementAt(i);

            if (ret.kind.equals("deco") || ret.kind.equals("any")) {
                gasPo2 = pressure * ((double) ret.oxygen / 100f);

                // Mixes are scanned in list order, and the last allowed "deco" or "any" mix that
                // fits the limit wins.
                if ( gasPo2 <= po2) {
                    mix = ret;
                }
            }
        }

        // A fresh copy from the name, so its kind is "any" whatever the listed mix held.
        return new GasMix(mix.name);
    }

    DecoModel(DecoChekMini dc) {
        decoChek = dc;
        // The gradient factor is set first so the tissue constants exist before the unit settings
        // trigger a recalculation.
        setGradientFactor(0f);
        setImperial(decoChek.imperial);
    }
}
