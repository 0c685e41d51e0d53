/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served: the backend
 * region a tracker is created for.
 */
package com.wakoopa.pokey.configuration;

public enum Region {
    EU
}
