package calritec;

/**
 * Enables the consumer to receive information messages from subsystems
 */
public interface LogInterface {
    /**
     * Receives one informational message per call.
     */
    void i(String msg);
}
