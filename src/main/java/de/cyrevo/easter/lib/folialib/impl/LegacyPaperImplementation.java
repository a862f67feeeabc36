/*
 * Inherits all behaviour from LegacySpigotImplementation, passing the FoliaLib instance to its
 * constructor.
 */
package de.cyrevo.easter.lib.folialib.impl;

import de.cyrevo.easter.lib.folialib.FoliaLib;

public class LegacyPaperImplementation extends LegacySpigotImplementation {

    public LegacyPaperImplementation(FoliaLib foliaLib) {
        super(foliaLib);
    }
}
