/*
 * A MIDlet that leads the user from a licence screen through dive entry and gas choice, then to a
 * background decompression calculation and a result slate. One command handler serves every screen
 * and uses the integer state to decide what Next and Back mean. The gas list and the preferences
 * (units and maximum PPO2) are kept in two record stores, which the constructor loads.
 * computeProfile fills the model with compartments: the surface, the bottom segments, fixed ascent
 * steps and then stop-by-stop ascent. runCalculation turns those compartments into the slate rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DecoChekMini extends MIDlet implements CommandListener {
	Display display;
	Form diveForm, gasForm, calcForm, manageForm, prefsForm, infoForm, slateForm;
	TextBox licenceBox;
	/**
	 * Screen in use: -1 licence, 0 dive entry, 1 gas choice, 2 calculation or slate, 4 gas
	 * management, 5 preferences, 6 info.
	 */
	int state = 0;
	/**
	 * Next has type BACK, but commandAction tells commands apart by identity, so the type only
	 * affects where the device places it.
	 */
	static final Command nextCmd = new Command("Next", Command.BACK, 1);
	static final Command backCmd = new Command("Back", Command.BACK, 2);
	static final Command quitCmd = new Command("Quit", Command.EXIT, 2);
	static final Command manageGasesCmd = new Command("Manage Gases", Command.SCREEN, 1);
	static final Command prefsCmd = new Command("Prefs", Command.SCREEN, 1);
	static final Command infoCmd = new Command("Info", Command.SCREEN, 1);
	static final Command addGasCmd = new Command("Add New Gas", Command.SCREEN, 1);
	static final Command deleteGasCmd = new Command("Delete Selected", Command.SCREEN, 2);
	TextField depthField;
	TextField runtimeField;
	DecoModel model = new DecoModel(this);
	ChoiceGroup ccrChoice;
	TextField ccrPpo2Field;
	ChoiceGroup gasChoice;
	ChoiceGroup allGasChoice;
	ChoiceGroup unitChoice;
	/**
	 * Set by findDecoDepth to the name of the switch gas it picks; computeProfile reads it right
	 * after the call.
	 */
	String decoGasName;
	/**
	 * Filled from 0 to 100 as the ascent gets shallower, so it reaches 100 at the surface.
	 */
	Gauge progressGauge = new Gauge(null, false, 100, 0);
	/**
	 * The user's gases, persisted one name per record by saveGases; the add handler inserts each
	 * new gas by oxygen and then by nitrogen.
	 */
	Vector gases = new Vector();
	TextField o2Field;
	TextField n2Field;
	String appTitle = "Decochek Mini 1.2";
	StringItem inputItem;
	Ticker ticker = new Ticker(appTitle + " by Alex Reed & Sam Carter. Download the full version of Decochek, including drag'n'drop dive plans, trackback, ranges plans, bailout plans, gas blending and much more from www.divetables.example.");
	TextField maxPpo2Field;
	
	/**
	 * Upper PPO2 used by findDecoDepth to work out switch depths; saved as record 2 of the prefs
	 * store.
	 */
	double ppo2Limit = 1.6;
	double spareRate = 0;
	boolean imperial = false;
	
	public DecoChekMini() {
		diveForm = new Form(appTitle + " - Enter Dive");
		inputItem = new StringItem("Input Dive", "");
		depthField = new TextField("Depth", "40", 3, TextField.NUMERIC);
		runtimeField = new TextField("Runtime (min)", "20", 3, TextField.NUMERIC);
		diveForm.append(inputItem);
		diveForm.append(depthField);
		diveForm.append(runtimeField);
		diveForm.addCommand(nextCmd);
		diveForm.addCommand(prefsCmd);
		diveForm.setCommandListener(this);
		diveForm.setTicker(ticker);
		
		// Only fills gases; the two choice groups are rebuilt from it each time their screen
		// opens.
		loadGases();
		
		gasForm = new Form(appTitle + " - Choose Gases");
		ccrChoice = new ChoiceGroup("CCR", ChoiceGroup.EXCLUSIVE);
		ccrChoice.append("Open Circuit", null);
		ccrChoice.append("Closed Circuit", null);
		gasForm.append(ccrChoice);
		ccrPpo2Field = new TextField("CCR PPO2", "1.3", 4, TextField.DECIMAL);
		gasForm.append(ccrPpo2Field);
		gasChoice = new ChoiceGroup("Gases", ChoiceGroup.MULTIPLE);
		gasForm.append(gasChoice);
		gasForm.addCommand(backCmd);
		gasForm.addCommand(nextCmd);		
		gasForm.addCommand(manageGasesCmd);
		gasForm.setCommandListener(this);
		gasForm.setTicker(ticker);
		
		calcForm = new Form(appTitle + " - Calculating");
		calcForm.append(progressGauge);
		calcForm.setTicker(ticker);
		
		manageForm = new Form(appTitle + " - Manage Gases");
		allGasChoice = new ChoiceGroup("All Gases", ChoiceGroup.EXCLUSIVE);
		o2Field = new TextField("O2", "", 3, TextField.NUMERIC);
		n2Field = new TextField("N2", "", 3, TextField.NUMERIC);
		manageForm.append(allGasChoice);
		StringItem gasItem = new StringItem("Add Gas", "");
		manageForm.append(gasItem);
		manageForm.append(o2Field);
		manageForm.append(n2Field);
		manageForm.addCommand(backCmd);
		manageForm.addCommand(addGasCmd);
		manageForm.addCommand(deleteGasCmd);
		manageForm.setCommandListener(this);
		manageForm.setTicker(ticker);
		
		prefsForm = new Form(appTitle + " - Preferences");
		unitChoice = new ChoiceGroup("Measurements", ChoiceGroup.EXCLUSIVE);
		unitChoice.append("Metric", null);
		unitChoice.append("Imperial", null);
		prefsForm.append(unitChoice);
		maxPpo2Field = new TextField("Max PPO2", "", 4, TextField.DECIMAL);
		prefsForm.append(maxPpo2Field);
		prefsForm.addCommand(backCmd);
		prefsForm.setCommandListener(this);
		prefsForm.setTicker(ticker);
		
		// Prefs must be loaded before model.setImperial reads imperial.
		loadPrefs();
		
		model.setImperial(imperial);
		
		// The box holds at most 5000 characters with no input constraint, so the licence text must
		// stay within that length for setString to accept it.
		licenceBox = new TextBox(appTitle + " - Licence", "", 5000, 0);
		licenceBox.setString("This is a minimal version of DecoChek, which is available for download from www.divetables.example.\n\nBefore proceeding please consider the following:\n\nThe Decochek Optimiser program was designed to generate decompression schedules for divers experienced in mix gas diving. If you do not fully understand and solely accept the risks involved with decompression diving you should not use the program to generate dive plans other than just for academic interest.\n\nDecompression diving is not an exact science, and can be a dangerous and unpredictable pastime with many known and other, unknown variables. The adding of Nitrox, Heliox and Trimix breathing mixtures into the decompression equation together with the use of Rebreather apparatus will add a further level of complexity and therefore increase any potential for injury. \n\nThe program attempts to offer a decompression plan that even used as created may end with the user suffering decompression sickness again for reasons both known and unknown, therefore the risk in using the software must be born solely by the user. \n\nBy proceeding beyond this point you state that you understand the implications associated with decompression diving and that you also agree that you will read and understand the associated program Help file and all instructions for use before relying on any generated decompression profiles as part of an actual dive. \n\nThe software is still in its evaluation phase and any profiles generated must be compared against other tables or software. Decompression Illness is statistically inevitable; if users wish to avoid DCI completely they should not attempt to go underwater.\n\nYou will not hold the authors or designers of this software liable for any accidents or injuries caused to you or any other party by its use.  \n\nTo proceed at your own risk press the 'Next' button below. If you are not prepared to take this risk, press 'Quit'\n\n");
        licenceBox.addCommand(nextCmd);
        licenceBox.addCommand(quitCmd);
		licenceBox.setCommandListener(this);
	}

	public void startApp() {
		display = Display.getDisplay(this);
		display.setCurrent(licenceBox);
		// -1 makes the first Next open the dive form. A later startApp after a pause goes back to
		// the licence screen.
		state = -1;
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}
	
	// Snaps a pressure onto the stop grid, measured from surface pressure (101325 Pa)
	public final double ceilToStep(double pressure) {
		double relative = pressure - 101325.0;
		// The int cast truncates toward zero. Example with a step S: relative 2.5S gives p = 2S,
		// then 3S is returned above the surface. Relative -0.5S gives p = 0, so the result is the
		// surface pressure itself.
		double p = model.stopStep * (int)(relative / model.stopStep);
		// A step is added only when relative lies above p. The 1 Pa margin keeps a pressure already
		// on the grid there, despite rounding.
		if(relative - p > 1.0)
			p = p + model.stopStep;
		return p + 101325.0;
	}
	/**
	 * Goes through model.gasMixes in order and returns the switch pressure of the first deco or
	 * any gas whose limit lies shallower than ceiling.
	 */
	public final double findDecoDepth(double ceiling) {
		for (int i = 0; i < model.gasMixes.size(); i++) {
			GasMix gas = (GasMix)model.gasMixes.elementAt(i);
			if (gas.kind.equals("deco") || gas.kind.equals("any")) {
				// Oxygen is a percentage. Example: ppo2Limit 1.6 and oxygen 50 give 100 * 1.6 / 50
				// = 3.2 depth units, which toPascals then converts for the comparison.
				double depth = 100 * ppo2Limit / gas.oxygen;
				depth = DecoModel.toPascals(depth);
				if (depth < ceiling) {
					decoGasName = gas.name;
					return depth;
				}
			}
		}
		// 0 means no gas fits, and decoGasName keeps the value it had before the call.
		return 0;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == nextCmd) {
			if (state == -1) {
				showDiveForm();
			} else if (state == 0) {
				// The calculation needs a depth and a runtime, so an empty field stays on this screen.
				if (depthField.getString().equals("") || runtimeField.getString().equals("")) return;
				showGasForm();
			} else if (state == 1) {
				// The setpoint is read on open circuit too, so it must not be empty either.
				if (ccrPpo2Field.getString().equals("")) return;
				state = 2;
				display.setCurrent(calcForm);
				// The calculation runs off the event thread, so commandAction returns and calcForm
				// with its gauge can be drawn while computeProfile works.
				Thread t = new Thread() {
					public void run() {
						runCalculation();
					}
				};
				t.start();
			}
		} else if (c == backCmd) {
			// Back from gas choice or from the slate returns to dive entry, and the entered values
			// are kept.
			if (state == 1 || state == 2) {
				showDiveForm();
			} else if (state == 4) {
				showGasForm();
			} else if (state == 5) {
				// An empty Max PPO2 stays on this screen, with nothing changed.
				if (maxPpo2Field.getString().equals("")) return;
				// Index 1 is Imperial, as unitChoice was built in the order Metric, Imperial.
				imperial = (unitChoice.getSelectedIndex() == 1);
				ppo2Limit = Double.parseDouble(maxPpo2Field.getString());
				savePrefs();
				// The model units change here, before showDiveForm relabels the depth field with
				// model.units.
				model.setImperial(imperial);
				showDiveForm();
			} else if (state == 6) {
				// Back from info shows the slate that was already built, without recalculating.
				display.setCurrent(slateForm);
				state = 2;
			}
		} else if (c == manageGasesCmd) {
			refreshManageList();
			display.setCurrent(manageForm);
			state = 4;
		} else if (c == addGasCmd) {
			String o2String = o2Field.getString(); if (o2String.equals("")) return;
			int o2 = Integer.parseInt(o2String);
			// O2 is required, and an empty N2 counts as 0.
			String n2String = n2Field.getString(); if (n2String.equals("")) n2String = "0";
			int n2 = Integer.parseInt(n2String);
			GasMix gas = new GasMix(o2, n2);
			boolean shouldSave = true;
			boolean inserted = false;
			// A gas goes before the first entry with more oxygen, or with the same oxygen and more
			// nitrogen. An entry with the same O2 and N2 stops the search and nothing is saved.
			// Example: entries (21,79) and (32,68); adding (30,70) goes in at index 1, and adding
			// (21,35) goes in at index 0. If no entry matches, the gas is appended.
			for (int i = 0; i < gases.size(); i++) {
				GasMix existing = (GasMix)gases.elementAt(i);
				if (existing.oxygen == o2) {
					if (existing.nitrogen == n2) {
						shouldSave = false;
					} else if (existing.nitrogen > n2) {
						gases.insertElementAt(gas, i);
						inserted = true;
					} else {
						// Lower nitrogen: later gases with the same oxygen are checked too.
						continue;
					}
					break;
				} else if (existing.oxygen > o2) {
					gases.insertElementAt(gas, i);
					inserted = true;
					break;
				}
			}
			if (shouldSave) {
				if (!inserted) {
					gases.addElement(gas);
				}
				saveGases();
				refreshManageList();
			}
		} else if (c == deleteGasCmd) {
			// An empty list has no selection (index -1), so there is nothing to delete.
			if (allGasChoice.getSelectedIndex() == -1) return;
			gases.removeElementAt(allGasChoice.getSelectedIndex());
			saveGases();
			refreshManageList();
		} else if (c == DecoChekMini.prefsCmd) {
			// The fields are refilled from the current settings each time the screen opens, so
			// they show what is saved.
			unitChoice.setSelectedIndex(imperial ? 1 : 0, true);
			maxPpo2Field.setString(formatDecimal(ppo2Limit));
			display.setCurrent(prefsForm);
			state = 5;
		} else if (c == infoCmd) {
				// Rebuilt on every visit from model.tissues. Each row is padded with spaces and
				// then cut, so the columns line up under the monospace header.
				infoForm = new Form(appTitle + " - Info");
				infoForm.addCommand(backCmd);
				infoForm.setCommandListener(this);
				infoForm.setTicker(ticker);
				StringItem infoItem = new StringItem("", "Dpth Time  END  PO2 ICD O2 He N2");
				infoItem.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL));				
				Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				infoForm.append(infoItem);
				for (int i = 0; i < model.tissues.size(); i++) {
					Compartment cp = (Compartment)model.tissues.elementAt(i);
					// Depth with units is padded and cut to 5 characters. The time in formatTime's
					// 5 characters and a space bring it to 11, and END with units is then cut to
					// 16 in total.
					String infoString = cp.depth + model.units + "      ";
					infoString = infoString.substring(0, 5);
					infoString = infoString + formatTime((int)cp.time) + " ";
					infoString = infoString + (int)model.toDepth(cp.equivalentN2) + model.units + "   ";
					infoString = infoString.substring(0, 16);
					infoString = infoString + formatDecimal(cp.oxygenPressure) + " ";
					infoString = infoString + cp.status + "    ";
					// PPO2, status and padding are cut so the line reaches 24 characters before
					// the O2, He and N2 parts.
					infoString = infoString.substring(0, 24);
					infoString = infoString + cp.gas.oxygen + " " + cp.gas.helium + " " + cp.gas.nitrogen;
					infoItem = new StringItem("", infoString);
					infoItem.setFont(f);
					infoForm.append(infoItem);
				}
				display.setCurrent(infoForm);
				state = 6;
		} else if (c == quitCmd) {
			this.destroyApp(true);
		}
	}
	/**
	 * Truncates to two decimals and pads the fraction. Example: 1.6 gives 160, so "1.60"; 0.07
	 * gives 7, so "0.07".
	 */
	public static String formatDecimal(double n) {
		n *= 100;
		int n2 = (int)n;
		int fraction = n2 % 100;
		return "" + (n2 / 100) + "." + (fraction >= 0 && fraction < 10 ? "0" : "") + fraction;
	}
	/**
	 * Relabels the depth field with the current units each time, because prefs may have switched
	 * them.
	 */
	public final void showDiveForm() {
		depthField.setLabel("Depth (" + model.units + ")");
		display.setCurrent(diveForm);
		state = 0;
	}
	
	public final void showGasForm() {
		gasChoice.deleteAll();
		for (int i = 0; i < gases.size(); i++) {
			GasMix gas = (GasMix)gases.elementAt(i);
			gasChoice.append(gas.name, null);
		}
		state = 1;
		display.setCurrent(gasForm);
	}
	
	public final void refreshManageList() {
		allGasChoice.deleteAll();
		for (int i = 0; i < gases.size(); i++) {
			GasMix gas = (GasMix)gases.elementAt(i);
			allGasChoice.append(gas.name, null);
		}
	}
		
	/**
	 * Divides by 60 and shows the quotient and remainder with at least two digits each. Example:
	 * 75 gives "01:15" and 600 gives "10:00"; a quotient of 100 or more gets three digits.
	 */
	public static String formatTime(int time) {
		int mins = time / 60;
		int secs = time % 60;
		String timeString = "" + mins + ":";
		if (mins < 10) timeString = "0" + timeString;
		timeString = timeString + (secs < 10 ? "0" + secs : "" + secs);
		return timeString;
	}
	
	/**
	 * Runs on the worker thread started by commandAction. It builds a new slate each time from the
	 * compartments that computeProfile leaves in model.tissues.
	 */
	public final void runCalculation() {
		computeProfile();
		boolean high = false;
		slateForm = new Form(appTitle + " - Slate");
		slateForm.addCommand(backCmd);
		slateForm.addCommand(infoCmd);
		slateForm.setCommandListener(this);
		slateForm.setTicker(ticker);
		StringItem headerItem = new StringItem("", "Dpth Arrv  Stop  Mix");
		headerItem.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL));				
		Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		slateForm.append(headerItem);
		for (int i = 0; i < model.tissues.size(); i++) {
			Compartment cp = (Compartment)model.tissues.elementAt(i);
			// The warning threshold is fixed at 1.6 and does not use ppo2Limit.
			if (cp.oxygenPressure > 1.6) high = true;
			String s = cp.depth + model.units + "   ";
			s = s.substring(0, 5);
			String mixString = cp.gas.name;
			// Closed-circuit rows show the setpoint in place of a gas name.
			if (cp.closedCircuit) mixString = "CCR " + cp.setpointO2;
			s = s + formatTime((int)cp.time) + " ";
			// An arrival followed by a compartment at the same depth makes one row with the stop
			// length. That length is the later time rounded up minus the arrival truncated, for
			// example 28 - 24 = 4 for 24.3 and 27.6, and i++ skips the second compartment.
			if (cp.child != null && cp.child.depth == cp.depth) {
				s = s + formatTime((int)(Math.ceil(cp.child.time) - (int)cp.time)) + "    ";
				i++;
			} else {
				s = s + "              ";
			}
			s = s.substring(0, 17);
			s = s + mixString;
			StringItem item = new StringItem("", s);
			item.setFont(f);
			slateForm.append(item);
		}
		if (high) {
			Alert alert = new Alert("PPO2 Warning", " PPO2 for this dive exceeds 1.6 bar\n See the info screen for more details.", null, AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);			
			// The alert stays until dismissed, and the display then moves on to the slate.
			display.setCurrent(alert, slateForm);
		} else
			display.setCurrent(slateForm);
	}
	
	public final void computeProfile() {
		// Both lists are cleared, so each run starts from the current form values alone.
		model.tissues.removeAllElements();
		model.gasMixes.removeAllElements();
		progressGauge.setValue(0);
		for (int i = 0; i < gasChoice.size(); i++) {
			if (gasChoice.isSelected(i)) {
				model.gasMixes.addElement(new GasMix(gasChoice.getString(i)));
			}
		}
		if (model.gasMixes.size() == 0) {
			// With no gas ticked, Air is used. Otherwise the first ticked gas in list order is the
			// bottom gas.
			model.gasMixes.addElement(new GasMix("Air"));
		}
		
		GasMix surfaceGas = (GasMix)model.gasMixes.firstElement();
		// 101325 Pa is the surface pressure
		Compartment cp = model.addCompartment(0, 101325.0, surfaceGas);
		int depth = Integer.parseInt(depthField.getString());
		int time = Integer.parseInt(runtimeField.getString());
		// Descent time uses integer division. Example: depth 40 in metres gives 40 / 30 = 1.
		int end = depth / (imperial ? 100 : 30);
		double ccrPpo2 = Double.parseDouble(ccrPpo2Field.getString());
		boolean isCcr = ccrChoice.getSelectedIndex() == 1;
		if (isCcr) {
			cp.closedCircuit = true;
			// On closed circuit the surface point uses a 0.7 setpoint and the bottom points use
			// the entered one.
			cp.setpointO2 = 0.7;
		}
		cp = model.addCompartment(end, model.absolutePressure(depth), surfaceGas);
		if (isCcr) {
			cp.closedCircuit = true;
			cp.setpointO2 = ccrPpo2;
		}
		// A runtime shorter than the descent is raised just past it. Example: depth 40 metric with
		// runtime 0 gives end 1, so time becomes 2.
		if (time < end) time = end + 1;
		cp = model.addCompartment(time, model.absolutePressure(depth), surfaceGas);
		if (isCcr) {
			cp.closedCircuit = true;
			cp.setpointO2 = ccrPpo2;
		}
		// Computes tissue state forward from the first compartment across the three dive points
		// before the ascent is planned.
		model.recalculateFrom(0);		
		double lastStopPressure = model.absolutePressure(3.0);
		double[][] rateTable = new double[][]{ {3100000, 250000, 3120000}, {2600000, 200000, 2630000}, {2100000, 180000, 2110000}, {1600000, 150000, 1600000}};
		// Each row is checked in order. When the pressure is above column 0, the excess divided by
		// column 1 is a time delta. If that delta exceeds 1, a compartment is added at the
		// grid-snapped column 2 pressure with the current gas. It is dropped again if its ceiling
		// lies deeper than it.
		for (int i = 0; i < rateTable.length; i++) {
			if (cp.pressure > rateTable[i][0]) {
				double delta = (cp.pressure - rateTable[i][0]) / rateTable[i][1];
				if (delta > 1) {
					cp = model.addCompartment((int)(cp.time + delta), ceilToStep(rateTable[i][2]), new GasMix(cp.gas.name));
					if (cp.ceiling > cp.pressure) {
						model.tissues.removeElement(model.tissues.lastElement());
						cp = (Compartment)model.tissues.lastElement();
					}
				}
			}
		}
		double ceiling;
		// The trial tail sits one time unit later and one grid step shallower. When that is
		// already the surface, the dive ends with no stops.
		Compartment tailCp = model.addCompartment(cp.time + 1, ceilToStep(cp.pressure - model.stopStep));
		if (tailCp.pressure <= 101325.0) {
			tailCp.setPressure(101325.0);
			return;
		}
		// Presetting the current gas name shows whether findDecoDepth found a different gas. With
		// no switch, decoGasDepth 0 turns the switch branch off and the surface becomes the
		// target.
		decoGasName = cp.gas.name;
		double decoGasDepth = findDecoDepth(cp.pressure);
		if(!cp.closedCircuit && !decoGasName.equals(cp.gas.name)) {
			// The switch is made one grid step shallower than the grid point at or below the gas
			// limit.
			ceiling = ceilToStep(decoGasDepth) - model.stopStep;
		} else {
			decoGasDepth = 0;
			decoGasName = "";
			ceiling = 101325.0;
		}
		double timeStep = model.stopStep / model.ascentRate;
		// Example: cp.depth 40 gives a factor of 2.5, so a tail at depth 20 sets the gauge to 50.
		double gaugeFactor = 100/(double)cp.depth;
		for (;;) {
			// Keep ascending one step at a time while the ceiling allows. Each step costs
			// timeStep, the time to rise one stopStep at ascentRate per unit.
			if (tailCp.ceiling < tailCp.pressure) {
				progressGauge.setValue(100 - (int)(tailCp.depth * gaugeFactor));
				tailCp.update(tailCp.pressure - model.stopStep, tailCp.time + timeStep);
				// The ascent finishes at the surface only when the tail's ceiling also allows it.
				if (tailCp.pressure <= 101325.0 && tailCp.pressure >= tailCp.ceiling) {
					tailCp.setPressure(101325.0);
					break;
				}
			} else {
				double pressure = tailCp.pressure;
				double stopTime = tailCp.time;
				// Once the tail has passed the ceiling, it goes back one step in pressure and in
				// time to the last allowed point.
				if (pressure < tailCp.ceiling) {
					pressure += model.stopStep;
					stopTime -= timeStep;
				}
				// Example: 24.9999995 snaps to 25, so rounding does not add a spare minute. A
				// whole value is left as it is.
				if (Math.ceil(stopTime) - stopTime < 1e-6) {
					stopTime = Math.ceil(stopTime);
				}
				tailCp.initialize(pressure, stopTime);
				if (!tailCp.closedCircuit) {
					tailCp.gas = model.selectGas(pressure);
				}
				tailCp.refreshAll();
				// Gas switch: replace the tail with an arrival at the switch pressure (ascent time
				// at ascentRate) and a one-unit stop there. Then look up the next switch depth.
				// Closed circuit segments keep their gas.
				if (tailCp.pressure <= ceiling && decoGasDepth != 0) {
					model.tissues.removeElement(model.tissues.lastElement());
					cp = model.addCompartment(cp.time + (cp.pressure - ceiling) / model.ascentRate, ceiling);
					if (!tailCp.closedCircuit) {
						cp.gas = new GasMix(decoGasName);
						cp.refreshAll();
					}
					cp = model.addCompartment(cp.time + 1, ceiling);
					tailCp = model.addCompartment(cp.time, ceilToStep(cp.pressure));
					decoGasDepth = findDecoDepth(cp.pressure);
					ceiling = ceilToStep(decoGasDepth) - model.stopStep;
				} else {
					// If the tail gained no height over cp, it is dropped and cp itself becomes
					// the stop.
					if (tailCp.pressure == cp.pressure) {
						model.tissues.removeElement(model.tissues.lastElement());
						tailCp = cp;
					} else {
						if (!tailCp.closedCircuit) {
							tailCp.gas = model.selectGas(tailCp.pressure);
						}
					}
					double pressure2 = tailCp.pressure;
					stopTime = tailCp.time + 1;
					// From here timeStep is a pressure step of one stopStep and no longer a time;
					// it is divided by ascentRate where time is needed.
					timeStep = model.stopStep;
					while (pressure2 > 101325.0 + 1.0) {
						double targetPressure = pressure2 - timeStep;
						// When the next step would land between the surface and lastStopPressure, the
						// stop is placed at lastStopPressure. The step then becomes the whole remaining
						// rise, so the following move surfaces directly.
						if (targetPressure < lastStopPressure && targetPressure > 101325.0 + 1.0) {
							targetPressure = lastStopPressure;
							timeStep = lastStopPressure - 101325.0;
						}
						// Each pass adds a stop point and a trial point one step shallower. When
						// the trial's ceiling blocks it, both are removed and the next pass tries
						// again one time unit later, so the stop grows by 1.
						cp = model.addCompartment(stopTime, pressure2);
						progressGauge.setValue(100 - (int)(cp.depth * gaugeFactor));
						tailCp = model.addCompartment(stopTime + timeStep / model.ascentRate, targetPressure);
						if (tailCp.ceiling < tailCp.pressure && cp.depth != tailCp.depth) {
							pressure2 = targetPressure;
							if (!tailCp.closedCircuit) {
								tailCp.gas = model.selectGas (tailCp.pressure);
								tailCp.refreshAll();
							}
						} else {
							model.tissues.removeElement(model.tissues.lastElement());
							model.tissues.removeElement(model.tissues.lastElement());
						}
						// The time goes up on every pass, whether or not the ascent moved.
						stopTime += 1;
						// Cap at maxTime (96 * 60 = 5760) so the loop always ends even if the ceiling
						// never clears.
						if (stopTime > model.maxTime) break;
					}
					break;
				}
			}
		}
	}
	
	public final void saveGases() {
		RecordStore recordStore = null;
		try {
			// deleteRecordStore fails if the store is missing or open. loadGases creates the store
			// and closes it before its own call here, and the full rewrite makes record IDs start
			// again from 1.
			RecordStore.deleteRecordStore("gases");
			recordStore = RecordStore.openRecordStore("gases", true);			
			byte [] record;
			for (int i = 0; i < gases.size(); i++) {
				GasMix gas = (GasMix)gases.elementAt(i);
				// getBytes and loadGases' new String use the same default encoding, so names read
				// back as they were written.
				record = gas.name.getBytes();
				recordStore.addRecord(record, 0, record.length);
			}
			recordStore.closeRecordStore();			
		} catch (RecordStoreException rs) {
			System.err.println("Could not save gases" + rs.getMessage());
			// A store left open could not be deleted, so every later save would fail.
			try {
				// Closing here keeps the store closed for the next delete.
				if (recordStore != null) recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}
	
	public final void loadGases() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("gases", true);			
			int nextId = recordStore.getNextRecordID();
			int records = recordStore.getNumRecords();
			gases.removeAllElements();
			byte[] record;
			int cLoaded = 0;
			// Record IDs start at 1, and deletions leave gaps. Missing IDs throw and are skipped,
			// and the loop stops once getNumRecords records have been read.
			for (int i = 1; i < nextId; i++) {
				try {
					if (cLoaded >= records) break;
					record = recordStore.getRecord(i);
					cLoaded++;
					String gasName = new String(record);
					gases.addElement(new GasMix(gasName));
				} catch(InvalidRecordIDException rs) {
				}
			}
			recordStore.closeRecordStore();
			// An empty store gets six default gases, which are saved at once so the next start
			// reads them back.
			if (gases.size() == 0) {
				gases.addElement(new GasMix("TMX 12/40"));
				gases.addElement(new GasMix("TMX 20/30"));
				gases.addElement(new GasMix("Air"));
				gases.addElement(new GasMix("EAN 32"));
				gases.addElement(new GasMix("EAN 50"));
				gases.addElement(new GasMix("100%"));
				saveGases();
			}
		} catch (RecordStoreException rs) {
			System.out.println("Gases Not Found :" + rs.getMessage());
		}
	}
	
	public final void savePrefs() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("prefs", true);			
			byte[] bytes;
			String imperialSetting = imperial ? "true" : "false";
			bytes = imperialSetting.getBytes();
			// setRecord needs records 1 and 2 to exist; loadPrefs creates them at startup. Record
			// 1 holds the imperial flag as "true" or "false", record 2 holds ppo2Limit.
			recordStore.setRecord(1, bytes, 0, bytes.length);
			// The double is stored as its text, for example "1.6", and loadPrefs parses it back
			// with parseDouble.
			String ppo2Setting = "" + ppo2Limit;
			bytes = ppo2Setting.getBytes();
			recordStore.setRecord(2, bytes, 0, bytes.length);
			recordStore.closeRecordStore();
		} catch (RecordStoreException rs) {
			System.err.println("Could not save prefs");
		}
	}
	
	public final void loadPrefs() {
			try {
			RecordStore recordStore = RecordStore.openRecordStore("prefs", true);
			recordStore.getNumRecords();
			// Default records are added in order, so a new store gets "false" as ID 1 and "1.6" as
			// ID 2. A store with only one record gets just the second.
			if (recordStore.getNumRecords() == 0) {
				String defaultPrefs = "false";
				byte[] record = defaultPrefs.getBytes();
				recordStore.addRecord(record, 0, record.length);
			}
			if (recordStore.getNumRecords() == 1) {
				String defaultPrefs = "1.6";
				byte[] record = defaultPrefs.getBytes();
				recordStore.addRecord(record, 0, record.length);
			}
			byte[] record = recordStore.getRecord(1);
			// Any text other than "true" means metric.
			imperial = (new String(record).equals("true"));
			byte[] record2 = recordStore.getRecord(2);
			ppo2Limit = Double.parseDouble(new String(record2));
			recordStore.closeRecordStore();
		} catch (RecordStoreException rs) {
			System.out.println("Prefs Not Found");
		}
	}
}
