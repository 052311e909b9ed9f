package extensions;

/** Receives one log line. */
public interface ExtensionHandler {
    void handle(String message);
}
