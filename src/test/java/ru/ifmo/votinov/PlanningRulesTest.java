/*
 * Checks the planning helpers in isolation: move counts, move cost and single steps across the
 * wrapped edges with SearchUtil, the spacing of a SearchMap grid, and how many colony members are
 * sent against one enemy.
 */
package ru.ifmo.votinov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import universum.bi.EventKind;
import universum.bi.Location;
import universum.host.World;

/**
 * The rules that the jobs rest on: moves round the world's edges, the search grid and the number
 * of defenders.
 */
public class PlanningRulesTest {

    @Test
    public void movesAndStepsGoRoundTheWorldsEdges() {
        World world = ConquerorBeingTest.newGame(100, 100, 100);
        ConquerorBeing being = ConquerorBeingTest.born(world, 2, 50, 2);

        // Going round, the x offset is min(90, 10) = 10 and the y offset is 4. At speed 3 that
        // takes 4 moves, each costing 0.01 × 3 + 0.001 × 4 = 0.034, which gives 0.136.
        assertEquals(4, SearchUtil.movesCount(new Location(95, 0), new Location(5, 4), being));
        assertEquals(0.136f, SearchUtil.moveCost(new Location(95, 0), new Location(5, 4), being), 1e-5f);
        // From (2,50), going west past 0 is shorter, 12 against 88. One move of up to 3 on each
        // axis reaches (99,47).
        assertEquals(new Location(99, 47), SearchUtil.stepToward(world, being, new Location(90, 40)));
        assertEquals(new Location(99, 50), SearchUtil.stepToward(world, being, new Location(98, 50)));
    }

    @Test
    public void searchGridIsSpacedThreeApartFromTheStartAndClippedToTheWorld() {
        // Built only for its constructor, which sets the Constants size to 10 × 10. The asserts
        // expect the grid to be clipped to that size.
        new World(10, 10);
        SearchMap map = new SearchMap(3);
        map.init(new Location(7, 4));

        assertEquals(16, map.size());
        assertTrue(map.contains(new Location(0, 0)));
        assertTrue(map.contains(new Location(1, 7)));
        assertFalse(map.contains(new Location(2, 2)));
        assertFalse(map.contains(new Location(7, 10)));
    }

    @Test
    public void enoughDefendersToCoverSixTenthsOfTheEnemysMass() {
        World world = ConquerorBeingTest.newGame(10, 10, 100);
        world.putEnergy(new Location(4, 4), 5);
        // Six members hold energy 0.4, 0.8, …, 2.4. Six tenths of the enemy's mass 5 is 3, and the
        // test expects four of the members to attack.
        world.addEnemy("rival", new Location(5, 4), 5);
        for (int i = 1; i <= 6; i++) {
            ConquerorBeingTest.born(world, 4, 4, 0.4f * i);
        }

        long defenders = world.playTurn().values().stream()
                .filter(action -> action.kind() == EventKind.ACTION_MOVE_ATTACK).count();
        assertEquals(4, defenders);
    }
}
