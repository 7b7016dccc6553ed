package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class managing "tiled" images: an image split into a grid of
 * equally sized tiles, indexed left-to-right, then down.
 */
public final class TileSheet {
    public static final byte ORIENT_HORIZONTAL = 1;
    public static final byte ORIENT_VERTICAL = 2;

    public Image image;
    String path;

    public short imageWidth = 0, imageHeight = 0;
    public short cellWidth = 0, cellHeight = 0;
    public byte columns = 0, rows = 0, cellCount = 0;

    private int[][] offsets;

    /**
     * Constructs a TileSheet object with specified attributes, given
     * a path to the underlying image
     *
     * @param imagePath the path to the image to process
     * @param width_ the width of each tile
     * @param height_ the height of each tile
     */
    public TileSheet(String imagePath, int width_, int height_) {
        // On a zero tile size or null input every field stays empty and image stays null, so
        // drawTile draws nothing.
        if (width_ == 0 || height_ == 0 || imagePath == null)
            return;

        // Tile sizes are kept as bytes, so they must lie within 1 to 127.
        cellWidth = (byte) width_;
        cellHeight = (byte) height_;

        image = loadImage(imagePath);
        if (image == null)
            return;
        imageWidth = (short) image.getWidth();
        imageHeight = (short) image.getHeight();

        // Only whole tiles count and leftover pixels are ignored. A 40 by 30 image with 12 pixel
        // tiles gives 3 columns, 2 rows and 6 tiles.
        columns = (byte) (imageWidth / cellWidth);
        rows = (byte) (imageHeight / cellHeight);
        // columns times rows must not exceed 127, the byte range of cellCount.
        cellCount = (byte) (columns * rows);

        buildOffsets();
    }

    /**
     * Constructs a TileSheet object with specified attributes, given
     * a reference to the underlying image
     *
     * @param image_ the image to process
     * @param width_ the width of each tile
     * @param height_ the height of each tile
     */
    public TileSheet(Image image_, int width_, int height_) {
        if (width_ == 0 || height_ == 0 || image_ == null)
            return;

        image = image_;
        cellWidth = (byte) width_;
        cellHeight = (byte) height_;

        imageWidth = (short) image.getWidth();
        imageHeight = (short) image.getHeight();

        columns = (byte) (imageWidth / cellWidth);
        rows = (byte) (imageHeight / cellHeight);
        cellCount = (byte) (columns * rows);

        buildOffsets();
    }

    /**
     * Draws the tile given by its index at the specified position.
     *
     * @param graphics the graphics context to draw into
     * @param x the x coordinate of the upper-left corner
     * @param y the y coordinate of the upper-left corner
     * @param index the tile index, left-to-right, then down
     * @param flags the flags to be used in drawing
     */
    public final void drawTile(Graphics graphics, int x, int y, int index, int flags) {
        if (image == null)
            return;

        // Clipping to one cell and shifting the whole image by the tile's offset leaves only that
        // tile visible at (x, y).
        graphics.setClip(x, y, cellWidth, cellHeight);
        if (flags == 0)
            graphics.drawImage(image, x - offsets[index][0], y - offsets[index][1], Graphics.TOP | Graphics.LEFT);

        // The caller's clip is replaced by a fixed 176 by 208 area at the origin.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Builds the tile coordinates array
     */
    private void buildOffsets() {
        offsets = new int[cellCount][2];

        for (int n = 0; n < cellCount; n++) {
            // Tile n sits at column n % columns and row n / columns. With 3 columns and 12 pixel
            // tiles, tile 4 starts at (12, 12).
            offsets[n][0] = cellWidth * (n % columns);
            offsets[n][1] = cellHeight * (n / columns);
        }
    }

    /**
     * Loads an image resource
     *
     * @param path the resource path of the image to be loaded
     * @return the loaded image, or null if loading failed
     */
    public static final Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }

        return image;
    }
}
