/*
 * Constants grouped by phase (loading, expanding, saving), each with its own success, failure or
 * cancel outcomes.
 */
package com.eldavo;

/**
 * Where a PlaylistManager is with its playlist.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
