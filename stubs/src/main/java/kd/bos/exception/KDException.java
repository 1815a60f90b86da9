// Stand-in for the platform's base (unchecked) exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getCode() + ": " + String.format(code.getMessage(), args), cause);
    }
}
