// Stand-in of the Universum game's API, for building and running this being here; the game's host brings the real one.
package universum.bi;

/**
 * What the host tells a being about the game that starts.
 */
public class UserGameInfo {
    public int maxTurns;
}
