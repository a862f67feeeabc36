// Stand-in host: Bukkit's Command: a name, its aliases, description and usage.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private final String description;
    private final String usage;
    private final List<String> aliases;

    protected Command(String name, String description, String usage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usage = usage;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    /**
     * Always the name here, unlike Bukkit's settable label.
     */
    public String getLabel() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
