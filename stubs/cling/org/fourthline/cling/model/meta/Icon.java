// Stands in for Cling 2.0 (org.fourthline.cling): a small replacement written for this project.
package org.fourthline.cling.model.meta;

import java.net.URI;

/** One entry of the description's iconList; the URI is kept as written there (usually relative). */
public class Icon {
    private final int width;
    private final URI uri;

    public Icon(int width, URI uri) {
        this.width = width;
        this.uri = uri;
    }

    public int getWidth() {
        return width;
    }

    public URI getUri() {
        return uri;
    }
}
