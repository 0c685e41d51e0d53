/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served: posted on
 * EventBus by TrackerService when it finds the tracker killed.
 */
package com.wakoopa.pokey.events;

public class KillSwitchEvent {
}
