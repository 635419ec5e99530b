/**
 * Represents a breathing gas as whole-number O2, N2 and helium percentages plus a display name.
 * One constructor derives helium as the remainder and builds the name from the percentages. The
 * other parses the percentages back out of such a name. Both finish in setMix, which fixes the
 * inert fraction and sets kind to "any".
 */
final class GasMix {
    int     oxygen;
    int     nitrogen;
    int     helium;
    double  inertFraction;
    String  kind;

    String  name;

    /**
     * Helium is the remainder, so (32, 68) gives helium 0 and the name "EAN 32".
     */
    GasMix(int o2, int n2) {
        this(o2,n2, 100 - (o2 + n2));
    }

    private GasMix(int o2, int n2, int he) {
        String n = null;

        // For example, O2 10 with helium 90 is "HX 10", and 18/37 with helium 45 is "TMX 18/45".
        if (he == 0) {
            if      (o2 == 100) n = "100%";
            else if (o2 == 21)  n = "Air";
            else                n = "EAN " + o2;
        }
        else if ((he + o2) == 100)  n = "HX " + o2;
        else                        n = "TMX " + o2 + "/" + he;

        setMix(n,o2,n2,he);
    }

    GasMix(String n) {
        int o2 = 0;
        int he = 0;
        int n2 = 0;
        int slash = 0;

        if (n.equals("Air")) {
            o2      = 21;
            he      = 0;
            n2      = 79;
        }
        else if (n.equals("Surface Air")) {
            o2      = 21;
            he      = 0;
            n2      = 79;
        }
        else if (n.equals("100%")) {
            o2      = 100;
            he      = 0;
            n2      = 0;
        }
        else if (n.substring(0, 3).equals("EAN")) {
            // The number starts after the prefix and one space. A non-numeric suffix makes
            // parseInt throw.
            o2 = Integer.parseInt(n.substring(4));
            he = 0;
            n2 = 100 - o2;
        }
        else if (n.substring(0, 2).equals("HX")) {
            o2 = Integer.parseInt(n.substring(3));
            he = 100 - o2;
            n2 = 0;
        }
        else if (n.substring(0, 3).equals("TMX")) {
            slash= n.indexOf("/");
            // "TMX 21/35" gives 21 O2 and 35 helium, leaving 44 nitrogen.
            o2   = Integer.parseInt(n.substring(4, slash));
            he   = Integer.parseInt(n.substring(slash + 1));
            n2   = 100 - (o2 + he);
        }
        else return;

        setMix(n,o2,n2,he);
    }

    private void setMix(String n,int o2, int n2, int he) {
        name        = n;
        oxygen      = o2;
        nitrogen    = n2;
        helium      = he;
        inertFraction  = (double)(nitrogen + helium) / 100f;
        // Every mix built here starts with the kind "any".
        kind        = "any";
    }
}
