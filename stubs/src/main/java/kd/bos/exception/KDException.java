// Stand-in for the platform (kd.bos): the unchecked platform exception carrying an error code.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    KDException(String message) {
        super(message);
    }

    // The code's message filled with the arguments; without arguments the message is kept as is.
    private static String format(ErrorCode errorCode, Object[] args) {
        String message = errorCode.message();
        if (args == null || args.length == 0 || message == null) {
            return message;
        }
        return MessageFormat.format(message, args);
    }
}
