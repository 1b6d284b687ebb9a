package board;

import javax.microedition.lcdui.Image;

/**
 * Loads and stores chess piece images from PNG resources.
 * <p>
 * Image files follow the naming convention:
 * <pre>
 *   /img/board/{type}{color}{style}.png
 * </pre>
 * where {@code type} is the piece type (0 to 5), {@code color} is the
 * side (0 or 1) and {@code style} is the image set (0 or 1).
 */
public final class BoardImages {

    /** Piece images indexed as {@code [type][color][style]}. */
    public Image[][][] images;

    /**
     * Creates a new {@code BoardImages} and loads all piece images from
     * PNG resources into the internal {@link #images} array.
     * <p>
     * Each resource path is built in the provided {@link StringBuffer}.
     * An image that fails to load leaves its entry {@code null}.
     * </p>
     *
     * @param tbuffer a reusable string buffer for building resource paths;
     *                its contents will be reset before loading begins
     */
    public BoardImages(StringBuffer tbuffer) {
        images = new Image[6][2][2];
        // The buffer is cleared and given the folder prefix once. basic marks its length, so each
        // file name is cut back to the prefix.
        tbuffer.setLength(0);
        tbuffer.append("/img/board/");
        int basic = tbuffer.length();

        for (int k = 0; k <= 5; k++)
            for (int j = 0; j <= 1; j++)
                for (int i = 0; i <= 1; i++) {
                    tbuffer.setLength(basic);
                    // For example, type 3, color 1 and style 0 give /img/board/310.png.
                    tbuffer.append(k).append(j).append(i).append(".png");
                    try {
                        images[k][j][i] = Image.createImage(tbuffer.toString());
                    } catch (Exception e) {
                        images[k][j][i] = null;
                    }
                }
    }

}
