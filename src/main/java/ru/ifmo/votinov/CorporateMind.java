package ru.ifmo.votinov;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import universum.bi.BeingInterface;
import universum.bi.Location;
import universum.bi.PointInfo;
import universum.bi.UserGameInfo;

/**
 * Shared state for all ConquerorBeings: known energies, the closest energy per seek location,
 * search reservations, colonies keyed by location and enemy masses. Only some methods are
 * synchronized.
 */
class CorporateMind {
    /**
     * The search map is built with STEPS_TO_EAT + 1, that is 3.
     */
    private static final int STEPS_TO_EAT = 2;
    private static final int GATHERING_LOCATIONS_COUNT = 10;

    private static CorporateMind instance;


    private Map<Integer, Float> enemyMasses;
    private Map<ConquerorBeing, List<Location>> searchLocations;
    private Map<Location, EatersColony> colonies;
    private SearchMap searchMap;
    private Map<Location, Float> energyMap;
    private Map<Location, Location> closestEnergyLocation;
    private List<Location> allSeekLocations;
    private List<ConquerorBeing> beings;
    private List<Location> gatheringLocations;
    /**
     * Starts below any turn count, so a first count of 0 still counts as a new turn.
     */
    private int turn = -1;
    private int maxTurn;

    static void createInstance(UserGameInfo info) {
        instance =  new CorporateMind(info);
    }

    static CorporateMind getInstance() {
        return instance;
    }

    /**
     * Colonies are created on first lookup. Any query by location leaves at least an empty colony
     * there, which is why hasEaters checks the size.
     */
    private EatersColony getOrCreateColony(Location location) {
        if (colonies.get(location) == null) {
            colonies.put(location, new EatersColony());
        }
        return colonies.get(location);
    }

    private CorporateMind(UserGameInfo info) {
        searchMap = new SearchMap(CorporateMind.STEPS_TO_EAT + 1);
        energyMap = new HashMap<Location, Float>();
        closestEnergyLocation = new HashMap<Location, Location>();
        allSeekLocations = new ArrayList<Location>();
        colonies = new HashMap<Location, EatersColony>();
        beings = new ArrayList<ConquerorBeing>();
        searchLocations = new HashMap<ConquerorBeing, List<Location>>();
        enemyMasses = new HashMap<Integer, Float>();

        maxTurn = info.maxTurns;
    }

    int getTurn() {
        return turn;
    }

    int getMaxTurn() {
        return maxTurn;
    }

    /**
     * Only the first being to see a larger turn count runs the per-turn refresh. The method is
     * synchronized so two beings cannot both run it.
     */
    synchronized void checkIfNewTurnStarted(BeingInterface bi, ConquerorBeing being) {
        if (bi.getTurnsCount() > turn) {
            turn = bi.getTurnsCount();
            handleNewTurnStarted(bi, being);
        }
    }

    /**
     * Runs once, from the location of whichever being first starts a turn. The start location is
     * copied into allSeekLocations before it is removed from the pool. It still gets a closest
     * energy entry but is never handed out for searching.
     */
    private void init(Location currentLocation) {
        if (!searchMap.isInitialized()) {
            searchMap.init(currentLocation);
            allSeekLocations.addAll(searchMap);
            searchMap.remove(currentLocation);
        }
    }

    void addBeing(ConquerorBeing being) {
        beings.add(being);
    }

    void removeBeing(ConquerorBeing being) {
        beings.remove(being);
    }

    /**
     * Energies are refreshed before the colonies handle the turn, so colony decisions use this
     * turn's values. A copy of the colonies is iterated, so the map may change during the loop.
     */
    private void handleNewTurnStarted(BeingInterface bi, ConquerorBeing being) {
        init(bi.getLocation(being));
        updateEnergies(bi);
        for (EatersColony colony : new ArrayList<EatersColony>(colonies.values())) {
            colony.handleNewTurnStarted();
        }
    }

    private SearchMap getSearchMap() {
        return searchMap;
    }

    /**
     * Returns energy amount at the given location
     * @param location the location
     * @return return energy amount at the given location
     */
    private float getEnergy(Location location) {
        // Locations never seen count as 0 energy.
        Float res = energyMap.get(location);
        return res == null ? 0 : res;
    }

    /**
     * Returns the cached closest energy for the location, or else the first one found among the
     * being's neighbours. Returns null if neither has an entry.
     */
    private Location getClosestLocationWithEnergy(BeingInterface bi,
                                                  ConquerorBeing being,
                                                  Location location) {
        Location localClosest = closestEnergyLocation.get(location);
        if (localClosest != null) {
            return localClosest;
        }
        List<PointInfo> pointInfoList = bi.getNeighbourInfo(being);
        for (PointInfo pointInfo: pointInfoList) {
            localClosest = closestEnergyLocation.get(pointInfo.getLocation());
            if (localClosest != null) {
                return localClosest;
            }
        }
        return localClosest;
    }

