package com.torrotix.ds.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The command line as CommandLineParser split it, and the lookup of arg values.
 */
public class ParsedCommandLine {

    /**
     * Read only after both arg maps come up empty, and only when an env name is given.
     */
    final Map<String, String> env;
    final Set<String> flags = new HashSet<>();
    /**
     * Args given before the command name; the command's own args win over them.
     */
    final Map<String, Set<String>> globalOptions = new LinkedHashMap<>();
    /**
     * Args given after the command name. The value sets keep the given order and drop repeated
     * values.
     */
    final Map<String, Set<String>> optMap = new LinkedHashMap<>();
    String commandName;
    String fileName;
    boolean readFromInputStream;

    ParsedCommandLine(Map<String, String> env) {
        this.env = env;
    }

    public String getCommandName() {
        return commandName;
    }

    public boolean isFlagSet(ClientCommandFlag flag) {
        return flags.contains(flag.getName());
    }

    /**
     * True when the help flag is set or no command was given.
     */
    public boolean isPrintHelpAndExit() {
        // With no command there is nothing to run, so help is printed.
        return isFlagSet(ClientConfiguration.FLAG_HELP) || commandName == null;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isReadFromInputStream() {
        return readFromInputStream;
    }

    /**
     * The command's args alone, name to values.
     */
    public Map<String, Set<String>> getOptMap() {
        // This is the live map, so removing from it changes later lookups.
        return optMap;
    }

    /**
     * Looks the value up in the command's args, then in the global args, under name or
     * shortName; then in the environment variable envName; then takes defaultValue.
     * @throws MissingRequiredParameterException when required and nothing was found
     */
    public String getOptionValue(String name, String shortName, String envName, String defaultValue,
            boolean required) throws MissingRequiredParameterException {
        String value = firstValue(optMap, name, shortName);
        if (value == null) {
            value = firstValue(globalOptions, name, shortName);
        }
        if (value == null && envName != null) {
            value = env.get(envName);
        }
        if (value == null) {
            value = defaultValue;
        }
        // A non-null default means this never throws.
        if (value == null && required) {
            throw new MissingRequiredParameterException("Missing required argument --" + name
                    + (envName == null ? "" : " (or environment variable " + envName + ")"));
        }
        return value;
    }

    public String getOptionValue(String name, boolean required) throws MissingRequiredParameterException {
        return getOptionValue(name, null, null, null, required);
    }

    public String getOptionValue(ClientCommandOption option) throws MissingRequiredParameterException {
        return getOptionValue(option.getName(), option.getShortName(), option.getEnvName(),
                option.getDefaultValue(), option.isRequired());
    }

    /**
     * All values of the arg, from the command's args, else from the global args; null when none.
     */
    public Set<String> getOptionValues(String name, boolean required) throws MissingRequiredParameterException {
        // Short names are not consulted here, only name.
        Set<String> values = optMap.containsKey(name) ? optMap.get(name) : globalOptions.get(name);
        if (values == null && required) {
            // Neither map holds name and nothing supplies a default, so this call always throws.
            getOptionValue(name, true); // throws, naming the arg
        }
        return values;
    }

    /**
     * Makes value the arg's only value, so that every later lookup finds it; null removes the arg.
     */
    public void setOptionValue(String name, String value) {
        // The command's args are searched first, so a stale entry there would hide the new value.
        optMap.remove(name);
        if (value == null) {
            globalOptions.remove(name);
        }
        else {
            // The set is mutable, so later code can add to it.
            globalOptions.put(name, new LinkedHashSet<>(Collections.singleton(value)));
        }
    }

    private static String firstValue(Map<String, Set<String>> options, String name, String shortName) {
        Set<String> values = options.get(name);
        if (values == null && shortName != null) {
            values = options.get(shortName);
        }
        // Takes the first value in given order. A stored set is assumed non-empty, since next() on
        // an empty set throws NoSuchElementException.
        return values == null ? null : values.iterator().next();
    }
}
