package com.bridato.syncdrive.android.model.nab.Exceptions;

import android.util.AndroidException;

import com.torsavio.android.sync.rpc.OperationResult;

/**
 * Exception raised by NAB operations.
 */
public class NabException extends AndroidException {

    private static final long serialVersionUID = 1L;

    /**
     * Hold the error code
     */
    private int errorCode;

    /**
     * Hold the error message
     */
    private String errorMessage;

    /**
     * Hold the OperationResult
     */
    private OperationResult operationResult;

    /**
     * Hold the account name associated with the operation which caused the exception
     */
    private String accountName;

    /**
     * Constructor of {@link NabException} initializing it with detail error message.
     * 
     * @param errorMessage
     *            - the detail error message
     */
    public NabException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    /**
     * Constructor of {@link NabException} initializing it with the provided exception object.
     * 
     * @param exception
     *            - the {@link Exception} to host
     */
    public NabException(Exception exception) {
        // Here errorMessage stays null and errorCode stays 0. getMessage() comes from the cause's
        // toString(), but getErrorMessage() returns null.
        super(exception);
    }

    /**
     * Constructor of {@link NabException} initializing it with the provided error code.
     * 
     * @param errorCode
     *            - the error code to host
     */
    public NabException(int errorCode) {
        // Only the code is set; both getMessage() and getErrorMessage() return null.
        this.errorCode = errorCode;
    }

    /**
     * Constructor of {@link NabException} initializing it with the provided error code and detail error message.
     * 
     * @param errorMessage
     *            - the detail error message
     * @param errorCode
     *            - the error code to host
     */
    public NabException(String errorMessage, int errorCode) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Constructor of {@link NabException} initializing it with the provided error code, detail error message and the
     * account name.
     * 
     * @param errorMessage
     *            - the detail error message
     * @param errorCode
     *            - the error code to host
     * @param accountName
     *            - the account name to host.
     */
    public NabException(String errorMessage, int errorCode, String accountName) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.accountName = accountName;
    }

    /**
     * Constructor of {@link NabException} initializing it with the provided error code, detail error message and the
     * {@link OperationResult}.
     * 
     * @param errorMessage
     *            - the detail error message
     * @param errorCode
     *            - the error code to host
     * @param operationResult
     *            - the {@link OperationResult} to host.
     */
    public NabException(String errorMessage, int errorCode, OperationResult operationResult) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.operationResult = operationResult;
    }

    @Override
    public String toString() {
        // This replaces Throwable's toString, so the class name, getMessage() and any wrapped
        // cause are left out. A wrapped exception prints as code 0 with null fields.
        return "NabException{" +
                "errorCode=" + errorCode +
                ", errorMessage='" + errorMessage + '\'' +
                ", operationResult=" + operationResult +
                ", accountName='" + accountName + '\'' +
                '}';
    }

    /**
     * A method to get the error code.
     * 
     * @return - the error code
     */
    public int getErrorCode() {
        // Returns 0 when the exception was built without a code.
        return errorCode;
    }

    /**
     * @return The error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
