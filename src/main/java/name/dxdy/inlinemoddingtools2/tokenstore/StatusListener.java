package name.dxdy.inlinemoddingtools2.tokenstore;

/**
 * Receives the outcome of a send: success and the message to show.
 */
public interface StatusListener {
    void onResult(boolean success, String message);
}
