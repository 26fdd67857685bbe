/*
 * Runs a Minesweeper game as a Swing applet. init builds the score, restart and timer bar, the
 * menu and the cell panel, then resetGame creates a randomly mined Grid and one button per cell.
 * Button clicks go through CellButtonMouseListener to uncoverCell or to marker cycling, and
 * uncovered cells become labels whose listener chords through cleverUncover. A java.util.Timer
 * drives the countdown on the Swing event thread. Win, loss and restart all pass through stopGame,
 * which clears running so later clicks and ticks are ignored.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public final class MineSweeper extends JApplet {

	/**
	 * Indexed [x][y] and holding the button built for each cell; uncoverCell uses it to find the
	 * component to swap out, and the entry keeps pointing at the removed button afterwards.
	 */
	JButton[][] buttonArray;
	JButton restartButton;
	JLabel scoreLabel;
	JLabel timerLabel;
	Timer timer;
	int countdown;
	int totalTime;
	int score;
	/**
	 * Non-mine cells still covered; it starts at gridSize squared minus the mine count, and the
	 * game is won when uncoverCell brings it to 0.
	 */
	int numCellsLeft;
	Grid grid;

	static class Grid {

		/**
		 * Indexed [x][y]; the flat index used by getIndex and getXY is gridSize*y + x.
		 */
		Cell[][] grid;
		int gridSize;
		int mineCount;

		static class Cell {

			public static final int MARKER_NONE = 0;
			public static final int MARKER_MINE = 1;
			public static final int MARKER_UNKNOWN = 2;

			public int mineCount;
			public boolean isMine;
			public boolean isUncovered;
			public int markerState;

			public boolean isBlank() {
				return (!isMine && mineCount == 0);
			}

		}

		/**
		 * The eight offsets around a cell; offsets that leave the board are filtered out because
		 * getCell returns null for them.
		 */
		public static final int[][] neighborDeltas = { { 1, 1 }, { 1, 0 },
				{ 1, -1 }, { 0, -1 }, { -1, -1 }, { -1, 0 }, { -1, 1 },
				{ 0, 1 } };

		boolean isValidCoord(int x, int y) {
			if (x < 0 || y < 0 || x >= gridSize || y >= gridSize)
				return false;
			return true;
		}

		/**
		 * Counts mines among the eight neighbours only, so a mine cell's own isMine never adds to
		 * its count.
		 */
		int getMineCount(int x, int y) {
			int count = 0;
			for (int[] dir : neighborDeltas) {
				Cell cell = getCell(x + dir[0], y + dir[1]);
				if (cell != null && cell.isMine)
					count++;
			}
			return count;
		}

		Cell getCell(int x, int y) {
			if (isValidCoord(x, y))
				return grid[x][y];

			return null;
		}

		/**
		 * Inverse of getIndex: with gridSize 10, index 37 gives x=7 and y=3, and getIndex(7, 3) =
		 * 10*3 + 7 = 37.
		 */
		int[] getXY(int index) {
			return new int[] { index % gridSize, index / gridSize };
		}

		int getIndex(int x, int y) {
			return gridSize * y + x;
		}

		/**
		 * No bounds check here: an index outside 0 to gridSize squared minus 1 ends in
		 * ArrayIndexOutOfBoundsException.
		 */
		Cell getCell(int index) {
			int[] xy = getXY(index);
			return grid[xy[0]][xy[1]];
		}

		int getTotalMineCount() {
			return mineCount;
		}

		Grid(int gridSize, int mineCount) {
			this.gridSize = gridSize;
			// Clamping keeps the retry loop below from running forever; asking for more mines than
			// cells turns every cell into a mine.
			if (mineCount > gridSize * gridSize) {
				mineCount = gridSize * gridSize;
			}
			this.mineCount = mineCount;
			grid = new Cell[gridSize][gridSize];

			for (int i = 0; i < gridSize; i++)
				for (int j = 0; j < gridSize; j++)
					grid[i][j] = new Cell();

			Random rand = new Random();
			int totalMines = 0;
			// Because a repeated position undoes k, the loop ends only once exactly mineCount
			// distinct cells hold mines.
			for (int k = 0; k < mineCount; k++) {
				int x = rand.nextInt(gridSize);
				int y = rand.nextInt(gridSize);

				// Don't overwrite previous mines
				if (!grid[x][y].isMine) {
					grid[x][y].isMine = true;
					totalMines++;
				} else {
					// Didn't place a mine so don't count this
					// iteration
					k--;
				}
			}

			// Neighbour counts are filled in only after every mine is placed, since getMineCount
			// reads the neighbours' isMine.
			for (int i = 0; i < gridSize; i++)
				for (int j = 0; j < gridSize; j++) {
					grid[i][j].mineCount = getMineCount(i, j);
				}
		}

	}

	/**
	 * The three initial values are what the Settings menu changes; they are read only by resetGame
	 * and init, so edits show up at the next restart.
	 */
	int initialCountdown = 20;
	int initialGridSize = 10;
	int initialMineCount = 10;
	/**
	 * True from resetGame until stopGame; both mouse listeners and the timer tick check it before
	 * acting.
	 */
	boolean running = false;
	/**
	 * Once set, later losses stop the game without a dialog; nothing in this class sets it back.
	 */
	boolean restartMessageShown = false;

	void updateScore(int points) {
		score += points;
		scoreLabel.setText("" + score);
	}

	void uncoverCell(int x, int y) {

		Grid.Cell cell = grid.getCell(x, y);
		// Already uncovered
		if (cell.isUncovered)
			return;
		// Flagged as a mine by the player
		if (cell.markerState == Grid.Cell.MARKER_MINE) {
			return;
		}

		// The label is inserted at the same component index the button had, which matches getIndex
		// because resetButtons adds buttons in index order, so GridLayout keeps it in place.
		gridPanel.remove(buttonArray[x][y]);
		JLabel label = new JLabel(cell.isMine ? "X" : ("" + cell.mineCount));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.addMouseListener(new CellUncoveredMouseListener(x, y));

		// Insert the label in the space vacated
		int index = grid.getIndex(x, y);
		gridPanel.add(label, index);
		validate();

		if (cell.isMine) {
			loseGame();
		} else {
			// Each safe cell scores its mine count plus one: a cell next to 2 mines gives 3 points
			// and a blank cell gives 1.
			updateScore(cell.mineCount + 1);

			if (--numCellsLeft == 0) {
				// The win bonus is 6 points per second left, e.g. 12 seconds remaining adds 72.
				updateScore(6 * countdown);
				winGame();
			}
		}
		// Marking the cell before the flood fill stops neighbours' recursive calls from coming
		// back into this cell.
		cell.isUncovered = true;

		// Blank cells spread outward through recursion, so a large blank region uncovers in one
		// click.
		if (cell.isBlank()) {
			for (int[] dir : Grid.neighborDeltas) {
				Grid.Cell c = grid.getCell(x + dir[0], y + dir[1]);
				if (c != null && !c.isUncovered) {
					uncoverCell(x + dir[0], y + dir[1]);
				}
			}
		}
	}

	void cleverUncover(int x, int y) {
		Grid.Cell cell = grid.getCell(x, y);

		if (!cell.isUncovered)
			return;

		int surroundingMarkersByPlayer = 0;
		for (int[] dir : Grid.neighborDeltas) {
			Grid.Cell c = grid.getCell(x + dir[0], y + dir[1]);
			if (c != null)
				if (c.markerState == Grid.Cell.MARKER_MINE) {
					surroundingMarkersByPlayer++;
				}
		}

		// Chording only proceeds when the player's flags around this cell match its mine count;
		// flagged neighbours are then skipped by uncoverCell, and a wrong flag uncovers a mine,
		// which ends the game and the chord.
		if (surroundingMarkersByPlayer != cell.mineCount)
			return;

		// Neighbours that are already uncovered or flagged return at once inside uncoverCell, so
		// only covered, unflagged cells change here.
		for (int[] dir : Grid.neighborDeltas) {
			Grid.Cell c = grid.getCell(x + dir[0], y + dir[1]);
			if (c != null && running)
				uncoverCell(x + dir[0], y + dir[1]);

		}

	}

	/**
	 * Attached to the labels that replace uncovered buttons; only the middle button acts here,
	 * starting a chord.
	 */
	class CellUncoveredMouseListener extends MouseAdapter {

		int x, y;

		CellUncoveredMouseListener(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (!running)
				return;

			switch (e.getButton()) {
			case MouseEvent.BUTTON1:
				break;

			case MouseEvent.BUTTON2:
				cleverUncover(x, y);
				break;

			case MouseEvent.BUTTON3:

				break;
			}
		}
	}
	
	JPanel gridPanel;
	/**
	 * Attached only to cell buttons by resetButtons, which is why the component cast below holds.
	 */
	class CellButtonMouseListener extends MouseAdapter {

		int x, y;

		CellButtonMouseListener(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (!running)
				return;

			Grid.Cell cell = grid.getCell(x, y);
			JButton button = (JButton) e.getComponent();

			switch (e.getButton()) {
			case MouseEvent.BUTTON1:
				uncoverCell(x, y);
				break;

			case MouseEvent.BUTTON2:
				break;

			case MouseEvent.BUTTON3:
				// The marker cycles none, flagged mine, unknown, then back to none. Only
				// MARKER_MINE blocks uncoverCell and counts toward chording; "?" does neither.
				cell.markerState = (cell.markerState + 1) % 3;

				switch (cell.markerState) {
				
				case Grid.Cell.MARKER_NONE:
					button.setText(" ");					
					break;

				case Grid.Cell.MARKER_MINE:
					button.setText("X");
					break;

				case Grid.Cell.MARKER_UNKNOWN:
					button.setText("?");
					break;
					
				default:
					assert false : "Unexpected state value!";
					break;
				}
				break;
			}
		}
	};
	JPanel topBar;

	// ///////////////
	// LOGIC STUFF //
	// /////////////

	public void resetButtons() {

		// Clearing the panel discards the previous game's labels, and the layout is rebuilt
		// because the grid size may have changed in Settings.
		gridPanel.removeAll();
		gridPanel.setLayout(new GridLayout(grid.gridSize, grid.gridSize));

		buttonArray = new JButton[grid.gridSize][grid.gridSize];

		int gridSizeSquared = grid.gridSize * grid.gridSize;

		for (int i = 0; i < gridSizeSquared; i++) {

			int[] xy = grid.getXY(i);

			JButton button = new JButton();
			buttonArray[xy[0]][xy[1]] = button;

			button.addMouseListener(new CellButtonMouseListener(xy[0], xy[1]));

			gridPanel.add(button);
		}

		// Components changed after the panel was shown, so it must be laid out and painted again.
		gridPanel.revalidate();
		gridPanel.repaint();
	}

	void resetGame() {
		// The grid must exist first, since numCellsLeft and resetButtons both read it; the timer
		// starts last, once the labels are in place.
		grid = new Grid(initialGridSize, initialMineCount);

		score = 0;

		totalTime = countdown = initialCountdown;
		running = true;
		// With the defaults, a 10 by 10 grid and 10 mines, this gives 100 - 10 = 90.
		numCellsLeft = (grid.gridSize * grid.gridSize)
				- grid.getTotalMineCount();

		resetButtons();
		updateScore(0);
		restartButton.setText(":-O");
		startTimer();
	}

	void stopGame(String message) {

		running = false;
		stopTimer();

		// A null message stops the game silently, which is how restartGame and repeat losses use
		// it.
		if (message != null)
			JOptionPane.showMessageDialog(MineSweeper.this, message
					+ "\nClick on the middle button to restart",
					"MessageBox Title", JOptionPane.INFORMATION_MESSAGE, null);
	}

	void loseGame() {
		restartButton.setText("/o\\");

		if (restartMessageShown) {
			stopGame(null);
		} else {
			restartMessageShown = true;
			stopGame("You have lost :(");
		}
	}

	void winGame() {
		restartButton.setText("\\o/");
		stopGame("You have won!");
	}

	void startTimer() {
		// Each task compares the timer field with the Timer it was created under, so a restart
		// that assigns a new Timer makes ticks from the old one return early.
		final Timer current = timer = new Timer();
		class Task extends TimerTask {

			public void run() {
				// Runs on the java.util.Timer thread, so each tick is handed to the Swing event
				// thread, where the clicks run; a tick that arrives after its game stopped or was
				// restarted is dropped. At zero it calls loseGame, which cancels this timer.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (timer != current || !running)
							return;
						if (countdown > 0) {
							timerLabel.setText("" + (--countdown));
						} else {
							loseGame();
						}
					}
				});
			}
		}

		// The first tick comes at once: with countdown 20 the label shows 20, then ticks at 0 to
		// 19 seconds count down to 0, and the tick at about 20 seconds calls loseGame.
		timer.schedule(new Task(), 0, 1000);
		timerLabel.setText("" + countdown);
	}

	void stopTimer() {
		// Cancelling a Timer that is already cancelled has no effect, so stopGame followed by
		// destroy causes no error.
		timer.cancel();
	}

	void restartGame() {
		stopGame(null);
		resetGame();
	}

	// /////////////////
	// GUI CALLBACKS //
	// ///////////////

	@Override
	public void init() {
		// gridPanel sits inside a default-layout JPanel so it keeps its preferred 500 by 500 size
		// instead of stretching to fill the centre.
		setLayout(new BorderLayout());

		gridPanel = new JPanel(new GridLayout(initialGridSize, initialGridSize));
		gridPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		gridPanel.setPreferredSize(new Dimension(500, 500));

		JPanel panel = new JPanel();
		panel.add(gridPanel, BorderLayout.CENTER);
		add(panel, BorderLayout.CENTER);

		topBar = new JPanel(new GridLayout(1, 3));
		{

			scoreLabel = new JLabel("0");
			scoreLabel.setHorizontalAlignment(SwingConstants.CENTER);
			topBar.add(scoreLabel);

			restartButton = new JButton();
			restartButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					restartGame();
				}
			});
			topBar.add(restartButton);

			// A placeholder until startTimer writes the countdown.
			timerLabel = new JLabel("00:00");
			topBar.add(timerLabel);
			timerLabel.setHorizontalAlignment(JLabel.CENTER);

			add(topBar, BorderLayout.NORTH);
		}

		initMenu();

		// resetGame runs last because it writes to scoreLabel, restartButton, timerLabel and
		// gridPanel.
		resetGame();
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void destroy() {
		// Cancelling the timer ends its background thread when the applet is destroyed.
		stopTimer();
	}

	// ///////////////
	// SETTINGS MENU
	// /////////////

	class NoInputException extends Exception {
	}

	/**
	 * Cancelling the dialog throws NoInputException; text that does not parse as an integer
	 * reopens the same prompt through recursion with the same initial value.
	 */
	private int readInt(String message, int initial) throws NoInputException {

		String result = JOptionPane.showInputDialog(MineSweeper.this, message,
				"" + initial);
		if (result == null) {
			throw new NoInputException();
		} else
			try {
				return Integer.parseInt(result.trim());
			} catch (NumberFormatException ex) {
				return readInt(message, initial);
			}
	}

	/**
	 * Repeats until a positive value is entered; cancelling leaves the old value.
	 */
	void queryMaxTime() {
		int newMaxTime = 0;
		try {
			do {
				newMaxTime = readInt("Max Time:", initialCountdown);
			} while (newMaxTime <= 0);
			initialCountdown = newMaxTime;
		} catch (NoInputException e) {
		}
	}

	void queryGridSize() {
		int newGridSize = 0;
		try {
			do {
				newGridSize = readInt("Grid Size:", initialGridSize);
			} while (newGridSize <= 0 || newGridSize >= 50);
			initialGridSize = newGridSize;
		} catch (NoInputException e) {
		}
	}

	void queryMineCount() {
		int newMineCount = 0;
		try {
			do {
				newMineCount = readInt("Mine Count:", initialMineCount);
			} while (newMineCount <= 0);
			initialMineCount = newMineCount;
		} catch (NoInputException e) {
		}
	}

	void initMenu() {
		JMenuBar menuBar = new JMenuBar();

		JMenuItem restartItem;
		// Restart is a menu item placed straight on the menu bar rather than inside a menu.
		menuBar.add(restartItem = new JMenuItem("Restart"));
		restartItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restartGame();
			}
		});

		JMenu settingsMenu;
		menuBar.add(settingsMenu = new JMenu("Settings"));

		JMenuItem menuGridSize;
		settingsMenu.add(menuGridSize = new JMenuItem("Grid Size"));
		menuGridSize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				queryGridSize();
			}
		});

		JMenuItem menuMineCount;
		settingsMenu.add(menuMineCount = new JMenuItem("Mine Count"));
		menuMineCount.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				queryMineCount();
			}
		});

		JMenuItem menuMaxTime;
		settingsMenu.add(menuMaxTime = new JMenuItem("Max Time"));
		menuMaxTime.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				queryMaxTime();
			}
		});

		getRootPane().setJMenuBar(menuBar);
	}
}
