package app.consent;

/**
 * Receives the result code a consent screen reports when it closes.
 */
public interface ActionListener {
    void onAction(int resultCode);
}
