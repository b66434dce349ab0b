package com.zenlelor.ads;

/**
 * Stand-in for the maker's ad mediation library (see NMALib): an ad placement of its
 * configuration list.
 */
public class Placement {
}
