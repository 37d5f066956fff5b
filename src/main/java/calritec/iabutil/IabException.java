package calritec.iabutil;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an associated
 * IabResult (an error). To get the IAB result that caused this exception to be thrown, call
 * {@link #getResult()}.
 */
@SuppressWarnings("WeakerAccess")
public class IabException extends Exception {
    /**
     * The result that describes the failure; it also supplies the exception message.
     */
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * r must not be null, since its message is read here.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IAB result (error) that this exception signals.
     */
    public IabResult getResult() {
        return mResult;
    }
}
