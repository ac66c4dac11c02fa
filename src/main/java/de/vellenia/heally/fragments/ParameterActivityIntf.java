package de.vellenia.heally.fragments;

/**
 * Marker interface with no members.
 */
public interface ParameterActivityIntf {
}
