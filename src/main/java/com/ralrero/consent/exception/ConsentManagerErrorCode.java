package com.ralrero.consent.exception;

/**
 * The code that each kind of ConsentManagerException reports through getCode().
 */
public enum ConsentManagerErrorCode {
    INTERNAL(1),
    INCONSISTENT(2),
    NETWORKING(3);

    private final int errorCode;

    ConsentManagerErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
