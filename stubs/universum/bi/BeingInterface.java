// Stand-in of the Universum game's API, for building and running this being here; the game's host brings the real one.
package universum.bi;

import java.util.List;

/**
 * The host's side: what a being may ask about itself and the world around it.
 */
public interface BeingInterface {
    Location getLocation(Being being);

    float getEnergy(Being being);

    /**
     * @return the being's entity id, or null if it is no longer in the world
     */
    Integer getId(Being being);

    /**
     * @return the points the being can move to this turn, its own point left out
     */
    List<Location> getReachableLocations(Being being);

    float distance(Location from, Location to);

    float getMass(Being asker, Integer id);

    String getOwner(Being asker, Integer id);

    /**
     * @return the points around the being
     */
    List<PointInfo> getNeighbourInfo(Being being);

    /**
     * @return the being's own point
     */
    PointInfo getPointInfo(Being being);

    /**
     * @return the number of turns played so far, 0 during the first
     */
    int getTurnsCount();
}
