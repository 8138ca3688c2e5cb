package com.torrotix.ds.client;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Splits the command line into global args and flags, the command name, the command's args,
 * "-" and the file name.
 */
public class CommandLineParser {

    /**
     * A dashed word whose name ClientConfiguration.getFlag knows is a flag wherever it stands; any
     * other dashed word is an arg and takes the next word as its value, a global arg before the
     * command name and the command's arg after it. "-" asks for the body from the input stream.
     * The first bare word is the command name, a later one the file name.
     * @param env the environment that args fall back to
     */
    public ParsedCommandLine parse(String[] args, Map<String, String> env) {
        ParsedCommandLine result = new ParsedCommandLine(env);
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // A lone "-" is checked first, since the next branch would take it as a dashed arg
            // with an empty name.
            if (arg.equals("-")) {
                result.readFromInputStream = true;
            }
            else if (arg.startsWith("-")) {
                // One dash and two give the same name, so "-h" and "--h" are looked up alike.
                String name = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
                ClientCommandFlag flag = ClientConfiguration.getFlag(name);
                if (flag != null) {
                    result.flags.add(flag.getName());
                }
                else if (i + 1 < args.length) {
                    Map<String, Set<String>> options =
                            result.commandName == null ? result.globalOptions : result.optMap;
                    // args[++i] takes the next word as the value even if it starts with '-'.
                    // Repeated args collect their values in order, with exact duplicates dropped.
                    options.computeIfAbsent(name, key -> new LinkedHashSet<>()).add(args[++i]);
                }
            }
            else if (result.commandName == null) {
                result.commandName = arg;
            }
            else {
                result.fileName = arg;
            }
        }
        return result;
    }
}
