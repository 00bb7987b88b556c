/*
 * Plans each turn's orders for a group of beings kept as this list, using the food and enemies
 * seen at the point of the group's first member. handleNewTurnStarted clears the initied flag. The
 * next shouldEat, shouldGiveEnergy or getAttackLocationForDefender call then runs init. init
 * assigns defenders against nearby enemies, then picks eaters, gatherers and searchers, and
 * finally pairs energy givers with receivers. getTargetEnemyId, getEnergyTaker and getAmountToGive
 * only read that plan and never start it, so they hold this turn's answers only after one of the
 * planning queries. totalFreeEnergy is shared by every colony.
 */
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

class EatersColony extends ArrayList<ConquerorBeing> {
    /**
     * Net energy change planned for each member this turn: positive for receivers, negative for
     * givers, summed over all transfers.
     */
    private Map<ConquerorBeing, Float> givenEnergy;
    /**
     * Amount each giver hands over this turn, keyed by giver.
     */
    private Map<ConquerorBeing, Float> amountToGive = new HashMap<>();
    /**
     * Members told to eat this turn.
     */
    private List<ConquerorBeing> eaters;
    /**
     * Giver to receiver; each giver maps to one receiver.
     */
    private Map<ConquerorBeing, ConquerorBeing> energyGivers;
    /**
     * Kept between turns: createDefendersIfNeeded reuses the previous defenders first.
     */
    private List<ConquerorBeing> defenders;
    /**
     * Target point and enemy id per defender, rebuilt on every planning pass.
     */
    private Map<ConquerorBeing, Location> defendersTargetLocations;
    private Map<ConquerorBeing, Integer> defendersTargetIds;
    /**
     * Food at the colony's point, reduced by each eater's expected intake; it may go below zero.
     */
    private float foodAmount;
    private boolean initied;
    /**
     * Static, so shared by all colonies: reset when planning on turn 0 and added to on turn 199.
     */
    private static float totalFreeEnergy;

    public EatersColony() {
        this.givenEnergy = new HashMap<>();
        this.eaters = new ArrayList<>();
        this.energyGivers = new HashMap<>();
        this.defenders = new ArrayList<>();
        this.defendersTargetLocations = new HashMap<>();
        this.defendersTargetIds = new HashMap<>();
    }

    boolean shouldEat(BeingInterface bi, ConquerorBeing being) {
        ensureInitied(bi);
        return eaters.contains(being);
    }

    boolean shouldGiveEnergy(BeingInterface bi, ConquerorBeing being) {
        ensureInitied(bi);
        return energyGivers.containsKey(being);
    }

    Location getAttackLocationForDefender(BeingInterface bi, ConquerorBeing being) {
        ensureInitied(bi);
        return defendersTargetLocations.get(being);
    }

    /**
     * Does not start planning; null for a member that is not a defender.
     */
    Integer getTargetEnemyId(ConquerorBeing being) {
        return defendersTargetIds.get(being);
    }

    ConquerorBeing getEnergyTaker(ConquerorBeing being) {
        return energyGivers.get(being);
    }

    Float getAmountToGive(ConquerorBeing being) {
        return amountToGive.get(being);
    }

    void handleNewTurnStarted() {
        initied = false;
    }

    private void ensureInitied(BeingInterface bi) {
        if (!initied) {
            init(bi);
        }
    }

    /**
     * Spare turns that must remain after reaching the gathering point.
     */
    private static final int STEPS_TO_GATHER_ENERGY = 3;
    /**
     * Energy fraction under which members eat early.
     */
    private static final float SAVED_ENERGY = 0.6f;

