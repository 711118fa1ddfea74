package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Command;
import unnamed.GameBoard;
import unnamed.GameScreen;
import unnamed.GraphicsTable;
import unnamed.KeyInput;
import unnamed.LoadingScreen;
import unnamed.MenuRenderer;
import unnamed.u;
import unnamed.MoreGamesBridge;
import unnamed.PlatformLauncher;
import unnamed.Rand;
import unnamed.Sound;
import unnamed.Text;

/**
 * The main class and entry point for the application.
 * 
 * Runs the main update loop and forwards paint and input events.
 * 
 * Maintains 20 logic updates per second (50ms per update) if possible
 * on the target platform.
 * 
 * This class also contains implementations for handling commands, 
 * error handling and menu system related functions.
 * 
 * During the game, operation/application flow is controlled by 
 * value of <code>systemState</code>.
 * 
 * @see <code>GameScreen</code>
 */
public final class HG extends MIDlet implements Runnable {

	/**
	 * Command ids keep the target in the top four bits (id & 0xF000) and a sub-command or stage in
	 * the low twelve bits (id & 0xFFF). For example, 0x5003 pushes menu 3. CMD_AFTER_APP_LOADING
	 * is 0x1801.
	 */
	public static final int
	CMD_TARGET_SYSTEM = 0x1000, // Arg is system command
	CMD_TARGET_LOADING = 0x2000, // Arg is Loading state (id of a stage)
	CMD_TARGET_STATE = 0x3000, // Arg is Game screen's State
	CMD_TARGET_SET_MENU = 0x4000, // Arg is Menu
	CMD_TARGET_PUSH_MENU = 0x5000, // Arg is Menu
	CMD_TARGET_MOREGAMES = 0x6000, // Opens the more games link
	CMD_AFTER_APP_LOADING = CMD_TARGET_SYSTEM | 0x801; // sent after the splash screen

	/**
	 * Screen fade effect action:
	 * No fade effect - screen not hidden.
	 */
	public static final int SCREEN_FADE_DISABLED = 0;
	/** Screen fade effect action: fade out, rise light. */
	public static final int SCREEN_FADE_IN = -1;
	/** Screen fade effect action: fade in, decrease light. */
	public static final int SCREEN_FADE_OUT = 1;

	// (public) Constants for systemState
	public static final int SYSTEM_STATE_GAME = 0; 	// game update and paint
	public static final int SYSTEM_STATE_MENU = 1;	// menu update, menu/game paint

	/**
	 * The other system states appear only as literals: 2 paused, 3 fade, 5 loading, 6 console, 8
	 * splash, 9 user message, 11 loading screen. Setting -1 makes run() choose the next state
	 * again.
	 */
	public static final int SYSTEM_STATE_MOREGAMES = 10;

	public static HG instance = null;

	/**
	 * "Time now" used by real-time events.
	 * 
	 * Advanced by 50 ms every update while the game is not paused.
	 * Should never be subtracted from or assigned to.
	 */
	public static int NOW = 0;

	public static int skipCounter = 0;

	private static Canvas canvas; // main Display object
	private static Throwable lastError; // last exception, or null

	private static boolean profilerEnabled;
	private static LoadingThread loadingThread;
	public static boolean alive;
	private static boolean paused;
	public static int systemState;
	private static int loadState;
	private static Image splash;

	private static int timeoutTicks, timeoutCommand;

	public static long lastPaintCall;

	// full-screen fade in/out effect state
	private static byte fadeMode = SCREEN_FADE_DISABLED;
	private static int fadeCommand = -1;
	private static int fadeType = 0;
	private static int fadeElapsed = 0, fadeLength = 0;

	// Menu stack
	private static Command[] menuStack = new Command[2]; // if not null, top menu displayed
	/**
	 * Both are -1 when the stack is empty. menuBottom is the nearest base menu at or below menuTop
	 * (or 0), and menus from menuBottom to menuTop are drawn together.
	 */
	private static byte menuBottom = -1, menuTop = -1;

