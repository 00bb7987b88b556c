// Stand-in of the Universum game's API, for building and running this being here; the game's host brings the real one.
package universum.bi;

/**
 * An event the host sends to a being, or an action a being asks the host for. The parameter
 * depends on the kind: BeingParams for BEING_BORN and ACTION_BORN, a Location for ACTION_MOVE_TO,
 * the target's id for ACTION_ATTACK, ACTION_MOVE_ATTACK and ACTION_GIVE (with the amount), the
 * wanted amount for ACTION_EAT.
 */
public class Event {
    private final EventKind kind;
    private final Object param;
    private final float amount;

    public Event(EventKind kind, Object param) {
        this(kind, param, 0);
    }

    public Event(EventKind kind, Integer id, float amount) {
        this(kind, (Object) id, amount);
    }

    private Event(EventKind kind, Object param, float amount) {
        this.kind = kind;
        this.param = param;
        this.amount = amount;
    }

    public EventKind kind() {
        return kind;
    }

    public Object param() {
        return param;
    }

    /**
     * @return the energy to hand on, for ACTION_GIVE
     */
    public float amount() {
        return amount;
    }

    @Override
    public String toString() {
        return kind + " " + param + (kind == EventKind.ACTION_GIVE ? " " + amount : "");
    }
}
