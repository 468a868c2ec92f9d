package yo.app;

/**
 * Told whether the permission asked for was granted.
 */
public interface PermissionCallback {
	/**
	 * Called once per request; it is also false when the request ended with no results.
	 */
	void onResult(boolean granted);
}
