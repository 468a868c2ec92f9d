package yo.lib.skyeraser.core;

import java.io.IOException;

/**
 * The photo and the buffers to edit it do not fit in the memory left, even sampled down.
 */
public class NotEnoughMemoryException extends IOException {
    /**
     * Being an IOException, it passes through the same throws clauses as failures to read the
     * photo.
     */
    public NotEnoughMemoryException(String message) {
        super(message);
    }
}
