/*
 * Lists the loading, expanding and saving stages with their success, error and cancel outcomes;
 * UNKNOWN marks no recorded status.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Where a playlist manager stands. The names are stored in preferences and sent in broadcasts,
 * and read back with valueOf, so they must not change.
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
