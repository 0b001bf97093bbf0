/*
 * Holds map-screen UI state (three locations, a list and place search details) and notifies
 * registered java.util.Observer instances whenever any of them is set. Each setter stores the
 * value, calls setChanged and then notifyObservers with no argument, so observers have to read the
 * new state back through the getters. Setting null, or a value equal to the old one, still
 * notifies.
 */
package com.soldevo.locale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;

/**
 * Model holding UI state for the fragment/activity. Observers are notified whenever a value is set.
 */
public final class ObservableUiModel extends Observable implements Serializable {

    /**
     * Primary location to display on the map.
     */
    private UiLocation primary = null;

    /**
     * Secondary location to display on the map.
     */
    private UiLocation secondary = null;

    /**
     * Tertiary location to display on the map.
     */
    private UiLocation tertiary = null;

    /**
     * Stored by reference. Changing the list's contents after setList does not notify observers;
     * only another setList call does.
     */
    private ArrayList list = null;
    private PlaceSearchResult details = null;

    public final UiLocation getPrimary() {
        return this.primary;
    }

    public final void setDetails(final PlaceSearchResult details) {
        this.details = details;

        // setChanged has to come first: notifyObservers does nothing unless the changed flag is
        // set, and it clears the flag afterwards.
        setChanged();
        notifyObservers();
    }

    public final void setPrimary(final UiLocation primary) {
        @SuppressWarnings("unused")
        final Object[] array = { primary };
        this.primary = primary;

        setChanged();
        notifyObservers();
    }

    public final void setList(final ArrayList list) {
        @SuppressWarnings("unused")
        final Object[] array = { list };
        this.list = list;

        setChanged();
        notifyObservers();
    }

    public final UiLocation getSecondary() {
        return this.secondary;
    }

    public final void setSecondary(final UiLocation secondary) {
        @SuppressWarnings("unused")
        final Object[] array = { secondary };
        this.secondary = secondary;

        setChanged();
        notifyObservers();
    }

    public final UiLocation getTertiary() {
        return this.tertiary;
    }

    public final void setTertiary(final UiLocation tertiary) {
        @SuppressWarnings("unused")
        final Object[] array = { tertiary };
        this.tertiary = tertiary;

        setChanged();
        notifyObservers();
    }

    public final ArrayList getList() {
        return this.list;
    }

    public final PlaceSearchResult getDetails() {
        return this.details;
    }
}