    void init(BeingInterface bi) {
        if (initied) {
            return;
        }
        if (getTurn() == 0) {
            totalFreeEnergy = 0f;
        }
        // The defenders list itself is not cleared; only their targets are.
        eaters.clear();
        energyGivers.clear();
        givenEnergy.clear();
        amountToGive.clear();
        defendersTargetLocations.clear();
        defendersTargetIds.clear();
        // A colony empty at the start is planned again on every query, while one that its
        // defenders empty keeps their targets for the turn. These checks also keep get(0) below
        // from failing.
        if (size() == 0) {
            return;
        }
        createDefendersIfNeeded(bi);
        if (size() == 0) {
            initied = true;
            return;
        }
        // Food is read after defenders are chosen, and the ascending sort makes the last member
        // the fullest.
        updateFoodAmount(bi);
        sortByEnergyPercent();

        //пока до сбора далеко, голодные едят
        if (getTurn() < getPrepareToGatherStep() && get(size() - 1).getEnergyPercent() < SAVED_ENERGY) {
            for (ConquerorBeing cb : this) {
                if (!hasCommand(cb) && cb.getEnergyPercent() < SAVED_ENERGY && canEat()) {
                    addEater(cb);
                }
            }
        }

        //попытаться собрать
        //чтобы кидать излишки энергии родителям, каждую итерацию нужно начинать с самого сытого
        for (int i = size() - 1; i >= 0; i--) {
            ConquerorBeing cb = get(i);
            if (!hasCommand(cb)) {
                if (canGather(bi, cb)) {
                    goToGather(cb);
                } else if (canEat()) {
                    addEater(cb);
                } else if (canBecomeSearcher(bi, cb)) {
                    becomeSearcher(cb);
                }
            }
        }


        //отдать энергию невозможно родить
        //может оказаться, что собрать недостаточно и нужно будет отдавать лишнюю
        for (int i = 0; i < size(); i++) {
            ConquerorBeing cb = get(i);
            if (hasCommand(cb)) {
                continue;
            }
            if (energyCanGive(cb) > 0) {
                for (int j = size() - 1; j > i; j--) {
                    ConquerorBeing other = get(j);
                    if (getEnergy(other) >= getEnergy(cb) && needEnergyToBorn(other) > 0) {
                        // Example at turn 180 of 200: a giver with energy 5 and mass 10 keeps
                        // 0.17*10, so it can give 3.3. A receiver with mass 10 and energy 6 needs
                        // 8.01-6=2.01, so 2.01 moves.
                        giveEnergy(cb, other, Math.min(energyCanGive(cb), needEnergyToBorn(other)));
                        break;
                    }
                }
            }
        }

        //мелкие отдают энергию тем, кому не хватает для рождения
        if (getTurn() > CorporateMind.getInstance().getMaxTurn() - 5) {
            // Only in the last four turns, lightest first. A member short of energy takes all the
            // energy of the lightest other free member that is not heavier, has more than the
            // shortfall, and whose energy fits under the receiver's mass.
            sortByMass();
            for (ConquerorBeing cb : this) {
                float needEnergyToBorn = needEnergyToBorn(cb);
                if (needEnergyToBorn > 0) {
                    ConquerorBeing toTakeEnergy = null;
                    for (ConquerorBeing other : this) {
                        // Receivers are excluded through energyGivers.values(), while givers,
                        // eaters and defenders are excluded through hasCommand.
                        if (other != cb && !hasCommand(other) && !energyGivers.values().contains(other) && other.getMass() <= cb.getMass() && other.getEnergy() > needEnergyToBorn && other.getEnergy() + getEnergy(cb) <= cb.getMass()) {
                            if (toTakeEnergy == null || toTakeEnergy.getMass() > other.getMass()) {
                                toTakeEnergy = other;
                            }
                        }
                    }
                    if (toTakeEnergy != null) {
                        // The whole raw energy of the chosen member is passed, not its planned
                        // energy.
                        giveEnergy(toTakeEnergy, cb, toTakeEnergy.getEnergy());
                    }
                }
            }
        }


        // On turn 199, for a colony of more than 20 members, prints its energy above 15% of each
        // member's mass and the running total over all colonies. Example: energy 5 and mass 10 add
        // 3.5.
        if (getTurn() == 199 && size() > 20) {
            float freeEnergy = 0f;
            for (ConquerorBeing cb : this) {
                freeEnergy += cb.getEnergy() - 0.15f * cb.getMass();
            }
            totalFreeEnergy += freeEnergy;
            System.out.println(size() + " " + freeEnergy + " " + totalFreeEnergy);
            for (ConquerorBeing cb : this) {
                System.out.print((cb.getEnergyPercent() + "(" + cb.getEnergy() + "/" + cb.getMass() + ") "));
            }
            System.out.println("");
            System.out.println("------------------");
        }

        // Set here and where the defenders empty the colony, so the first early return makes the
        // next query plan again.
        initied = true;
    }

