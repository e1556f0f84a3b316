/*
 * Coordinates the emulator as a single enum instance: init brings up the CPU and screen, starts
 * the CPU, reads the config and may start the server, while stop tears these down and cancels
 * background work. Background jobs run on a cached thread pool and are tracked in a map keyed by
 * ids from an atomic counter. Speed-up requests from typed text, timed throttles and the steady
 * toggle all go through the private throttleCPU(boolean). The timing and throttling flags let one
 * request avoid ending another's speed-up.
 */
package org.ixrotor.j64.app;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.ixrotor.j64.cpu.CPU;
import org.ixrotor.j64.etc.Config;
import org.ixrotor.j64.io.Audio;
import org.ixrotor.j64.io.Keyboard;
import org.ixrotor.j64.io.Loader;
import org.ixrotor.j64.io.Screen;
import org.ixrotor.j64.net.Net;
import org.ixrotor.j64.net.type.Key;

/**
 * Single-constant enum used as a singleton, reached elsewhere as C64.C64.
 */
public enum C64 {

	C64;

	// --------- Constants ---------
	static final String ABOUT_MESSAGE = "JaC64 version: 1.3.0rc1\n"
			+ "JaC64 is a Java-based C64 emulator by Alex Sample\n" + "The SID emulation uses the resid Java port "
			+ "by Sam Example\n\n" + "For more information see: http://www.emulator.example/";

	// --- Various thread state
	volatile boolean texting;
	volatile boolean twoPlayer;

	private final ExecutorService exec = Executors.newCachedThreadPool();
	/**
	 * Live tasks by id; the timed throttler and the key reader remove their own entries when they
	 * finish.
	 */
	private final Map<Integer, Future<?>> tasks = new ConcurrentHashMap<Integer, Future<?>>();
	private final AtomicInteger taskId = new AtomicInteger(0);

	private final Object textLock = new Object();
	private final Object throttleLock = new Object();

	private volatile boolean turbo;
	private volatile boolean timing;
	private volatile boolean throttling;
	/**
	 * Preferences are read once, when the enum is initialised, from the "VNC" node, with the shown
	 * defaults.
	 */
	private volatile boolean keyJam = Desktop.appPrefs.node("VNC").getBoolean("keyJam", false);
	private volatile int audioDelay = Desktop.appPrefs.node("VNC").getInt("AudioDelay", 1);
	private volatile int imageDelay = Desktop.appPrefs.node("VNC").getInt("ImageDelay", 30);
	private volatile int joyPort = Desktop.appPrefs.node("VNC").getInt("JoyPort", 1);
	/**
	 * Non-null while the remote key reader runs; isServer depends on this.
	 */
	private Future<?> keysTask;

	// --- Audio Delay Getter/Setter
	public int getAudioDelay() {
		return audioDelay;
	}
	
	public void setAudioDelay(int delay) {
		audioDelay = delay;
	}

	// --- Image Delay Getter/Setter
	public int getImageDelay() {
		return imageDelay;
	}

	public void setImageDelay(int delay) {
		imageDelay = delay;
	}

	// -- Input Port Getter/Setter
	public int getJoyPort() {
		return joyPort;
	}
	
	public void setJoyPort(int joyPort) {
		this.joyPort = joyPort;
	}

	// --- Key Jam Getter/Setter
	public boolean isKeyJam() {
		return keyJam;
	}

	public void setKeyJam(boolean keyJam) {
		this.keyJam = keyJam;
	}

	// --- Turbo Getter
	public boolean isTurbo() {
		return turbo;
	}
	
	// --- Submit a task unless its id is already in use
	public Future<?> addTask(int id, Callable<?> c) {
		// Returns null and submits nothing when the id is taken, so callers take fresh ids from
		// getTaskId.
		if (tasks.containsKey(id))
			return null;
		else {
			Future<?> f = exec.submit(c);
			tasks.put(id, f);
			return f;
		}
	}

	// --- Task ID Getter
	public int getTaskId() {
		// Yields 0, 1, 2 and so on; past Integer.MAX_VALUE it wraps to negative ids.
		return taskId.getAndIncrement();
	}

	// --- Task Remover
	public void removeTask(int id) {
		tasks.remove(id);
	}

