/*
 * Runs a mental-arithmetic drill on a MIDP phone. The setup form chooses which tables to practise.
 * startSession fills the problems array and a shuffled order of indices into it, and each ENTER
 * checks the typed answer against the current problem. A correct answer raises that problem's
 * score and moves on; a wrong one lowers it, drops every problem already scored at least 1,
 * reshuffles and starts the pass over. The session ends when no problem with score below 1
 * remains, and showResult reports answers per minute, with time spent paused left out through
 * startTime and pauseTime.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the listener both for the command buttons of all three screens and for choice changes
 * on the setup form.
 */
public class Aritm 
	extends MIDlet 
	implements ItemStateListener, CommandListener {

// Main menu

	private List			menu;
	private Form			problemForm;
	private TextField		answerField;
	private StringItem		statusItem;
	private Form			setupForm;
	private ChoiceGroup		addChoice, subChoice, mulChoice, divChoice;
	/**
	 * Copies of the setup state taken when SETUP is opened, so CANCEL can put the choice groups
	 * back.
	 */
	private boolean			addSelected, subSelected, mulSelected, divSelected;
	private ChoiceGroup		addRangeChoice, subRangeChoice;
	/**
	 * Sized to the two and three elements of addRangeChoice and subRangeChoice, as
	 * getSelectedFlags and setSelectedFlags expect.
	 */
	private boolean[]		addRangeFlags = new boolean[2], 
							subRangeFlags = new boolean[3];
	private StringItem 		setupStatus;
	private Command 		exitCommand, selectCommand, menuCommand, 
							enterCommand, stopCommand, 
							startCommand, cancelCommand, okCommand;
	private String			resultGoodPrefix = "Good!!!   You made ", 
							rateSuffix = " problems/minute.";
	private String			resultUnfinishedPrefix = "Not finished.   You made ",
							problemsSuffix = " problems.";
	private String			addLabel = "Addition", 
							subLabel = "Subtraction",
							fromLabel = "From",
							mulLabel = "Multiplication",
							divLabel = "Division";
	private String			tryAgainMessage = "Try again.", 
							rightPrefix = "Right! ", 
							leftSuffix = " problems left.", 
							wrongPrefix = "Wrong. ", 
							isText = " is ", 
							integerPartPrefix = "The integer part of ",
							fromText = " from ",
							emptyText = "";
	/**
	 * Used as the operator of multiplication and division problems; formatProblem matches the
	 * division sign to add the integer-part wording.
	 */
	private char 			mulSign = '\u00d7', divSign = '\u00f7';

// Problems and solving them

	private Problem[]		problems = new Problem[590];
	/**
	 * Holds indices into problems; only positions below problemCount are live, and the session
	 * walks them from positionInOrder.
	 */
	private int[]			order = new int[problems.length];
	/**
	 * problemCount starts as the number built and shrinks as removeSolved drops mastered problems;
	 * currentIndex is the problems index now shown.
	 */
	private int				problemCount, currentIndex, positionInOrder;
	private boolean			running = false;
	private String			currentLabel;
	private Random			random = new Random();
	/**
	 * Counts every non-empty answer, right or wrong, for the rate in showResult.
	 */
	private int				answeredCount;
	private long			startTime, pauseTime;

// Constructor

	public Aritm () {
		super ();

// Main menu:
		String[]	menuItems = new String[] 
		{ 
			"START", "SETUP", "HELP", "ABOUT" 
		};	
		String		imageName = "/Aritm.png";
		// loadImage gives null when the image cannot be read, which leaves that menu entry without
		// an icon.
		Image[]		imageArray = new Image[] 
		{ 
			loadImage(imageName), loadImage(imageName),
			loadImage(imageName), loadImage(imageName) 
		};
		
		menu = new List ("Aritm", Choice.IMPLICIT, menuItems, imageArray);
		selectCommand = new Command ("SELECT", Command.OK, 0);
		exitCommand = new Command ("EXIT", Command.EXIT, 0);

		menu.addCommand(selectCommand);
		menu.addCommand(exitCommand);
		menu.setCommandListener(this);

// Problems form:
		problemForm = new Form ( /* label */ "Aritm/Problem" );
		menuCommand = new Command ("MENU", Command.BACK, 2);
		enterCommand = new Command ("ENTER", Command.OK, 0);
		stopCommand = new Command ("STOP", Command.SCREEN, 1);
		startCommand = new Command ("START", Command.SCREEN, 1);

		problemForm.addCommand(menuCommand);
		problemForm.setCommandListener(this);

		// Numeric input of at most three characters; the largest answer the generators produce is
		// 99.
		answerField = new TextField ("", "", 3, TextField.NUMERIC);
		problemForm.append(answerField);
		statusItem = new StringItem(null, "");
		problemForm.append(statusItem);

// Setup form:
		setupForm = new Form ( /* label */ "Aritm/Setup" );
		cancelCommand = new Command ("CANCEL", Command.CANCEL, 0);
		okCommand = new Command ("OK", Command.OK, 0);
		setupForm.addCommand(cancelCommand);
		setupForm.addCommand(okCommand);
		setupForm.setCommandListener(this);
 
		addChoice = new ChoiceGroup (null, Choice.MULTIPLE);
		addChoice.append(addLabel, null);
		// Addition with range 1 is selected by default, so a START with untouched setup builds 100
		// problems.
		addChoice.setSelectedIndex(/* elem */ 0, /* selected */ true);
		setupForm.append(addChoice);

		addRangeChoice = new ChoiceGroup (null, Choice.MULTIPLE);
		String		space = "    ";
		addRangeChoice.append(
				space + "1", /* image */ null);
		addRangeChoice.append(
				space + "2", /* image */ null);
		addRangeChoice.setSelectedIndex(0, true);
		setupForm.append(addRangeChoice);

		subChoice = new ChoiceGroup (null, Choice.MULTIPLE);
		subChoice.append(subLabel, null);
		setupForm.append(subChoice);

		subRangeChoice = new ChoiceGroup (null, Choice.MULTIPLE);
		subRangeChoice.append(
				space + "1", /* image */ null);
		subRangeChoice.append(
				space + "2", /* image */ null);
		subRangeChoice.append(
				space + fromLabel, /* image */ null);
		// Range 1 is preselected but only counts once Subtraction itself is checked.
		subRangeChoice.setSelectedIndex(0, true);
		setupForm.append(subRangeChoice);

		mulChoice = new ChoiceGroup (null, Choice.MULTIPLE);
		mulChoice.append(mulLabel, null);
		setupForm.append(mulChoice);
		divChoice = new ChoiceGroup (null, Choice.MULTIPLE);
		divChoice.append(divLabel, null);
		setupForm.append(divChoice);

		setupStatus = new StringItem(null, "");
		setupForm.append(setupStatus);

		setupForm.setItemStateListener(this);

		// Fills setupStatus with the count for the default selection before the form is first
		// shown.
		itemStateChanged(addChoice);

		return;
	}

// MIDlet methods

	public void startApp () {
		if (running) {
			// Adds the paused span to startTime so the rate in showResult counts only active time.
			startTime += System.currentTimeMillis() - pauseTime;
			Display.getDisplay(this).setCurrent (problemForm);
			return;
		}
		Display.getDisplay(this).setCurrent (menu);
		return;
	}

	public void pauseApp () {
		// Records when the pause began, for startApp to subtract on resume.
		if (running)
			pauseTime = System.currentTimeMillis();
		else
			showRunningCommands();
		return;
	}

	public void destroyApp (boolean unconditional)
	{
		return;
	}

// Commands

	public void commandAction (Command command, Displayable displayable) {
		if ( command == selectCommand 
			|| command == List.SELECT_COMMAND )  {
			int			selectedIndex = menu.getSelectedIndex();
			switch (selectedIndex) {
				case 0:		// START
					Display.getDisplay(this).setCurrent (problemForm);
					startSession ();
					break;
				case 1:		// SETUP
					// Snapshot of the setup state for CANCEL to restore; OK keeps whatever was
					// changed.
					addSelected = addChoice.isSelected(0);
					subSelected = subChoice.isSelected(0);
					mulSelected = mulChoice.isSelected(0);
					divSelected = divChoice.isSelected(0);
					addRangeChoice.getSelectedFlags(addRangeFlags);
					subRangeChoice.getSelectedFlags(subRangeFlags);
					Display.getDisplay(this).setCurrent (setupForm);
					break;
				case 2: {	// HELP
					Alert alert = new Alert ("Aritm/Help", 
						"Aritm trains you in simple mental calculation. This program teaches its users the addition, subtraction, multiplication, and division tables. It employs a very effective method, which makes the process short with these useful tables. If you know these tables it is much easier to follow the mathematics education. Further more, you can use them in everyday situations, especially if you also know rough estimate calculation. These tables, neither more nor less, is everything you need to know by heart, because there are manual methods for calculating with more complicated numbers. It is always good to do an Aritm workout before you are going to a math test. You can mix the problems anyway you like, e.g. you can choose addition and multiplication at the same time.\n\nA d d i t i o n\n(1) The sum of two single digit terms.\n(2) The sum of one double digit and one single digit term.\n\nS u b t r a c t i o n\n(1) The difference of two small terms.\n(2) The difference of one larger term and one smaller.\n(From) The problem is written M from N, instead of N-M.\n\nM u l t i p l i c a t i o n\nThe product of two single digit factors.\n\nD i v i s i o n\nThe quotient between two numbers. The dividend (numerator) is usually larger than the divisor (denominator).\n\nS t a r t / S t o p\nWhen you have checked which problems you want, you select START, and write the answer using digits and select ENTER. If your answer is incorrect, you will get that problem again, later. If you want to end prematurely, select STOP. You should make about 10 problems per minute or more.  You may pause and the clock is stopped during the pause.\n\nAritm is also available as a Java applet with more features at <http://www.aritm.example/aritm/aritm.shtml>. Welcome!",
						/* image */ null, 				// no icon
						AlertType.INFO);
					alert.setTimeout(Alert.FOREVER);
					Display.getDisplay(this).setCurrent (alert, menu);
					break; 	}
				case 3: {	// ABOUT
					Runtime runtime = Runtime.getRuntime();
					Alert alert = new Alert (
						"About Aritm v." + getAppProperty("MIDlet-Version"),
						"This program \"Aritm\" is Copyright \u00a9 1997-2007 by A. N. Author, Sampletown <author@aritm.example>. All rights reserved.\nDISCLAIMER: THIS PROGRAM IS USED AT YOUR OWN RISK.\nFree mem: " 
							+ runtime.freeMemory() 
							+ " B\n"
							+ "Total mem: "
							+ runtime.totalMemory() 
							+ " B\n"
							+ "Profiles: "
							+ System.getProperty("microedition.profiles")
							+ '\n'
							+ "Config: "
							+ System.getProperty("microedition.configuration")
							+ '\n'
							+ "Encoding: "
							+ System.getProperty("microedition.encoding") 
							+ '\n'
							+ "Locale: "
							+ System.getProperty("microedition.locale")
							+ '\n',
						null,
						AlertType.INFO);
					alert.setTimeout(Alert.FOREVER);
					Display.getDisplay(this).setCurrent (alert, menu);
					break;	}
				default: {	// any other menu item
					Alert alert = new Alert ("Your selection", 
						"You chose " + menu.getString(selectedIndex) + ".", 
						/* image */ null, 
						AlertType.INFO);
					Display.getDisplay(this).setCurrent (alert, menu);
					break;	}
			}
		} 
		else if (command == okCommand) {
			// Setup changes are already live in the choice groups; buildProblems reads them at the
			// next START.
			Display.getDisplay(this).setCurrent(menu);
		} 
		else if (command == cancelCommand) {	// reset the choice groups
			addChoice.setSelectedIndex(/* pos */ 0, addSelected);
			subChoice.setSelectedIndex(/* pos */ 0, subSelected);
			mulChoice.setSelectedIndex(/* pos */ 0, mulSelected);
			divChoice.setSelectedIndex(/* pos */ 0, divSelected);
			addRangeChoice.setSelectedFlags(addRangeFlags);
			subRangeChoice.setSelectedFlags(subRangeFlags);
			// Recomputes the setup count to match the restored selections.
			itemStateChanged(addChoice);
			Display.getDisplay(this).setCurrent(menu);
		} 
		else if (command == menuCommand) {
			showRunningCommands();
			Display.getDisplay(this).setCurrent (menu);
		}
		else if (command == exitCommand)
		{
			notifyDestroyed();
		}
		else if (command == enterCommand && running) 	{
			if (checkAnswer ())
				showNextProblem ();
			else	{
				stopSession ();
			}
		}
		else if (command == stopCommand)
			stopSession ();
		else if (command == startCommand)
			startSession ();

		return;
	}

	/**
	 * Builds a fresh problem set from the current setup and resets the answer count; with an empty
	 * set it leaves the session stopped, without ENTER or STOP, and the status reads 0 problems.
	 */
	final void startSession () {

		buildProblems ();

		answeredCount = 0;
		statusItem.setText(problemCount + problemsSuffix);
		if (problemCount == 0) {	// no problem kind is selected in setup
			running = false;
			problemForm.removeCommand(enterCommand);
			problemForm.removeCommand(stopCommand);
			return;
		}
		showNextProblem ();
		startTime = System.currentTimeMillis();
		running = true;

		showRunningCommands ();

		return;
	}

	/**
	 * Puts STOP and ENTER on the problem form in place of START.
	 */
	final void showRunningCommands () {

		problemForm.removeCommand(startCommand);
		problemForm.addCommand(stopCommand);
		problemForm.addCommand(enterCommand);

		return;
	}

	/**
	 * Reports the rate before running is cleared, then swaps ENTER and STOP for START.
	 */
	final void stopSession () {

		showResult ();
		
		running = false;

		problemForm.removeCommand(enterCommand);
		problemForm.removeCommand(stopCommand);
		problemForm.addCommand(startCommand);

		return;
	}

// Problem setup form

	public void itemStateChanged (Item item) {
		// Shows how many problems a START would build with the setup as it now stands.
		setupStatus.setText(String.valueOf(countSelectedProblems()) + problemsSuffix);
		return;
	}

// Session result

	final void showResult () {

		long		nowTime = System.currentTimeMillis();
		// problemCount reaches 0 only after removeSolved has dropped every problem, so it tells a
		// completed session from a stopped one; for example 20 answers in 120000 ms give 20 *
		// 60000 / 120000 = 10 problems per minute.
		if (problemCount == 0)
			statusItem.setText(resultGoodPrefix 
				+ (answeredCount * 60 * 1000 / (nowTime - startTime)) 
				+ rateSuffix 
			);
		else
			statusItem.setText(resultUnfinishedPrefix 
				+ (answeredCount * 60 * 1000 / (nowTime - startTime)) 
				+ rateSuffix 
			);

		return;
	}

// Utility method

	private static  Image loadImage (String name) {
		Image		image = null;
		try {
			image = Image.createImage(name);
		} catch (IOException x) {}	// not a problem
		return image;
	}

// Methods for working with problems

	final int countSelectedProblems () {

		int		problemCount = 0;

		if (addChoice.isSelected(/* pos */ 0)) {
			if (addRangeChoice.isSelected(0)) {
				problemCount += 10 * 10;
			}
			if (addRangeChoice.isSelected(1)) {
				problemCount += 10 * 10;
			}
		}
		if (subChoice.isSelected(/* pos */ 0)) {
			if (subRangeChoice.isSelected(0)) {
				problemCount += 10 * 10;
			}
			if (subRangeChoice.isSelected(1)) {
				problemCount += 10 * 10;
			}
		}
		if (mulChoice.isSelected(/* pos */ 0)) {
			problemCount += 10 * 10;
		}
		if (divChoice.isSelected(/* pos */ 0)) {
			problemCount += 9 * 10;						// divisor 0 is excluded
		}

		return problemCount;
	}

	/**
	 * Refills problems from index 0, then sets order to 0..problemCount-1 and shuffles it;
	 * subtraction variants are 0 small, 1 small with From, 2 large, 3 large with From.
	 */
	final void buildProblems () {

		positionInOrder = 0;
		problemCount = 0;

		if (addChoice.isSelected(/* pos */ 0)) {
			if (addRangeChoice.isSelected(0)) {
				addAdditions (0);
			}
			if (addRangeChoice.isSelected(1)) {
				addAdditions (1);
			}
		}
		if (subChoice.isSelected(/* pos */ 0)) {
			if (subRangeChoice.isSelected(0)) {
				// The From option selects the odd variants, which write the problem as "M from N".
				if (!subRangeChoice.isSelected(2))
					addSubtractions (0);
				else
					addSubtractions (1);
			}
			if (subRangeChoice.isSelected(1)) {
				if (!subRangeChoice.isSelected(2))
					addSubtractions (2);
				else
					addSubtractions (3);
			}
		}
		if (mulChoice.isSelected(/* pos */ 0)) {
			addMultiplications ();
		}
		if (divChoice.isSelected(/* pos */ 0)) {
			addDivisions ();
		}

		for (int i = 0; i < problemCount; i++)				// build new order vector
			order[i] = i;
		shuffleOrder ();									// permute order vector

		return;
	}

	/**
	 * Adds 100 problems, every pair of single digits; with range2 equal to 1 the left term gets a
	 * random tens part from 10 to 80, e.g. ai 7 with a random remainder of 2 gives 37.
	 */
	final void addAdditions (int range2) {

		for (int ai = 0; ai <= 9; ai++)
			for (int bi = 0; bi <= 9; bi++) {
				problems[problemCount] = new Problem ();
				// Masking with 0x7fffffff keeps the random value non-negative, so the remainder
				// lies in 0..7.
				problems[problemCount].left = ai
					+ (range2 == 1 ? 10 * (1 + (random.nextInt() & 0x7fffffff) % 8) : 0);
				problems[problemCount].operator = '+';
				problems[problemCount].right = bi;
				problems[problemCount].answer = problems[problemCount].left + bi;
				problemCount++;
			}

		return;
	}

	/**
	 * For each subtrahend bi the minuend runs from bi to bi + 9, so small answers are 0..9;
	 * variants 2 and 3 add 10 to 90 to the minuend, e.g. bi 3, ai 5 and a random 4 give 55 - 3 =
	 * 52.
	 */
	final void addSubtractions (int variant) {

		for (int bi = 0; bi <= 9; bi++)
			for (int ai = bi; ai <= 9 + bi; ai++) {
				problems[problemCount] = new Problem ();
				problems[problemCount].left = ai +
					(variant == 2 || variant == 3 ? 
					10 * (1 + (random.nextInt() & 0x7fffffff) % 9) : 0);
				// Marking with 'f' makes formatProblem write the problem as right from left.
				problems[problemCount].operator = (variant == 1 || variant == 3 ? 'f' : '-');
				problems[problemCount].right = bi;
				problems[problemCount].answer = problems[problemCount].left - bi;
				problemCount++;
			}

		return;
	}

	final void addMultiplications () {

		for (int ai = 0; ai <= 9; ai++)
			for (int bi = 0; bi <= 9; bi++) {
				problems[problemCount] = new Problem ();
				problems[problemCount].left = ai;
				problems[problemCount].operator = mulSign;
				problems[problemCount].right = bi;
				problems[problemCount].answer = ai * bi;
				problems[problemCount].score = 0;		// each problem should be asked at least once
				problemCount++;
			}

		return;
	}

	/**
	 * Adds 90 problems; the dividend is quotient times denominator plus a random remainder below
	 * the denominator, so its integer part is exactly quotient, e.g. 7, 4 and remainder 3 give 31
	 * ÷ 4 with answer 7.
	 */
	final void addDivisions () {

		for (int quotient = 0; quotient <= 9; quotient++)
			for (int denominator = 1; denominator <= 9; denominator++) {
				problems[problemCount] = new Problem ();
				int dividend = quotient * denominator + (random.nextInt() & 0x7fffffff) % denominator;
				problems[problemCount].left = dividend;
				problems[problemCount].operator = divSign;
				problems[problemCount].right = denominator;
				problems[problemCount].answer = quotient;
				problemCount++;
			}

		return;
	}

	final void showNextProblem () {

		// After an empty answer positionInOrder is unchanged, so the same problem comes back with
		// a cleared field.
		currentIndex = order[positionInOrder];
		currentLabel = formatProblem (currentIndex);
		answerField.setLabel(currentLabel);
		answerField.setString("");
		Display.getDisplay(this).setCurrentItem(answerField);

		return;
	}

	/**
	 * A correct answer adds 1 to the score and a wrong one subtracts 1, so a problem missed once
	 * needs two correct answers to reach 1 and be removed.
	 */
	final boolean checkAnswer () {	// return true if we should continue; false if done

		String	answer;
		int		i;

		answer = answerField.getString();
		// An empty entry, or a lone minus sign, is neither counted nor marked wrong.
		if (answer.length() == 0 || answer.equals("-")) {
			statusItem.setText(tryAgainMessage);
			return true;
		}

		answeredCount++;

		i = Integer.parseInt(answer);
		if (i == problems[currentIndex].answer) {				// correct answer
			problems[currentIndex].score++;
			i = 0;
			// Sums 1 - score over the live problems to show how many more correct answers are
			// needed: scores 1, 0 and -1 give 0 + 1 + 2 = 3.
			for (int j = 0; j < problemCount; j++)
				i += 1 - problems[order[j]].score;
			statusItem.setText(rightPrefix + i + leftSuffix);
			positionInOrder++;
		}
		else {							// wrong answer: ask all problems again
			problems[currentIndex].score--;
			// Drops the trailing '=' from the label, so 7×8= turns into Wrong. 7×8 is 56.
			statusItem.setText(wrongPrefix + 
				currentLabel.substring(0, currentLabel.length() - 1) + 
				isText + problems[currentIndex].answer + ".");
			// Compacting, reshuffling and restarting at position 0 means every still-unsolved
			// problem is asked again in the new pass.
			removeSolved ();
			shuffleOrder ();
			positionInOrder = 0;
		}
		// End of a pass: mastered problems are dropped and false is returned once none remain.
		if (positionInOrder >= problemCount) {
			positionInOrder = 0;
			return removeSolved ();
		}

		return true;
	}

	/**
	 * Compacts order in place, keeping in their current order the indices whose score is below 1,
	 * and sets problemCount to how many stay.
	 */
	final boolean removeSolved () {	// returns TRUE if there are problems left

		int		problemNumber;
		int		j = 0;

		for (int i = 0; i < problemCount; i++) {
			problemNumber = order[i];
			if (problems[problemNumber].score < 1)
				order[j++] = problemNumber;
		}
		problemCount = j;

		return (problemCount != 0);
	}

	/**
	 * Swaps each live position with a random position anywhere in 0..problemCount-1; with
	 * problemCount 0 the loop never runs, so the remainder by zero is not reached.
	 */
	final void shuffleOrder () {

		int		other;
		for (int i = 0; i < problemCount; i++) {
			other = (random.nextInt () & 0x7fffffff) % problemCount;
			int swap = order[i];
			order[i] = order[other];
			order[other] = swap;
		}

		return;
	}

	/**
	 * Division reads The integer part of 31÷4=, the From form puts right before left as 3 from
	 * 55=, and the rest read left op right=; every label ends in '=', which checkAnswer strips
	 * when showing the right answer.
	 */
	final String formatProblem (int index) {

		StringBuffer		b;

		switch (problems[index].operator) {
			case '/':
			case '\u00f7':
				b = new StringBuffer (integerPartPrefix
					+ problems[index].left + problems[index].operator 
					+ problems[index].right + "=");
				break;
			case 'f':									// n from m
				b = new StringBuffer (String.valueOf(problems[index].right) + fromText
					+ problems[index].left + emptyText + '=');
				break;
			default:
				b = new StringBuffer (String.valueOf(problems[index].left) 
					+ problems[index].operator + problems[index].right + '=');
				break;
		}

		return b.toString();
	}

}
