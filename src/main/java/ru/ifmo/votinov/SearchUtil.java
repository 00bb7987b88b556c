/*
 * Static movement helpers for a map that wraps at both edges. Costs come from a being's speed
 * parameter and mass. Distances along each axis take the shorter way around the map.
 */
package ru.ifmo.votinov;

import java.util.ArrayList;
import java.util.List;

import universum.bi.BeingInterface;
import universum.bi.Constants;
import universum.bi.Location;

class SearchUtil {
    //Возвращает стоимость шага в энергии
    static float moveCost(ConquerorBeing cb) {
        // Example: S=2 and mass 10 cost 0.02+0.01=0.03 per move.
        return 0.01f * cb.getParams().S + 0.001f * cb.getMass();
    }

    //Возвращает минимальное количество ходов, потраченное на путешествие
    static int movesCount(Location from, Location to, ConquerorBeing cb) {
        int speed = (int) cb.getSpeed();
        int dx = Math.abs(from.getX() - to.getX());
        int dy = Math.abs(from.getY() - to.getY());
        // Example: width 100 with dx 90 wraps to 10; with dy 5 and speed 3 this gives
        // ceil(10/3)=4.
        return (int) Math.ceil((float) Math.max(Math.min(dx, Constants.getWidth() - dx), Math.min(dy, Constants.getHeight() - dy)) / speed);
    }

    static float moveCost(Location from, Location to, ConquerorBeing cb) {
        return moveCost(cb) * movesCount(from, to, cb);
    }


    //Возвращает ближайшее "прямо" расположенная по направлению to от положения cb к точке to
    static Location stepToward(BeingInterface bi, ConquerorBeing cb, Location to) {
        Location from = bi.getPointInfo(cb).getLocation();
        float speed = cb.getParams().S;

        // A target within S by the interface's distance is reached in one step.
        if (bi.distance(from, to) <= speed) {
            return to;
        }

        int x1 = from.getX();
        int y1 = from.getY();
        int x2 = to.getX();
        int y2 = to.getY();

        int dx1 = Math.abs(x2 - x1);
        int dx2 = Math.min(dx1, Constants.getWidth() - dx1);
        int dy1 = Math.abs(y2 - y1);
        int dy2 = Math.min(dy1, Constants.getHeight() - dy1);
        // The sign of the direct difference, flipped when going around the edge is shorter.
        // Example: width 100, x1=95, x2=5: dx1 is 90, the direction is -1 flipped to +1, and with
        // S=3 the step reaches 98.
        int directionX = (x1 == x2) ? 0 : (dx1 == x2 - x1) ? 1 : -1;
        int directionY = (y1 == y2) ? 0 : (dy1 == y2 - y1) ? 1 : -1;
        if (Constants.getWidth() - dx1 < dx1) {
            directionX = -directionX;
        }
        if (Constants.getHeight() - dy1 < dy1) {
            directionY = -directionY;
        }
        int maxSpeed = (int) speed;
        // Each axis moves up to the whole part of S, never past the target.
        int moveX = Math.min(dx2, maxSpeed) * directionX;
        int moveY = Math.min(dy2, maxSpeed) * directionY;
        return new Location(normal(x1 + moveX, Constants.getWidth()), normal(y1 + moveY, Constants.getHeight()));
    }

    private static int normal(int n, int mod) {
        // Wraps values from -mod upward into 0..mod-1.
        return (n + mod) % mod;
    }

    //Возвращает сколько ходов может cb прожить с учетом того, чтобы все еще иметь возможность родить
    static int stepsCanMake(ConquerorBeing cb) {
        // Example: energy 5, mass 10, cost 0.03 gives floor(3.5/0.03)=116. The result is negative
        // when energy is under 15% of mass.
        return (int) Math.floor((cb.getEnergy() - 0.15f * cb.getMass()) / moveCost(cb));
    }


    //получить ближайшую к location точку из списка
    static Location getClosestLocation(BeingInterface bi, Location location, List<Location> locations) {
        float mindist = Float.MAX_VALUE;
        Location result = null;
        for (Location location1 : locations) {
            float dist = bi.distance(location, location1);
            if (dist < mindist) {
                result = location1;
                mindist = dist;
            }
        }
        return result;
    }

    //Получить все ближайшие к location из seekLocations, но не совпадающие с самим location
    static List<Location> getClosestSeekLocations(BeingInterface bi, Location location, List<Location> seekLocations) {
        List<Location> result = new ArrayList<>();
        float mindist = Float.MAX_VALUE;
        for (Location location1 : seekLocations) {
            if (location1 == location) {
                continue;
            }
            float dist = bi.distance(location, location1);
            if (dist < mindist) {
                mindist = dist;
                result.clear();
                result.add(location1);
            } else if (dist == mindist) {
                result.add(location1);
            }
        }
        return result;
    }
}
