/*
 * Starts the packaged MIDlet suite in headless MicroEmulator before every test, with record stores
 * kept in memory, and then drives it only through its screens. Each helper first waits for a
 * screen with a given title to be current. It then sets item values, fires commands through
 * DisplayAccess as a soft key would, or reads the labels and the status line back. The tests
 * depend on the problem form's layout, with the answer field first and the status StringItem last.
 * solve works out each expected answer from the label text alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;
import java.util.TreeSet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the packaged suite in MicroEmulator, headless, and drives it as a user does: it picks menu
 * entries, ticks choices, types answers, fires the commands of the current screen as the soft
 * keys do, and reads what the screen shows.
 */
public class AritmIT {

	/**
	 * Replaced by a fresh launch before every test; the helpers reach the UI only through access.
	 */
	private MIDlet			midlet;
	private DisplayAccess	access;

	@Before
	public void launch () {
		// The suite.jar system property must name the built jar, or no MIDlet is launched.
		Headless.main(new String[] { "--rms", "memory", System.getProperty("suite.jar") });
		midlet = MIDletBridge.getCurrentMIDlet();
		access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

// The jobs

	@Test
	public void launchShowsTheMenu () {
		List menu = (List) screen("Aritm");
		assertEquals("START SETUP HELP ABOUT", 
			menu.getString(0) + " " + menu.getString(1) + " " + menu.getString(2) + " " + menu.getString(3));
		assertEquals(4, menu.size());
		assertEquals("[EXIT, SELECT]", commands());
	}

	@Test
	public void sessionRunsUntilEveryProblemIsSolved () throws Exception {
		choose(0);
		assertEquals("100 problems.", status());
		Thread.sleep(10);
		String wrongLabel = label();
		// An empty answer is not counted as wrong: the status asks again and the same problem
		// stays shown.
		answer("");
		assertEquals("Try again.", status());
		assertEquals(wrongLabel, label());
		// Off by one, so surely wrong; the expected message repeats the label without its trailing
		// "=".
		answer(String.valueOf(solve(wrongLabel) + 1));
		assertEquals("Wrong. " + wrongLabel.substring(0, wrongLabel.length() - 1) + " is " 
			+ solve(wrongLabel) + ".", status());
		// left is -1 until the first count has been read, which keeps the loop going and skips the
		// decrement check once.
		int asked = 0, left = -1;
		while (status().startsWith("Right!") || left < 0) {
			String shown = label();
			if (shown.equals(wrongLabel))
				asked++;
			answer(String.valueOf(solve(shown)));
			if (status().startsWith("Right! ")) {
				// Keeps only the digits of the status, so a status whose only number is 97 parses
				// to 97.
				int now = Integer.parseInt(status().replaceAll("\\D", ""));
				assertTrue(left < 0 || now == left - 1);
				left = now;
			}
		}
		// The last count read is 1, so the final right answer shows the closing message instead of
		// a count.
		assertEquals(1, left);
		// The missed problem's label comes back twice more within the loop.
		assertEquals(2, asked);
		assertTrue(status(), status().matches("Good!!!   You made \\d+ problems/minute\\."));
		assertEquals("[MENU, START]", commands());
	}

	@Test
	public void stopEndsTheSessionAndStartBeginsAnother () throws Exception {
		choose(0);
		Thread.sleep(10);
		answer(String.valueOf(solve(label())));
		fire("STOP");
		assertTrue(status(), status().matches("Not finished\\.   You made \\d+ problems/minute\\."));
		assertEquals("[MENU, START]", commands());
		fire("START");
		assertEquals("100 problems.", status());
		assertEquals("[ENTER, MENU, STOP]", commands());
	}

	@Test
	public void menuLeavesTheProblemForm () {
		choose(0);
		screen("Aritm/Problem");
		fire("MENU");
		screen("Aritm");
	}

	@Test
	public void setupChoosesTheProblems () {
		choose(1);
		Form setup = (Form) screen("Aritm/Setup");
		assertEquals("100 problems.", status("Aritm/Setup"));
		// Skips the last item, the status line; notifyStateChanged runs the form's listener as a
		// user's change would, so the count updates.
		for (int i = 0; i < setup.size() - 1; i++) {
			ChoiceGroup choice = (ChoiceGroup) setup.get(i);
			for (int j = 0; j < choice.size(); j++)
				choice.setSelectedIndex(j, true);
			choice.notifyStateChanged();
		}
		assertEquals("590 problems.", status("Aritm/Setup"));
		fire("OK");
		choose(0);
		assertEquals("590 problems.", status());
		// Each kind in each range is asked, and answered by its plain arithmetic.
		String[] kinds = { "\\d\\+\\d=", "\\d\\d\\+\\d=", "\\d from (19|[2-9]\\d|1\\d\\d)=", "\\d\u00d7\\d=", 
			"The integer part of \\d+\u00f7\\d=" };
		int seen = 0;
		// Bit k is set once kind k has been shown; with five kinds the loop runs until seen is 31.
		while (seen != (1 << kinds.length) - 1) {
			for (int k = 0; k < kinds.length; k++)
				if (label().matches(kinds[k]))
					seen |= 1 << k;
			answer(String.valueOf(solve(label())));
			assertTrue(status(), status().startsWith("Right! "));
		}
		fire("MENU");
		choose(1);
		((ChoiceGroup) setup.get(0)).setSelectedIndex(0, false);
		((ChoiceGroup) setup.get(0)).notifyStateChanged();
		assertEquals("390 problems.", status("Aritm/Setup"));
		// CANCEL discards the unticked entry, so START still offers 590.
		fire("CANCEL");
		choose(0);
		assertEquals("590 problems.", status());
		fire("MENU");
		choose(1);
		assertEquals("590 problems.", status("Aritm/Setup"));
		// With no kind ticked, START runs no session.
		for (int i : new int[] { 0, 2, 4, 5 })
			((ChoiceGroup) setup.get(i)).setSelectedIndex(0, false);
		// The groups are changed without notifying, yet OK still yields no problems.
		fire("OK");
		choose(0);
		assertEquals("0 problems.", status());
		// With no problems, neither ENTER nor STOP is offered.
		assertEquals("[MENU]", commands());
	}

	@Test
	public void helpShowsTheHelpAlert () {
		choose(2);
		screen("Aritm/Help");
		fire("OK");
		screen("Aritm");
	}

	@Test
	public void aboutShowsTheSuiteVersion () {
		choose(3);
		screen("About Aritm v." + System.getProperty("suite.version"));
	}

	@Test
	public void exitEndsTheMIDlet () {
		screen("Aritm");
		fire("EXIT");
		// A null context means the MIDlet was destroyed; control goes back to the launcher.
		assertNull(MIDletBridge.getMIDletContext(midlet));
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void pausedTimeIsLeftOutOfTheRate () throws Exception {
		choose(0);
		Thread.sleep(10);
		answer(String.valueOf(solve(label())));
		String shown = label();
		// Pauses and resumes through the same access the platform uses; the one-second pause must
		// not count as solving time.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		Thread.sleep(1000);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		screen("Aritm/Problem");
		assertEquals(shown, label());
		fire("STOP");
		// One answer in the whole second paused would make at most 60 problems/minute.
		assertTrue(status(), Integer.parseInt(status().replaceAll("\\D", "")) > 60);
	}

// What the user does and sees

	/** Picks entry index of the menu. */
	private void choose (int index) {
		((List) screen("Aritm")).setSelectedIndex(index, true);
		// SELECT acts on whichever entry the list has selected.
		fire("SELECT");
	}

	/** Types text into the answer field and fires ENTER. */
	private void answer (String text) {
		((TextField) ((Form) screen("Aritm/Problem")).get(0)).setString(text);
		fire("ENTER");
	}

	private String label () {
		return ((Form) screen("Aritm/Problem")).get(0).getLabel();
	}

	private String status () {
		return status("Aritm/Problem");
	}

	/** The status line, the last item of the form titled title. */
	private String status (String title) {
		Form form = (Form) screen(title);
		return ((StringItem) form.get(form.size() - 1)).getText();
	}

	/** Fires the command labelled label of the current screen, as its soft key does. */
	private void fire (String label) {
		// Taken before the loop so the command action receives the screen that owns the command.
		Displayable shown = access.getCurrent();
		for (Enumeration e = access.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
			CommandUI command = (CommandUI) e.nextElement();
			if (command.getCommand().getLabel().equals(label)) {
				access.commandAction(command.getCommand(), shown);
				return;
			}
		}
		// The failure message lists what the screen does offer.
		fail(label + " is not offered; the screen has " + commands());
	}

	/** The labels of the commands the current screen offers, in alphabetical order. */
	private String commands () {
		// The TreeSet sorts the labels and drops duplicates, so the result is a stable string such
		// as "[EXIT, SELECT]".
		TreeSet labels = new TreeSet();
		for (Enumeration e = access.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();)
			labels.add(((CommandUI) e.nextElement()).getCommand().getLabel());
		return labels.toString();
	}

	/** Waits for the screen titled title to be shown. */
	private Displayable screen (String title) {
		// Polls 200 times at 10 ms, about two seconds, before failing.
		for (int i = 0; i < 200; i++) {
			Displayable shown = access.getCurrent();
			if (shown != null && title.equals(shown.getTitle()))
				return shown;
			try {
				Thread.sleep(10);
			} catch (InterruptedException x) {}
		}
		fail("no screen " + title + "; shown: " + access.getCurrent().getTitle());
		return null;
	}

	/** The answer of the problem a label shows, by plain arithmetic. */
	private static int solve (String label) {
		// Non-digit runs become spaces: "7 from 23=" gives "7 23" and then 23 - 7 = 16, and "The
		// integer part of 17÷5=" gives 17 / 5 = 3.
		String[] n = label.replaceAll("\\D+", " ").trim().split(" ");
		// Needs at least two numbers in the label, or the parse fails.
		int a = Integer.parseInt(n[0]), b = Integer.parseInt(n[1]);
		if (label.contains(" from "))
			return b - a;
		if (label.contains("+"))
			return a + b;
		if (label.contains("\u00d7"))
			return a * b;
		if (label.contains("\u00f7"))
			return a / b;
		// Any label with none of the marks above is taken as subtraction.
		return a - b;
	}

}
