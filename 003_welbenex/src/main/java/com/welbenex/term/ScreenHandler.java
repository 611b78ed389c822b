package com.welbenex.term;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * The terminal: writes text with ANSI (VT100) sequences to an output stream, keeps an image of the
 * screen, and reads keys from an input stream. When the input is the process's own terminal, it is
 * put in character mode with <code>stty</code> while the terminal is open.
 */
public class ScreenHandler {

	public static final int KEY_EOF = -1;
	/**
	 * readKey turns both '\n' and '\r' into KEY_ENTER.
	 */
	public static final int KEY_ENTER = '\r';
	public static final int KEY_TAB = '\t';
	/**
	 * readKey also turns ^H (8) into KEY_BACKSPACE.
	 */
	public static final int KEY_BACKSPACE = 0x7f;
	/**
	 * Above 0xffff, so no special key code can equal a character.
	 */
	public static final int KEY_BACKTAB = 0x10000;
	public static final int KEY_LEFT = 0x10001;
	public static final int KEY_RIGHT = 0x10002;
	/** Function key n (1-8) is KEY_F0 + n. */
	public static final int KEY_F0 = 0x10100;

	private final InputStream in;
	private final PrintStream out;
	private final Dimension size = new Dimension(80, 24);
	/**
	 * Indexed [row][column], matching the 80 by 24 size.
	 */
	private final char[][] image = new char[24][80];
	/** The terminal's settings while it is open (stty -g), else <code>null</code>. */
	private String savedMode;

	public ScreenHandler(InputStream in, PrintStream out) {
		this.in = in;
		this.out = out;
		for (char[] row : image) Arrays.fill(row, ' ');
	}

	public Dimension getSize() {
		return size;
	}

	/**
	 * Opens the terminal: on a real terminal, keys are read one by one without echo (the terminal's
	 * settings are restored on close, or when the program ends); then a clear screen.
	 */
	public void open() {
		// Only for the process's own terminal. savedMode being set makes a second open leave the
		// terminal mode alone.
		if (in == System.in && System.console() != null && savedMode == null) {
			savedMode = stty("-g");
			if (savedMode != null) {
				// -icanon hands over keys without waiting for a line, -echo stops the terminal
				// echoing them, and min 1 lets each read return after one byte.
				stty("-icanon -echo min 1");
				// restore clears savedMode, so the hook does nothing once close has run.
				Runtime.getRuntime().addShutdownHook(new Thread(this::restore));
			}
		}
		clear();
	}

	/** Closes the terminal: normal video, cursor below the screen, terminal mode restored. */
	public void close() {
		// Resets attributes and puts the cursor on the last row before a new line, so later output
		// starts below the screen.
		out.print("\033[0m\033[" + size.height + ";1H\r\n");
		out.flush();
		restore();
	}

	private synchronized void restore() {
		if (savedMode != null) stty(savedMode);
		savedMode = null;
	}

	/** Runs stty on the terminal; returns its output, or <code>null</code> when it fails. */
	private static String stty(String arguments) {
		try {
			// stty acts on its standard input, hence /dev/tty; its standard output is captured for
			// the -g settings.
			Process p = new ProcessBuilder("sh", "-c", "stty " + arguments).redirectInput(new File("/dev/tty"))
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			String output = new String(p.getInputStream().readAllBytes()).trim();
			// A non-zero exit gives null, so open then leaves the terminal mode unchanged.
			return p.waitFor() == 0 ? output : null;
		}
		catch (Exception e) {
			return null;
		}
	}

	public void clear() {
		for (char[] row : image) Arrays.fill(row, ' ');
		out.print("\033[0m\033[2J\033[H");
		out.flush();
	}

	/**
	 * Writes text at a location with the video attributes of a {@link Text}.
	 */
	public void write(Point at, String value, Text attributes) {
		// Rows outside the screen and columns past the right edge are dropped.
		if (at.y < 0 || at.y >= size.height || at.x >= size.width) return;
		// Clipped at the right edge: at x 75, "abcdefgh" becomes "abcde".
		if (value.length() > size.width - at.x) value = value.substring(0, size.width - at.x);
		// SGR starts with 0 to reset, then adds 7 reverse, 1 bold, 2 dim, 4 underline and 5 blink.
		StringBuilder sgr = new StringBuilder("\033[0");
		if (attributes != null) {
			// Non-display text is written as blanks, also into the screen image.
			if (attributes.isNonDisplay()) value = " ".repeat(value.length());
			if (attributes.isReversedImage()) sgr.append(";7");
			if (attributes.isHighIntensity()) sgr.append(";1");
			if (attributes.isLowIntensity()) sgr.append(";2");
			if (attributes.isUnderlined()) sgr.append(";4");
			if (attributes.isBlink()) sgr.append(";5");
		}
		value.getChars(0, value.length(), image[at.y], at.x);
		// ANSI positions count from 1, hence the +1. Attributes are reset after the text.
		out.print("\033[" + (at.y + 1) + ";" + (at.x + 1) + "H" + sgr + "m" + value + "\033[0m");
		out.flush();
	}

	public void moveCursor(Point at) {
		out.print("\033[" + (at.y + 1) + ";" + (at.x + 1) + "H");
		out.flush();
	}

	/** Returns one row of the screen image. */
	public String getLine(int row) {
		return new String(image[row]);
	}

	/**
	 * Reads one key: a character, or one of the KEY_ codes for ENTER, TAB, back-tab, backspace, the
	 * arrow keys and the function keys F1-F8 (VT100/xterm sequences).
	 */
	public int readKey() {
		try {
			while (true) {
				int c = in.read();
				if (c == -1) return KEY_EOF;
				if (c == '\n' || c == '\r') return KEY_ENTER;
				if (c == 8) return KEY_BACKSPACE;
				if (c != 27) return c;
				int c2 = in.read();
				// An ESC not followed by '[' or 'O' is dropped together with the next byte.
				if (c2 != '[' && c2 != 'O') continue;
				StringBuilder seq = new StringBuilder();
				int f;
				while ((f = in.read()) != -1 && (f < '@' || f > '~')) seq.append((char) f);
				if (f == 'Z') return KEY_BACKTAB;
				if (f == 'D') return KEY_LEFT;
				if (f == 'C') return KEY_RIGHT;
				// ESC O P..S are F1-F4.
				if (f >= 'P' && f <= 'S') return KEY_F0 + 1 + (f - 'P');
				if (f == '~') {
					// ESC [ n ~ gives F1-F5 for 11-15 and F6-F8 for 17-19; "ESC[17~" is KEY_F0 +
					// 6. Other sequences are skipped.
					int n = Integer.parseInt(seq.toString().split(";")[0]);
					if (n >= 11 && n <= 15) return KEY_F0 + n - 10;
					if (n >= 17 && n <= 19) return KEY_F0 + n - 11;
				}
			}
		}
		catch (IOException | NumberFormatException e) {
			// A read error or a sequence whose number does not parse, such as "ESC[~", ends the
			// input as KEY_EOF.
			return KEY_EOF;
		}
	}
}
