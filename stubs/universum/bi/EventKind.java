// Stand-in of the Universum game's API, for building and running this being here; the game's host brings the real one.
package universum.bi;

public enum EventKind {
    BEING_BORN,
    BEING_DEAD,
    ACTION_BORN,
    ACTION_EAT,
    ACTION_GIVE,
    ACTION_MOVE_TO,
    ACTION_ATTACK,
    ACTION_MOVE_ATTACK
}
