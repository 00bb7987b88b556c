/*
 * Each being runs a five-state machine (eating, searching, defending, going to eat, going to
 * gather) and turns each transition into at most one game Event per turn. makeTurn first refreshes
 * the shared data held by the CorporateMind singleton. It then feeds a turn event into
 * processEvent(int). The helpers chosen there store their action in actionForCurrentTurn, which
 * makeTurn returns, or null when no helper set one. Birth registers the being and joins the colony
 * at its birth location, and death unregisters it. Colony membership is kept in the corporate
 * mind, keyed by the location stored in colonyLocation.
 */
package ru.ifmo.votinov;

import java.util.List;

import universum.bi.Being;
import universum.bi.BeingInterface;
import universum.bi.BeingParams;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.UserGameInfo;

public class ConquerorBeing implements Being {
    private static final String OWNER = "giz";
    private static final String NAME = "Conqueror";
    /**
     * Initial mass and speed requested for this being type through getParams.
     */
    private static final float M0 = 4;
    private static final float S0 = 3;

    /**
     * State codes for the machine in processEvent(int); a newborn always starts in EATING.
     */
    private static final int EATING = 1;
    private static final int SEARCHING = 2;
    private static final int DEFENDING = 3;
    private static final int GOING_TO_EAT = 4;
    private static final int GOING_TO_GATHER = 5;

    /**
     * Within this class only EVENT_TURN and EVENT_DEAD are fired; the other codes reach
     * processEvent(int) from package callers.
     */
    static final int EVENT_TURN = 1;
    static final int EVENT_DEFEND = 2;
    static final int EVENT_SEARCH = 3;
    static final int EVENT_DEAD = 4;
    static final int EVENT_GATHER = 5;


    /**
     * Stays 0 until BEING_BORN sets it, and with 0 no case in processEvent(int) matches, so events
     * are ignored.
     */
    private int state;

    private float mass;
    private float speed;
    /**
     * Cached value, refreshed only by updateEnergy, which the corporate mind calls for every
     * registered being when a new turn starts.
     */
    private float energy;

    /**
     * Key of this being's colony in the corporate mind; it is kept after leaving the eating state
     * so that a defender can return to it.
     */
    private Location colonyLocation;
    /**
     * Cleared in updateInfo each turn, so a turn whose branch sets nothing returns null.
     */
    private Event actionForCurrentTurn;
    private BeingInterface beingInterface;
    /**
     * Shared by all beings and reset together with the corporate mind in reinit.
     */
    private static int deadCount;


    /**
     * Replaces the corporate mind with a fresh one, dropping all shared state; births rely on
     * getInstance returning it.
     */
    public void reinit(UserGameInfo info) {
        CorporateMind.createInstance(info);
        deadCount = 0;
    }

    public String getName() {
        return NAME;
    }

    public String getOwnerName() {
        return OWNER;
    }

    public BeingParams getParams() {
        return new BeingParams(M0, S0);
    }

    /**
     * Only birth and death are handled; other event kinds are ignored. On death, EVENT_DEAD runs
     * first so that the state-specific cleanup happens before the being is removed from the mind's
     * list.
     */
    public void processEvent(BeingInterface beingInterface, Event event) {
        this.beingInterface = beingInterface;
        switch (event.kind()) {
            case BEING_BORN:
                state = EATING;
                mass = ((BeingParams) event.param()).M;
                speed = ((BeingParams) event.param()).S;
                fireBeingIsBorn();
                break;
            case BEING_DEAD:
                processEvent(EVENT_DEAD);
                fireBeingIsDead();
                // Post-increment prints the count before adding one, so the first death prints 0.
                System.out.println("dead " + deadCount++ + " state " + state + " mass: " + mass);
                break;
        }
    }

    /**
     * updateInfo must run first, because it clears last turn's action and refreshes shared data
     * that the state machine's decisions read.
     */
    public Event makeTurn(BeingInterface bi) {
        updateInfo(bi);

        processEvent(EVENT_TURN);

        return actionForCurrentTurn;
    }

