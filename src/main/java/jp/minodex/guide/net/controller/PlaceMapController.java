package jp.minodex.guide.net.controller;

import android.location.Location;

import jp.minodex.guide.fragment.PlaceMapFragment;
import jp.minodex.guide.list.item.GeographyItem;
import jp.minodex.guide.net.fetcher.ElevationFetcher;
import jp.minodex.guide.net.fetcher.LabelFetcher;
import jp.minodex.guide.net.fetcher.PlaceFetcher;

/**
 * Drives the place map fetchers: the places of a list item, or the places, elevation and label
 * around a point.
 */
public class PlaceMapController {

    // @variables
    // private
    private PlaceMapFragment fragment;

    private PlaceFetcher placeFetcher;
    private ElevationFetcher elevationFetcher;
    private LabelFetcher labelFetcher;

    // @methods
    // constructor
    public PlaceMapController(PlaceMapFragment fragment) {
        // variables
        this.fragment = fragment;

        // create objects
        this.placeFetcher = new PlaceFetcher(this.fragment);
        this.elevationFetcher = new ElevationFetcher(this.fragment);
        this.labelFetcher = new LabelFetcher(this.fragment);
    }

    // public
    /**
     * An item names its places by URL and no point: no elevation or label is asked for, so both
     * count as done for the place fetcher's indicator.
     */
    public void fetch(GeographyItem item) {
        this.fragment.setHasElevation(true);
        this.fragment.setHasLabel(true);
        this.placeFetcher.fetch(item);
    }

    public void fetch(Location location) {
        // fetch
        this.placeFetcher.fetch(location);
        this.elevationFetcher.fetch(location);
        this.labelFetcher.fetch(location);
    }

    public PlaceFetcher getPlaceFetcher() {
        return this.placeFetcher;
    }
}
