/*
 * Lists the stages of loading, expanding and saving a playlist, each with in-progress, result and
 * error states, plus UNKNOWN.
 */
package com.bravato.jaiponggagakmp3;

/**
 * The state of a PlaylistManager's last request. Its names are stored in preferences and read
 * back with valueOf, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
