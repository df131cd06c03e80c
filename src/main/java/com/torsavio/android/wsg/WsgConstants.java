package com.torsavio.android.wsg;

/**
 * Names shared by the WSG (contacts account service) clients.
 */
public interface WsgConstants {
}
