/*
 * Groups states by phase: loading with its outcomes, expanding with its outcomes, and saving,
 * which has no cancelled state.
 */
package com.galdevio.radio;

/** Where a playlist manager is with its playlist; stored by name and broadcast to the screens. */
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
