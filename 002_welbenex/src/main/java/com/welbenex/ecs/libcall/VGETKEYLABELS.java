/*
 * Builds a line of function-key labels. Each key's label is fetched from the form controller,
 * passed through toNL and fitted into a 16-character slot. The joined slots are blank-filled or
 * cut to exactly numkeys*16 characters before being written to keyline.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.viewj.api.VPLUSIntrinsicCall;
import com.welbenex.viewj.ui.VFormController;

public class VGETKEYLABELS extends VPLUSIntrinsicCall {

  /**
   * Null gives 16 blanks and shorter labels are padded to 16; a label of 16 or more characters is
   * returned unchanged, so only the final cut trims it.
   */
  private String functionKey(String k) {
    if (k == null)
      return "                ";
    else {
      if (k.length() < 16) {
        k += "                ";
        if (k.length() > 16)
          k = k.substring(0,16);
      }
      return k;
    }
  }

  @Override
  public Object call(boolean[] isRef, Object[] arg) {
    //VGETKEYLABELS(comarea, style, numkeys, keyline)
    IDatatype ic = (IDatatype)arg[0];
    if (ic == null) return "-1";
    Object[] icArray = getComareaElements(ic);
    IDatatype dtStyle = (IDatatype)arg[1];
    int style = dtStyle.toShort();
    int numberFunctionKeys = ((IDatatype)arg[2]).toInt();
    int numberCharacters = numberFunctionKeys * 16;
    VFormController scr = getController(ic);
    if (scr == null || !scr.isOpen()) {
      setShort(icArray, 0, -1);
      return "-1";
    }
    boolean vertical = (style == 0) ? true : false;
    StringBuffer sb = new StringBuffer();
    for (int keynum = 1; keynum <= numberFunctionKeys; keynum++) {
      // Style 0 asks the controller for key -n instead of n; any other style uses n.
      int fKey = (vertical) ? -keynum : keynum;
      String labelText = scr.getFunctionKey(fKey);
      labelText = toNL(scr, labelText);
      labelText = functionKey(labelText);
      sb.append(labelText);
    }
    setShort(icArray, 0, 0);
    IDatatype keyline = (IDatatype)arg[3];
    // fill out keylabel
    while(sb.length() < numberCharacters) {
      sb.append("                ");
    }
    String keylabelText = sb.toString();
    // With numkeys 8 the line is exactly 128 characters; an overlong label pushes later labels
    // along and the excess is cut here.
    if (keylabelText.length() > numberCharacters) {
      keylabelText = keylabelText.substring(0, numberCharacters);
    }
    keyline.fromText(keylabelText);
    return "0";
  }
}