    /**
     * Members are sorted by energy percent first, so new defenders come from the end of the list,
     * the fullest. Each enemy needs defenders whose combined 0.2*mass covers 0.6 of the enemy's
     * mass as reported to the first member. Example: enemy mass 10 gives 6, so three defenders of
     * mass 10 are needed. When the enemy's mass is unknown (zero), a single defender is sent.
     * Previous defenders that are not reused are dropped from the defenders list and become free
     * members.
     */
    private void createDefendersIfNeeded(BeingInterface bi) {
        List<EnemyInfo> enemyInfoList = getEnemyInfos(bi);
        sortByEnergyPercent();
        ConquerorBeing asker = get(0);
        List<ConquerorBeing> prevDefenders = new ArrayList<>(defenders);
        defenders.clear();
        List<ConquerorBeing> others = new ArrayList<>(this);
        others.removeAll(prevDefenders);
        for (EnemyInfo info : enemyInfoList) {
            float restOfMass;
            if (CorporateMind.getInstance().getEnemyMass(info.getId()) != 0) {
                restOfMass = 0.6f *bi.getMass(asker, info.getId());
            } else       {
                //если у нас еще нет данных о противнике, то хоть 1 защитник пусть будет
                restOfMass = 0.01f;
            }
            while (restOfMass > 0) {
                ConquerorBeing defender = null;
                if (!prevDefenders.isEmpty()) {
                    defender = prevDefenders.remove(prevDefenders.size() - 1);
                } else if (!others.isEmpty()) {
                    defender = others.remove(others.size() - 1);
                }
                if (defender == null) {
                    break;
                } else {
                    restOfMass -= 0.2f * defender.getMass();
                    addDefender(defender, info.getLocation(), info.getId());
                }
            }
        }
        for (ConquerorBeing being : defenders) {
            if (defendersTargetIds.get(being) == null) {
                removeDefender(being);
            }
        }
    }

    /**
     * Uses whichever member is first to look at neighbouring points and its own point. It keeps
     * every entity whose owner differs from that member's owner, paired with the point where it
     * was seen.
     */
    private List<EnemyInfo> getEnemyInfos(BeingInterface bi) {
        List<EnemyInfo> enemyInfoList = new ArrayList<>();
        for (PointInfo info : bi.getNeighbourInfo(get(0))) {
            for (Integer enemyId : info.getEntities(get(0), null)) {
                if (!bi.getOwner(get(0), enemyId).equals(bi.getOwner(get(0), bi.getId(get(0))))) {
                    enemyInfoList.add(new EnemyInfo(enemyId, info.getLocation()));
                }
            }
        }
        PointInfo pointInfo = bi.getPointInfo(get(0));
        for (Integer enemyId : pointInfo.getEntities(get(0), null)) {
            if (!bi.getOwner(get(0), enemyId).equals(bi.getOwner(get(0), bi.getId(get(0))))) {
                enemyInfoList.add(new EnemyInfo(enemyId, pointInfo.getLocation()));
            }
        }
        return enemyInfoList;
    }

    /**
     * Records the target and sends the defend event to the being.
     */
    private void addDefender(ConquerorBeing cb, Location targetLocation, Integer id) {
        defenders.add(cb);
        defendersTargetIds.put(cb, id);
        defendersTargetLocations.put(cb, targetLocation);
        cb.processEvent(ConquerorBeing.EVENT_DEFEND);
    }

    private class EnemyInfo {

        private Integer id;
        private Location location;

        EnemyInfo(Integer id, Location location) {
            this.id = id;
            this.location = location;
        }

        Integer getId() {
            return id;
        }

        Location getLocation() {
            return location;
        }
    }

    void addBeing(ConquerorBeing cb) {
        this.add(cb);
    }

    void removeBeing(ConquerorBeing cb) {
        this.remove(cb);
    }

    /**
     * The being stays a colony member; only its defender role is removed.
     */
    void removeDefender(ConquerorBeing cb) {
        this.defenders.remove(cb);
    }

    private void sortByEnergyPercent() {
        Collections.sort(this, new Comparator<ConquerorBeing>() {
            @Override
            public int compare(ConquerorBeing cb1, ConquerorBeing cb2) {
                return Float.compare(cb1.getEnergyPercent(), cb2.getEnergyPercent());
            }
        });
    }

