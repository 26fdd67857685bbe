/*
 * Tests a MineSweeper applet by driving its Swing components directly: each test gets a new game,
 * sends synthetic mouse releases to cell components, and checks the labels, buttons, score and
 * running flag that result. A daemon thread answers every modal JOptionPane dialog. It types
 * replies from the answers queue and records each message in shown. The two collections are
 * thread-safe because the test thread fills and reads them while the event thread polls and
 * appends. The helpers map board coordinates from grid to the component at the same index in
 * gridPanel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Plays the host's part as far as the tests need (new MineSweeper(), then init()). A JApplet
 * needs a display, so these run under Xvfb.
 */
public class MineSweeperTest {

	/**
	 * The applet under test, rebuilt before every test.
	 */
	MineSweeper game;
	/** Typed into the next input dialogs, in order; "cancel" presses Cancel. */
	final Queue<String> answers = new ConcurrentLinkedQueue<>();
	/** The messages of the dialogs shown, in order; each is answered at once. */
	final List<String> shown = new CopyOnWriteArrayList<>();
	/**
	 * Scans the open windows every 20 ms and answers any visible dialog on the event thread. An
	 * interrupt ends its loop through the caught InterruptedException.
	 */
	Thread answerer;

	@Before
	public void startGame() {
		// Started before init, so a dialog raised while the game is being built is still answered
		// rather than blocking the test.
		answerer = new Thread(() -> {
			try {
				while (true) {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing())
							SwingUtilities.invokeAndWait(() -> answer((JDialog) w));
					Thread.sleep(20);
				}
			} catch (Exception stopped) {
			}
		});
		// Daemon, so a thread that is never interrupted cannot keep the JVM alive.
		answerer.setDaemon(true);
		answerer.start();
		game = new MineSweeper();
		game.init();
	}

	@After
	public void closeGame() {
		game.destroy();
		// Stopped only after destroy, so a dialog raised while closing is still answered.
		answerer.interrupt();
	}

	/**
	 * Uses the first option pane in the dialog and records its message even when no answer is
	 * queued. With an empty queue no text is typed and button 0 is pressed, so plain message
	 * dialogs are just dismissed.
	 */
	void answer(JDialog dialog) {
		JOptionPane pane = find(dialog, JOptionPane.class).get(0);
		String answer = answers.poll();
		shown.add("" + pane.getMessage());
		if (answer != null && !answer.equals("cancel"))
			find(pane, JTextField.class).get(0).setText(answer);
		// Button index 1 is pressed only for "cancel"; every other answer presses button 0.
		find(pane, JButton.class).get("cancel".equals(answer) ? 1 : 0).doClick(0);
	}

	/**
	 * Depth-first and pre-order: a match is added before anything nested inside it, so get(0) is
	 * the outermost, earliest component of that type.
	 */
	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** The first cell of the board that matches, as { x, y }, or null. */
	int[] find(Predicate<MineSweeper.Grid.Cell> match) {
		for (int y = 0; y < game.grid.gridSize; y++)
			for (int x = 0; x < game.grid.gridSize; x++)
				if (match.test(game.grid.getCell(x, y)))
					return new int[] { x, y };
		return null;
	}

	/** What the board shows in the cell's place: its button, or its label once uncovered. */
	Component cell(int x, int y) {
		return game.gridPanel.getComponent(game.grid.getIndex(x, y));
	}

	/**
	 * Only a release is sent, with no press, and the game acts on it.
	 */
	void click(int[] xy, int button) {
		Component c = cell(xy[0], xy[1]);
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, button));
	}

	/**
	 * One tick may already have passed, so the first reading can be from or from - 1. After 1.1 s
	 * at least one more tick must have lowered it.
	 */
	void assertCountsDown(int from) throws InterruptedException {
		int first = Integer.parseInt(game.timerLabel.getText());
		assertTrue(first == from || first == from - 1);
		Thread.sleep(1100);
		assertTrue(Integer.parseInt(game.timerLabel.getText()) < first);
	}

	void assertFreshBoard() {
		assertEquals(game.grid.gridSize * game.grid.gridSize, game.gridPanel.getComponentCount());
		for (Component c : game.gridPanel.getComponents())
			assertEquals("", ((JButton) c).getText());
		assertEquals("0", game.scoreLabel.getText());
		assertEquals(":-O", game.restartButton.getText());
		assertTrue(game.running);
	}

	@Test
	public void startShowsACoveredBoardAndCountsDown() throws Exception {
		// The default board is 10 by 10, so it has 100 cells.
		assertEquals(100, game.gridPanel.getComponentCount());
		assertFreshBoard();
		// Records, for each change of the timer text, whether it happened on the event thread; a
		// single false fails the test.
		List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
		game.timerLabel.addPropertyChangeListener("text",
				e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		assertCountsDown(20);
		assertFalse(onEventThread.contains(false));
	}

	@Test
	public void leftClickUncoversANumberAndABlankOpensItsNeighbours() {
		int[] blank;
		// Boards are random and may have no blank cell, so the game is restarted until one
		// appears.
		while ((blank = find(c -> c.isBlank())) == null)
			game.restartGame();
		int[] numbered = find(c -> !c.isMine && c.mineCount > 0);
		int count = game.grid.getCell(numbered[0], numbered[1]).mineCount;
		click(numbered, MouseEvent.BUTTON1);
		assertEquals("" + count, ((JLabel) cell(numbered[0], numbered[1])).getText());
		// A numbered cell scores its count plus one; for example, a 2 raises the score from 0 to
		// 3.
		assertEquals("" + (count + 1), game.scoreLabel.getText());

		click(blank, MouseEvent.BUTTON1);
		for (int[] d : MineSweeper.Grid.neighborDeltas) {
			MineSweeper.Grid.Cell c = game.grid.getCell(blank[0] + d[0], blank[1] + d[1]);
			assertTrue(c == null || c.isUncovered);
		}
		// Every uncovered cell must be blank, the numbered cell clicked by hand, or next to an
		// uncovered blank. Any other cell would mean the opening spread past a number.
		for (int y = 0; y < game.grid.gridSize; y++)
			for (int x = 0; x < game.grid.gridSize; x++) {
				MineSweeper.Grid.Cell c = game.grid.getCell(x, y);
				if (!c.isUncovered)
					continue;
				assertEquals("" + c.mineCount, ((JLabel) cell(x, y)).getText());
				boolean openedByABlank = c.isBlank() || (x == numbered[0] && y == numbered[1]);
				for (int[] d : MineSweeper.Grid.neighborDeltas) {
					MineSweeper.Grid.Cell n = game.grid.getCell(x + d[0], y + d[1]);
					openedByABlank |= n != null && n.isUncovered && n.isBlank();
				}
				assertTrue("the opening went past a number at " + x + "," + y, openedByABlank);
			}
	}

	@Test
	public void rightClicksCycleTheFlagAndAFlaggedCellStaysCovered() {
		int[] safe = find(c -> !c.isMine);
		JButton button = (JButton) cell(safe[0], safe[1]);
		// Each right click moves the flag through X, ?, a space and back to X.
		for (String text : new String[] { "X", "?", " ", "X" }) {
			click(safe, MouseEvent.BUTTON3);
			assertEquals(text, button.getText());
		}
		click(safe, MouseEvent.BUTTON1);
		assertEquals(button, cell(safe[0], safe[1]));
		assertEquals("0", game.scoreLabel.getText());
	}

	@Test
	public void middleClickUncoversTheNeighboursOnlyWhenEnoughAreFlagged() {
		int[] one;
		// Looks for a safe cell with exactly one neighbouring mine, restarting until one exists.
		while ((one = find(c -> !c.isMine && c.mineCount == 1)) == null)
			game.restartGame();
		click(one, MouseEvent.BUTTON1);
		// With no neighbour flagged, a middle click must open nothing.
		click(one, MouseEvent.BUTTON2);
		int[] mine = null;
		for (int[] d : MineSweeper.Grid.neighborDeltas) {
			MineSweeper.Grid.Cell c = game.grid.getCell(one[0] + d[0], one[1] + d[1]);
			if (c != null)
				assertFalse(c.isUncovered);
			if (c != null && c.isMine)
				mine = new int[] { one[0] + d[0], one[1] + d[1] };
		}
		// Flagging the one mine makes the flags equal the count, so the next chord opens every
		// safe neighbour.
		click(mine, MouseEvent.BUTTON3);
		click(one, MouseEvent.BUTTON2);
		for (int[] d : MineSweeper.Grid.neighborDeltas) {
			MineSweeper.Grid.Cell c = game.grid.getCell(one[0] + d[0], one[1] + d[1]);
			if (c != null)
				assertEquals(!c.isMine, c.isUncovered);
		}
		assertTrue(game.running);

		// A wrong flag: the chord reaches the mine at 1,1 before 0,1, and stops there.
		game.initialGridSize = 2;
		game.initialMineCount = 1;
		do
			game.restartGame();
		while (!game.grid.getCell(1, 1).isMine);
		click(new int[] { 0, 0 }, MouseEvent.BUTTON1);
		click(new int[] { 1, 0 }, MouseEvent.BUTTON3);
		click(new int[] { 0, 0 }, MouseEvent.BUTTON2);
		assertFalse(game.running);
		assertFalse(game.grid.getCell(0, 1).isUncovered);
		// Only 0,0 was scored, so the score is its count 1 plus 1, which is 2.
		assertEquals("2", game.scoreLabel.getText());
	}

	@Test
	public void openingTheLastSafeCellWinsWithTheTimeBonus() throws Exception {
		// Three mines on four cells leave one safe cell, with count 3, so opening it wins at once.
		game.initialGridSize = 2;
		game.initialMineCount = 3;
		game.restartGame();
		// Past the first tick, so that the countdown read below is the one the bonus used.
		Thread.sleep(500);
		click(find(c -> !c.isMine), MouseEvent.BUTTON1);
		assertFalse(game.running);
		assertTrue(game.countdown > 0);
		// For example, with 19 seconds left the score is 3 + 1 + 6 × 19 = 118.
		assertEquals("" + (3 + 1 + 6 * game.countdown), game.scoreLabel.getText());
		assertEquals("\\o/", game.restartButton.getText());
		assertEquals(1, shown.size());
		assertTrue(shown.get(0).startsWith("You have won!"));
	}

	@Test
	public void aMineOrTheEndOfTheCountdownLosesWithOneDialog() throws Exception {
		int[] mine = find(c -> c.isMine);
		click(mine, MouseEvent.BUTTON1);
		assertEquals("X", ((JLabel) cell(mine[0], mine[1])).getText());
		assertEquals("/o\\", game.restartButton.getText());
		assertFalse(game.running);
		assertEquals(1, shown.size());
		assertTrue(shown.get(0).startsWith("You have lost"));

		// Once lost, clicks are ignored: the cell stays a button and the score stays 0.
		int[] safe = find(c -> !c.isMine);
		click(safe, MouseEvent.BUTTON1);
		assertTrue(cell(safe[0], safe[1]) instanceof JButton);
		assertEquals("0", game.scoreLabel.getText());

		game.restartGame();
		click(find(c -> c.isMine), MouseEvent.BUTTON1);
		assertFalse(game.running);

		game.initialCountdown = 1;
		game.restartGame();
		// Waits up to 5 s, in 100 ms steps, for a one-second countdown to end the game.
		for (int i = 0; i < 50 && game.running; i++)
			Thread.sleep(100);
		assertFalse(game.running);
		assertEquals("/o\\", game.restartButton.getText());
		assertEquals(1, shown.size());
	}

	@Test
	public void theFaceAndTheRestartItemStartAFreshGame() throws Exception {
		JMenuBar menu = game.getRootPane().getJMenuBar();
		// Menu component 0 is the restart item; both it and the face must reset a lost game.
		for (AbstractButton restart : new AbstractButton[] { game.restartButton,
				(AbstractButton) menu.getComponent(0) }) {
			click(find(c -> c.isMine), MouseEvent.BUTTON1);
			restart.doClick(0);
			assertFreshBoard();
			assertCountsDown(20);
		}
	}

	/** A Mine Count above the cell count, uncapped, would never end the grid's placement loop. */
	@Test(timeout = 20000)
	public void settingsTakeANumberAskAgainOnBadInputAndKeepTheOldOnCancel() throws Exception {
		// The settings menu's items 0, 1 and 2 ask for grid size, mine count and max time.
		JMenu settings = (JMenu) game.getRootPane().getJMenuBar().getComponent(1);
		// "ten", "0" and "50" are each rejected and asked again, and "3" is accepted, giving four
		// Grid Size prompts.
		answers.addAll(List.of("ten", "0", "50", "3"));
		settings.getItem(0).doClick(0);
		answers.addAll(List.of("0", "2"));
		settings.getItem(1).doClick(0);
		answers.addAll(List.of("0", "7"));
		settings.getItem(2).doClick(0);
		assertEquals(List.of("Grid Size:", "Grid Size:", "Grid Size:", "Grid Size:", "Mine Count:",
				"Mine Count:", "Max Time:", "Max Time:"), shown);
		game.restartGame();
		// A grid size of 3 gives 9 cells.
		assertEquals(9, game.gridPanel.getComponentCount());
		assertEquals(2, countMines());
		assertCountsDown(7);

		// Cancel keeps the size at 3. The 20 mines asked for next are capped at the 9 cells, as
		// the timeout above guards.
		answers.add("cancel");
		settings.getItem(0).doClick(0);
		answers.add("20");
		settings.getItem(1).doClick(0);
		game.restartGame();
		assertEquals(3, game.grid.gridSize);
		assertEquals(9, countMines());
	}

	@Test
	public void closingStopsTheCountdown() throws Exception {
		// Half a second away from the ticks, which cancelling does not stop once begun.
		Thread.sleep(500);
		game.destroy();
		String left = game.timerLabel.getText();
		Thread.sleep(1100);
		assertEquals(left, game.timerLabel.getText());
	}

	int countMines() {
		int mines = 0;
		for (int y = 0; y < game.grid.gridSize; y++)
			for (int x = 0; x < game.grid.gridSize; x++)
				if (game.grid.getCell(x, y).isMine)
					mines++;
		return mines;
	}

	@Test
	public void theGridPlacesItsMineCountAndEachNumberCountsItsNeighbours() {
		// 60 mines on 100 cells exercise placement at high density.
		game.initialMineCount = 60;
		game.restartGame();
		assertEquals(60, countMines());
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++) {
				int mines = 0;
				// The neighbour ranges are clamped to 0..9, so edge cells count only the
				// neighbours that exist; for example, cell 0,0 checks just three.
				for (int j = Math.max(0, y - 1); j <= Math.min(9, y + 1); j++)
					for (int i = Math.max(0, x - 1); i <= Math.min(9, x + 1); i++)
						if ((i != x || j != y) && game.grid.getCell(i, j).isMine)
							mines++;
				assertEquals(mines, game.grid.getCell(x, y).mineCount);
			}
	}
}
