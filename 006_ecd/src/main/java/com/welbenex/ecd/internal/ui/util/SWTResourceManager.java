package com.welbenex.ecd.internal.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

// fonts made once per name, size and style and kept for the life of the display
public class SWTResourceManager {

   private static final Map<String, Font> fonts = new HashMap<>();

   public static Font getFont(String name, int size, int style) {
      // The key is name, size and style, for example "Monospace|10|0". Display.getCurrent() is
      // null off the UI thread, so call this from there.
      return fonts.computeIfAbsent(name + '|' + size + '|' + style,
         k -> new Font(Display.getCurrent(), new FontData(name, size, style)));
   }
}
