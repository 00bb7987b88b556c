/*
 * Builds a list of grid points spaced networkStep apart on both axes, anchored at a given location
 * and bounded by the map size. init fills the list and marks it initialized.
 */
package ru.ifmo.votinov;

import java.util.ArrayList;

import universum.bi.Constants;
import universum.bi.Location;

class SearchMap extends ArrayList<Location> {
    protected boolean initialized = false;
    private int networkStep;

    SearchMap(int networkStep) {
        this.networkStep = networkStep;
    }

    void init(Location location) {
        init(location, true);
    }

    void init(Location location, boolean includeZeroLines) {
        int x1 = location.getX();
        int y1 = location.getY();
        // Walks down from x1 in steps, clamping the last step to 0. Example: x1=7, step 3 gives 7,
        // 4, 1, and then 0 only when includeZeroLines is set. After 0 the index becomes -1, which
        // ends the loop.
        for (int i = x1; i > 0 || includeZeroLines && i == 0; i = i > 0 ? Math.max(0, i - networkStep) : -1) {
            init(i, y1, includeZeroLines);
        }
        // Upward lines continue while inside the map width; the downward pass already covered x1.
        for (int i = x1 + networkStep; i < Constants.getWidth(); i += networkStep) {
            init(i, y1, includeZeroLines);
        }
        initialized = true;
    }

    private void init(int i, int y1, boolean includeZeroLines) {
        // Same downward walk and zero rule as for columns, applied to rows.
        for (int j = y1; j > 0 || includeZeroLines && j == 0; j = j > 0 ? Math.max(0, j - networkStep) : -1) {
            this.add(new Location(i, j));
        }
        for (int j = y1 + networkStep; j < Constants.getHeight(); j += networkStep) {
            this.add(new Location(i, j));
        }
    }

    protected boolean isInitialized() {
        return initialized;
    }
}