	/** Set once the base resources (graphics, texts) are loaded. */
	public static boolean baseResourcesAvailable;

	/**
	 * Digits typed while paused, four bits each, checked as cheat codes.
	 */
	private static long keyBuffer;

	/**
	 * String array with wrapped text, or null.
	 * @see #initUserMessage(int, boolean, boolean)
	 * @see #resetUserMessage()
	 */
	private static String[] userMessageLines = null;
	private static int userMessageCode = -1;
	private static boolean userMessageFlag = false, userMessageSticky = false;

	private static byte[] options = null, optionsBackup = null;

	private static LoadingScreen loadingScreen;

	public static boolean loadEnd, playSound;

	public long startTime = System.currentTimeMillis();

	private long lastFrameTime;

	public final long FRAME_TIME;


	/**
	 * Options are read lazily from record 0: a size byte followed by that many bytes. The array is
	 * at least 8 long because writeOptions() always writes 8. A missing record or a read failure
	 * falls back to the defaults.
	 */
	public static byte getOption(int index)
	{
		if (options == null)
		{
			if (Rand.hasInput(0))
			{
				try
				{
					DataInputStream in = Rand.openInput(0);
					byte size = in.readByte();
					options = new byte[(size < 8) ? 8 : size];
					in.read(options, 0, size);
				}
				catch (Throwable t) { handleError(t, "getOption("+index+")#read from RS"); options = null; }
			}
			if (options == null)
			{
				options = MenuRenderer.defaultOptions();
			}
		}

		return options[index];
	}

	public static void setOption(int index, int value)
	{
		if (options == null)
		{
			getOption(index); // initialize array
		}
		options[index] = (byte)value;
	}

	/**
	 * Always writes the size byte 8 and then options 0..7, so indices past 7 are not stored.
	 */
	public static void writeOptions()
	{
		try
		{
			DataOutputStream out = Rand.openOutput(0);
			out.write(8);
			out.write(options, 0, 8);
			Rand.closeStream();
		}
		catch (Throwable t) { handleError(t, "writeOptions()"); }
	}

	/**
	 * Takes the snapshot that "cancel settings" (4099) copies back into options.
	 */
	public static void backupOptions()
	{
		if (optionsBackup == null)
		{
			optionsBackup = new byte[8];
		}
		System.arraycopy(options, 0, optionsBackup, 0, options.length);
	}

	/**
	 * Constructs a new HG instance.
	 * 
	 * This constructor is called by the midlet runtime before #startApp().
	 */
	public HG()
	{
		lastFrameTime = 0L;
		FRAME_TIME = 70L;
		instance = this;
	}


	/**
	 * Resets the static state, creates the Canvas, shows the loading
	 * screen and starts the main thread.
	 */
	protected final void startApp()
	{
		// MIDP calls startApp() again when resuming after pauseApp(); alive keeps that call from
		// resetting the running game.
		if (alive) return; // already inited
		alive = true;

		baseResourcesAvailable = false;
		NOW = 0;
		canvas = null;
		lastError = null;
		profilerEnabled = false;
		loadingThread = null;
		paused = false;
		systemState = -1;
		loadState = -1;
		splash = null;
		timeoutTicks = 0;
		timeoutCommand = -1;
		lastPaintCall = -1;
		fadeMode = 0;
		fadeCommand = -1;
		fadeType = 0;
		fadeElapsed = 0;
		fadeLength = 0;
		menuStack = new Command[2];
		menuBottom = menuTop = -1;
		keyBuffer = 0;
		try
		{
			canvas = (Canvas)Class.forName("unnamed.MainCanvas").newInstance(); // screen size is not valid in constructor
			GraphicsTable.screenWidth = canvas.getWidth();
			GraphicsTable.screenHeight = canvas.getHeight();
			GraphicsTable.screenHeight = canvas.getHeight();
			GraphicsTable.screenWidth = canvas.getWidth();
			// A landscape screen at start-up queues the flagged message 126. Confirming a flagged
			// message ends the app, and loading stops after the base resources.
			if (GraphicsTable.screenWidth > GraphicsTable.screenHeight)
			{
				userMessageCode = 126;
				userMessageFlag = true;
				userMessageSticky = false;
			}
		}
		catch (Exception e) { destroyApp(true); }

		// Display loading screen
		loadingScreen = new LoadingScreen(this);
		Display.getDisplay(this).setCurrent(loadingScreen);
		// State 11 is never re-selected by run(), so it stays until the loading screen reports it
		// is inactive.
		systemState = 11; // waiting for the loading screen

		// Create the main thread
		new Thread(this).start();
	}

