// Stand-in for JRAW (not reachable from any registry), written for this project: persistent key/token storage.
package net.dean.jraw.auth;

public interface TokenStore {
    boolean isStored(String key);

    String readToken(String key) throws NoSuchTokenException;

    void writeToken(String key, String token);
}
