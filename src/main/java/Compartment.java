/**
 * Models one point of a dive profile and the tissue gas loadings reached by that point. Points
 * form a chain through parent and child. calculate works out this point's inert partial pressures
 * from its pressure and gas. It then moves each of the 48 tissue loadings on from the parent's
 * loadings, using the parent's gas over the interval between the two points. From the loadings it
 * derives a ceiling and a status. When a time changes, setTime moves every later point by the same
 * amount and recalculates it, so segment lengths stay fixed. exp and scale supply the exponential
 * used for the loadings.
 */
final class Compartment {
    DecoModel           model;
    Compartment         parent;
    Compartment         child;

    double              time;
    double              interval;
    double              pressure;
    double              pressureDifference;
    double              pressureRate;

    GasMix              gas;
    double              inertPressure;
    double              heliumPressure;
    double              nitrogenPressure;
    /**
     * One slot per row of model.tissueConstants and model.decayRates. The calculate loops index
     * these arrays by the lengths of those model arrays.
     */
    double[]            heliumLoading               = new double[48];
    double[]            nitrogenLoading             = new double[48];
    double              equivalentN2;
    double              ceiling;
    double              oxygenPressure;
    String              status;
    int                 extraStops;
    /**
     * When true, calculate overwrites gas percentages each time from setpointO2, using the diluent
     * defined by gas.name.
     */
    boolean             closedCircuit               = false;
    double              setpointO2;
    int                 depth;

    /**
     * Links itself as the parent's child and inherits closedCircuit and setpointO2. The gas is
     * rebuilt from its name, so closed-circuit edits never reach the caller's GasMix. An unparsed
     * name leaves every percentage at 0.
     */
    Compartment(DecoModel dm, Compartment p, double t, double fp, GasMix g) {
        model       = dm;
        parent      = p;

        if (parent != null) {
            parent.child   = this;
            closedCircuit  = parent.closedCircuit;
            setpointO2     = parent.setpointO2;
        }

        gas         = new GasMix(g.name);
        update(fp,t);
    }

    /**
     * Keeps the current time but still runs setTime, so this point and every point after it are
     * recalculated even though nothing shifts.
     */
    public final void setPressure(double fp) {
        update(fp,time);
    }

    /**
     * Clamps t to model.maxTime and forces it at least 0.01 after the parent. For example, with
     * parent.time 10 and t 10, the time becomes 10.01 and the interval 0.01. time is assigned
     * before calculate because calculate reads it.
     */
    private void setTime(double t) {
        if (t > model.maxTime) t = model.maxTime;

        if (parent != null) {
            if (t <= parent.time) t = parent.time + 0.01;
            interval = t - parent.time;
        }

        // The shift is measured before time is overwritten. Moving from 20 to 25 moves a child at
        // 30 to 35, then its own child by 5, and so on down the chain.
        double tAdjust = t - time;
        time = t;

        calculate();

        if (child != null) child.setTime(child.time + tAdjust);
    }

    /**
     * pressure must be set before setTime, because setTime runs calculate, which reads it.
     */
    public final void update(double fp, double t) {
        pressure = fp;
        setTime(t);
    }

    /**
     * Sets fields only, with no calculate and no change to the child. Unlike calculate, depth here
     * uses pressure without the extra 1.
     */
    public final void initialize(double fp, double t) {
        pressure   = fp;
        depth      = (int) model.toDepth(pressure);
        time       = t;
    }

    /**
     * Recomputes this point and all later ones without moving any time.
     */
    public final void refreshAll() {
        calculate();

        if (child != null) child.refreshAll();
    }

