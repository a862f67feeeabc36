/*
 * Interface extending ServerImplementation with no members of its own.
 */
package de.cyrevo.easter.lib.folialib.impl;

public interface PlatformScheduler extends ServerImplementation {

}
