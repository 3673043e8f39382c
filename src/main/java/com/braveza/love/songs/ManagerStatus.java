/*
 * Lists the states for the load, expand and save cycles, one line per operation: a running state,
 * its outcomes, and UNKNOWN before anything has run.
 */
package com.braveza.love.songs;

/**
 * The status that Audio278356_PlaylistManager stores for its last load, expansion or save.
 */
public enum ManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
