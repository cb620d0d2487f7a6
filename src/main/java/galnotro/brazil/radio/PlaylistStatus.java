package galnotro.brazil.radio;

/**
 * What a playlist manager is doing or last did. Its name() is kept in the manager's preferences
 * under "STATUS" and sent with the manager's broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Names are stored and broadcast, so renaming a constant breaks saved preferences and
	 * receivers.
	 */
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING
}