	protected final void destroyApp(boolean unconditional)
	{
		alive = false;
		notifyDestroyed();
	}

	public final void pauseApp() { setPause(true); }

	public final void resumeApp() { setPause(false); }

	public static void setPause(boolean pause)
	{
		// Pausing before base resources exist would try to draw goals and mute sounds that are not
		// loaded yet.
		if (!baseResourcesAvailable)
		{
			// an app can be paused when switching apps
			// before the base resources are loaded
			return;
		}
		if (paused != pause)
		{
			paused = pause;
			if (pause)
			{
				// SYSTEM_STATE_GAME is kept by run() until it is changed, so -1 is needed for the
				// paused state (2) to be chosen.
				systemState = -1; // it shouldn't be any of the calculated states
				Sound.mute();
				if (loadState == 0 && GameScreen.infoLabel != null)
				{
					GameBoard.setTextStyle(2);
					GameBoard.showGoals(GameScreen.infoLabel, true, true, false, false);
				}
				// Cheat digits are collected fresh for each pause.
				keyBuffer = 0;
				return;
			}
			Sound.resume();
		}
	}

	/**
	 * Call this after loading the state.
	 */
	public static void setState(int state)
	{
		loadState = state;
		GameScreen.startLevel(state);
		// remove menus if they existed
		for (int i = menuStack.length; --i >= 0; )
		{
			menuStack[i] = null;
		}
		menuBottom = menuTop = -1;
		systemState = -1; // it shouldn't be any of the calculated states
	}

	public static int getState() { return loadState; }

	public final static void setMenuState(int menuId) { setMenuState(menuId, -1, true); }

	public final static void setMenuState(int menuId, boolean playSound) { setMenuState(menuId, -1, playSound); }

	public final static void setMenuState(int menuId, int selectedItemId) { setMenuState(menuId, selectedItemId, true); }

	/**
	 * An open menu is reused by replacing its content, and the stack depth does not change. A new
	 * one is pushed only when the stack is empty.
	 */
	public final static void setMenuState(int menuId, int selectedItemId, boolean playSound)
	{
		if (menuTop != -1)
		{ // a menu is open - reuse it
			menuStack[menuTop].setItem(menuId, selectedItemId, playSound);
			KeyInput.clearPending();
		}
		else // no menu - create one
		{
			pushMenu(new Command(menuId));
		}
	}

	/**
	 * Pushes a menu onto the stack and initializes it.
	 */	
	public final static void pushMenu(Command menu)
	{
		// The stack grows by one slot when full, so any depth is accepted.
		if (menuTop + 1 == menuStack.length)
		{
			Command[] newMenus = new Command[menuStack.length + 1];
			System.arraycopy(menuStack, 0, newMenus, 0, menuStack.length);
			menuStack = newMenus;
		}
		menuStack[++menuTop] = menu;
		menuBottom = menuTop;
		// Walk down to the nearest base menu; it draws the background and the menus above it draw
		// on top of it.
		while (!menuStack[menuBottom].isBase && menuBottom > 0)
		{
			--menuBottom;
		}
		menu.refresh(false);
		KeyInput.clearPending();
		systemState = -1;
	}

	public final static boolean isMenuActive()
	{
		return menuTop >= 0;
	}

	public final static Command getActiveMenu()
	{
		if (menuTop >= 0) {
			return menuStack[menuTop]; 
		}
		return null;
	}


