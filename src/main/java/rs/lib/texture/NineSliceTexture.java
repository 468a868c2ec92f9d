/*
 * Adds no behaviour; the constructor passes the texture and border rectangle unchanged to the
 * skin.
 */
package rs.lib.texture;

import rs.lib.graphics.Rectangle;
import rs.lib.graphics.Texture;
import rs.lib.skin.NineSliceSkin;

/**
 * Another name of NineSliceSkin.
 */
public class NineSliceTexture extends NineSliceSkin {
	public NineSliceTexture(Texture texture, Rectangle borderRect) {
		super(texture, borderRect);
	}
}