	// --- Cancel All Tasks and Shutdown The Executor Service
	void shutdownTasks() {
		// Only unfinished tasks are interrupted; shutdown then refuses new work but does not wait
		// for running tasks.
		for (Future<?> t : tasks.values())
			if (!t.isDone())
				t.cancel(true);
		exec.shutdown();
	}

	// --- Add Key
	void addKey(Key key, Keyboard.JoyStick joy) {
		// In single-player mode every key loses its joystick tag and goes in as NONE.
		if (!twoPlayer)
			joy = Keyboard.JoyStick.NONE;
		Keyboard.KEYBOARD.addKey(new Keyboard.Key(key, joy));
	}

	// --- Tape or Disk Program List Builder
	void buildProgramList(String name) {
		// Matching ignores case, so "GAME.PRG" goes to readPGM; any other extension is ignored.
		if (name.toLowerCase().endsWith(".d64"))
			Loader.LOADER.buildList(name, Loader.Media.DISK);
		else if (name.toLowerCase().endsWith(".t64"))
			Loader.LOADER.buildList(name, Loader.Media.TAPE);
		else if (name.toLowerCase().endsWith(".prg") ||
				 name.toLowerCase().endsWith(".p00"))
			readPGM(name);
	}

	// --- Joy Port Resolver
	Keyboard.JoyStick getJoyStick(boolean keySender) {
		// With port 1 the remote sender gets stick ONE and the local player TWO; any other value
		// swaps them.
		if (joyPort == 1)
			if (keySender)
				return Keyboard.JoyStick.ONE;
			else
				return Keyboard.JoyStick.TWO;
		else
			if (keySender)
				return Keyboard.JoyStick.TWO;
			else
				return Keyboard.JoyStick.ONE;
	}

	// --- Init
	void init() {
		CPU.CPU.init();
		Screen.SCREEN.init();
		CPU.CPU.start();
		Config.CONFIG.read("c64-config.xml");
		if ((Boolean)Config.CONFIG.getConfig().get("serverAuto"))
			startServer();
	}

	// --- Is Server Check
	boolean isServer() {
		return keysTask != null;
	}
	
	// --- Pause
	void pause() {
		texting = false;
		CPU.CPU.pause();
	}

	// --- Reset
	void reset(boolean soft) {
		texting = false;
		if (soft)
			CPU.CPU.reset();
		else
			CPU.CPU.hardReset();
		// A reset always ends any throttle, the steady one included.
		throttling = false;
		// Clearing the flag first lets throttleCPU(false) restore normal speed instead of being
		// overridden.
		throttleCPU(false);
	}

	// --- Start Server
	void startServer() {
		Net.ServerSession.SS.start((Integer)Config.CONFIG.getConfig().get("serverPort"));
		Screen.SCREEN.startServer();
		Audio.AUDIO.startServer();
		startKeys();
		System.out.println("Server started");
	}
	
	// --- Stop Server
	void stopServer() {
		Net.ServerSession.SS.stop();
		Screen.SCREEN.stopServer();
		Audio.AUDIO.stopServer();
		stopKeys();
		System.out.println("Server stopped");
		
	}
	
	// --- Simulate Break/Pause
	void simulateBreak(int period) {
		// Sends the key code, waits period ms, then sends its bitwise complement; an interrupt
		// only shortens the wait.
		addKey(new Key(KeyEvent.VK_PAUSE), Keyboard.JoyStick.NONE);
		try {
			TimeUnit.MILLISECONDS.sleep(period);
		} catch (InterruptedException e) {
		}
		addKey(new Key(~KeyEvent.VK_PAUSE), Keyboard.JoyStick.NONE);
	}

	// --- Stop Main
	void stop() throws InterruptedException {
		texting = false;
		// Shuts down the server side first, then the keyboard, screen and CPU, and finally the
		// task pool.
		if (isServer())
			stopServer();
		Keyboard.KEYBOARD.stop();
		Screen.SCREEN.stop();
		CPU.CPU.stop();
		shutdownTasks();
	}

	// --- Type text into the emulator
	void text(String msg) {
		if (msg == null || msg.isEmpty())
			return;
		// The lock keeps concurrent callers from interleaving their text.
		synchronized(textLock) {
			throttleCPU(true);
			CPU.CPU.text(msg);
			// Normal speed returns only if no timed or steady throttle still needs the speed-up.
			if (!timing && !throttling)
				throttleCPU(false);
		}
	}
	
