// Stand-in for the platform (kd.bos): common error codes; the message is the first argument.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode parse = new ErrorCode("parse", "{0}");
    public static final ErrorCode sQL = new ErrorCode("sQL", "{0}");
    public static final ErrorCode systemError = new ErrorCode("systemError", "{0}");
}
