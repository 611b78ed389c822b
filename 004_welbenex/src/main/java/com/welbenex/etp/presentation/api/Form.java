package com.welbenex.etp.presentation.api;

import java.util.Map;

/**
 * A form rendered for a node, whose display object is rebuilt from the current symbol values.
 */
public interface Form {
	/** This form is used on the node allocated and the symbol map has changed.
	 *  
	 * REFERENTIAL INTEGRITY NOTE: This will no longer have referential integrity on the object returned for
	 * getDisplayObject() here, as it's a new object. You probably want to reset your
	 * reference, e.g., myobj = form.getDisplayObject(false).
	 */
	public void setSymbolValues(Map<String, String> symbols);

	/**
	 * Get updated object according to values that had been set up at the time of creation of this object.  Safe to call frequently.
	 * 
	 * @param force True also for changes to the underlying form detected in the repository.
	 * @return The new object.
	 *
	 * REFERENTIAL INTEGRITY NOTE: This will no longer have referential integrity on the object returned for
	 * getDisplayObject() here, as it's a new object. You probably want to reset your
	 * reference, e.g., myobj = form.getDisplayObject(false).
	 */
	public Object getDisplayObject(boolean force);
}
