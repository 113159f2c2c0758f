package com.lormeRel.app.model;

/**
 * Type of a field EditTravelerProfileContFragment declares but never fills or reads; it has no members.
 */
public class LocalCreateTravelerProfile {
}
