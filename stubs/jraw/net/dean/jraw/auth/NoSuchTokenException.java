// Stand-in for JRAW (not reachable from any registry), written for this project: no token stored for a key.
package net.dean.jraw.auth;

public class NoSuchTokenException extends Exception {
    public NoSuchTokenException(String message) {
        super(message);
    }
}