	/**
	 * menuBottom and systemState are left as they are.
	 */
	public final static void clearMenuStack()
	{
		menuTop = -1;
		for (int i = 0; i < menuStack.length; i++) 
		{
			menuStack[i] = null;
		}
	}

	public final static void popMenu()
	{
		if (menuTop >= 0) 
		{
			menuStack[menuTop] = null;
			--menuTop;
		}
		// menuBottom is recomputed as in pushMenu(); with an empty stack both end at -1.
		menuBottom = menuTop;
		while (menuBottom > 0 && !menuStack[menuBottom].isBase)
		{
			--menuBottom;
		}
		if (menuTop >= 0) 
		{
			menuStack[menuTop].refresh(true);
		}
		KeyInput.clearPending();
		systemState = -1;
	}

	/**
	 * Starts loading a stage in the background thread.
	 * Stage 0 also shows the splash screen.
	 * 
	 * @param state stage to load
	 * @param param parameter passed with the result command
	 * @param result command issued when loading is finished
	 */
	public static void load(int state, int param, int result)
	{
		// Stage 0 also shows the splash. If /s0.png cannot be loaded, splash stays null and the
		// splash state is skipped.
		if (state == 0)
		{
			try
			{
				splash = Image.createImage("/s0.png");
				timeoutTicks = 3000;
				loadState = 0;
			}
			catch (Exception e) { }
		}

		loadingThread = new LoadingThread(state, param, result);
		loadingThread.start();
		systemState = -1; // Displays loading (and splash) next update loop ends
	}

	/**
	 * Updates the progress shown on the loading screen.
	 */
	public static void updateLoadingProgress(int percent)
	{
		if (loadingThread != null)
		{
			loadingThread.progress = percent;
			// Yields so the main thread can paint the new progress value.
			Thread.yield();
		}
	}


	/**
	 * Forwards control events from user to the active state.
	 * 
	 * @param id ID of the command
	 * @param arg argument of the command
	 */
	public static void handleCommand(int id, int arg) 
	{
		// -1 means "no command" and is the value of unset timeouts, fades and failed loads.
		if (id == -1) return;
		int command   = id & 0xF000;
		int subcmd    = id & 0xFFF;
		try {
		switch (command)
		{
		case CMD_TARGET_LOADING:
			load(subcmd, arg, -1);
			break;
		case CMD_TARGET_STATE:
			setState(subcmd);
			break;

		case CMD_TARGET_PUSH_MENU:
			Command menu = new Command();
			menu.open(subcmd, arg);
			pushMenu(menu);
			break;
		case CMD_TARGET_MOREGAMES:
		{
			instance.platformRequest("http://moregames.example/go/game");
			// Ending the loop makes run() call destroyApp().
			alive = false;
			break;
		}

		case CMD_TARGET_SET_MENU:
			setMenuState(subcmd, arg, true);
			break;
	
		case CMD_TARGET_SYSTEM:
		switch (id)
		{
		case CMD_AFTER_APP_LOADING:
			splash = null;
			GameScreen.openMainMenu();
			break;
		case 4101: // back
			if (menuTop != -1) {
				menuStack[menuTop].back();
			}
			break;
		case 4103:
		case 4104:
			break;

		case 4100: // more games
			u.showExitPrompt = false;
			u.showMorePrompt = true;
			u.finished = true;
			systemState = SYSTEM_STATE_MOREGAMES;
			break;
		case 4098: // save settings
			Command activeMenu = getActiveMenu();
			// Items whose first field is 204 carry an option index in field 5 (-1 for none) and
			// the chosen value in field 7.
			int size = activeMenu.getItemCount();
			while (--size >= 0)
			{
				int[] item = activeMenu.getItem(size);
				if (item[0] == 204)
				{
					if (item[5] != -1)
					{
						setOption(item[5], item[7]);
					}
				}
			}
			Sound.restartMusic();
			PlatformLauncher.showOptions();
			writeOptions();
			activeMenu.back();
			break;
		case 4099: // cancel settings
			// Needs a snapshot from backupOptions(); the snapshot is dropped after it is restored.
			System.arraycopy(optionsBackup, 0, options, 0, optionsBackup.length);
			optionsBackup = null;
			if (getOption(4) <= 0)
			{
				int channel = Sound.getLastPlayed();
				if (channel >= 0)
				{
					Sound.stopSound(channel);
				}
			}
			Sound.restartMusic();
			PlatformLauncher.showOptions();
			activeMenu = getActiveMenu();
			activeMenu.back();
			break;

		default:
			break;
		}
		break;
		default:
			if (isMenuActive())
			{
				// A type 3 menu is closed by any command that reaches this point.
				if (getActiveMenu().type == 3) popMenu();
				MenuRenderer.handleDebugKey(id);
			}
			GameScreen.handleCommand(id, arg);
			break;
		}
		}catch (Throwable e) { handleError(e, "HG.handleCommand(0x" + Integer.toHexString(id) + ", " + arg + ")"); }
	}

