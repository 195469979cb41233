/*
 * An exception that carries an HTTP status code plus an optional error code and message read from
 * a server JSON error body.
 */
package com.novell.filr.android.service;

import android.text.TextUtils;

import org.json.JSONObject;

public class ServiceException2 extends Exception
{
    public enum ErrorCode
    {
        USERNAME_NOT_FOUND,
        USERACCOUNT_NOT_ACTIVE,
        BAD_CREDENTIALS,
        ACCESS_DENIED,
        UNAUTHENTICATED_ACCESS,
        DOC_CONVERSION_ERROR,
        FILE_LOCKED,
        FILE_VERSION_CONFLICT,
        FILE_EXISTS,
        FILE_NOT_FOUND,
        BINDER_NOT_FOUND,
        FOLDER_NOT_FOUND,
        ENTRY_RESERVED,
        ENTRY_NOT_FOUND,
        USER_QUOTA_EXCEEDED,
        FILE_SIZE_LIMIT_EXCEEDED,
        BAD_INPUT,
        FILE_WRITE_FAILED,
        SHAREITEM_NOT_FOUND,
        INVALID_EMAIL_ADDRESS,
        DEVICE_EXISTS,
        DEVICE_NOT_FOUND,
        USER_NOT_FOUND,
        GROUP_NOT_FOUND,
        PRINCIPAL_NOT_FOUND,
        FILE_AV_POLICY_VIOLATION,
        FILE_AV_OTHER,
        FILE_AV_VIRUS,
        FILE_TYPE_RESTRICTED,
        UNKNOWN_ERROR
    }


    /**
     * errorCode stays null when no JSON object or no code key is supplied, and errorMessage
     * defaults to empty.
     */
    private int       statusCode;
    private ErrorCode errorCode;
    private String    errorMessage = "";


    /**
     * No message is passed to Exception, so getMessage returns null and the details live only in
     * the status and error fields.
     */
    public ServiceException2(int statusCode)
    {
        this.statusCode = statusCode;
    }


    public ServiceException2(int statusCode, JSONObject obj)
    {
        this.statusCode = statusCode;

        if (obj != null)
        {
            String code = obj.optString("code");
            if (!TextUtils.isEmpty(code))
            {
                try
                {
                    // valueOf needs an exact, case-sensitive constant name: FILE_LOCKED maps
                    // directly, while an unrecognised name becomes UNKNOWN_ERROR instead of
                    // propagating IllegalArgumentException.
                    this.errorCode = ErrorCode.valueOf(code);
                }
                catch (IllegalArgumentException e)
                {
                    this.errorCode = ErrorCode.UNKNOWN_ERROR;
                }
            }

            String msg = obj.optString("message");
            if (!TextUtils.isEmpty(msg))
            {
                this.errorMessage = msg;
            }
        }
    }


    public int getStatusCode()
    {
        return statusCode;
    }


    public ErrorCode getErrorCode()
    {
        return errorCode;
    }


    public String getErrorMessage()
    {
        return errorMessage;
    }
}