    /**
     * Events a state does not list are ignored. GOING_TO_EAT and GOING_TO_GATHER react only to
     * turns, so a death in those states does no cleanup here.
     */
    void processEvent(int eventNumber) {
        switch (state) {
            case EATING:
                switch (eventNumber) {
                    case EVENT_TURN:
                        // Priority order: reproduce when energy exceeds 80% of mass, else eat if
                        // the colony says so, else give energy. If none applies, the being does
                        // nothing this turn.
                        if (hasEnoughEnergy()) {
                            createBeing();
                        } else if (shouldEatNow()) {
                            eat();
                        } else if (shouldGiveEnergyNow()) {
                            giveEnergy();
                        }
                        break;
                    // Leaving removes the being from its colony but keeps colonyLocation, which
                    // returnToColony uses later.
                    case EVENT_DEFEND:
                        state = DEFENDING;
                        leaveColonyState();
                        break;
                    case EVENT_SEARCH:
                        state = SEARCHING;
                        leaveColonyState();
                        break;
                    case EVENT_DEAD:
                        leaveColonyState();
                        break;
                    case EVENT_GATHER:
                        state = GOING_TO_GATHER;
                        leaveColonyState();
                        break;
                }
                break;

            case SEARCHING:
                switch (eventNumber) {
                    case EVENT_TURN:
                        // A free eating spot wins over further searching. The last search step is
                        // taken in the same turn as the switch to GOING_TO_EAT.
                        if (hasFreeEatingLocation()) {
                            state = EATING;
                            moveToFreeEatingLocation();
                        } else if (shouldStopSearching()) {
                            state = GOING_TO_EAT;
                            finishSearchStep();
                        } else {
                            searchStep();
                        }
                        break;
                    case EVENT_DEAD:
                        stopSearchingState();
                        break;
                }
                break;

            case DEFENDING:
                switch (eventNumber) {
                    case EVENT_TURN:
                        // With no attack location the defender goes back to eating at its stored
                        // colony.
                        if (isAtAttackLocation()) {
                            attack();
                        } else if (shouldMoveToAttackLocation()) {
                            moveAndAttack();
                        } else {
                            state = EATING;
                            returnToColony();
                        }
                        break;
                    case EVENT_DEAD:
                        removeDefenderState();
                        break;
                }
                break;

            case GOING_TO_EAT:
                switch (eventNumber) {
                    case EVENT_TURN:
                        // The state becomes EATING in the same turn as the move, and
                        // moveToClosestEnergy rejoins the colony at the target.
                        if (canReachClosestEnergy()) {
                            state = EATING;
                            moveToClosestEnergy();
                        } else {
                            stepTowardClosestEnergy();
                        }
                        break;
                }
                break;

            case GOING_TO_GATHER:
                switch (eventNumber) {
                    case EVENT_TURN:
                        if (canReachGatheringLocation()) {
                            state = EATING;
                            moveToGathering();
                        } else {
                            stepTowardGathering();
                        }
                        break;
                }
                break;
        }
    }

    private void fireBeingIsBorn() {
        // Registering puts the being into the list whose energies the corporate mind refreshes
        // each new turn.
        getCorporateMind().addBeing(this);
        joinTheColony(getLocation());
    }

    private void fireBeingIsDead() {
        getCorporateMind().removeBeing(this);
    }

    /**
     * Returns this being's current location
     * @return this being's current location
     */
    private Location getLocation() {
        return beingInterface.getLocation(this);
    }

    /**
     * Returns the location of the colony this being belongs to
     * @return the location of the colony this being belongs to
     */
    private Location getColonyLocation() {
        return colonyLocation;
    }

    /**
     * Returns the corporate mind, a global singleton object which holds the
     * state shared by all beings and makes the common decisions for them
     * @return the corporate mind
     */
    private CorporateMind getCorporateMind() {
        return CorporateMind.getInstance();
    }

    private void joinTheColony(Location colonyLocation) {
        this.colonyLocation = colonyLocation;
        getCorporateMind().joinTheColony(this, colonyLocation);
    }

    private void leaveOfColony() {
        getCorporateMind().leaveColony(this, colonyLocation);
    }

    private BeingParams getParamsForNewBeing() {
        // The child gets 1.2 times the parent's mass at the same speed; for example, a parent of
        // mass 4 asks for 4.8.
        return new BeingParams(1.2f * mass, speed);
    }

