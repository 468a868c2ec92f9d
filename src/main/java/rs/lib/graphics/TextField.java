/*
 * Lays text out as one GlyphSprite per drawn character, splitting it into lines at newlines and at
 * the last space before the wrap width. Setters only mark the field dirty, and layout runs lazily
 * from getTextWidth, getTextHeight or doUpdateTransform. Sprites are pooled and reused between
 * layouts, with unused ones hidden. An optional shadow is a second pool that copies the visible
 * glyphs' positions with an offset into a layer placed ahead of the glyph layer.
 */
package rs.lib.graphics;

import java.util.Vector;

import rs.lib.ui2.Glyph;
import rs.lib.ui2.ShadowStyle;

public class TextField extends DisplayContainer {
    public int alignment;
    public TextStyle textStyle;
    private String text;
    /**
     * Set by text, wrap, style and alignment changes; cleared after layoutText by whichever getter
     * or doUpdateTransform runs it first.
     */
    private boolean dirty;
    private float textWidth;
    private float textHeight;
    private float wrapWidth;
    private LineRange wrapBounds;
    private int smoothing;
    private float[] colorTransform;
    private DisplayContainer glyphLayer;
    /**
     * Pool of glyph sprites; after a layout the first glyphs in it are visible and the rest are
     * hidden, so visible ones always form a prefix.
     */
    private Vector<GlyphSprite> glyphSprites;
    /**
     * Index in glyphSprites of each line's first glyph; alignment appends one extra end entry.
     */
    private Vector<Integer> lineStarts;
    private Vector<Float> lineWidths;
    private ShadowStyle shadowStyle;
    private Vector<GlyphSprite> shadowSprites;
    /**
     * Shadow relayout is pending; layoutText sets it because glyph positions change.
     */
    private boolean needsOverlay;
    private DisplayContainer overlayLayer;

    /**
     * An empty text in the style, white, aligned as the style says, unwrapped.
     */
    public TextField(TextStyle style) {
        textStyle = style;
        alignment = -1;
        text = "";
        wrapWidth = Float.NaN;
        wrapBounds = new LineRange();
        // Glyphs take their colour from the offsets; their own pixels give only the shape.
        colorTransform = new float[] {0, 0, 0, 1, 1, 1, 1, 0};
        glyphSprites = new Vector<GlyphSprite>();
        shadowSprites = new Vector<GlyphSprite>();
        lineStarts = new Vector<Integer>();
        lineWidths = new Vector<Float>();
        glyphLayer = new DisplayContainer();
        addChild(glyphLayer);
    }

    public void setText(String value) {
        if (value == null) value = "";
        if (value.equals(text)) return;
        text = value;
        dirty = true;
    }

    /**
     * Lines wrap at the last space before this width; NaN for no wrap.
     */
    public void setMaxWidth(float value) {
        // NaN never equals NaN, so setting NaN again still marks the layout dirty.
        if (wrapWidth == value) return;
        wrapWidth = value;
        dirty = true;
    }

    public void setFontStyle(TextStyle value) {
        textStyle = value;
        dirty = true;
    }

    public void setShadow(ShadowStyle value) {
        shadowStyle = value;
        // Only the shadow is redone; the glyph layout stays as it is.
        needsOverlay = true;
    }

    /**
     * 0 left, 1 centre, 2 right, -1 as the style says.
     */
    public void setAlignment(int value) {
        if (alignment == value) return;
        alignment = value;
        dirty = true;
    }

    public String getText() {
        return text;
    }

    /**
     * Overwritten by the next layout.
     */
    public void setTextWidth(float value) {
        if (textWidth == value) {
            return;
        }
        textWidth = value;
    }

    public float getTextWidth() {
        // Lays the text out first if anything changed since the last layout.
        if (dirty) {
            layoutText();
            dirty = false;
        }
        return textWidth;
    }

    public void setTextHeight(float value) {
        if (textHeight == value) {
            return;
        }
        textHeight = value;
    }

    public float getTextHeight() {
        if (dirty) {
            layoutText();
            dirty = false;
        }
        return textHeight;
    }

