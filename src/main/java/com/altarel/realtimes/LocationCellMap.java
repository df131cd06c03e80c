/*
 * Keeps location cells in a list sorted by each cell's minimum latitude, so findCell can skip
 * cells and stop early by latitude when looking for one that would hold a location. getBestCell
 * narrows the cells to those with the most visits, then to those among them with the most
 * locations, and returns the first of these, which is the one with the lowest minimum latitude.
 */
package com.altarel.realtimes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class LocationCellMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<LocationCell> locationCells = new ArrayList<LocationCell>();

    public LocationCellMap() {
    }

    void addCell(LocationCell locationCell) {
        // Inserts after every cell whose min latitude is less than or equal to this one, so ties
        // keep insertion order: with mins 10 and 12, a new cell with min 12 goes to index 2. The
        // cell must already have a min location.
        double minLat = locationCell.getMin().getLatitude();
        int i = 0;
        for (LocationCell cell : locationCells) {
            if (cell.getMin().getLatitude() > minLat) {
                break;
            }
            ++i;
        }
        locationCells.add(i, locationCell);
    }

    LocationCell findCell(Location location) {
        LocationCell result = null;
        // 45 miles expressed in degrees of latitude
        double distance = 0.6551553446117112;
        // upper search margin in degrees
        double scaledDistance = 0.9827330169175668;

        for (LocationCell cell : locationCells) {
            // Cells whose max latitude lies too far below the location are passed over, but the
            // scan goes on, since the list is ordered by min latitude, not max.
            if (cell.getMax().getLatitude() + distance >= location.getLatitude()) {
                if (cell.isInCell(location)) {
                    result = cell;
                    break;
                }
                // there is no point looking through other cells we have passed
                // the limit of possibly close cells.
                if (cell.getMin().getLatitude() > location.getLatitude() + scaledDistance) {
                    result = null;
                    break;
                }
            }
        }
        // Null when no cell accepts the location.
        return result;
    }

    LocationCellMap filterByMaxVisits() {
        LocationCellMap result = new LocationCellMap();
        int maxVisits = 0;
        for (LocationCell cell : locationCells) {
            // With no cells the max stays 0 and the result is an empty map; ties keep every
            // matching cell.
            maxVisits = (maxVisits >= cell.getVisitCount() ? maxVisits : cell.getVisitCount());
        }
        for (LocationCell cell : locationCells) {
            if (cell.getVisitCount() == maxVisits) {
                result.addCell(cell);
            }
        }
        return result;
    }

    LocationCellMap filterByMaxPopulation() {
        // Stays null only when this map has no cells, since otherwise at least one cell reaches
        // the maximum.
        LocationCellMap result = null;
        int maxPopulation = 0;
        for (LocationCell cell : locationCells) {
            maxPopulation =
                    (maxPopulation >= cell.getPopulationCount() ? maxPopulation : cell
                            .getPopulationCount());
        }

        for (LocationCell cell : locationCells) {
            if (cell.getPopulationCount() == maxPopulation) {
                if (result == null) {
                    result = new LocationCellMap();
                }
                result.addCell(cell);
            }
        }
        return result;
    }

    LocationCell getFirstCell() {
        // Throws IndexOutOfBoundsException on an empty map.
        return locationCells.get(0);
    }

    public int getTotalPopulation() {
        int totalPopulation = 0;
        for (LocationCell cell : locationCells) {
            totalPopulation += cell.getPopulationCount();
        }
        return totalPopulation;
    }

    public LocationCell getBestCell() {
        // Needs at least one cell: on an empty map the population filter yields null.
        return filterByMaxVisits().filterByMaxPopulation().getFirstCell();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (LocationCell cell : locationCells) {
            builder.append("Location cell: " + i + " ");
            builder.append(cell.toString());
            builder.append("\n");
            ++i;
        }
        return builder.toString();
    }
}
