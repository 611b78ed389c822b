package com.welbenex.ecd.internal.ui.text.cobol;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.internal.ui.text.CobolWhitespaceDetector;
import com.welbenex.ecd.internal.ui.text.CobolWordDetector;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * A CobolEditorCodeScanner is intended to 
 * split a Cobol code area into smaller pieces, each marked
 * with a named token
 */
public class CobolEditorCodeScanner extends CobolRuleBasedScanner {

    //~ Field areas ..................................................................................................................
	
	/** Strings in single or double quotes */
	IToken string = new Token("COBOL_STRING");
    /** Seq area, on all lines */
	IToken sequenceToken = new Token("COBOL_SEQUENCE");
    /** Single line comments */
	IToken singleLineComment = new Token("COBOL_SINGLE_LINE_COMMENT");
    /** Debug line */
	IToken debugLine = new Token("COBOL_DEBUG_LINE");
    /** Process Keyword */
	IToken processingToken = new Token("COBOL_PROCESSING");
    /** Identification area */
	IToken idToken = new Token("COBOL_IDENTIFICATION");
    /** Numbers which are part of a string */
	IToken cobolStringNumerics = new Token("COBOL_STRING_NUMERICS");
    /** Default code */
	IToken cobolDefault = new Token("COBOL_DEFAULT");
    /** Numerics */
	IToken cobolNumerics = new Token("COBOL_NUMERICS");
	/** Keywords */
	IToken keywordToken = new Token("COBOL_KEYWORDS");
	/** Indicator */
	IToken indToken = new Token("COBOL_INDICATOR");

    //~ Constructors ..................................................................................................................

    /**
     * Create a Cobol Code Scanner for the column areas of the viewer
     */
    public CobolEditorCodeScanner(
        CobolSourceViewer viewer) {
        super();

        // The rules depend on real columns
        setRulesDependOnRealColumns(true);

        // When the viewer has no configuration, tabWidth and tabChar keep the values inherited
        // from CobolRuleBasedScanner.
        CobolSourceViewerConfiguration cblConfig =
            viewer.getSourceViewerConfiguration();
        if (cblConfig != null) {
            tabWidth = cblConfig.getTabWidth(viewer);
        }
        if (cblConfig != null) {
            tabChar = cblConfig.getTabChar();
        }
        // Rules are built once here, from the viewer's column areas and preferences as they are
        // now.
        initRules(viewer);
    }

    //~ Methods .......................................................................................................................

    /**
     * Add the keywords of a keyword class to the word rule
     */
    private void addWordsFromPreferences(
        IPreferenceStore store, 
        String preferencePage, 
        CobolWordRule rule, 
        IToken tok) {

        String keywordString[] = 
            CobolPlugin.getDefault().getCobolTextTools().getKeywordsFromPreferenceStore(store, preferencePage);
        if (keywordString == null) {
            return;
        }
        for (int j = 0; j < keywordString.length; j++) {
            rule.addWord(keywordString[j], tok);
        }
    }

