/*
 * Pairs one PCB with a program name and a language code; the copy constructor copies that PCB
 * through PCB's copy constructor, so the sensitive segment list is not shared.
 */
package com.welbenex.eims.dli;

import java.io.Serializable;

// Mutables: Pcb
@SuppressWarnings("javadoc")
public class PSB implements Serializable
{
	private static final long serialVersionUID = 3982845792627144312L;
	private PCB Pcb = null;
    private String PsbName = null;
    private String Lang = null;
    
    //Constructor
    public PSB(PCB p, String n, String l) {
        Pcb = p;
        PsbName = n;
        Lang = l;
    }

    public PSB(PSB retpsb) {
      Pcb = new PCB(retpsb.Pcb);
      PsbName = retpsb.PsbName;
      Lang = retpsb.Lang;
    }
    
    public PCB getPcb() {
    	return Pcb;
    }

    public String getPsbName() {
    	return PsbName;
    }

    public String getLang() {
    	return Lang;
    }

    // To string
    @Override
    public String toString() {
        return "PSB: " + PsbName + "," + Lang + ",<" + Pcb + ">";
    }
    
    // set pcb record
    public void setPcb(PCB pcb) {
        // Replaces the PCB reference itself; the PCB passed in is stored, not copied.
        Pcb = pcb;
    }

}
