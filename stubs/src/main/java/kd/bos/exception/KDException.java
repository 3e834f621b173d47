// Stand-in for the host platform: an error raised with its code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The args are dropped here; the platform formats them into the message.
     */
    public KDException(ErrorCode code, Object... args) {
        super(code.getMessage());
    }
}