    @Override
    public int getColor() {
        if (colorTransform == null) {
            return 0xffffff;
        }
        // Reads the multipliers at indices 4 to 6; for example 0.5 gives (int) 127.5 = 127.
        int r = (int) (colorTransform[4] * 255);
        int g = (int) (colorTransform[5] * 255);
        int b = (int) (colorTransform[6] * 255);
        return ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    @Override
    public void setColor(int value) {
        // For example 0xff8000 gives r 1.0, g 128/255 and b 0; glyph sprites get the array at
        // their next layout.
        float r = ((value >>> 16) & 0xff) / 255f;
        float g = ((value >> 8) & 0xff) / 255f;
        float b = (value & 0xff) / 255f;
        colorTransform[4] = r;
        colorTransform[5] = g;
        colorTransform[6] = b;
        setColorTransform(colorTransform);
    }

    @Override
    protected void doUpdateTransform() {
        if (dirty) {
            layoutText();
            dirty = false;
        }
        // Runs after the text layout, because shadows copy glyph positions and layoutText raises
        // needsOverlay.
        if (needsOverlay) {
            layoutShadow();
            needsOverlay = false;
        }
    }

    /**
     * Finds the next line within [start, end) and stores it in r with an exclusive end; returns
     * false when only spaces or newlines remain.
     */
    private boolean layoutLine(int start, int end, FontData font, LineRange r) {
        start = skipSpaces(start, end);
        if (start >= end) {
            return false;
        }
        // Glyph widths here are unscaled, so the pixel width is divided by the glyph scale.
        float scale = textStyle.size == -1 ? 1 : textStyle.size / font.baseSize;
        final float maxWidth = wrapWidth / scale;
        float lineWidth = 0;
        int prevGlyph = -1;

        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            // At a newline the line ends after the last character that is not CR, space or
            // newline; for "ab \ncd" the newline at 3 gives end 2.
            if ('\n' == c) {
                for (int j = i; j >= start; j--) {
                    c = text.charAt(j);
                    if ('\r' != c && ' ' != c && '\n' != c) {
                        r.start = start;
                        r.end = j + 1;
                        return true;
                    }
                }
            }
            Glyph glyph = font.glyphs.get(c, null);
            if (glyph == null) {
                continue;
            }

            // apply kerning with previous glyph
            if (prevGlyph != -1) {
                // Kerning is looked up by the previous character code, which is what prevGlyph
                // holds.
                int kerning = glyph.kerning.get(prevGlyph, 0);
                if (kerning != 0) {
                    lineWidth += glyph.kerning.get(prevGlyph);
                }
            }

            // update line width
            lineWidth += glyph.advance;

            // if the line is stretched too wide - go back a bit and wrap off the line
            if (!Float.isNaN(maxWidth) && lineWidth > maxWidth) {
                // Searches back for a space after start and ends the line there, excluding the
                // space; a word with no earlier space keeps growing past the width.
                for (int j = i - 1; j > start; j--) {
                    if (' ' == text.charAt(j)) {
                        r.start = start;
                        r.end = j;
                        return true;
                    }
                }
            }

            prevGlyph = c;
        }

        // Neither newline nor wrap was hit, so the rest of the text is one line.
        r.start = start;
        r.end = end;
        return true;
    }

    /**
     * Returns end when only spaces or newlines remain, and layoutLine then returns
     * false.
     */
    private int skipSpaces(int start, int end) {
        int x = start;
        while (x < end) {
            char c = text.charAt(x);
            // Only spaces and newlines are skipped; CR and tabs count as content.
            if (c == ' ' || c == '\n') {
                x++;
                continue;
            }
            return x;
        }
        // only spaces are left, nothing to lay out
        return end;
    }

