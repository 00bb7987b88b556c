/*
 * Tests ConquerorBeing by setting up a World with energy, enemies and beings of ours, playing
 * whole turns, and checking each being's action and the energy that results. Each test first calls
 * newGame, which builds the World and then runs reinit on a spare being before any being is born,
 * as Host does. Beings act in birth order within a turn, so the order of the born calls decides
 * who acts first. An action can change what later beings in the same turn see, such as food eaten
 * or energy given.
 */
package ru.ifmo.votinov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;

import universum.bi.BeingParams;
import universum.bi.Event;
import universum.bi.EventKind;
import universum.bi.Location;
import universum.bi.UserGameInfo;
import universum.host.World;

/**
 * Each job of ConquerorBeing, driven through the host stand-in as the game's host drives it.
 */
public class ConquerorBeingTest {
    /**
     * Used by the instance helpers born and actionOf. JUnit makes a new test object for each test,
     * so no world carries over between tests.
     */
    private World world;

    /**
     * A new world and a new game, started with reinit as the host starts it.
     */
    static World newGame(int width, int height, int maxTurns) {
        World world = new World(width, height);
        UserGameInfo info = new UserGameInfo();
        info.maxTurns = maxTurns;
        // The World is built first, so its constructor has already set the world size in Constants
        // when reinit runs.
        new ConquerorBeing().reinit(info);
        return world;
    }

    static ConquerorBeing born(World world, int x, int y, float energy) {
        ConquerorBeing being = new ConquerorBeing();
        // The params passed here, mass 4 and speed 3, match what getParams reports in
        // registersAsConquerorOfGiz. addBeing sends BEING_BORN before the being's first turn.
        world.addBeing(being, new BeingParams(4, 3), new Location(x, y), energy);
        return being;
    }

    private ConquerorBeing born(int x, int y, float energy) {
        return born(world, x, y, energy);
    }

    private Event actionOf(Map<Integer, Event> actions, ConquerorBeing being) {
        // Gives null when the being returned no action, because playTurn keeps only non-null
        // actions, and also when the being is no longer in the world.
        return actions.get(world.getId(being));
    }

    private static void assertAction(EventKind kind, Object param, Event action) {
        assertEquals(kind, action.kind());
        // Locations compare by coordinates and ids compare as Integers, so expected values can be
        // built fresh.
        assertEquals(param, action.param());
    }

    @Test
    public void registersAsConquerorOfGiz() {
        ConquerorBeing being = new ConquerorBeing();
        assertEquals("Conqueror", being.getName());
        assertEquals("giz", being.getOwnerName());
        assertEquals(4f, being.getParams().M, 0f);
        assertEquals(3f, being.getParams().S, 0f);
    }

    @Test
    public void newGameForgetsTheColoniesOfThePreviousOne() {
        world = newGame(10, 10, 100);
        world.putEnergy(new Location(3, 3), 5);
        born(3, 3, 1);
        world.playTurn();

        world = newGame(10, 10, 100);
        world.putEnergy(new Location(3, 3), 5);
        ConquerorBeing searcher = born(2, 2, 2);
        // In the new game the searcher idles for its first turn and then moves to the energy one
        // diagonal step away.
        assertNull(actionOf(world.playTurn(), searcher));
        assertAction(EventKind.ACTION_MOVE_TO, new Location(3, 3), actionOf(world.playTurn(), searcher));
    }

    @Test
    public void newbornEatsOnItsBirthPoint() {
        world = newGame(10, 10, 100);
        world.putEnergy(new Location(4, 4), 5);
        ConquerorBeing being = born(4, 4, 1);

        assertEquals(EventKind.ACTION_EAT, actionOf(world.playTurn(), being).kind());
        // Mass 4 and energy 1 give room = min(0.1 × 4, 4 − 1) = 0.4, so the point keeps 5 − 0.4 =
        // 4.6 and the being holds 1.4.
        assertEquals(4.6f, world.energyAt(new Location(4, 4)), 1e-5f);
        assertEquals(1.4f, world.getEnergy(being), 1e-5f);
    }

    @Test
    public void reproducesAboveEightTenthsOfItsMass() {
        world = newGame(10, 10, 100);
        // Energy 3.5 is above 0.8 × 4 = 3.2. Birth halves the parent's energy, 1.75 each, and the
        // child makes the second id.
        ConquerorBeing being = born(4, 4, 3.5f);

        Event action = actionOf(world.playTurn(), being);
        assertEquals(EventKind.ACTION_BORN, action.kind());
        assertEquals(4.8f, ((BeingParams) action.param()).M, 1e-5f);
        assertEquals(3f, ((BeingParams) action.param()).S, 0f);
        assertEquals(2, world.ourIds().size());
    }

