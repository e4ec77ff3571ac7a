/* Stand-in for the terminology library of the portal (not available here): a failed terminology lookup. */
package com.lanbelor.codesystem.exception;

public class CodeSystemException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CodeSystemException()
    {
    }

    public CodeSystemException(String message)
    {
        super(message);
    }
}