    public final void calculate() {
        int             i;
        double          heliumPercentage;
        double          nitrogenPercentage;
        double          nitrogenRate;
        double          heliumRate;
        double          alen;
        double          tn2;
        double          HeliumRateConstant;
        double          NitrogenRateConstant;

        // Open-circuit oxygen partial pressure, in atmospheres, from ambient pressure times the O2
        // percentage. depth is truncated to an int.
        oxygenPressure  = model.toAtmospheres(pressure) * ((double) gas.oxygen / 100f);
        depth           = (int) model.toDepth(pressure + 1f);

        if (closedCircuit) {
            // Rebuilt from the name so the diluent's original percentages are used, not the ones
            // rewritten by an earlier pass.
            GasMix mix = new GasMix(gas.name);

            double spo2 = model.decoChek.spareRate;
            double atm  = model.toAtmospheres(pressure);
            // O2 fraction is setpoint minus spareRate over ambient atmospheres. For example, with
            // 1.3 and 0 at 2 atm it is 0.65; helium for TMX 21/35 becomes 0.35 × 0.35 / 0.79 ≈
            // 0.155.
            double o2   = (setpointO2 - spo2) / atm;
            double he   = (mix.helium > 0) ? ((double) mix.helium / 100f) * (1f - o2) / (1f - ((double) mix.oxygen / 100f)) : 0f;

            // he was computed from the unclamped o2, so an o2 above 1 makes he negative, and it is
            // then clamped to 0.
            if (o2 > 1f) o2 = 1f;
            if (he < 0f) he = 0f;

            oxygenPressure      = setpointO2;
            if (oxygenPressure > atm) oxygenPressure = atm;

            // Each fraction is rounded to the nearest whole percent, so the three may not sum to
            // exactly 100. The example above gives 65/16/20.
            gas.oxygen          = (int) ((100f * o2) + 0.5f);
            gas.helium          = (int) ((100f * he) + 0.5f);
            gas.nitrogen        = (int) ((100f * (1f - he - o2)) + 0.5f);
        }

        // Recomputed here because the closed-circuit branch may have changed the percentages.
        gas.inertFraction           = (double)(gas.nitrogen + gas.helium) / 100f;
        inertPressure               = (pressure - 5673.606666666667) * gas.inertFraction;

        // Guarded so a gas with no inert part, such as 100%, gives shares of 0 instead of dividing
        // by zero.
        nitrogenPercentage          = (gas.inertFraction > 0f) ? (double) gas.nitrogen / (gas.nitrogen + gas.helium) : 0f;
        heliumPercentage            = (gas.inertFraction > 0f) ? (double) gas.helium / (gas.nitrogen + gas.helium) : 0f;

        nitrogenPressure            = inertPressure * nitrogenPercentage;
        heliumPressure              = inertPressure * heliumPercentage;

        // Ambient pressure scaled by nitrogen relative to 79 percent: Air gives pressure itself.
        // EAN 32 (68 N2) at 200000 Pa gives about 172152.
        equivalentN2                = pressure * ((double) gas.nitrogen / 79f);

        if (parent != null) {
            interval            = time - parent.time;
            pressureDifference  = pressure - parent.pressure;

            // With a zero interval, pressureRate keeps whatever value it held before.
            if (interval > 0f) pressureRate = pressureDifference / interval;

            // The parent's gas is the one breathed across the segment, so its percentages set the
            // inert rates.
            nitrogenRate        = pressureRate * ((double) parent.gas.nitrogen / 100f);
            heliumRate          = pressureRate * ((double) parent.gas.helium / 100f);

            // At constant pressure each loading closes the gap to the parent's inert pressure by
            // exp(-rate × interval). decayRates come from ln 2 over tissueConstants[i][0], so an
            // interval equal to that value halves the gap.
            if (pressureRate == 0f) {
                for (i=0; i<model.decayRates.length; i++) {
                    heliumLoading[i]  = parent.heliumPressure + (parent.heliumLoading[i] - parent.heliumPressure) * exp(-model.decayRates[i] * interval);
                    nitrogenLoading[i]= parent.nitrogenPressure + (parent.nitrogenLoading[i] - parent.nitrogenPressure) * exp(-model.decayRates[i] * interval);
                }
            }
            else {
                // With a changing pressure, each loading starts at the parent's inert pressure and
                // grows linearly at the inert rate. Helium and nitrogen use the same decay rate
                // here.
                for (i=0; i<model.decayRates.length; i++) {
                    HeliumRateConstant    = model.decayRates[i];
                    NitrogenRateConstant  = model.decayRates[i];

                    heliumLoading[i]    = parent.heliumPressure + heliumRate * (interval - 1f / HeliumRateConstant) - (parent.heliumPressure - parent.heliumLoading[i] - heliumRate / HeliumRateConstant) * exp(-HeliumRateConstant * interval);
                    nitrogenLoading[i]  = parent.nitrogenPressure + nitrogenRate * (interval - 1f / NitrogenRateConstant) - (parent.nitrogenPressure - parent.nitrogenLoading[i] - nitrogenRate / NitrogenRateConstant) * exp(-NitrogenRateConstant * interval);
                }
            }
        }
        else {
            // The first point has no history, so every tissue starts at the same nitrogen level
            // and no helium, with no pressure change.
            for (i=0; i<model.decayRates.length; i++) {
                nitrogenLoading[i]= (101325.0 - 5673.606666666667) * 0.79;
                heliumLoading[i]  = 0f;
            }

            pressureDifference  = 0f;
            pressureRate        = 0f;
        }

        // Starts far below any real value so the first tissue always sets it.
        ceiling = -1000000f;

        alen    = pressure + model.surfaceOffset;

        for (i=0; i< model.tissueConstants.length; i++) {
            // Tolerated tissue pressure is (1 + b) × alen − b × inertPressure, with b from
            // setGradientFactor. The largest loading excess over it, plus ambient pressure,
            // becomes the ceiling.
            tn2 = (1f + model.tissueConstants[i][1]) * alen - model.tissueConstants[i][1] * inertPressure;
            if (((heliumLoading[i] + nitrogenLoading[i]) - tn2) > ceiling) {
                ceiling = (heliumLoading[i] + nitrogenLoading[i]) - tn2;
            }
        }

        ceiling += pressure;

        // Reset on every pass. Codes are padded to five characters, except "ICD".
        status      = "OK   ";
        extraStops  = 0;
        double margin = pressure - ceiling;

        if (parent != null) {
            // The check runs only below the pressure of 101325 Pa and when the pressure is not
            // higher than the parent's (level or rising toward the surface).
            if (pressure > 101325.0 && pressure <= parent.pressure) {
                if (margin > 0f && (equivalentN2 - parent.equivalentN2) > margin) {
                    // Steps the O2-plus-extra percentage up from helium until the equivalent N2
                    // rise fits in margin or the total reaches 100. The helium is then subtracted,
                    // leaving only the extra points.
                    extraStops  = gas.helium;
                    double diff = (equivalentN2 - parent.equivalentN2);

                    while ((gas.oxygen + extraStops) < 100 && (diff > margin)) {
                        extraStops++;
                        diff = (pressure * (((double) (100 - (gas.oxygen + extraStops)) / 79f))) - parent.equivalentN2;
                    }

                    extraStops -= gas.helium;
                    // Thresholds: more than 20 extra points gives "High ", 11 to 20 gives "Med  ",
                    // and anything less gives "Low  ". For example, 15 gives "Med  ".
                    status = (extraStops > 20) ? "High " : ((extraStops > 10) ? "Med  " : "Low  ");
                }
                else if (margin <= 0f && equivalentN2 > parent.equivalentN2) {
                    status = "ICD";
                }
            }
        }
    }

