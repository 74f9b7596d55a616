/*
 * Immutable description of a failure that GaiaLink posts with ERROR: a Type, the failed command or
 * -1, and the cause, which the getters expose only as text.
 */
package com.alvinor.gaia.library;

/**
 * An error of the GAIA link, given as the obj of an ERROR message.
 */
public class GaiaError {

    public enum Type {
        /** connect() was given no device. */
        ILLEGAL_ARGUMENT,
        /** The RFCOMM socket could not be opened. */
        CONNECTION_FAILED,
        /** connect() was called while a link is open or opening. */
        ALREADY_CONNECTED,
        /** A command could not be written, or no link is open. */
        SENDING_FAILED
    }

    private final Type mType;
    private final int mCommand;
    private final Exception mException;

    public GaiaError(Type type, Exception exception) {
        // For failures not tied to a command, such as a failed connection.
        this(type, -1, exception);
    }

    public GaiaError(Type type, int command, Exception exception) {
        mType = type;
        mCommand = command;
        mException = exception;
    }

    public Type getType() {
        return mType;
    }

    /** The command that failed to be sent, or -1 when the error is not about a command. */
    public int getCommand() {
        return mCommand;
    }

    /** The exception behind the error as text, or "" when there is none. */
    public String getStringException() {
        // toString gives the exception's class name followed by its message, if it has one.
        return mException == null ? "" : mException.toString();
    }
}
