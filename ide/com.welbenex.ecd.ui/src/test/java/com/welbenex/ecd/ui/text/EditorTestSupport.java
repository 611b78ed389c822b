/*
 * Supplies a shared fixed-format COBOL sample and a plug-in whose preferences live in an in-memory
 * PreferenceStore filled with the defaults, so editor code can run without an OSGi framework;
 * document() builds on plugin() to partition text as the editor does.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.preferences.CobolPreferenceInitializer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;

/** A UI plug-in instance with the default preferences in memory (no OSGi), and a COBOL sample. */
public class EditorTestSupport {

	/**
	 * Replaces the plug-in's preference store with one held in memory.
	 */
	static class TestPlugin extends CobolPlugin {
		final PreferenceStore store = new PreferenceStore();

		@Override
		public IPreferenceStore getPreferenceStore() {
			return store;
		}
	}

	/**
	 * Columns 1 to 6 hold sequence numbers and column 7 marks comment lines; the first line has
	 * extra text after a long run of spaces, and the trailing empty string ends the text with a
	 * newline.
	 */
	public static final String SOURCE = String.join("\n",
			"000100 IDENTIFICATION DIVISION.                                         HELLO001",
			"000200 PROGRAM-ID. HELLO.",
			"000300* A COMMENT LINE WITH \"QUOTES\"",
			"000400 DATA DIVISION.",
			"000500 WORKING-STORAGE SECTION.",
			"000600 01  WS-NAME            PIC X(10)            VALUE 'WORLD'.",
			"000700 PROCEDURE DIVISION.",
			"000800 MAIN-PARA.",
			"000900     DISPLAY \"HELLO \" WS-NAME. *> INLINE",
			"001000     STOP RUN.", "");

	/**
	 * The first call creates one TestPlugin and loads the defaults into its store; each call then
	 * returns CobolPlugin.getDefault(). synchronized keeps two concurrent first calls from each
	 * creating a plug-in.
	 */
	public static synchronized CobolPlugin plugin() {
		if (CobolPlugin.getDefault() == null) {
			TestPlugin plugin = new TestPlugin();
			CobolPreferenceInitializer.initDefaults(plugin.store);
		}
		return CobolPlugin.getDefault();
	}

	/** A document of the text with the COBOL partitioner connected. */
	public static IDocument document(String text) {
		IDocument document = new Document(text);
		IDocumentPartitioner partitioner = plugin().getCobolTextTools().createDocumentPartitioner();
		// The partitioner is connected to the document first, then installed on it, so partitions
		// exist as soon as the document is returned.
		partitioner.connect(document);
		document.setDocumentPartitioner(partitioner);
		return document;
	}

	/** Offset of the column (0-based) of a 1-based line. */
	public static int at(IDocument document, int line, int column) throws Exception {
		return document.getLineOffset(line - 1) + column;
	}
}