    @Test
    public void eatsAsManyAsTheFoodAllows() {
        world = newGame(10, 10, 100);
        world.putEnergy(new Location(4, 4), 0.5f);
        for (int i = 0; i < 3; i++) {
            // The first being eats 0.4 of the 0.5, the second eats the remaining 0.1, and the
            // third finds nothing and does not eat.
            born(4, 4, 1);
        }

        long eaters = world.playTurn().values().stream()
                .filter(action -> action.kind() == EventKind.ACTION_EAT).count();
        assertEquals(2, eaters);
        assertEquals(0f, world.energyAt(new Location(4, 4)), 0f);
    }

    @Test
    public void givesEnergyToAFullerMemberThatNeedsItToGiveBirth() {
        // 3 x 3: no points to search, so members without food stay in the colony.
        world = newGame(3, 3, 32);
        ConquerorBeing taker = born(0, 0, 3);
        // Born second, the giver acts after the taker has already passed its turn. Giving 1 raises
        // the taker from 3 to its full mass 4.
        ConquerorBeing giver = born(0, 0, 2);

        Map<Integer, Event> actions = world.playTurn();
        assertNull(actionOf(actions, taker));
        Event give = actionOf(actions, giver);
        assertAction(EventKind.ACTION_GIVE, world.getId(taker), give);
        assertEquals(1f, give.amount(), 1e-5f);
        assertEquals(4f, world.getEnergy(taker), 1e-5f);
    }

    @Test
    public void secondGiverMakesUpWhatTheFirstLeftShort() {
        world = newGame(3, 3, 32);
        ConquerorBeing taker = born(0, 0, 3);
        born(0, 0, 1);
        ConquerorBeing second = born(0, 0, 2);

        // The taker needs 4 − 3 = 1. Since the second giver adds 0.728, the middle being gave
        // 0.272.
        assertEquals(0.728f, actionOf(world.playTurn(), second).amount(), 1e-5f);
        assertEquals(4f, world.getEnergy(taker), 1e-5f);
    }

    @Test
    public void givesNothingToATakerThatHasLeftTheWorld() {
        world = newGame(3, 3, 32);
        ConquerorBeing taker = born(0, 0, 3);
        ConquerorBeing giver = born(0, 0, 2);

        // Plays the taker's turn alone and then removes it, which sends BEING_DEAD. After that,
        // getId for it gives null.
        world.act(taker);
        world.remove(world.getId(taker));
        assertNull(world.act(giver));
        assertEquals(2f, world.getEnergy(giver), 0f);
    }

    @Test
    public void givesNoEnergyToItselfInTheLastTurns() {
        world = newGame(3, 3, 4);
        // The game lasts only 4 turns, and this lone being has energy 1.7, below 0.8 × 4 = 3.2.
        ConquerorBeing being = born(0, 0, 1.7f);

        assertNull(actionOf(world.playTurn(), being));
    }

    @Test
    public void defendsTheColonyAndReturnsOnceTheEnemyIsGone() {
        world = newGame(10, 10, 100);
        world.putEnergy(new Location(4, 4), 5);
        Integer beside = world.addEnemy("rival", new Location(5, 4), 1);
        Integer onPoint = world.addEnemy("rival", new Location(4, 4), 1);
        ConquerorBeing eater = born(4, 4, 1);
        ConquerorBeing second = born(4, 4, 1.6f);
        // Born last, first acts after eater and second within the turn.
        ConquerorBeing first = born(4, 4, 2.4f);

        Map<Integer, Event> actions = world.playTurn();
        assertEquals(EventKind.ACTION_EAT, actionOf(actions, eater).kind());
        // MOVE_ATTACK steps to (5,4) at a cost of 0.01 × 3 + 0.001 × 4 = 0.034 and then takes the
        // enemy's full energy of 1. This leaves that enemy at 0, and the sweep in act removes it.
        assertAction(EventKind.ACTION_MOVE_ATTACK, beside, actionOf(actions, first));
        assertAction(EventKind.ACTION_ATTACK, onPoint, actionOf(actions, second));

        actions = world.playTurn();
        // Both enemies were removed in the first turn, so both defenders move back onto the
        // colony's point.
        assertAction(EventKind.ACTION_MOVE_TO, new Location(4, 4), actionOf(actions, first));
        assertAction(EventKind.ACTION_MOVE_TO, new Location(4, 4), actionOf(actions, second));
    }