	/**
	 * Forwards control events from user to the active state.
	 *
	 * @param key code of the key
	 * @param isDoublePress whether the key was pressed again soon after its last press
	 * @param held whether the key is being held down
	 * 
	 * @return whether the key was actually sent to the current state
	 */
	public static boolean handleKeyPress(int key, boolean isDoublePress, boolean held)
	{
		boolean result = false;
		try
		{
		switch (systemState)
		{
			case SYSTEM_STATE_GAME:
				// Key 1 toggles pause from game, menu and paused states.
				if (key == 1)
				{
					setPause(true);
					result = true;
					break;
				}
				result = GameScreen.handleKeyPress(key, held);
				break;
			case SYSTEM_STATE_MENU:
				if (key == 1)
				{
					setPause(true);
					result = true;
					break;
				}
				Command menu = menuStack[menuTop];
				result = menu.handleKey(key, isDoublePress, held);
				break;
			case 2: // paused
				if (key == 1)
				{
					setPause(false);
					result = true;
					break;
				}
				// Add digit to input buffer
				if (key >= 10 && key <= 19)
				{
					// Each digit takes four bits. For example, 1, 2, 3 gives 0x123, and only the
					// last 16 digits fit in the long.
					keyBuffer = (keyBuffer << 4) | (key - 10);
					GameScreen.onCheatCode(keyBuffer);
				}
				break;
			case 3: // screen fade
				// Key 0 skips a fade. During fade-out the pending command runs at once; during
				// fade-in the fade just ends.
				if (key == 0 && (!held))
				{
					if (fadeMode == SCREEN_FADE_OUT) {
						handleCommand(fadeCommand, 0);
					}
					fadeMode = SCREEN_FADE_DISABLED; // turn off fading
					result = true;
					break;
				}
				break;
			case 8: // splash
				if (key == 0)
				{
					timeoutTicks = 0;
					break;
				}
				break;
			case 9: // user message
				if (key == 0)
				{
					// Confirming a flagged message ends the app, and confirming a sticky one
					// dismisses it. Other messages stay until resetUserMessage() is called.
					if (userMessageFlag)
					{
						alive = false;
						break;
					}
					else if (userMessageSticky)
					{
						resetUserMessage();
					}
					break;
				}
				break;
			case SYSTEM_STATE_MOREGAMES:
				result = MoreGamesBridge.handleKeyEvent(key, held);
				break;
		}
		} catch (Throwable e) { handleError(e, "HG.handleKeyPress(" + key + ", " + held + ")"); }
		return result;
	}

	/**
	 * Forwards control events from user to the active state.
	 * 
	 * @param key code of the key
	 * 
	 * @return whether the key was actually processed by the current state
	 */
	public static boolean handleKeyRelease(int key)
	{
		boolean result = false;
		try
		{
		switch (systemState)
		{
			case SYSTEM_STATE_GAME:
				result = GameScreen.resetInputState();
				break;
			case SYSTEM_STATE_MOREGAMES:
				result = MoreGamesBridge.isKeyConsumed(key);
				break;
		}
		} catch (Throwable e) { handleError(e, "HG.handleKeyRelease(" + key + ")"); }
		return result;
	}

