/*
 * Drives the real DecoChekMini MIDlet through MicroEmulator's headless launcher and checks what
 * its screens show. start launches a new instance, press calls commandAction directly, and waitFor
 * polls the display until the expected screen is current. chooseGases and slate walk a dive from
 * the licence screen through the dive and gas forms to the slate, and rows and names read the text
 * back off forms and choice lists. Some tests also call model and formatting methods directly or
 * reload stored gases and preferences to check that they were saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless device, with a fresh in-memory record store for
 * each test, and presses its commands as a user does.
 */
public class DecoChekMiniTest {

    /**
     * Each call launches a new MIDlet instance, so a test that calls it twice works on the second
     * one only.
     */
    static DecoChekMini start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "DecoChekMini"});
        DecoChekMini midlet = (DecoChekMini) MIDletBridge.getCurrentMIDlet();
        // The launch returns before the first screen is shown, so nothing may be pressed until the
        // licence box is current.
        waitFor(midlet, midlet.licenceBox);
        return midlet;
    }

    /** Screens change on the emulator's event thread, so each change is waited for. */
    static void waitFor(DecoChekMini midlet, Displayable screen) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds. display is checked for null because
        // it is only there once the MIDlet has set it.
        for (int i = 0; i < 500 && (midlet.display == null || midlet.display.getCurrent() != screen); i++) {
            Thread.sleep(10);
        }
        // If the wait timed out, this fails and reports the screen that is actually showing.
        assertSame(screen, midlet.display.getCurrent());
    }

    static void press(DecoChekMini midlet, Command command) {
        // The command is handled on the test thread with the current screen as its source, but any
        // screen change it asks for still happens later on the event thread, which is why callers
        // follow it with waitFor.
        midlet.commandAction(command, midlet.display.getCurrent());
    }

    /** From the licence screen or Enter Dive: enters the dive and ticks the named gases. */
    static void chooseGases(DecoChekMini midlet, String depth, String runtime, boolean closedCircuit,
            String setpoint, String[] gases) throws InterruptedException {
        // State -1 is the licence screen, so Next is pressed only when starting from there.
        if (midlet.state == -1) press(midlet, DecoChekMini.nextCmd);
        waitFor(midlet, midlet.diveForm);
        midlet.depthField.setString(depth);
        midlet.runtimeField.setString(runtime);
        press(midlet, DecoChekMini.nextCmd);
        waitFor(midlet, midlet.gasForm);
        // Index 0 is open circuit and index 1 is closed circuit.
        midlet.ccrChoice.setSelectedIndex(closedCircuit ? 1 : 0, true);
        midlet.ccrPpo2Field.setString(setpoint);
        for (int g = 0; g < gases.length; g++) {
            // Each gas is found by its displayed name. A name that is not listed gives index -1,
            // which MIDP's setSelectedIndex rejects, so names must match the list exactly.
            midlet.gasChoice.setSelectedIndex(names(midlet.gasChoice).indexOf(gases[g]), true);
        }
    }

    /** Presses Next on the gases and waits for the calculation thread to show the slate. */
    static List<String> slate(DecoChekMini midlet) throws InterruptedException {
        press(midlet, DecoChekMini.nextCmd);
        // slateForm stays null until the calculation thread builds it. waitFor needs the real
        // object, so this waits up to ten seconds for it to exist.
        for (int i = 0; i < 1000 && midlet.slateForm == null; i++) Thread.sleep(10);
        waitFor(midlet, midlet.slateForm);
        return rows(midlet.slateForm);
    }

    static List<String> rows(Form form) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < form.size(); i++) {
            // Every item on the form must be a StringItem, or this cast fails.
            rows.add(((StringItem) form.get(i)).getText());
        }
        return rows;
    }

    static List<String> names(ChoiceGroup choice) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < choice.size(); i++) {
            names.add(choice.getString(i));
        }
        return names;
    }

    @Test
    public void licenceComesFirstThenNextOpensTheDiveAndQuitEndsTheMidlet() throws Exception {
        DecoChekMini midlet = start();
        // The licence screen is state -1 and the dive form is state 0.
        assertEquals(-1, midlet.state);
        press(midlet, DecoChekMini.nextCmd);
        waitFor(midlet, midlet.diveForm);
        assertEquals(0, midlet.state);

        // Quit on a fresh instance ends it, so the bridge no longer returns that MIDlet.
        midlet = start();
        press(midlet, DecoChekMini.quitCmd);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void openCircuitPlanSwitchesToTheDecoGasAndSurfaces() throws Exception {
        DecoChekMini midlet = start();
        press(midlet, DecoChekMini.nextCmd);
        // An empty depth keeps Next on the dive form, and state stays 0.
        midlet.depthField.setString("");
        press(midlet, DecoChekMini.nextCmd);
        assertEquals(0, midlet.state);
        chooseGases(midlet, "40", "20", false, "1.3", new String[] {"Air", "EAN 50"});
        List<String> rows = slate(midlet);
        assertEquals("Dpth Arrv  Stop  Mix", rows.get(0));
        // Arrival at 00:01 plus a 19 minute stop gives the 20 minute runtime that was entered.
        assertTrue(rows.toString(), rows.get(2).startsWith("40m  00:01 00:19 Air"));
        assertTrue(rows.toString(), rows.get(3).startsWith("21m  ") && rows.get(3).endsWith("EAN 50"));
        // The ascent goes on from the 21 m stop itself, not from a step below it.
        assertTrue(rows.toString(), rows.get(4).startsWith("6m   00:24 00:05"));
        // The last row is the arrival at the surface.
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("0m "));

        midlet = start();
        // With no gas ticked, every row after the header uses Air.
        chooseGases(midlet, "25", "30", false, "1.3", new String[0]);
        rows = slate(midlet);
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.toString(), rows.get(i).endsWith(" Air"));
        }
    }

    @Test
    public void highOxygenRaisesThePpo2WarningInFrontOfTheSlate() throws Exception {
        DecoChekMini midlet = start();
        chooseGases(midlet, "40", "15", false, "1.3", new String[] {"EAN 50"});
        // Run here rather than on Next's thread: the emulator shows an alert at once but queues the
        // "Calculating" screen, which would replace the alert if the calculation finished first.
        midlet.state = 2;
        midlet.runCalculation();
        Displayable shown = midlet.display.getCurrent();
        assertEquals("PPO2 Warning", shown.getTitle());
        // The alert's private static nextDisplayable field, read by reflection, shows that
        // dismissing the warning leads on to the slate.
        java.lang.reflect.Field next = Alert.class.getDeclaredField("nextDisplayable");
        next.setAccessible(true);
        assertSame(midlet.slateForm, next.get(null));
    }

    @Test
    public void closedCircuitShowsTheSetpointOnDiveRowsAndSurfaceSetpointAtTheStart() throws Exception {
        DecoChekMini midlet = start();
        // An empty setpoint keeps Next on the gas form in state 1 until a value is filled in.
        chooseGases(midlet, "30", "25", true, "", new String[] {"TMX 20/30"});
        press(midlet, DecoChekMini.nextCmd);
        assertEquals(1, midlet.state);
        midlet.ccrPpo2Field.setString("1.2");
        List<String> rows = slate(midlet);
        // Row 1 is the starting point and shows the 0.7 surface setpoint. The dive rows show the
        // 1.2 that was entered.
        assertTrue(rows.toString(), rows.get(1).endsWith("CCR 0.7"));
        assertTrue(rows.toString(), rows.get(2).startsWith("30m ") && rows.get(2).endsWith("CCR 1.2"));
    }

    @Test
    public void infoListsEveryPointAndBackReturnsToTheSlate() throws Exception {
        DecoChekMini midlet = start();
        chooseGases(midlet, "30", "30", false, "1.3", new String[] {"EAN 32"});
        slate(midlet);
        press(midlet, DecoChekMini.infoCmd);
        waitFor(midlet, midlet.infoForm);
        List<String> rows = rows(midlet.infoForm);
        // Besides the header there is one row for each entry in the model's tissues list.
        assertEquals(midlet.model.tissues.size() + 1, rows.size());
        assertEquals("Dpth Time  END  PO2 ICD O2 He N2", rows.get(0));
        assertEquals("0m   00:00 -1m  0.32 OK 32 0 68", rows.get(1));
        // At 30 m the pressure is about 4 bar, and 0.32 × 4 gives the PO2 of 1.28.
        assertEquals("30m  00:01 24m  1.28 OK 32 0 68", rows.get(2));

        // Back from Info returns to the slate in state 2.
        press(midlet, DecoChekMini.backCmd);
        waitFor(midlet, midlet.slateForm);
        assertEquals(2, midlet.state);
    }

    @Test
    public void manageGasesKeepsTheListOrderedAndStored() throws Exception {
        DecoChekMini midlet = start();
        press(midlet, DecoChekMini.nextCmd);
        press(midlet, DecoChekMini.nextCmd);
        press(midlet, DecoChekMini.manageGasesCmd);
        waitFor(midlet, midlet.manageForm);
        // The form holds the full gas list, the Add Gas label, and the O2 and N2 fields, in that
        // order.
        assertSame(midlet.allGasChoice, midlet.manageForm.get(0));
        assertEquals("Add Gas", midlet.manageForm.get(1).getLabel());
        assertSame(midlet.o2Field, midlet.manageForm.get(2));
        assertSame(midlet.n2Field, midlet.manageForm.get(3));

        // 18% oxygen and 37% nitrogen leave 45% helium, so this gas is named TMX 18/45.
        midlet.o2Field.setString("18");
        midlet.n2Field.setString("37");
        press(midlet, DecoChekMini.addGasCmd);
        // Adding the same mix a second time adds no duplicate entry, and adding with an empty O2
        // field adds nothing.
        press(midlet, DecoChekMini.addGasCmd);
        midlet.o2Field.setString("");
        press(midlet, DecoChekMini.addGasCmd);
        // The list is ordered by oxygen, so TMX 18/45 goes between the 12% and 20% mixes.
        assertEquals("[TMX 12/40, TMX 18/45, TMX 20/30, Air, EAN 32, EAN 50, 100%]", names(midlet.allGasChoice).toString());

        midlet.o2Field.setString("40");
        midlet.n2Field.setString("");
        // 40% oxygen with an empty nitrogen field becomes heliox HX 40, placed by oxygen between
        // EAN 32 and EAN 50.
        press(midlet, DecoChekMini.addGasCmd);
        assertEquals(5, names(midlet.allGasChoice).indexOf("HX 40"));
        midlet.allGasChoice.setSelectedIndex(1, true);
        // Deleting the selected index 1 removes TMX 18/45.
        press(midlet, DecoChekMini.deleteGasCmd);
        assertEquals("[TMX 12/40, TMX 20/30, Air, EAN 32, HX 40, EAN 50, 100%]", names(midlet.allGasChoice).toString());

        // Clearing the in-memory list and reloading it from the record store proves that both the
        // add and the delete were saved.
        midlet.gases.removeAllElements();
        midlet.loadGases();
        midlet.refreshManageList();
        assertEquals("[TMX 12/40, TMX 20/30, Air, EAN 32, HX 40, EAN 50, 100%]", names(midlet.allGasChoice).toString());
    }

    @Test
    public void imperialPreferencesChangeUnitsAndSwitchDepthAndAreStored() throws Exception {
        DecoChekMini midlet = start();
        press(midlet, DecoChekMini.nextCmd);
        press(midlet, DecoChekMini.prefsCmd);
        waitFor(midlet, midlet.prefsForm);
        // The default maximum PPO2 is 1.60.
        assertEquals("1.60", midlet.maxPpo2Field.getString());
        midlet.unitChoice.setSelectedIndex(1, true);
        midlet.maxPpo2Field.setString("1.4");
        press(midlet, DecoChekMini.backCmd);
        waitFor(midlet, midlet.diveForm);
        // Switching to feet relabels the depth field.
        assertEquals("Depth (ft)", midlet.depthField.getLabel());

        chooseGases(midlet, "130", "20", false, "1.3", new String[] {"Air", "EAN 50"});
        List<String> rows = slate(midlet);
        // In feet the switch to EAN 50 comes at 50 ft, where in metres it came at 21 m.
        assertTrue(rows.toString(), rows.get(3).startsWith("50ft ") && rows.get(3).endsWith("EAN 50"));

        // The fields are reset before reloading so that the assertions can only pass if the values
        // came from the store.
        midlet.imperial = false;
        midlet.ppo2Limit = 0;
        midlet.loadPrefs();
        assertTrue(midlet.imperial);
        assertEquals(1.4, midlet.ppo2Limit, 0);
    }

    @Test
    public void gasMixNamesAreMadeFromPercentagesAndParsedBack() {
        // 21/79 is named Air, a mix with no helium is EAN, 100% oxygen is 100%, and no nitrogen is
        // HX. Anything else is TMX O2/He, for example 100 − 18 − 37 = 45 helium.
        assertEquals("Air", new GasMix(21, 79).name);
        assertEquals("EAN 32", new GasMix(32, 68).name);
        assertEquals("100%", new GasMix(100, 0).name);
        assertEquals("HX 10", new GasMix(10, 0).name);
        assertEquals("TMX 18/45", new GasMix(18, 37).name);

        GasMix trimix = new GasMix("TMX 21/35");
        assertEquals(21, trimix.oxygen);
        assertEquals(35, trimix.helium);
        assertEquals(44, trimix.nitrogen);
        // The inert fraction is (35 + 44) / 100 = 0.79.
        assertEquals(0.79, trimix.inertFraction, 1e-6);
        GasMix heliox = new GasMix("HX 10");
        // Heliox leaves no nitrogen, so HX 10 has 100 − 10 = 90% helium.
        assertEquals(90, heliox.helium);
        assertEquals(0, heliox.nitrogen);
        assertEquals(68, new GasMix("EAN 32").nitrogen);
        assertEquals(100, new GasMix("100%").oxygen);
        // Surface Air parses as air, with 79% nitrogen.
        assertEquals(79, new GasMix("Surface Air").nitrogen);
        // A name of no known kind leaves both name and kind null.
        GasMix unknown = new GasMix("Argon");
        assertEquals(null, unknown.name);
        assertEquals(null, unknown.kind);
    }

    @Test
    public void timesAndDecimalsAreFormattedForTheScreens() {
        // 125 seconds is 2 minutes 5 seconds, and 750 seconds is 12 minutes 30 seconds.
        assertEquals("02:05", DecoChekMini.formatTime(125));
        assertEquals("12:30", DecoChekMini.formatTime(750));
        assertEquals("0.07", DecoChekMini.formatDecimal(0.07));
        // 1.289 shows as 1.28, so the value is cut off at two decimals and not rounded.
        assertEquals("1.28", DecoChekMini.formatDecimal(1.289));
    }

    @Test
    public void gasChoiceFollowsThePpo2Limit() throws Exception {
        DecoChekMini midlet = start();
        DecoModel model = midlet.model;
        model.gasMixes.addElement(new GasMix("Air"));
        model.gasMixes.addElement(new GasMix("EAN 50"));
        model.gasMixes.addElement(new GasMix("100%"));
        // The last gas in list order under the limit wins; the first is the fallback.
        assertEquals("Air", model.selectGas(model.absolutePressure(40)).name);
        // At 40 m no gas after Air is under the limit, so Air is used as the fallback. At 9 m EAN
        // 50 is the last gas under the limit.
        assertEquals("EAN 50", model.selectGas(model.absolutePressure(9)).name);
        // Shallower than 7 m the limit is 2% higher, which lets pure oxygen in at 6 m.
        assertEquals("100%", model.selectGas(model.absolutePressure(6)).name);
        // In feet the higher limit holds between 16 and 22 ft.
        model.setImperial(true);
        assertEquals("100%", model.selectGas(model.absolutePressure(20)).name);
        model.setImperial(false);

        // Stops lie on a 3 m (10 ft) grid; a pressure on it stays, one between goes to the next deeper.
        assertEquals(model.absolutePressure(21), midlet.ceilToStep(model.absolutePressure(21)), 1e-6);
        // 19 m lies between grid points and goes to the next deeper one, 21 m.
        assertEquals(model.absolutePressure(21), midlet.ceilToStep(model.absolutePressure(19)), 1e-6);
        model.setImperial(true);
        assertEquals(model.absolutePressure(170), midlet.ceilToStep(model.absolutePressure(170)), 1e-6);
        model.setImperial(false);

        // Removing 100% leaves EAN 50 as the only decompression gas.
        model.gasMixes.removeElementAt(2);
        midlet.decoGasName = "none";
        // The limit of 1.6 divided by EAN 50's oxygen fraction of 0.5 gives 3.2, which matches
        // 320000. The call also records the gas name.
        assertEquals(320000.0, midlet.findDecoDepth(model.absolutePressure(40)), 1e-6);
        assertEquals("EAN 50", midlet.decoGasName);
        midlet.ppo2Limit = 1.4;
        // With the limit at 1.4, 1.4 / 0.5 = 2.8, which matches 280000, a shallower switch.
        assertEquals(280000.0, midlet.findDecoDepth(model.absolutePressure(40)), 1e-6);
        midlet.decoGasName = "none";
        // From 15 m this returns 0 and leaves decoGasName unchanged.
        assertEquals(0.0, midlet.findDecoDepth(model.absolutePressure(15)), 0);
        assertEquals("none", midlet.decoGasName);
    }
}