    private void updateInfo(BeingInterface beingInterface) {
        this.beingInterface = beingInterface;
        // clean previous turn action
        actionForCurrentTurn = null;
        // Enemy masses are gathered on every being's call, while checkIfNewTurnStarted acts only
        // for the first call with a higher turn count.
        getCorporateMind().updateEnemyMasses(beingInterface, this);
        getCorporateMind().checkIfNewTurnStarted(beingInterface, this);

    }

    float getMass() {
        return mass;
    }

    float getSpeed() {
        return speed;
    }

    float getEnergy() {
        return energy;
    }

    float getEnergyPercent() {
        // Energy as a fraction of mass; for example, energy 3.5 with mass 4 gives 0.875, which
        // passes the 0.8 test in hasEnoughEnergy.
        return energy / mass;
    }

    void updateEnergy() {
        energy = beingInterface.getEnergy(this);
    }

    /**
     * Tells if this being has enough energy to produce a new being
     * @return true if this being has enough energy to produce a new being and
     * false in opposite case
     */
    private boolean hasEnoughEnergy() {
        return getEnergyPercent() > 0.8f;
    }

    /**
     * Tells if this being should start eating. This decision is not made by the
     * being itself. It is made by its colony
     * @return true if this being should start eating and false in opposite case
     */
    private boolean shouldEatNow() {
        return getCorporateMind().shouldEat(beingInterface, this, colonyLocation);
    }

    /**
     * Tells if this being should give his energy to somebody
     * @return true if this being should give energy and false in opposite case
     */
    private boolean shouldGiveEnergyNow() {
        return getCorporateMind().shouldGiveEnergy(beingInterface, this, colonyLocation);
    }

    /**
     * Tells if there is free eating location near this being. Actually to make
     * a decision about occupancy it takes global info about all eating beings.
     * @return true if there is free eating location near this being and false in opposite case
     */
    private boolean hasFreeEatingLocation() {
        return getCorporateMind().getUnoccupiedEatingLocation(beingInterface, this) != null;
    }

    /**
     * Tells if this being should stop searching and go to eat. This is so when
     * 1) it has no search locations left and cannot start searching from the
     * location it is at, or
     * 2) its only search location is reachable and no searching can be started
     * from it
     * @return true if this being should stop searching and false in opposite case
     */
    private boolean shouldStopSearching() {
        // This call may itself reserve a fresh target when the being's list is null or empty.
        List<Location> searchLocations = getCorporateMind().getSearchLocations(beingInterface, this);
        // With no target, stop only if the current spot offers none either. With exactly one
        // target, stop when that target is reachable this turn yet offers nothing further.
        if (searchLocations.size() == 0) {
            return !getCorporateMind().canSearchFromLocation(beingInterface, this, getLocation());
        } else if (searchLocations.size() == 1) {
            return beingInterface.getReachableLocations(this).contains(searchLocations.get(0)) &&
                   !getCorporateMind().canSearchFromLocation(beingInterface, this, searchLocations.get(0));
        } else {
            return false;
        }
    }

    private boolean isAtAttackLocation() {
        Location attackLocation = getCorporateMind().
                getAttackLocationForDefender(beingInterface, this, colonyLocation);

        return attackLocation != null && attackLocation.equals(beingInterface.getLocation(this));
    }

    private boolean shouldMoveToAttackLocation() {
        Location attackLocation = getCorporateMind().
                getAttackLocationForDefender(beingInterface, this, colonyLocation);

        return attackLocation != null && !attackLocation.equals(beingInterface.getLocation(this));
    }

    private boolean canReachClosestEnergy() {
        Location locationWithEnergy = getCorporateMind().getClosestLocationWithEnergy(beingInterface, this);

        // True also when the being already stands on the energy location, since its own location
        // need not be among the reachable ones.
        return beingInterface.getReachableLocations(this).contains(locationWithEnergy) ||
               locationWithEnergy.equals(beingInterface.getLocation(this));
    }

    private boolean canReachGatheringLocation() {
        Location gatheringLocation = getCorporateMind().getGatheringLocation(beingInterface, this);

        return beingInterface.getReachableLocations(this).contains(gatheringLocation) ||
               gatheringLocation.equals(beingInterface.getLocation(this));
    }

    private void createBeing() {
        actionForCurrentTurn = new Event(EventKind.ACTION_BORN, getParamsForNewBeing());
    }