	/**
	 * Pointer press handler; pointer input is not used.
	 * 
	 * @param x x position of the pointer
	 * @param y y position of the pointer
	 * @return always true
	 */
	public static boolean handlePointerPressed(int x, int y, boolean isFirst, boolean override)
	{
		return true;
	}

	/**
	 * Pointer hold handler; pointer input is not used.
	 * 
	 * @param x x position of the pointer
	 * @param y y position of the pointer
	 * @return always true
	 */
	public static boolean handlePointerHold(int x, int y)
	{
		return true;
	}

	/**
	 * This method is called when the pointer is dragged from one location to another
	 * @param x
	 * @param y
	 * @param rel_x
	 * @param rel_y
	 */
	public static boolean handlePointerMove(int x, int y, int rel_x, int rel_y)
	{
		return true;
	}

	/**
	 * This method is called when the pointer that was pressed gets released.
	 * @param x
	 * @param y
	 */
	public static void handlePointerReleased(int x, int y)
	{
	}

	public static void handleSizeChanged(int width, int height)
	{
		GraphicsTable.screenWidth = width;
		GraphicsTable.screenHeight = height;
		if (isMenuActive())
		{
			// Only the visible menus, menuBottom to menuTop, are laid out again for the new size.
			for (int i = menuBottom; i <= menuTop; i++)
			{
				menuStack[i].refresh(true);
			}
		}
		if (systemState == 9 && userMessageCode != -1)
		{
			initUserMessage(userMessageCode, userMessageFlag, userMessageSticky);
		}
		// Landscape shows the unflagged message 125. Back in portrait only that message is
		// cleared, so other messages stay.
		if (GraphicsTable.screenWidth > GraphicsTable.screenHeight)
		{
			initUserMessage(125, false, false);
		}
		else if (userMessageCode == 125) resetUserMessage();
	}

	/**
	 * System handler.
	 * Switches the profiler flag on and off when called.
	 */
	public static void switchProfiler()
	{
		logMessage("### switch profiler");
		profilerEnabled = !profilerEnabled;
	}


	/**
	 * System handler.
	 * Switches to the console state.
	 */
	public static void switchConsole()
	{
		logMessage("### switch console");
		systemState = 6;
	}


	/**
	 * Error handler; errors are ignored.
	 */
	public static void handleError(Throwable t, String methodName)
	{
	}


	/**
	 * Log hook for messages; does nothing.
	 */
	public static void logMessage(String msg)
	{
	}


	/**
	 * Log hook for warnings; does nothing.
	 */
	public static void logWarning(String msg)
	{
	}


	/**
	 * Log hook for errors; does nothing.
	 */
	public static void logError(String msg)
	{
	}


	/**
	 * Convenience method to sleep for a given time.
	 * 
	 * @param timeout the time to sleep
	 */ 
	public static void sleep(long timeout)
	{
		try { Thread.sleep(timeout); } 
		catch (Exception ex) { }
	}


	public static boolean isPaused()
	{
		return paused;
	}


	public final void incCurrentAlternatePauseTimeout(int amount)
	{
		return;

	}


	/**
	 * Registers a timeout that issues a command when it expires.
	 * Only one timeout can be pending at a time.
	 * 
	 * @return whether the timeout was registered
	 */
	public static boolean registerTimeout(int ticks, int command)
	{
		// Ticks are milliseconds, counted down by 50 on each game update. For example, 1000 fires
		// after 20 updates.
		if (timeoutTicks == 0)
		{
			timeoutTicks = ticks;
			timeoutCommand = command;
		return true;
		}
		return false;
	}

