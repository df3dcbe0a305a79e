/*
 * Unchecked exception that carries only an error message; the submission tests expect refusals to
 * arrive as one.
 */
package io.eden.common.core.exception;

/**
 * <p>应用异常.</p>
 *
 */
public class ApplicationException extends RuntimeException {

    private static final long serialVersionUID = -5304180386416389637L;

    /**
     * 应用异常构造函数.
     *
     * @param message 错误消息
     */
    public ApplicationException(final String message) {
        super(message);
    }

}
