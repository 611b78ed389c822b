package com.welbenex.etp.transaction.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

/**
 * An HttpSession listener.
 *
 * Maintains a map of active HTTP sessions, by ID, and links sessions to
 * terminal IDs so that a session can be found by its terminal ID.
 */
public class HttpSessionCollector implements HttpSessionListener, HttpSessionIdListener {
    /**
     * Static, so all listener instances share these maps.
     */
    private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();
    private static final Map<String, String> sessionsByTermId = new ConcurrentHashMap<String, String>();
    /**
     * Reverse of sessionsByTermId, session id to terminal id, so a destroyed session can drop its
     * terminal link without scanning.
     */
    private static final Map<String, String> sessionsByTermIdRev = new ConcurrentHashMap<String, String>();

    private static char termIdPrefix = 'A';
    private static int termIdNumber = 0;

    public void sessionCreated(HttpSessionEvent se) {
        HttpSession s = se.getSession();
        sessions.put(s.getId(), s);
    }

    public void sessionDestroyed(HttpSessionEvent se) {
        HttpSession s = se.getSession();
        sessions.remove(s.getId());

        // Clears only the terminal link this session holds in the reverse map.
        removeSession(s);
    }

    /**
     * A session whose id the container changed (e.g. at login) keeps its entry and terminal.
     */
    public void sessionIdChanged(HttpSessionEvent se, String oldSessionId) {
        HttpSession s = se.getSession();
        sessions.remove(oldSessionId);
        sessions.put(s.getId(), s);
        String termId = sessionsByTermIdRev.remove(oldSessionId);
        if (termId != null) {
            updateSessionWithTermId(s, termId);
        }
    }

    private void removeSession(HttpSession session) {
        String termId = sessionsByTermIdRev.get(session.getId());

        if (termId != null) {
            sessionsByTermId.remove(termId, session.getId());
            sessionsByTermIdRev.remove(session.getId());
        }
    }

    /**
     * Generates or registers a terminal ID of the form A001 to Z999.
     * @param session the session to associate with the terminal id.
     * @param termId the terminal id to register, or null to generate a new one.  A given terminal id is
     *               associated with the session, allowing multiple sessions to be linked by the same terminal id.
     * @return the terminal id.
     */
    synchronized public static String generateTermId(HttpSession session, String termId) {
        String newTermId = null;

        if (termId == null) {
            // Counter runs 1 to 999 per letter, then moves to the next letter; after Z999 it wraps
            // to A001, so ids repeat after 25974 generations.
            termIdNumber++;

            if (termIdNumber > 999) {
                termIdNumber = 1;
                termIdPrefix++;

                if (termIdPrefix > 'Z') {
                    termIdPrefix = 'A';
                }
            }

            // Example: prefix 'B' and number 7 give "B007".
            newTermId = termIdPrefix + String.format("%03d", termIdNumber);
        } else {
            newTermId = termId;
        }

        // Putting an existing terminal id replaces its session in the forward map, so lookup by
        // that id returns the latest session.
        updateSessionWithTermId(session, newTermId);

        return newTermId;
    }

    private static void updateSessionWithTermId(HttpSession session, String newTermId) {
        sessionsByTermId.put(newTermId, session.getId());
        sessionsByTermIdRev.put(session.getId(), newTermId);
    }

    public static HttpSession getSessionByTerminalId(String termId) {
        String sessionId = sessionsByTermId.get(termId);
        // Null when the id is unknown or its session is no longer in the active map.
        HttpSession session = sessionId == null ? null : sessions.get(sessionId);

        return session;
    }

    public static Map<String, String> getSessionsByTermid() {
        // Returns the live concurrent map, not a copy; changes show through.
        return sessionsByTermId;
    }
}
