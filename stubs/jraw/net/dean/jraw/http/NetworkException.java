// Stand-in for JRAW (not reachable from any registry), written for this project: a failed HTTP exchange.
package net.dean.jraw.http;

public class NetworkException extends RuntimeException {
    /** Message like "HTTP 404 Not Found: /r/x/wiki/usernotes". */
    public NetworkException(int code, String reason, String path) {
        super("HTTP " + code + (reason == null || reason.isEmpty() ? "" : " " + reason) + ": " + path);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
