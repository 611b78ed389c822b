/*
 * Tracks the application's open WebSocket sessions and links each terminal id to the session that
 * registered a request for it. Forward and reverse maps let either side be found, registration and
 * removal update both, and findSession polls the forward map.
 */
package com.welbenex.etp.transaction.websocket;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;
import javax.websocket.Session;

@ApplicationScoped
public class TerminalWebSocketSessionHandler {
    private List<Session> websocketSessions = new CopyOnWriteArrayList<Session>();

    private Map<String, Session> terminalRequestsByTerminal = new ConcurrentHashMap<String, Session>();
    private Map<Session, String> terminalRequestsBySession = new ConcurrentHashMap<Session, String>();

    public void addWebsocketSession(Session session) {
        websocketSessions.add(session);
    }

    public void addTerminalRequest(String terminalId, Session session) {
        terminalRequestsByTerminal.put(terminalId, session);
        terminalRequestsBySession.put(session, terminalId);
    }

    public void removeSession(Session session) {
        websocketSessions.remove(session);

        String terminalId = terminalRequestsBySession.get(session);

        if (terminalId != null) {
            // The two-argument remove drops the terminal entry only while it still points to this
            // session, so a newer session registered for the same terminal is kept.
            terminalRequestsByTerminal.remove(terminalId, session);
            terminalRequestsBySession.remove(session);
        }
    }

    /**
     * Waits up to about five seconds for a session to be registered for the terminal.
     * @param terminalId the terminal id
     * @return the session, or null if none was registered in time
     */
    public Session findSession(String terminalId) {
        Session session = null;
        int loops = 0;

        // Up to 1000 lookups with a 5 ms sleep after each miss give roughly 1000 × 5 ms = 5 s
        // before null is returned.
        do {
            session = terminalRequestsByTerminal.get(terminalId);

            if (session == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {}
            }
        } while (++loops < 1000 && session == null);

        return session;
    }
}