	// --- Type lines of text, each followed by '~'
	void text(List<String> msg) {
		if (msg == null || msg.isEmpty())
			return;
		synchronized(textLock) {
			// Pause, reset and stop clear this flag, which ends the loop before the next line.
			texting = true;
			throttleCPU(true);
			StringBuilder sb = new StringBuilder();
			for (String s : msg) {
				if (!texting)
					break;
				if (s.isEmpty())
					continue;
				// The builder is reused, so each line becomes e.g. "RUN~"; empty lines are
				// skipped.
				sb.delete(0, sb.length());
				sb.append(s).append("~");
				CPU.CPU.text(sb.toString());
			}
			if (!timing && !throttling)
				throttleCPU(false);
			texting = false;
		}
	}
	
	// -- Set CPU throttle rate from a value on the given scale
	void throttleCPU(int value, int scale) {
		// Maps value onto 200 down to 0: value 50 on scale 100 gives 200 - 100 = 100. Setting the
		// old rate too lets a later un-throttle restore it.
		int v = 200 - (int) (((float) value / (float) scale) * 200f);
		Screen.Canvas.CANVAS.setOldrate(v);
		Screen.Canvas.CANVAS.setRate(v);
	}

	// --- Timed CPU Throttler
	void throttleCPUTime(final int ms) {
		final int id = getTaskId();
		addTask(id,
			new Callable<Void>() {
				@Override
				public Void call() {
					// Marks a timed throttle as active so text calls that finish meanwhile leave
					// the speed-up in place.
					timing = true;
					throttleCPU(true);
		            try {
		                TimeUnit.MILLISECONDS.sleep(ms);
		            } catch (InterruptedException e) {
		            }
		            // The speed-up ends only if the steady toggle is off.
		            if (!throttling)
		            	throttleCPU(false);
		            timing = false;
		            removeTask(id);
		            return null;
				}
			});
	}

	// --- Steady CPU Throttler
	void throttleCPU() {
		// Each call flips between throttled and normal speed.
		throttling = !throttling;
		throttleCPU(throttling);
	}
	
	// --------------- Private Methods --------------------

	// --- Remote key input reader
	private void startKeys() {
		final int id = C64.getTaskId();
		keysTask = addTask(id,
			new Callable<Void>() {
				@Override
				public Void call() {
					// Polls the server for remote keys, waiting audioDelay ms between polls.
					while (!Thread.currentThread().isInterrupted()) {
						Key key = Net.ServerSession.SS.getKey();
						if (key != null) {
							C64.addKey(key, getJoyStick(true));
						}
				    	try {
				    		TimeUnit.MILLISECONDS.sleep(audioDelay);
				    	} catch (InterruptedException ex) {
				    		// Restoring the interrupt flag makes the while test end the loop.
				    		Thread.currentThread().interrupt();
				    	}
					}
					removeTask(id);
					// Clearing this makes isServer report false once the reader ends.
					keysTask = null;
					return null;
				}
			});
	}
	
	private void stopKeys() {
		// Interrupting the reader ends its loop.
		keysTask.cancel(true);
	}

	// --- Throttle CPU via turbo (with sound) or canvas rate (without)
	private void throttleCPU(boolean throttle) {
		synchronized(throttleLock) {
			// With sound the turbo flag carries the speed-up; without it a canvas rate of 0 does,
			// and the rate saved by throttleCPU(int, int) is restored afterwards.
			if (Audio.AUDIO.hasSound())
				turbo = throttle;
			else {
				if (throttle)
					Screen.Canvas.CANVAS.setRate(0);
				else
					Screen.Canvas.CANVAS.setRate(Screen.Canvas.CANVAS.getOldrate());
			}
		}
	}
	
	// --- PGM/PRG Reader
	private void readPGM(String name) {
		CPU.CPU.reset(); // ensure we have a clean starting point
		// -- wait for the keyboard to become ready
		while (!Keyboard.KEYBOARD.isReady()) {
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		Loader.LOADER.readPGM(name, -1);
		// Once the program is loaded, starts it through BASIC.
		CPU.CPU.runBasic();
	}
}
