// Stand-in of the Universum game's API, for building and running this being here; the game's host brings the real one.
package universum.bi;

/**
 * Mass and speed of a being.
 */
public class BeingParams {
    public float M;
    public float S;

    public BeingParams(float M, float S) {
        this.M = M;
        this.S = S;
    }

    @Override
    public String toString() {
        return "M=" + M + " S=" + S;
    }
}