    @Test
    public void aColonyThatAllGoesToDefendStillAttacks() {
        world = newGame(10, 10, 100);
        world.putEnergy(new Location(4, 4), 5);
        Integer west = world.addEnemy("rival", new Location(3, 4), 1);
        world.addEnemy("rival", new Location(4, 3), 1);
        // Of the three enemies around the colony, the one at (5,4) has mass 10. The assert expects
        // the attack to go west.
        world.addEnemy("rival", new Location(5, 4), 10);
        born(4, 4, 1);
        ConquerorBeing second = born(4, 4, 1.2f);

        assertAction(EventKind.ACTION_MOVE_ATTACK, west, actionOf(world.playTurn(), second));
    }

    @Test
    public void searchesWhenTheFoodIsGoneAndSettlesOnFreeEnergy() {
        world = newGame(10, 10, 100);
        world.putEnergy(new Location(4, 4), 0.1f);
        world.putEnergy(new Location(4, 0), 3);
        ConquerorBeing being = born(4, 4, 2);

        assertEquals(EventKind.ACTION_EAT, actionOf(world.playTurn(), being).kind());
        assertNull(actionOf(world.playTurn(), being));
        // (4,1) lies 3 from the birth point, just within speed 3, and (4,0) is one of its
        // neighbouring points.
        assertAction(EventKind.ACTION_MOVE_TO, new Location(4, 1), actionOf(world.playTurn(), being));
        assertAction(EventKind.ACTION_MOVE_TO, new Location(4, 0), actionOf(world.playTurn(), being));
        assertEquals(EventKind.ACTION_EAT, actionOf(world.playTurn(), being).kind());
    }

    @Test
    public void searchesFromABirthPointWithNoEnergyInSight() {
        world = newGame(10, 10, 100);
        world.putEnergy(new Location(4, 0), 3);
        ConquerorBeing being = born(4, 4, 2);

        assertNull(actionOf(world.playTurn(), being));
        assertAction(EventKind.ACTION_MOVE_TO, new Location(4, 1), actionOf(world.playTurn(), being));
    }

    @Test
    public void goesToTheClosestEnergyWhenNothingIsLeftToSearch() {
        // 6 x 3 from (0, 0): the only point to search is (3, 0).
        world = newGame(6, 3, 100);
        ConquerorBeing searcher = born(0, 0, 2);
        world.putEnergy(new Location(1, 0), 5);
        // This being feeds at (1,0), so the energy there belongs to a colony rather than to free
        // ground.
        born(1, 0, 1);

        assertNull(actionOf(world.playTurn(), searcher));
        // On a 6-wide torus, (3,0) is 3 away from (0,0) either way round, so it is reachable in
        // one move.
        assertAction(EventKind.ACTION_MOVE_TO, new Location(3, 0), actionOf(world.playTurn(), searcher));
        assertAction(EventKind.ACTION_MOVE_TO, new Location(1, 0), actionOf(world.playTurn(), searcher));
        assertEquals(EventKind.ACTION_EAT, actionOf(world.playTurn(), searcher).kind());
    }

    @Test
    public void gathersInOneOfTheLargestColonies() {
        world = newGame(30, 30, 22);
        for (int i = 0; i < 10; i++) {
            // Makes ten colonies of two beings each along y = 0, at x = 0, 3, …, 27.
            world.putEnergy(new Location(3 * i, 0), 5);
            born(3 * i, 0, 1);
            born(3 * i, 0, 1);
        }
        world.putEnergy(new Location(12, 2), 5);
        ConquerorBeing gatherer = born(12, 2, 3);

        assertNull(actionOf(world.playTurn(), gatherer));
        // (12,0) is one of the largest colonies and lies 2 from the gatherer, within one move.
        assertAction(EventKind.ACTION_MOVE_TO, new Location(12, 0), actionOf(world.playTurn(), gatherer));
        assertEquals(EventKind.ACTION_EAT, actionOf(world.playTurn(), gatherer).kind());
    }

    @Test
    public void deathTakesTheBeingOutOfItsColony() {
        world = newGame(10, 10, 100);
        world.putEnergy(new Location(4, 4), 0.4f);
        ConquerorBeing hungry = born(4, 4, 0.5f);
        ConquerorBeing other = born(4, 4, 1);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what the being prints when remove sends it BEING_DEAD. The finally block puts
        // System.out back even if remove throws.
        System.setOut(new PrintStream(printed, true));
        try {
            world.remove(world.getId(hungry));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("dead 0 state 1 mass: 4.0"));
        // The removed being no longer counts as a colony member, so the other being eats the 0.4
        // alone.
        assertEquals(EventKind.ACTION_EAT, actionOf(world.playTurn(), other).kind());
    }
}
