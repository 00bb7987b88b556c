// Stand-in of the Universum game's API, for building and running this being here; the game's host brings the real one.
package universum.bi;

/**
 * A point of the world, equal to any other with the same coordinates.
 */
public class Location {
    private final int x;
    private final int y;

    public Location(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Location && ((Location) o).x == x && ((Location) o).y == y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