    Location getClosestLocationWithEnergy(BeingInterface bi,
                                          ConquerorBeing being) {
        Location location = bi.getPointInfo(being).getLocation();
        return getClosestLocationWithEnergy(bi, being, location);
    }

    Location getGatheringLocation(BeingInterface bi, ConquerorBeing being) {
        if (gatheringLocations == null) {
            // Computed once and cached, so colonies created later are never considered.
            gatheringLocations = new ArrayList<Location>(colonies.keySet());
            Collections.sort(gatheringLocations, new Comparator<Location>() {
                @Override
                public int compare(Location l1, Location l2) {
                    // The swapped arguments sort by eater count in descending order.
                    return Integer.valueOf(colonies.get(l2).size()).
                            compareTo(colonies.get(l1).size());
                }
            });
            // choose 10 locations with maximum count of eaters
            gatheringLocations = gatheringLocations.subList(0,
                    Math.min(GATHERING_LOCATIONS_COUNT, gatheringLocations.size()));
        }

        return SearchUtil.getClosestLocation(bi, bi.getLocation(being), gatheringLocations);
    }

    /**
     * Updates known energies at the locations around all beings
     * @param bi the interface to communicate with the game
     */
    private void updateEnergies(BeingInterface bi) {
        // Also refreshes each being's own energy, which getEnergyPercent then reads.
        for (ConquerorBeing being: beings) {
            being.updateEnergy();
            for (PointInfo pointInfo: bi.getNeighbourInfo(being)) {
                updateEnergies(bi, being, pointInfo);
            }
            PointInfo pointInfo = bi.getPointInfo(being);
            updateEnergies(bi, being, pointInfo);
        }
    }

    private void updateEnergies(BeingInterface bi,
                                ConquerorBeing being,
                                PointInfo pointInfo) {
        // Zero is stored too, so depleted spots read 0. Only positive energy updates the
        // closest-location table.
        float energy = pointInfo.getCount(being);
        energyMap.put(pointInfo.getLocation(), energy);
        if (energy > 0) {
            updateClosestEnergyLocations(bi, pointInfo.getLocation());
        }
    }

    /**
     * Updates closest locations with energy for all search locations
     * @param bi the interface to communicate with the game
     * @param energyLocation the location with energy that is near to the being
     */
    private void updateClosestEnergyLocations(BeingInterface bi,
                                              Location energyLocation) {
        // Costs one distance comparison per seek location for each location that has energy.
        for (Location searchLocation: allSeekLocations) {
            updateClosestEnergyLocations(bi, searchLocation, energyLocation);
        }
    }

    private void updateClosestEnergyLocations(BeingInterface bi,
                                              Location searchLocation,
                                              Location energyLocation) {
        Location closestEnergyLocation = this.closestEnergyLocation.get(searchLocation);
        // The new location must be strictly closer, so on a tie the earlier one is kept.
        if (closestEnergyLocation == null ||
            bi.distance(searchLocation, energyLocation) <
            bi.distance(searchLocation, closestEnergyLocation)) {
            this.closestEnergyLocation.put(searchLocation, energyLocation);
        }
    }

    /**
     * Updates enemies' masses
     * @param bi the interface to communicate with the game
     * @param being the being whose neighbourhood is inspected
     */
    synchronized void updateEnemyMasses(BeingInterface bi, ConquerorBeing being) {
        List<PointInfo> pointInfoList = bi.getNeighbourInfo(being);
        for (PointInfo pointInfo: pointInfoList) {
            for (Integer id: pointInfo.getEntities(being, null)) {
                // Entities whose owner differs from the inspecting being's owner count as enemies.
                // A mass of 0 is not stored, so the last nonzero reading is kept.
                if (!bi.getOwner(being, id).equals(bi.getOwner(being, bi.getId(being)))) {
                    float mass = bi.getMass(being, id);
                    if (mass != 0) {
                        enemyMasses.put(id, mass);
                    }
                }
            }
        }
    }

    /**
     * Causes the given being to stop searching and return its searching positions
     * to the global pool of positions to search
     * @param being the given being
     */
    synchronized void stopSearching(ConquerorBeing being) {
        // Setting the entry to null makes getSearchLocations reserve new locations next time.
        if (searchLocations.get(being) != null) {
            getSearchMap().addAll(searchLocations.get(being));
            searchLocations.put(being, null);
        }
    }

    /**
     * Returns the location near the given being where this being can eat without interference with other beings
     * Returns the reachable location with the highest energy and without eaters
     * @param bi the interface to communicate with the game
     * @param being the being to eat
     * @return unoccupied eating location or null if there is none
     */
    Location getUnoccupiedEatingLocation(BeingInterface bi, ConquerorBeing being) {
        // maxEnergy starts at 0 and the test is strict, so a location with no known energy is
        // never chosen. On equal energy the first in reachable order wins, and null means no
        // location qualified.
        Location eatingLocation = null;
        float maxEnergy = 0;
        List<Location> locations = bi.getReachableLocations(being);
        for (Location location : locations) {
            float energy = getEnergy(location);
            if (energy > maxEnergy && !hasEaters(location)) {
                maxEnergy = energy;
                eatingLocation = location;
            }
        }
        return eatingLocation;
    }

