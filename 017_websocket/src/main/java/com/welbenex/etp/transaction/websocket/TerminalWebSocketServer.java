/*
 * Exposes a WebSocket endpoint at /terminalwebsocket that passes each connection's open, close and
 * incoming text to a shared session handler, and pushes a servlet path carrying a transaction id
 * to the session found for a terminal id. Every callback reaches the handler through
 * getSessionHandler rather than the field, so it is looked up lazily on first use.
 */
package com.welbenex.etp.transaction.websocket;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.context.ApplicationScoped;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/terminalwebsocket")
@ApplicationScoped
public class TerminalWebSocketServer {

    private TerminalWebSocketSessionHandler sessionHandler;

    @OnOpen
    public void onOpen(Session session) {
        getSessionHandler().addWebsocketSession(session);
    }

    @OnClose
    public void onClose(Session session) {
        getSessionHandler().removeSession(session);
    }

    @OnError
    public void onError(Throwable throwable) {
        Logger.getLogger(TerminalWebSocketServer.class.getName()).log(Level.SEVERE, null, throwable);
    }

    @OnMessage
    public void onMessage(String message, Session session) {
        getSessionHandler().addTerminalRequest(message, session);
    }

    public void sendToTerminal(String terminalId, String transactionId) {
        Session session = getSessionHandler().findSession(terminalId);
        // For transaction id 42 the terminal receives the text "/servlet?transid=42"; an
        // IOException while sending is logged, not rethrown.
        sendToSession(session, "/servlet?transid="+transactionId);
    }

    private void sendToSession(Session session, String message) {
        try {
            session.getBasicRemote().sendText(message);
        } catch (IOException ex) {
            Logger.getLogger(TerminalWebSocketServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * @return the sessionHandler
     */
    public TerminalWebSocketSessionHandler getSessionHandler() {
        // The lookup runs only while the field is null, so a handler set earlier through
        // setSessionHandler takes precedence and is never replaced.
        if (sessionHandler == null) {
            sessionHandler = ApplicationContextHelper.getWebsocketSessionHandler();
        }
        return sessionHandler;
    }

    /**
     * @param sessionHandler the sessionHandler to set
     */
    public void setSessionHandler(TerminalWebSocketSessionHandler sessionHandler) {
        this.sessionHandler = sessionHandler;
    }
}
