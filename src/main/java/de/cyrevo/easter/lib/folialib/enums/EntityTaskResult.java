/*
 * Outcome values for a task scheduled against an entity.
 */
package de.cyrevo.easter.lib.folialib.enums;

public enum EntityTaskResult {
    SUCCESS,
    ENTITY_RETIRED,
    SCHEDULER_RETIRED
}