    /**
     * Returns search locations for the given being
     * @param bi the interface to communicate with the game
     * @param being the being whose search locations should be returned
     * @return the search locations for the given being
     */
    synchronized List<Location> getSearchLocations(BeingInterface bi,
                                                   ConquerorBeing being) {
        // New locations are reserved only when the being has none left. They are taken out of the
        // shared pool so no other being is given them.
        if (searchLocations.get(being) == null ||
            searchLocations.get(being).size() == 0) {
            List<Location> locations = getSearchLocations(bi, being, bi.getLocation(being));
            this.searchLocations.put(being, locations);
            getSearchMap().removeAll(locations);
        }
        return searchLocations.get(being);
    }

    /**
     * Determines if the being can search a part of this location at the current step.
     * At the current step means that we can move neighbour location and start
     * searching it at the current step
     * @param bi the interface to communicate with server
     * @param being the being which checking if given can search
     * @param location the location to check
     * @return true is the being can start searching of a part the location at the current step
     * and false in opposite case
     */
    synchronized boolean canSearchFromLocation(BeingInterface bi,
                                               ConquerorBeing being,
                                               Location location) {
        // Works out a candidate without reserving it or changing the pool.
        return getSearchLocations(bi, being, location).size() != 0;
    }

    /**
     * Calculates the locations the given being can start searching from the
     * given one at the current step
     * @param bi the interface to communicate with server
     * @param being the being to calculate for
     * @param location the location
     * @return the list with the chosen search location, or an empty list if
     * no searching can be started
     */
    private List<Location> getSearchLocations(BeingInterface bi,
                                              ConquerorBeing being,
                                              Location location) {
        final int stepsCanMake = SearchUtil.stepsCanMake(being);
        List<Location> locations = new ArrayList<Location>();
        List<Location> closestLocations =
                SearchUtil.getClosestSeekLocations(bi, location, getSearchMap());
        int minMoves = Integer.MAX_VALUE;
        Location consideredLocation = null;
        for (Location nextLocation: closestLocations) {
            // A candidate's cost is the moves to reach it, plus the moves from it to the closest
            // known energy (none while no energy is known), plus 2. For example, 1 move there and
            // 2 to energy cost 5.
            Location energyLocation = getClosestLocationWithEnergy(bi, being, nextLocation);
            int moves = SearchUtil.movesCount(location, nextLocation, being) +
                    (energyLocation == null ? 0 : SearchUtil.movesCount(nextLocation,
                            energyLocation, being)) + 2;//+2 moves to finish search at new position and eat
            if (moves < minMoves) {
                minMoves = moves;
                consideredLocation = nextLocation;
            }
        }
        // At most one location is chosen, the cheapest, and only if its cost fits within
        // stepsCanMake. On equal cost the first candidate wins.
        if (minMoves <= stepsCanMake) {
            locations.add(consideredLocation);
        }
        return locations;
    }

    /**
     * Tells whether at the given location there are eaters
     * @param location the location
     * @return true if there are eaters at the given location and false in opposite case
     */
    private boolean hasEaters(Location location) {
        return colonies.get(location) != null &&
                colonies.get(location).size() > 0;
    }

    float getEnemyMass(Integer id) {
        Float mass = enemyMasses.get(id);
        // An enemy never seen with nonzero mass counts as 0.
        return mass == null ? 0 : mass;
    }

    void removeDefender(ConquerorBeing being, Location colonyLocation) {
        // This and the delegations below create an empty colony at the location if none exists.
        getOrCreateColony(colonyLocation).removeDefender(being);
    }

    Integer getTargetEnemyId(ConquerorBeing being, Location colonyLocation) {
        return getOrCreateColony(colonyLocation).getTargetEnemyId(being);
    }

    float getAmountToGive(ConquerorBeing being, Location colonyLocation) {
        return getOrCreateColony(colonyLocation).getAmountToGive(being);
    }

    ConquerorBeing getEnergyTaker(ConquerorBeing being, Location colonyLocation) {
        return getOrCreateColony(colonyLocation).getEnergyTaker(being);
    }

    Location getAttackLocationForDefender(BeingInterface bi,
                                          ConquerorBeing being,
                                          Location colonyLocation) {
        return getOrCreateColony(colonyLocation).getAttackLocationForDefender(bi, being);
    }

    void joinTheColony(ConquerorBeing being, Location location) {
        getOrCreateColony(location).addBeing(being);
    }

    void leaveColony(ConquerorBeing being, Location location) {
        getOrCreateColony(location).removeBeing(being);
    }

    synchronized boolean shouldEat(BeingInterface bi,
                      ConquerorBeing being,
                      Location colonyLocation) {
        return getOrCreateColony(colonyLocation).shouldEat(bi, being);
    }

    boolean shouldGiveEnergy(BeingInterface bi, ConquerorBeing being, Location colonyLocation) {
        return getOrCreateColony(colonyLocation).shouldGiveEnergy(bi, being);
    }
}
