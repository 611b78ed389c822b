package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.CommChannel;

/** LINK from outside (e.g. CALL 'ETP_LINK'): runs the program as a task of its own. */
public interface LinkDispatcherRemote
{
	/** The COMMAREA as the program left it. */
	CommArea link(String tranid, String program, CommArea commarea, CommChannel channel, boolean syncOnReturn);
}
