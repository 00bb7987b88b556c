// Stand-in of the Universum game's API, for building and running this being here; the game's host brings the real one.
package universum.bi;

import java.util.List;

/**
 * What a being sees on one point of the world.
 */
public interface PointInfo {
    Location getLocation();

    /**
     * @return the energy lying on the point
     */
    float getCount(Being asker);

    /**
     * @param into the list to add the ids to, or null for a new one
     * @return the ids of the entities standing on the point
     */
    List<Integer> getEntities(Being asker, List<Integer> into);
}