	/**
	 * Starts a screen fade; the command is issued when the screen
	 * is faded out, then the screen fades back in.
	 */
	public static void fadeScreen(int type, int command)
	{
		fadeType = type;
		fadeCommand = command;
		fadeMode = 1;
		fadeLength = GameScreen.getFadeLength(fadeType);
		fadeElapsed = 0;
		systemState = -1;
	}


	/**
	 * Main update loop.
	 */
	public final void run()
	{
		try
		{
			long elapsed;
			while (alive)
			{
				elapsed = 0l;
				lastFrameTime = System.currentTimeMillis();

				// Select next system state
				if (userMessageCode != -1 && systemState != 11) { systemState = 9; }
				else if (systemState != SYSTEM_STATE_GAME 
						&& systemState != 6
						&& systemState != SYSTEM_STATE_MOREGAMES
						&& systemState != 7
						&& systemState != 11)
				{
					if (loadingThread != null)
					{
						systemState = 5; // loading
					}
					else if (splash != null)
					{
						// The splash lasts until loadEnd is set; then the main menu opens.
						if (loadEnd)
						{
							splash = null;
							loadState = -1;
							handleCommand(CMD_AFTER_APP_LOADING, 0);
						}
						else systemState = 8; // splash
					}
					else if (paused) systemState = 2;
					else if (fadeMode != SCREEN_FADE_DISABLED) systemState = 3;
					else if (MoreGamesBridge.isActive()) systemState = SYSTEM_STATE_MOREGAMES;
					else if (menuTop != -1) systemState = SYSTEM_STATE_MENU;
					else systemState = SYSTEM_STATE_GAME;
				}
				// NOW moves a fixed 50 per update, whatever the real frame time.
				if (!paused) NOW += 50;

				// Update menu input
				KeyInput.pollKeys();

				switch (systemState)
				{
				case SYSTEM_STATE_GAME:
					// The timeout counts down only in the game state.
					if (timeoutTicks != 0 && (timeoutTicks -= 50) <= 0)
					{
						timeoutTicks = 0;
						handleCommand(timeoutCommand, 0);
					}
					GameScreen.updateGame();
					break;
				case SYSTEM_STATE_MENU:
					if (isMenuActive() && menuTop != -1 && menuTop < menuStack.length)
					{
						MenuRenderer.advanceScroll(menuStack[menuTop]);
					}
					break;
				case 3: // screen fade
					// fadeMode is +1 or -1, so fadeElapsed counts up on fade-out and down on
					// fade-in. For example, with length 10 the command fires at 11, then the
					// fade-in runs from 10 down to -1.
					fadeElapsed += fadeMode;
					if (fadeMode == 1) // fade out
					{
						if (fadeElapsed > fadeLength)
						{
							handleCommand(fadeCommand, 0);
							fadeCommand = -1;
							fadeMode = -1; // in
							fadeElapsed = fadeLength = GameScreen.getFadeLength(fadeType);
							break;
						}
					}
					// Fade in
					else if (fadeElapsed < 0)
					{
						fadeMode = 0; // disable
					}
					break;
				case 5: // loading
					// The thread has finished run(). Its result may have been replaced by
					// enterState() or set to -1 on error, which handleCommand() ignores.
					if (loadingThread != null && !loadingThread.isAlive())
					{
						handleCommand(loadingThread.result, loadingThread.param);
						setPause(false);
						loadingThread = null;
					}
					break;
				case SYSTEM_STATE_MOREGAMES:
					MoreGamesBridge.update();
					break;
				case 11: // loading screen shown
					// The main canvas is shown and stage 0 loads only after the loading screen is
					// done.
					if (!LoadingScreen.active)
					{
						playSound = LoadingScreen.soundOn;
						loadingScreen = null;
						Display.getDisplay(this).setCurrent(canvas);
						load(0, 0, -1);
					}
					break;
				}
				
				Sound.updateChannels();
				canvas.repaint();
				canvas.serviceRepaints();
				// Paces the loop to 50 ms. A slower update is not caught up.
				if ((elapsed = (System.currentTimeMillis() - lastFrameTime)) < 50L)
				{
					Thread.sleep(50L - elapsed);
				}
			}
			destroyApp(false);
		}
		catch (Throwable t) { handleError(t, "HG.run()"); }
	}

