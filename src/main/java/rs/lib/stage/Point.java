package rs.lib.stage;

import rs.lib.graphics.Point2;

/**
 * Another name of Point2.
 */
public class Point extends Point2 {
}
