package rs.lib.ui2;

/**
 * Another name of ShadowStyle, for the shadow of a label's text.
 */
public class TextShadow extends ShadowStyle {
}