    /**
     * Positions pooled sprites line by line in glyph units times scale. It then stores the pixel
     * size and shifts the lines for right or centre alignment.
     */
    private void layoutText() {
        RootDisplayObject root = RootDisplayObject.getInstance();
        FontManager fm = root.getFontManager();
        FontData font = fm.getFont(textStyle.fontName);
        // Without a font nothing changes, yet the caller still clears dirty.
        if (font == null) return;
        int totalLength = text.length();
        int oldGlyphCount = glyphSprites.size();
        float maxLineWidth = 0;
        float lineY = 0;
        lineStarts.clear();
        lineWidths.clear();
        float scale = textStyle.size == -1 ? 1 : textStyle.size / font.baseSize;
        // At most 100 lines are laid out; the rest of the text is not shown.
        int MAX = 100;
        int newGlyphCount = 0;
        int line = 0;
        int start = 0;
        while (line < MAX && layoutLine(start, totalLength, font, wrapBounds)) {
            line++;
            lineStarts.add(newGlyphCount);
            int lineBegin = wrapBounds.start;
            int lineEnd = wrapBounds.end;
            float lineWidth = 0;
            int prevGlyph = -1;
            for (int i = lineBegin; i < lineEnd; i++) {
                char c = text.charAt(i);
                Glyph glyph = font.glyphs.get(c, null);
                if (glyph == null) {
                    continue;
                }

                // apply kerning with previous glyph
                if (prevGlyph != -1) {
                    int kerning = glyph.kerning.get(prevGlyph, 0);
                    if (kerning != 0) {
                        lineWidth += glyph.kerning.get(prevGlyph);
                    }
                }

                // create a new sprite?
                boolean createSprite = newGlyphCount >= oldGlyphCount;
                if (createSprite) {
                    GlyphSprite glyphSprite = new GlyphSprite(glyph.texture);
                    glyphSprite.filtering = smoothing;
                    glyphSprites.add(glyphSprite);
                    glyphLayer.addChild(glyphSprite);
                }
                GlyphSprite sprite = glyphSprites.get(newGlyphCount);
                if (!createSprite) {
                    sprite.setTexture(glyph.texture);
                }
                // x is the glyph's own offset plus the advance so far, scaled; y adds one
                // lineHeight per earlier line.
                sprite.setX((glyph.x + lineWidth) * scale);
                sprite.setY((glyph.y + lineY) * scale);
                sprite.setScaleX(scale);
                sprite.setScaleY(scale);
                sprite.setColorTransform(colorTransform);
                sprite.setVisible(true);
                lineWidth += glyph.advance;

                newGlyphCount++;
                prevGlyph = c;
            }

            // update the list of line widths in px
            lineWidths.add(lineWidth);

            // update max line width
            maxLineWidth = Math.max(lineWidth, maxLineWidth);
            // Skips the character that ended the line, the space or newline, and skipSpaces drops
            // any that follow.
            start = lineEnd + 1;
            lineY += font.lineHeight;
        }

        // hide rest of glyphs
        if (newGlyphCount < oldGlyphCount) {
            // Leftover sprites from a longer earlier text are hidden rather than removed, so they
            // can be reused.
            for (int i = newGlyphCount; i < oldGlyphCount; i++) {
                glyphSprites.get(i).setVisible(false);
            }
        }

        // Sizes are stored in pixels: widest line and total line heights times scale.
        textWidth = maxLineWidth * scale;
        textHeight = lineY * scale;
        needsOverlay = true;
        int align = alignment == -1 ? textStyle.alignment : alignment;

        // Left alignment keeps lines starting at x = 0.
        if (align == 0) {
            return;
        }
        // Sentinel end entry, so line i spans glyph indexes lineStarts[i] to lineStarts[i+1].
        lineStarts.add(newGlyphCount);
        int numLines = lineStarts.size() - 1;
        for (int i = 0; i < numLines; i++) {
            int startIndex = lineStarts.get(i);
            int endIndex = lineStarts.get(i + 1);
            float width = lineWidths.get(i);
            float dx = 0;
            // Right alignment moves a line left by its full width, so it ends at x = 0; any other
            // value centres it. A 50-unit line at scale 2 moves by -100 or -50.
            if (align == 2) {
                dx = -width * scale;
            } else {
                dx = -width / 2 * scale;
            }
            for (int j = startIndex; j < endIndex; j++) {
                GlyphSprite glyphSprite = glyphSprites.get(j);
                glyphSprite.setX(glyphSprite.getX() + dx);
            }
        }
    }

    private void layoutShadow() {
        // With no shadow style, every existing shadow is hidden and nothing else changes.
        if (shadowStyle == null) {
            int n = shadowSprites.size();
            for (int i = 0; i < n; i++) {
                GlyphSprite s = shadowSprites.get(i);
                s.setVisible(false);
            }
            return;
        }

        int glyphCount = glyphSprites.size();
        int activeGlyphCount = 0;
        // Counting stops at the first hidden glyph, which works because layoutText hides only the
        // tail.
        for (int i = 0; i < glyphCount; i++) {
            GlyphSprite glyph = glyphSprites.get(i);
            if (!glyph.isVisible()) {
                break;
            }
            activeGlyphCount++;
        }

        int oldShadowCount = shadowSprites.size();
        int newShadowCount = oldShadowCount;

        for (int i = 0; i < activeGlyphCount; i++) {
            GlyphSprite glyph = glyphSprites.get(i);
            Texture texture = glyph.getTexture();
            boolean createShadow = i >= oldShadowCount;
            if (createShadow) {
                GlyphSprite shadow = new GlyphSprite(texture);
                shadowSprites.add(shadow);
                if (overlayLayer == null) {
                    overlayLayer = new DisplayContainer();
                    // Inserted at child index 0, ahead of glyphLayer.
                    addChildAt(overlayLayer, 0);
                }
                overlayLayer.addChild(shadow);
            }
            GlyphSprite shadow = shadowSprites.get(i);
            if (!createShadow) {
                shadow.setTexture(texture);
            }
            shadow.setX(glyph.getX() + shadowStyle.offsetX);
            shadow.setY(glyph.getY() + shadowStyle.offsetY);
            shadow.setScaleX(glyph.getScaleX());
            shadow.setScaleY(glyph.getScaleY());
            shadow.setColor(shadowStyle.color);
            shadow.setAlpha(shadowStyle.alpha);
            shadow.setVisible(true);
        }
        // Shadows for glyphs that are no longer shown are hidden.
        if (newShadowCount > activeGlyphCount) {
            for (int i = activeGlyphCount; i < newShadowCount; i++) {
                GlyphSprite shadow = shadowSprites.get(i);
                shadow.setVisible(false);
            }
        }

    }

    /**
     * Character range of one line, end exclusive.
     */
    static private class LineRange {
        public int start;
        public int end;
    }
}
