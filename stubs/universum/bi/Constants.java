// Stand-in of the Universum game's API, for building and running this being here; the game's host brings the real one.
package universum.bi;

/**
 * The world's size, which the host sets when a game starts.
 */
public class Constants {
    private static int width;
    private static int height;

    public static void setSize(int width, int height) {
        Constants.width = width;
        Constants.height = height;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }
}