    // exponential function by argument reduction and a polynomial approximation

    private static double exp(double x) {
        double  hi;
        double  lo;
        double  z;
        double  t;
        double  c;
        double  absX;

        // constants

        double  L1           = 0.6931471803691238;
        // L1 and L2 are the high and low parts used to subtract k multiples of ln 2 with less
        // rounding loss than one constant would give.
        double  L2           = 1.9082149292705877e-10;
        double  P1           = 0.16666666666666602;
        double  P2           = -0.0027777777777015593;
        double  P3           = 6.613756321437934e-05;
        double  P4           = -1.6533902205465252e-06;
        double  P5           = 4.1381367970572385e-08;
        double  invLn2       = 1.4426950408889634;
        double  halfLn2      = 0.34657359027997264;
        double  threeHalfLn2 = 1.0397207708399179;
        double  o_threshold  = 709.782712893384;
        double  u_threshold  = -745.1332191019411;

        int k;

        // handle special cases
        if (x != x) return x;                   // NaN

        if (x > o_threshold) return Double.POSITIVE_INFINITY;    // overflow

        if (x < u_threshold) return 0f;         // underflow

        absX = Math.abs(x);

        // argument reduction
        if (absX > halfLn2) {
            // Reduces |x| to r = |x| − k·ln 2 with |r| at most about half of ln 2. Just above
            // halfLn2, k is 1 directly. Otherwise k is |x|/ln 2 rounded, e.g. x = 2 gives k = 3
            // and r ≈ −0.079.
            if (absX < threeHalfLn2) {
                hi = absX - L1;
                lo = L2;
                k  = 1;
            }
            else {
                k  = (int) (invLn2 * absX + 0.5);
                hi = absX - k * L1;
                lo = k * L2;
            }

            // The reduction worked on |x|, so sign is restored on every part before recombining.
            if (x < 0) {
                hi = -hi;
                lo = -lo;
                k  = -k;
            }

            x  = hi - lo;
        }
        else {
            if (absX < 3.7252902984619141E-009) return 1f;  // |x|<2^-28

            k  = 0;
            hi = 0;
            lo = 0;
        }

        t  = x * x;
        // c is a polynomial in x² used in a rational form that gives exp of the reduced argument.
        c  = x - t * (P1 + t * (P2 + t * (P3 + t * (P4 + t * P5))));

        if (k == 0) return 1 - ((x * c) / (c - 2) - x);

        // The reduced result is rebuilt from hi and lo, then multiplied by 2^k in scale.
        z = 1f - (lo - (x * c) / (2f - c) - hi);

        return scale(z, k);
    }

