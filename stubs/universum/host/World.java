// Stand-in of the Universum game's host, for running and testing this being here: a plain world, not the game's server.
package universum.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import universum.bi.Being;
import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Constants;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.PointInfo;

/**
 * A torus of width x height points with energy lying on them, beings of ours that act each turn,
 * and passive beings of other owners. Distance is the larger of the wrapped x and y offsets.
 */
public class World implements BeingInterface {
    private static class Entity {
        Integer id;
        Being being;
        String owner;
        float mass;
        float speed;
        float energy;
        Location location;
    }

    private final int width;
    private final int height;
    private final Map<Location, Float> food = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Being, Entity> ours = new HashMap<>();
    private int nextId = 1;
    private int turns;

    public World(int width, int height) {
        this.width = width;
        this.height = height;
        Constants.setSize(width, height);
    }

    public void putEnergy(Location at, float amount) {
        food.put(at, amount);
    }

    public float energyAt(Location at) {
        return food.getOrDefault(at, 0f);
    }

    /**
     * @return the ids of our beings in the world, oldest first
     */
    public List<Integer> ourIds() {
        List<Integer> ids = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.being != null) {
                ids.add(e.id);
            }
        }
        return ids;
    }

    /**
     * Places another owner's being; its energy starts equal to its mass.
     */
    public Integer addEnemy(String owner, Location at, float mass) {
        return add(null, owner, at, new BeingParams(mass, 0), mass).id;
    }

    /**
     * Places a being of ours and sends it BEING_BORN with its params.
     */
    public Integer addBeing(Being being, BeingParams params, Location at, float energy) {
        Entity e = add(being, being.getOwnerName(), at, params, energy);
        ours.put(being, e);
        being.processEvent(this, new Event(EventKind.BEING_BORN, params));
        return e.id;
    }

    private Entity add(Being being, String owner, Location at, BeingParams params, float energy) {
        Entity e = new Entity();
        e.id = nextId++;
        e.being = being;
        e.owner = owner;
        e.mass = params.M;
        e.speed = params.S;
        e.energy = energy;
        e.location = at;
        entities.put(e.id, e);
        return e;
    }

    /**
     * Takes the entity out of the world; a being of ours is sent BEING_DEAD.
     */
    public void remove(Integer id) {
        Entity e = entities.remove(id);
        if (e.being != null) {
            ours.remove(e.being);
            e.being.processEvent(this, new Event(EventKind.BEING_DEAD, null));
        }
    }

    /**
     * Asks every being of ours that lives when the turn starts for its action and carries it out.
     * @return the action of each being that answered one, by id
     */
    public Map<Integer, Event> playTurn() {
        Map<Integer, Event> actions = new LinkedHashMap<>();
        for (Integer id : ourIds()) {
            Entity e = entities.get(id);
            if (e != null) {
                Event action = act(e.being);
                if (action != null) {
                    actions.put(id, action);
                }
            }
        }
        turns++;
        return actions;
    }

    /**
     * Asks one being of ours for its action, carries it out and removes whoever is left without
     * energy.
     */
    public Event act(Being being) {
        Event action = being.makeTurn(this);
        if (action != null) {
            carryOut(ours.get(being), action);
            for (Entity e : new ArrayList<>(entities.values())) {
                if (e.energy <= 0) {
                    remove(e.id);
                }
            }
        }
        return action;
    }

    private void carryOut(Entity e, Event action) {
        switch (action.kind()) {
            case ACTION_MOVE_TO:
                Location to = (Location) action.param();
                if (distance(e.location, to) <= e.speed) {
                    move(e, to);
                }
                break;
            case ACTION_EAT:
                float room = Math.min(0.1f * e.mass, e.mass - e.energy);
                float eaten = Math.max(0, Math.min(energyAt(e.location), room));
                food.put(e.location, energyAt(e.location) - eaten);
                e.energy += eaten;
                break;
            case ACTION_BORN:
                try {
                    Being child = e.being.getClass().getDeclaredConstructor().newInstance();
                    float half = e.energy / 2;
                    e.energy -= half;
                    addBeing(child, (BeingParams) action.param(), e.location, half);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
                break;
            case ACTION_GIVE:
                Entity taker = entities.get(action.param());
                float given = Math.min(action.amount(), e.energy);
                e.energy -= given;
                taker.energy += given;
                break;
            case ACTION_MOVE_ATTACK:
                Entity target = entities.get(action.param());
                if (target != null) {
                    move(e, toward(e.location, target.location, (int) e.speed));
                    attack(e, target);
                }
                break;
            case ACTION_ATTACK:
                attack(e, entities.get(action.param()));
                break;
            default:
                break;
        }
    }

    private void move(Entity e, Location to) {
        e.location = to;
        e.energy -= 0.01f * e.speed + 0.001f * e.mass;
    }

    private void attack(Entity attacker, Entity target) {
        if (target != null && target.location.equals(attacker.location)) {
            float taken = Math.min(attacker.mass, target.energy);
            target.energy -= taken;
            attacker.energy = Math.min(attacker.mass, attacker.energy + taken);
        }
    }

    private Location toward(Location from, Location to, int speed) {
        return at(from.getX() + step(from.getX(), to.getX(), width, speed),
                  from.getY() + step(from.getY(), to.getY(), height, speed));
    }

    private static int step(int from, int to, int size, int speed) {
        int d = Math.floorMod(to - from, size);
        return d <= size - d ? Math.min(d, speed) : -Math.min(size - d, speed);
    }

    private Location at(int x, int y) {
        return new Location(Math.floorMod(x, width), Math.floorMod(y, height));
    }

    private int offset(int a, int b, int size) {
        int d = Math.abs(a - b);
        return Math.min(d, size - d);
    }

    @Override
    public float distance(Location from, Location to) {
        return Math.max(offset(from.getX(), to.getX(), width), offset(from.getY(), to.getY(), height));
    }

    @Override
    public Location getLocation(Being being) {
        return ours.get(being).location;
    }

    @Override
    public float getEnergy(Being being) {
        return ours.get(being).energy;
    }

    @Override
    public Integer getId(Being being) {
        Entity e = ours.get(being);
        return e == null ? null : e.id;
    }

    @Override
    public List<Location> getReachableLocations(Being being) {
        Entity e = ours.get(being);
        int speed = (int) e.speed;
        LinkedHashSet<Location> reachable = new LinkedHashSet<>();
        for (int dx = -speed; dx <= speed; dx++) {
            for (int dy = -speed; dy <= speed; dy++) {
                reachable.add(at(e.location.getX() + dx, e.location.getY() + dy));
            }
        }
        reachable.remove(e.location);
        return new ArrayList<>(reachable);
    }

    @Override
    public float getMass(Being asker, Integer id) {
        return entities.get(id).mass;
    }

    @Override
    public String getOwner(Being asker, Integer id) {
        return entities.get(id).owner;
    }

    @Override
    public List<PointInfo> getNeighbourInfo(Being being) {
        Location l = ours.get(being).location;
        List<PointInfo> around = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    around.add(new Point(at(l.getX() + dx, l.getY() + dy)));
                }
            }
        }
        return around;
    }

    @Override
    public PointInfo getPointInfo(Being being) {
        return new Point(ours.get(being).location);
    }

    @Override
    public int getTurnsCount() {
        return turns;
    }

    private class Point implements PointInfo {
        private final Location location;

        Point(Location location) {
            this.location = location;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public float getCount(Being asker) {
            return energyAt(location);
        }

        @Override
        public List<Integer> getEntities(Being asker, List<Integer> into) {
            List<Integer> ids = into == null ? new ArrayList<>() : into;
            for (Entity e : entities.values()) {
                if (e.location.equals(location)) {
                    ids.add(e.id);
                }
            }
            return ids;
        }
    }
}
