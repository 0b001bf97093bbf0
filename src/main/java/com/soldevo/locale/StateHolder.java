package com.soldevo.locale;

/**
 * Interface for fragments/activities which expose their UI state.
 */
public interface StateHolder {
    /**
     * Accessor for the UI state.
     * 
     * @return the UI state
     */
    public ObservableUiModel getState();
}
