/*
 * Adds nothing to ImageProvider; FileImage implements it.
 */
package app.image;

import media.ImageProvider;

public interface ImageSource extends ImageProvider {
}
