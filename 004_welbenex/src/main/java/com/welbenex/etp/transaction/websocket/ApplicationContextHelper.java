package com.welbenex.etp.transaction.websocket;

/**
 * Hands out the application's one TerminalWebSocketSessionHandler, which every endpoint instance
 * (one per connection) shares.
 */
public class ApplicationContextHelper {
    /**
     * Created once at class load and never replaced, so every caller gets the same instance.
     */
    private static final TerminalWebSocketSessionHandler websocketSessionHandler = new TerminalWebSocketSessionHandler();

    public static TerminalWebSocketSessionHandler getWebsocketSessionHandler() {
        return websocketSessionHandler;
    }
}
