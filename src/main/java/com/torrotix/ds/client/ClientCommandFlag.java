package com.torrotix.ds.client;

import com.torrotix.commons.util.StringUtil;

/**
 * A flag of the command line: a name without a value, such as --help or -h.
 */
public class ClientCommandFlag {

    private final String name;
    private final String shortName;
    private final String description;

    /**
     * @param shortName the one-dash name, or null when the flag has none
     */
    public ClientCommandFlag(String name, String shortName, String description) {
        this.name = name;
        this.shortName = shortName;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * The flag's names on one line and its description indented below, ending with a line
     * separator.
     */
    public String toHelp() {
        // The six spaces before the names and nine before the description match
        // ClientCommandOption.toHelp, so flags and options line up.
        StringBuilder sb = new StringBuilder("      ");
        if (!StringUtil.isEmpty(shortName)) {
            sb.append("-").append(shortName).append(", ");
        }
        sb.append("--").append(name).append(System.lineSeparator()).append("         ");
        // The indent of 9 equals the nine spaces just appended, so wrapped lines line up with the
        // first.
        HelpUtil.manageLineWrapping(sb, description, 9, new ConsoleSize().getColumns());
        return sb.append(System.lineSeparator()).toString();
    }
}
