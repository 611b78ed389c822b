/*
 * Content assistant that makes the popup-active check callable from outside through
 * isProposalActive; the two repeated-invocation setters only pass through to ContentAssistant.
 */
package com.welbenex.ecd.ui.contentassist;

import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.text.contentassist.ContentAssistant;

public class CobolContentAssistant extends ContentAssistant
{
    
    @Override
    public void setRepeatedInvocationMode(boolean repeat){
        super.setRepeatedInvocationMode(repeat);
    }

    @Override
    public void setRepeatedInvocationTrigger(KeySequence keys) {
        super.setRepeatedInvocationTrigger(keys);
    }
    /**
     * True while the proposal popup is shown.
     */
    public boolean isProposalActive()
    {
        return (super.isProposalPopupActive());
    }
}