	public static void paint(Graphics g)
	{
		try
		{ 
		switch (systemState)
		{
		case SYSTEM_STATE_GAME:
		case SYSTEM_STATE_MENU:
		case 3:
		case 7:
			paintScreen(g);
			break;
		case 2: // paused
			GameScreen.drawHelpScreen(g);
			break;
		case 4:
		case 6:
			break;
		case SYSTEM_STATE_MOREGAMES:
			MoreGamesBridge.paint(g);
			break;
		case 5: // loading
			if (loadingThread != null)
			{
				GameScreen.paintLoading(g, loadingThread.stage, loadingThread.progress);
			}
			break;
		case 8: // splash
			GraphicsTable.fillBackground(g, GraphicsTable.getColor(loadState));
			g.drawImage(splash, GraphicsTable.screenWidth / 2, GraphicsTable.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 9: // user message
			drawUserMessage(g);
			break;
		}
		}
		catch (Throwable t){ handleError(t, "HG.paint()"); }
	}

	/**
	 * Paints the game or the menu stack, and the fade effect on top.
	 */
	public static void paintScreen(Graphics g)
	{
		if (menuTop == -1)
		{
			GameScreen.paintGame(g);
		}
		else
		{
			// A non-base menu at the bottom is an overlay, so the game is painted behind it.
			if (menuStack[menuBottom].isBase)
			{
				MenuRenderer.drawScreen(g, menuStack[menuBottom]);
			}
			else
			{
				GameScreen.paintGame(g);
			}
			for (int i = menuBottom; i <= menuTop; i++)
			{
				MenuRenderer.drawContent(g, menuStack[i]);
			}
			MenuRenderer.drawArrows(g, menuStack[menuTop]);
		}
		if (fadeMode != 0)
		{
			GameScreen.drawTransition(g, fadeType, fadeElapsed, fadeLength, fadeMode);
		}
	}

	public static Image getSplash()
	{
		return splash;
	}

	/**
	 * Shows a full-screen message and pauses the game.
	 * A flagged message is kept until another flagged one replaces it.
	 */
	public static void initUserMessage(int code, boolean flag, boolean sticky)
	{
		// An unflagged message never replaces a flagged one. The call re-wraps the current flagged
		// message.
		if (userMessageFlag && !flag)
		{
			code = userMessageCode;
			flag = userMessageFlag;
			sticky = userMessageSticky;
		}
		userMessageFlag = flag;
		userMessageCode = code;
		userMessageSticky = sticky;
		// Text is wrapped to the screen width minus a 5-pixel margin.
		userMessageLines = Text.wrapText(Text.get(code), Font.getDefaultFont(), GraphicsTable.screenWidth - 5);
		setPause(true);
		systemState = 9;
	}

	public static void resetUserMessage()
	{
		userMessageLines = null;
		userMessageCode = -1;
		userMessageSticky = false;
	}

	public static void drawUserMessage(Graphics g)
	{
		GraphicsTable.fillBackground(g, 0);
		if (userMessageLines != null)
		{
			int height = Font.getDefaultFont().getHeight();
			// Centers the block vertically. For example, 4 lines of 16 px on a 320 px screen start
			// at y = 128.
			int y = (GraphicsTable.screenHeight - height * userMessageLines.length) / 2;
			for (int i = 0; i < userMessageLines.length; i++)
			{
				// Anchor 17 is Graphics.HCENTER | Graphics.TOP.
				GraphicsTable.drawText(g, GraphicsTable.screenWidth / 2, y, userMessageLines[i], -1, 17, 1, 0xFFFFFF, 0);
				y += height;
			}
		}
	}

	static int getUserMessageCode()
	{
		return userMessageCode;
	}

	static boolean isUserMessageFlag()
	{
		return userMessageFlag;
	}

	static boolean isUserMessageSticky()
	{
		return userMessageSticky;
	}
}