    /**
     * Initialize the rule list for scanning Cobol source lines
     * <p>
     * Rules are tried in order; the first matching rule wins
     */
    public void initRules(
        CobolSourceViewer viewer) {
        List<IRule> ruleList = new ArrayList<IRule>();

        // Get the preference store
        IPreferenceStore store = null;
        // Any failure leaves store null, so the keyword rule gets no keywords. No other rule here
        // reads the store.
        try {
            CobolPlugin plugin = CobolPlugin.getDefault();
            store = plugin.getPreferenceStore();
        } catch (Exception ignore) {
            // Without a preference store, no keywords are added
        }

        // The viewer gives 1-based columns and these are 0-based. A viewer value of 0 gives -1,
        // which the checks below treat as an absent area.
        final int seqStart = viewer.getSequenceAreaStart() - 1;
        final int seqEnd = viewer.getSequenceAreaEnd() - 1;
        final int indEnd = viewer.getIndicatorAreaEnd() - 1;
        final int indStart = viewer.getIndicatorAreaStart() - 1;
        final int aStart = viewer.getAreaAStart() - 1;
        final int bEnd = viewer.getAreaBEnd() - 1;
        final int idStart = viewer.getIdentificationAreaStart() - 1;

        // Sequence numbers are always the same color
        if (seqStart >= 0 && seqEnd > seqStart) {
            final ColumnSpanRule codeRule = new ColumnSpanRule(
                seqStart,
                seqEnd,
                sequenceToken);
            ruleList.add(codeRule);
        }

        // Indicator area is always the same color
        if (indStart >= 0 && (indEnd >= indStart)) {
            // The span covers indStart through indEnd. A one-column indicator area has indStart
            // equal to indEnd, which the >= check allows. This rule is added ahead of the
            // indicator end-of-line rules below.
            final ColumnSpanRule codeRule = new ColumnSpanRule(
                indStart,
                indEnd,
                indToken);
            ruleList.add(codeRule);
        }
        
        // The identification area is always the same color
        if ((idStart >= 0) && (idStart < 255)) {
            // The identification area spans from idStart to column 255, and a start at or past 255
            // drops the rule.
            final ColumnSpanRule codeRule = new ColumnSpanRule(
                idStart,
                255,
                idToken);
            ruleList.add(codeRule);
        }

        // A negative bEnd means area B has no right edge; otherwise bEnd must lie past aStart.
        if (aStart >= 0 && (bEnd > aStart || bEnd < 0)) {
            // Whitespace (fully within A & B) ----------------------------------------------
            // Must come before the word rule
            final CobolWhitespaceRule wsRule = new CobolWhitespaceRule(
                new CobolWhitespaceDetector());
            wsRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(wsRule);

            // Periods get their own token
            CobolPeriodRule periodRule = new CobolPeriodRule();
            periodRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(periodRule);

            // String: num in A & B areas ------------------------------------------------------
            final CobolStringNumberRule nbrStrRule = new CobolStringNumberRule(
                cobolStringNumerics);
            nbrStrRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(nbrStrRule);

            // Tokens that match Keywords in the A & B areas w/ column constraints -----------------------------
            final CobolWordRule kwordRule =
                new CobolWordRule(new CobolWordDetector(), cobolDefault);
            kwordRule.setColumnConstraint(aStart, bEnd);

            // Add the words of each enabled keyword class to the rule
            if (store != null) {
                // Cobol Keywords
                final int numKeywordClasses =
                    store.getInt(
                        "CobolEditorPreferencePage.num_keyword_classes");
                // All enabled classes share keywordToken. The token tells keywords apart from
                // other words, but not which class a keyword came from.
                for (int c = 0; c < numKeywordClasses; c++) {
                    String classPage =
                        store.getString(
                            "CobolEditorPreferencePage.keyword_class_" + c);
                    boolean enabled =
                        store.getBoolean(
                            classPage
                                + "_enabled");
                    if (enabled) {
                        addWordsFromPreferences(
                            store,
                            classPage,
                            kwordRule,
                            keywordToken);
                    }
                }
            }
            // The rule is added even without a store, in which case it holds no keywords.
            ruleList.add(kwordRule);

            // Numbers ------------------------------------------------------------------------------
            final CobolNumberRule numRule = new CobolNumberRule(cobolNumerics);
            numRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(numRule);

            // Strings in column A/B area ---------------------------------------------------------
            // A string must be terminated on the same line
            final CobolSingleLineRule qRule =
                new CobolSingleLineRule("\"", "\"", string);
            qRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(qRule);
            final CobolSingleLineRule dqRule =
                new CobolSingleLineRule("\'", "\'", string);
            dqRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(dqRule);

            // Improperly terminated strings are flagged w/ end-of-line char
            CobolEndOfLineRule eolRule =
                new CobolEndOfLineRule("\"", string);
            eolRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(eolRule);
            eolRule = new CobolEndOfLineRule("\'", string);
            eolRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(eolRule);
        }

        // Indicator Area: All cols to end-of-line -----------------------------------
        if (indEnd >= 0 && (bEnd > indEnd || bEnd < 0)) {
            // Comments or indented stmts starting with D
            CobolEndOfLineRule eolRule = new CobolEndOfLineRule("*", singleLineComment);
            eolRule.setColumnConstraint(indEnd, bEnd);
            eolRule.setMustBeAtStartColumn(true);
            ruleList.add(eolRule);

            // With the indicator in the first column, "D " needs a following space, so a line
            // starting with a word such as DISPLAY is not taken as a debug line.
            String debugIndicator = "D";
            if (indEnd == 0)
            	debugIndicator = "D ";
            eolRule = new CobolEndOfLineRule(debugIndicator, debugLine);
            eolRule.setColumnConstraint(indEnd, bEnd);
            eolRule.setMustBeAtStartColumn(true);
            eolRule.setCaseSensitive(false);
            ruleList.add(eolRule);
            
            eolRule = new CobolEndOfLineRule("/", singleLineComment);
            eolRule.setColumnConstraint(indEnd, bEnd);
            eolRule.setMustBeAtStartColumn(true);
            ruleList.add(eolRule);

            // This rule has no start-column requirement, so a "|" anywhere from the indicator
            // column onward that no earlier rule has claimed starts a comment.
            eolRule = new CobolEndOfLineRule("|", singleLineComment);
            eolRule.setColumnConstraint(indEnd, bEnd);
            ruleList.add(eolRule);

            // Process keyword
            eolRule = new CobolEndOfLineRule("$", processingToken);
            eolRule.setColumnConstraint(indEnd, bEnd);
            eolRule.setMustBeAtStartColumn(true);
            ruleList.add(eolRule);
        }

        // Inline comments (*>) and debug markers in areas A and B
        if (aStart >= 0 && (bEnd > aStart || bEnd < 0)) {
            // Begin a comment
            CobolEndOfLineRule eolRule = new CobolEndOfLineRule("*>", singleLineComment);
            eolRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(eolRule);

            // Begin a debug line
            eolRule = new CobolEndOfLineRule(">>D", debugLine);
            eolRule.setColumnConstraint(aStart, bEnd);
            // Matching ignores case, so ">>d" also starts a debug line.
            eolRule.setCaseSensitive(false);
            ruleList.add(eolRule);
            
            // Begin a debug line
            eolRule = new CobolEndOfLineRule("\\D", debugLine);
            eolRule.setColumnConstraint(aStart, bEnd);
            eolRule.setCaseSensitive(false);
            ruleList.add(eolRule);
        }

        // Fallback rule: double-quoted strings when no other rule applies
        int sz = ruleList.size();
        if (sz == 0) {
            ruleList.add(new SingleLineRule("\"", "\"", string));
            sz++;
        }

        IRule result[] = new IRule[sz];
        ruleList.toArray(result);
        setRules(result);
    }

}
