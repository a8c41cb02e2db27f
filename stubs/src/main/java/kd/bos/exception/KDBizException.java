/* Stand-in for the Cosmic platform class kd.bos.exception.KDBizException (not the real platform). */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