    private void eat() {
        // The eat request asks for an amount equal to the being's mass.
        actionForCurrentTurn = new Event(EventKind.ACTION_EAT, mass);
    }

    private void giveEnergy() {
        // With no id for the chosen taker, no give action is set and the turn passes idle.
        Integer id = beingInterface.getId(getCorporateMind().getEnergyTaker(this, colonyLocation));
        if (id != null) {
            actionForCurrentTurn = new Event(EventKind.ACTION_GIVE, id,
                    getCorporateMind().getAmountToGive(this,colonyLocation));
        }
    }

    private void moveToFreeEatingLocation() {
        // Stopping first returns this being's reserved search locations to the shared pool before
        // it settles.
        getCorporateMind().stopSearching(this);
        Location location = getCorporateMind().getUnoccupiedEatingLocation(beingInterface, this);
        joinTheColony(location);
        actionForCurrentTurn = new Event(EventKind.ACTION_MOVE_TO, location);
    }

    private void searchStep() {
        makeSearchStep();
    }

    private void finishSearchStep() {
        // The step runs before stopping because makeSearchStep reads the being's reserved list,
        // which stopSearching then hands back to the pool.
        makeSearchStep();
        getCorporateMind().stopSearching(this);
    }

    private void moveToClosestEnergy() {
        Location nextLocation = getCorporateMind().getClosestLocationWithEnergy(beingInterface, this);
        joinTheColony(nextLocation);
        actionForCurrentTurn = new Event(EventKind.ACTION_MOVE_TO, nextLocation);
    }

    private void stepTowardClosestEnergy() {
        Location location = getCorporateMind().getClosestLocationWithEnergy(beingInterface, this);
        // Only one step is taken per turn; the target is looked up again on the next turn.
        Location nextLocation = SearchUtil.stepToward(beingInterface, this, location);
        actionForCurrentTurn = new Event(EventKind.ACTION_MOVE_TO, nextLocation);
    }

    private void moveToGathering() {
        Location nextLocation = getCorporateMind().getGatheringLocation(beingInterface, this);
        joinTheColony(nextLocation);
        actionForCurrentTurn = new Event(EventKind.ACTION_MOVE_TO, nextLocation);
    }

    private void stepTowardGathering() {
        Location location = getCorporateMind().getGatheringLocation(beingInterface, this);
        Location nextLocation = SearchUtil.stepToward(beingInterface, this, location);
        actionForCurrentTurn = new Event(EventKind.ACTION_MOVE_TO, nextLocation);
    }

    private void leaveColonyState() {
        leaveOfColony();
    }

    private void stopSearchingState() {
        getCorporateMind().stopSearching(this);
    }

    private void returnToColony() {
        // Rejoining under the same key re-adds the being to the colony it left when it began
        // defending.
        joinTheColony(colonyLocation);
        actionForCurrentTurn = new Event(EventKind.ACTION_MOVE_TO, colonyLocation);
    }

    private void attack() {
        actionForCurrentTurn = new Event(EventKind.ACTION_ATTACK,
                getCorporateMind().getTargetEnemyId(this, getColonyLocation()));
    }

    private void moveAndAttack() {
        actionForCurrentTurn = new Event(EventKind.ACTION_MOVE_ATTACK,
                                         getCorporateMind().getTargetEnemyId(this, getColonyLocation()));
    }

    private void removeDefenderState() {
        getCorporateMind().removeDefender(this, getColonyLocation());
    }

    /**
     * Moves toward the first reserved location. When it is reachable, the being jumps there and
     * drops it from the list, which is the same list the corporate mind keeps for this being, so
     * the next call sees it gone.
     */
    private void makeSearchStep() {
        List<Location> searchLocations = getCorporateMind().getSearchLocations(beingInterface, this);
        // An empty list sets no move, so the being stays put this turn.
        if (searchLocations.size() == 0) {
            // nothing to search for this being
            return;
        }
        Location targetLocation = searchLocations.get(0);
        Location next;
        if (beingInterface.getReachableLocations(this).contains(targetLocation)) {
            next = targetLocation;
            searchLocations.remove(targetLocation);
        } else {
            next = SearchUtil.stepToward(beingInterface, this, targetLocation);
        }
        actionForCurrentTurn = new Event(EventKind.ACTION_MOVE_TO, next);
    }
}
