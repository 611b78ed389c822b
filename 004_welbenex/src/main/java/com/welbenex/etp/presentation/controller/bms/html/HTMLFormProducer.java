/*
 * Turns one map of a map set into a standalone HTML page for the web terminal. createForm parses
 * the map once into a DisplayMapObject and returns a Form. That Form's getDisplayObject sends the
 * map MAPONLY through a new BMSController and wraps the controller's screen in a page that links
 * the terminal stylesheet. getForm builds a new Form on every call, and the two merge methods only
 * concatenate their arguments.
 */
package com.welbenex.etp.presentation.controller.bms.html;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormProducer;
import com.welbenex.etp.presentation.api.PartitionSetProducer;
import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;
import com.welbenex.etp.transaction.bridge.BridgeSendMapCommand;

import java.util.Map;

/**
 * Makes the HTML page of a map: the map as the web terminal first shows it (SEND MAP MAPONLY:
 * each field with its initial value, placed by the terminal stylesheet's line/column classes).
 */
public class HTMLFormProducer implements FormProducer
{
	/**
	 * Kept only to be handed back by getFormSetBundleInfoProducer; createForm works from the
	 * bundle it is given.
	 */
	private final FormSetBundleInfoProducer formSetBundleInfoProducer;

	/** The partition sets are not used: a page holds one map. */
	public HTMLFormProducer(FormSetBundleInfoProducer formSetBundleInfoProducer, PartitionSetProducer partitionSetProducer)
	{
		this.formSetBundleInfoProducer = formSetBundleInfoProducer;
	}

	public FormSetBundleInfoProducer getFormSetBundleInfoProducer()
	{
		return formSetBundleInfoProducer;
	}

	public Form createForm(FormSetBundleInfo fsbInfo, FormSetInfo fsInfo, FormInfo fInfo)
	{
		final DisplayMapObject map = DisplayMapObject.createDisplayMapObject(
				DisplayMapSetObject.createDisplayMapSetObject(fsbInfo, fsInfo), fInfo);
		// The page title is the map set element's name attribute, a blank, then the map's name.
		final String title = fsInfo.getDocumentElement().getAttribute("name") + " " + map.getName();
		return new Form()
		{
			public void setSymbolValues(Map<String, String> symbols)
			{
				throw new UnsupportedOperationException("a generated page shows the map's initial values");
			}

			public Object getDisplayObject(boolean force)
			{
				// A fresh command and controller are made on each call. MAPONLY skips the map
				// data, so each field shows its initial value or an empty string, and the new
				// screen holds nothing from earlier calls.
				BridgeSendMapCommand send = new BridgeSendMapCommand();
				send.setMapOnly(true);
				BMSController screen = new BMSController();
				screen.sendMap(map, send);
				return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>" + title + "</title>\n"
						+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/etpbms_stylesheet.css\">\n</head>\n"
						+ "<body>\n<div id=\"screen\"><div id=\"screenimage\">\n" + screen.getScreen() + "</div></div>\n</body>\n</html>";
			}
		};
	}

	public Form getForm(FormSetBundleInfo fsbInfo, FormSetInfo fsInfo, FormInfo fInfo)
	{
		// Nothing is cached: each call parses the map again through createForm.
		return createForm(fsbInfo, fsInfo, fInfo);
	}

	public Object[] mergeInfo(Object[] first, Object[] second)
	{
		// The first array's elements come first, then the second's: arrays of lengths 2 and 3 give
		// a 5-element array with second[0] at index 2.
		Object[] merged = new Object[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}

	public String mergeText(String first, String second)
	{
		return first + second;
	}
}
