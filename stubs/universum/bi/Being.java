// Stand-in of the Universum game's API, for building and running this being here; the game's host brings the real one.
package universum.bi;

/**
 * A being that the host loads, starts with reinit, sends events to and asks for one action a turn.
 */
public interface Being {
    void reinit(UserGameInfo info);

    String getName();

    String getOwnerName();

    BeingParams getParams();

    void processEvent(BeingInterface bi, Event event);

    /**
     * @return the action for this turn, or null for none
     */
    Event makeTurn(BeingInterface bi);
}
