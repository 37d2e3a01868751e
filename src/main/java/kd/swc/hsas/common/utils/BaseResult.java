/*
 * Holds an operation's outcome: success with data and no message, or failure with a message and
 * null data. The constructor is private, so the two factory methods are the only way to build one.
 */
package kd.swc.hsas.common.utils;

public class BaseResult<T> {
    private final boolean success;
    private final String message;
    private final T data;

    private BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, null, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
