package rs.lib.util;

/**
 * Paths separated by "/".
 */
public class PathUtil {
	/**
	 * null when the path has one segment only.
	 */
	public static String getParent(String path) {
		int i = path.lastIndexOf('/');
		return i == -1 ? null : path.substring(0, i);
	}

	public static String getName(String path) {
		// "a/b/c" gives "c". A path without "/" gives itself, and a trailing "/" gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
