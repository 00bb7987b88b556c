// Stand-in of the Universum game's host, for running this being here: plays one world file, not the game's server.
package universum.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import ru.ifmo.votinov.ConquerorBeing;
import universum.bi.Being;
import universum.bi.Event;
import universum.bi.Location;
import universum.bi.UserGameInfo;

/**
 * Plays ConquerorBeing through the game that a world file describes, in lines of the form
 * <pre>
 * size WIDTH HEIGHT
 * turns N
 * being X Y ENERGY        the first being of ours
 * energy X Y AMOUNT       energy lying on a point
 * enemy OWNER X Y MASS    another owner's being, its energy equal to its mass
 * </pre>
 */
public class Host {
    public static void main(String[] args) throws IOException {
        World world = null;
        UserGameInfo info = new UserGameInfo();
        Location start = null;
        float startEnergy = 0;
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "size":
                    world = new World(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "turns":
                    info.maxTurns = Integer.parseInt(w[1]);
                    break;
                case "being":
                    start = location(w, 1);
                    startEnergy = Float.parseFloat(w[3]);
                    break;
                case "energy":
                    world.putEnergy(location(w, 1), Float.parseFloat(w[3]));
                    break;
                case "enemy":
                    world.addEnemy(w[1], location(w, 2), Float.parseFloat(w[4]));
                    break;
                default:
                    break;
            }
        }

        Being being = new ConquerorBeing();
        System.out.println("name " + being.getName() + " owner " + being.getOwnerName()
                + " params " + being.getParams());
        being.reinit(info);
        world.addBeing(being, being.getParams(), start, startEnergy);

        for (int turn = 0; turn < info.maxTurns; turn++) {
            for (Map.Entry<Integer, Event> action : world.playTurn().entrySet()) {
                System.out.println("turn " + turn + " being " + action.getKey() + ": " + action.getValue());
            }
        }

        float mass = 0;
        for (Integer id : world.ourIds()) {
            mass += world.getMass(null, id);
        }
        System.out.println("alive " + world.ourIds().size() + " total mass " + mass);
    }

    private static Location location(String[] words, int at) {
        return new Location(Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]));
    }
}
