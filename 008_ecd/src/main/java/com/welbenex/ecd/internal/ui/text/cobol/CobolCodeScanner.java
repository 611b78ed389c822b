package com.welbenex.ecd.internal.ui.text.cobol;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolSourceViewer;
import com.welbenex.ecd.internal.ui.text.CobolWhitespaceDetector;
import com.welbenex.ecd.internal.ui.text.CobolWordDetector;
import com.welbenex.ecd.ui.text.CobolSourceViewerConfiguration;
import com.welbenex.ecd.ui.text.IColorManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.graphics.Color;

/**
 * A CobolCodeScanner is intended to 
 * split a Cobol code area into smaller pieces so they can be 
 * colored by the code scanner
 */
public class CobolCodeScanner extends CobolRuleBasedScanner {

    //~ Constructors ..................................................................................................................

    /**
     * Create a Cobol Code Scanner for the column areas of the viewer
     */
    public CobolCodeScanner(
        IColorManager manager,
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
        // Rules are built once, from the viewer's column areas and the preferences as they are
        // now. Later changes take effect only when initRules runs again.
        initRules(manager, viewer);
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

        // A null keyword list adds no words to the rule.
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
        IColorManager manager,
        CobolSourceViewer viewer) {
        List<IRule> ruleList = new ArrayList<IRule>();

        // Get the preference store
        IPreferenceStore store = null;
        // Any failure getting the plugin or its store leaves store null. Highlighting then stays
        // on and every keyword class is skipped.
        try {
            CobolPlugin plugin = CobolPlugin.getDefault();
            store = plugin.getPreferenceStore();
        } catch (Exception ignore) {
            // Without a preference store, default settings are assumed
        }

        // Highlighting is on unless the preference turns it off;
        // when off, everything uses the default color
        boolean bShouldColor = true;
        if (store != null) {
            bShouldColor =
                store.getBoolean(
                    "CobolEditorPreferencePage.highlighting_enabled");
        }
        // With highlighting off, every token below maps to cbl_default. The rules still split the
        // text, but all the pieces share one color.
        IToken string =
            new Token(
                new TextAttribute(
                    manager.getColor(
                        bShouldColor
                            ? "cbl_string"
                            : "cbl_default")));
        IToken sequenceToken =
            new Token(
                new TextAttribute(
                    manager.getColor(
                        bShouldColor
                            ? "cbl_sequence"
                            : "cbl_default")));
        IToken singleLineComment =
            new Token(
                new TextAttribute(
                    manager.getColor(
                        bShouldColor
                            ? "cbl_sl_comment"
                            : "cbl_default")));
        IToken debugLine =
            new Token(
                new TextAttribute(
                    manager.getColor(
                        bShouldColor
                            ? "cbl_debug_line"
                            : "cbl_default")));
        IToken processingToken =
            new Token(
                new TextAttribute(
                    manager.getColor(
                        bShouldColor
                            ? "cbl_processing"
                            : "cbl_default")));
        IToken idToken =
            new Token(
                new TextAttribute(
                    manager.getColor(
                        bShouldColor
                            ? "cbl_id"
                            : "cbl_default")));

        // The viewer gives 1-based columns and these are 0-based. A viewer value of 0 gives -1,
        // which the checks below treat as an absent area. Example: a sequence area of 1 to 6
        // becomes 0 to 5.
        final int seqStart = viewer.getSequenceAreaStart() - 1;
        final int seqEnd = viewer.getSequenceAreaEnd() - 1;
        final int indEnd = viewer.getIndicatorAreaEnd() - 1;
        final int aStart = viewer.getAreaAStart() - 1;
        final int bEnd = viewer.getAreaBEnd() - 1;
        final int idStart = viewer.getIdentificationAreaStart() - 1;

        // Sequence numbers are always the same color
        if (seqStart >= 0 && seqEnd > seqStart) {
            // This rule is added first, and the first matching rule wins, so no other rule can
            // claim the sequence columns.
            final ColumnSpanRule codeRule = new ColumnSpanRule(
                seqStart,
                seqEnd,
                sequenceToken);
            ruleList.add(codeRule);
        }

        // The identification area is always the same color
        if ((idStart >= 0) && (idStart < 255)) {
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


            // String: num in A & B areas ------------------------------------------------------
            final IToken TOK_NUMERICS =
                new Token(
                    new TextAttribute(
                        manager.getColor(
                            bShouldColor
                                ? "cbl_numerics"
                                : "cbl_default")));
            // This rule comes ahead of the keyword and number rules, so any text it matches never
            // reaches them.
            final CobolStringNumberRule nbrStrRule = new CobolStringNumberRule(
                TOK_NUMERICS);
            nbrStrRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(nbrStrRule);

            // Tokens that match Keywords in the A & B areas w/ column constraints -----------------------------
            // These have a set of Cobol-coding keywords that can have assigned colors
            final IToken TOK_DEFAULT =
                new Token(
                    new TextAttribute(
                        manager.getColor("cbl_default")));
            // Words in no enabled keyword class get TOK_DEFAULT, which uses cbl_default even when
            // highlighting is on.
            final CobolWordRule kwordRule =
                new CobolWordRule(new CobolWordDetector(), TOK_DEFAULT);
            kwordRule.setColumnConstraint(aStart, bEnd);

            // Add the words to the rule, with the associated color for that rule
            if (store != null) {
                // Cobol Keywords
                final int numKeywordClasses =
                    store.getInt(
                        "CobolEditorPreferencePage.num_keyword_classes");
                // Class c is read from key keyword_class_c and colored with cbl_kywrds_c, so the
                // two indexes must stay in step. A missing count reads as 0 and adds no classes.
                for (int c = 0; c < numKeywordClasses; c++) {
                    String classPage =
                        store.getString(
                            "CobolEditorPreferencePage.keyword_class_" + c);
                    boolean enabled =
                        store.getBoolean(
                            classPage
                                + "_enabled");
                    // A disabled class adds no words, so its keywords fall back to TOK_DEFAULT.
                    IToken toke = null;
                    if (enabled) {
                        final Color klr =
                            manager.getColor(
                                bShouldColor
                                    ? "cbl_kywrds_" + c
                                    : "cbl_default");
                        final TextAttribute attr = new TextAttribute(klr);
                        toke = new Token(attr);
                        
                        addWordsFromPreferences(
                            store,
                            classPage,
                            kwordRule,
                            toke);
                    }
                }
            }
            // The rule is added even without a store, in which case it holds no keywords.
            ruleList.add(kwordRule);

            // Numbers ------------------------------------------------------------------------------
            final IToken TOK_NUMBER =
                new Token(
                    new TextAttribute(
                        manager.getColor(
                            bShouldColor
                                ? "cbl_numerics"
                                : "cbl_default")));
            // TOK_NUMBER uses the same color key as TOK_NUMERICS.
            final CobolNumberRule numRule = new CobolNumberRule(TOK_NUMBER);
            numRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(numRule);

            // Strings in column A/B area ---------------------------------------------------------
            // A string must be terminated on the same line
            final CobolSingleLineRule qRule =
                new CobolSingleLineRule("\'", "\'", string);
            qRule.setColumnConstraint(aStart, bEnd);
            ruleList.add(qRule);
            final CobolSingleLineRule dqRule =
                new CobolSingleLineRule("\"", "\"", string);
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
        // Comments or indented stmts starting with D
        if (indEnd >= 0 && (bEnd > indEnd || bEnd < 0)) {
            CobolEndOfLineRule eolRule = new CobolEndOfLineRule("*", singleLineComment);
            eolRule.setColumnConstraint(indEnd, bEnd);
            // The marker counts only in the indicator column itself; a "*" further right is left
            // to the other rules.
            eolRule.setMustBeAtStartColumn(true);
            ruleList.add(eolRule);

            // With the indicator in the first column, "D " needs a following space, so a line
            // starting with a word such as DISPLAY is not taken as a debug line. Matching ignores
            // case, so "d " counts too.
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

            // This rule has no start-column requirement. A "|" anywhere from the indicator column
            // onward that no earlier rule has claimed starts a comment to the end of the line.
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

        // The array is sized to the exact list size, so toArray fills it in place.
        IRule result[] = new IRule[sz];
        ruleList.toArray(result);
        setRules(result);
    }

}
