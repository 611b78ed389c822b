package com.welbenex.ecd.internal.debug.ui.display;

import org.eclipse.ui.console.IPatternMatchListenerDelegate;
import org.eclipse.ui.console.PatternMatchEvent;
import org.eclipse.ui.console.TextConsole;

/** Turns console lines "xxxNAME::line::path" (the pattern of plugin.xml) into links to the COBOL source line. */
public class CobolConsolePatternMatcher implements IPatternMatchListenerDelegate {

	private TextConsole console;

	@Override
	public void connect(TextConsole console) {
		this.console = console;
	}

	@Override
	public void disconnect() {
		console = null;
	}

	@Override
	public void matchFound(PatternMatchEvent event) {
		try {
			// The whole matched text, from the event offset for its length, becomes one link bound
			// to this console.
			console.addHyperlink(new CobolConsoleHyperLink(console), event.getOffset(), event.getLength());
		} catch (Exception e) {
			// the console was cleared meanwhile
		}
	}
}
