package com.seldavik.atlastimobile.db;

/**
 * Immutable outcome of a database operation: a result code, a message and an optional result
 * object that the caller casts. Codes: 0 success, -1 failure, -2 exception (the exception is the
 * result), -3 name already exists (the message can be shown to the user), -4 nothing found.
 */
public class DBResult {

    private final int resultCode;
    private final String message;
    private final Object result;

    public DBResult(int resultCode, String message, Object result) {
        this.resultCode = resultCode;
        this.message = message;
        this.result = result;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getResult() {
        return result;
    }
}
