/*
 * Plain mutable holder; rawWidth and rawHeight are inputs, and readers fill width, height and
 * rotation.
 */
package media;

/**
 * The raw size of an image and the size and rotation that it is shown with.
 */
public class ImageMetadata {

    public int rawWidth;
    public int rawHeight;
    public int width;
    public int height;
    public int rotation;
}