    private void sortByMass() {
        Collections.sort(this, new Comparator<ConquerorBeing>() {
            @Override
            public int compare(ConquerorBeing cb1, ConquerorBeing cb2) {
                return Float.compare(cb1.getMass(), cb2.getMass());
            }
        });
    }

    /**
     * Gatherers and searchers are not recorded, so they still count as free here and can later be
     * picked as givers.
     */
    private boolean hasCommand(ConquerorBeing cb) {
        return energyGivers.containsKey(cb) || eaters.contains(cb) || defenders.contains(cb);
    }

    /**
     * Reserves the smaller of 10% of mass and the missing energy. Example: mass 10, energy 9.5
     * reserves 0.5.
     */
    private void addEater(ConquerorBeing cb) {
        foodAmount -= Math.min(0.1f * cb.getMass(), cb.getMass() - getEnergy(cb));
        eaters.add(cb);
    }

    private void becomeSearcher(ConquerorBeing cb) {
        cb.processEvent(ConquerorBeing.EVENT_SEARCH);
    }

    private void goToGather(ConquerorBeing cb) {
        cb.processEvent(ConquerorBeing.EVENT_GATHER);
    }

    /**
     * Current energy plus any transfers already planned this turn.
     */
    private float getEnergy(ConquerorBeing cb) {
        return cb.getEnergy() + (givenEnergy.get(cb) != null ? givenEnergy.get(cb) : 0);
    }

    private void updateFoodAmount(BeingInterface bi) {
        foodAmount = bi.getPointInfo(get(0)).getCount(get(0));
    }

    private boolean canEat() {
        return foodAmount > 0;
    }

    private boolean canBecomeSearcher(BeingInterface bi, ConquerorBeing being) {
        return CorporateMind.getInstance().canSearchFromLocation(bi, being, bi.getLocation(being));
    }

    /**
     * After the prepare step, energy above a floor of 15% of mass plus 0.1% per remaining turn.
     * The floor shrinks as the end of the game nears.
     */
    private float energyCanGive(ConquerorBeing cb) {
        if (getTurn() < getPrepareToGatherStep()) {
            return 0;
        } else {
            return getEnergy(cb) - (0.15f + (CorporateMind.getInstance().getMaxTurn() - getTurn()) * 0.001f) * cb.getMass();
        }
    }

    /**
     * Before the gathering step the member needs full mass; from it on, 80.1% of mass.
     */
    private float needEnergyToBorn(ConquerorBeing cb) {
        if (getTurn() < getStepToGather()) {
            return cb.getMass() - getEnergy(cb);
        } else {
            return 0.801f * cb.getMass() - getEnergy(cb);
        }
    }

    /**
     * Totals add up, so a member in several transfers gets their sum in givenEnergy, while
     * amountToGive keeps only the latest amount.
     */
    private void giveEnergy(ConquerorBeing from, ConquerorBeing to, float amount) {
        amountToGive.put(from, amount);
        givenEnergy.put(to, amount + (givenEnergy.get(to) != null ? givenEnergy.get(to) : 0));
        givenEnergy.put(from, -amount + (givenEnergy.get(from) != null ? givenEnergy.get(from) : 0));
        energyGivers.put(from, to);
    }

    /**
     * Example at turn 180 of 200 with 10 moves needed: 10+3+180=193 fits under 200. The move cost
     * must also stay within the energy the member can give.
     */
    private boolean canGather(BeingInterface bi, ConquerorBeing cb) {
        if (getTurn() < getStepToGather()) {
            return false;
        }
        Location gatheringLocation = CorporateMind.getInstance().getGatheringLocation(bi, cb);
        return !gatheringLocation.equals(bi.getLocation(cb)) && energyCanGive(cb) > SearchUtil.moveCost(bi.getLocation(cb), gatheringLocation, cb) && (SearchUtil.movesCount(bi.getLocation(cb), gatheringLocation, cb) + STEPS_TO_GATHER_ENERGY + getTurn() <= CorporateMind.getInstance().getMaxTurn());
    }

    private int getTurn() {
        return CorporateMind.getInstance().getTurn();
    }

    /**
     * Max turn minus 22; the prepare step is ten turns earlier.
     */
    private int getStepToGather() {
        return CorporateMind.getInstance().getMaxTurn() - 22;
    }

    private int getPrepareToGatherStep() {
        return getStepToGather() - 10;
    }
}