    /**
     * Multiplies x by 2^n by editing the exponent bits directly, not by repeated multiplication.
     */
    private static double scale(double x, int n) {
        // constants
        double  twom54  = 5.551115123125783e-17;

        long bits;
        int k;

        // Zero, infinities, NaN (NaN fails x < +∞) and n = 0 come back unchanged.
        if (x == 0 || x == Double.NEGATIVE_INFINITY || !(x < Double.POSITIVE_INFINITY) || n == 0) return(x);

        bits = Double.doubleToLongBits(x);
        // Bits 52 to 62 of a double hold the biased exponent, and 0 there means zero or subnormal.
        k    = ((int) (bits >> 52)) & 0x7ff;        // extract exponent

        if (k == 0) {                               // subnormal x
            // A subnormal is scaled up until its exponent field is nonzero, and 54 is then taken
            // off k to compensate.
            x *= 1.8014398509481984E16;
            k = ((int) (Double.doubleToLongBits(x) >> 52)) & 0x7ff;

            k -= 54;
        }

        k = k + n;

        // Multiplying infinity by x keeps the sign of x.
        if (k > 0x7fe) return(Double.POSITIVE_INFINITY * x);   // overflow
        if (k > 0)                                  // normal result
        {
            // Keeps the sign and mantissa bits and replaces only the exponent field.
            return (Double.longBitsToDouble((bits & 0x800fffffffffffffL) | ((long)k << 52)));
        }

        // Too small even for a subnormal, so a zero with the sign of x.
        if (k <= -54) return (0.0 * x);             // underflow

        // subnormal result
        k   = k + 54;
        x   = Double.longBitsToDouble((bits & 0x800fffffffffffffL) | ((long)k << 52));
        return (x * twom54);
    }
}
