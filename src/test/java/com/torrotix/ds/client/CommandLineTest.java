/*
 * Tests how the command line is split and how arg values are looked up. Two tests run the whole
 * client in a child JVM through StandIn and check its exit code and output. The rest call
 * CommandLineParser directly with an explicit environment map, so the process environment never
 * reaches the lookups. The last test walks getOptionValue's order: command args, then global args,
 * then the environment, then the option's default.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void noArgumentsPrintsOverviewHelpWithoutServer() throws Exception {
        // With no args and no server, help is printed and the run exits 0; the index comparisons
        // require the options to be listed in that order.
        StandIn.Result result = StandIn.run(tmp.getRoot(), null, Map.of());
        assertEquals(0, result.exitCode);
        assertTrue(result.out.indexOf("--authtoken") < result.out.indexOf("--weburl"));
        assertTrue(result.out.indexOf("--getTemplate") < result.out.indexOf("--help"));
        assertTrue(result.out.contains("Provide a web URL, username, and password to show all available commands."));
    }

    @Test
    public void missingWebUrlFailsUnlessTheEnvironmentGivesIt() throws Exception {
        String[] args = {"--username", "admin", "--password", "admin", "getComponents"};
        // The env map is empty and StandIn.run drops inherited DS_ variables, so weburl has no
        // source at all; the exception text is printed to stdout, not stderr.
        StandIn.Result result = StandIn.run(tmp.getRoot(), null, Map.of(), args);
        assertEquals(1, result.exitCode);
        assertTrue(result.out, result.out.startsWith(
                "com.torrotix.ds.client.MissingRequiredParameterException: Missing required argument --weburl"));

        // Same args, but DS_WEB_URL now supplies the URL, which getOptionValue reaches after both
        // arg maps come up empty.
        result = StandIn.run(tmp.getRoot(), null, Map.of("DS_WEB_URL", StandIn.webUrl()), args);
        assertEquals(result.err, 0, result.exitCode);
    }

    @Test
    public void missingRequiredCommandArgFailsNamingIt() throws Exception {
        StandIn.Result result = StandIn.admin(tmp.getRoot(), null, "getComponent");
        assertEquals(1, result.exitCode);
        assertTrue(result.out, result.out.contains("MissingRequiredParameterException: Missing required argument --component"));
    }

    @Test
    public void parserSplitsFlagsArgsCommandStdinAndFileName() throws Exception {
        // Args before the command name are global, args after it belong to the command; a lone "-"
        // asks for stdin, the last bare word is the file name, and --help after the command still
        // sets the flag.
        ParsedCommandLine parsed = new CommandLineParser().parse(new String[] {"-v", "--weburl", "http://global",
            "createComponent", "--name", "x", "--name", "y", "--help", "-", "body.json"}, Map.of());
        assertTrue(parsed.isFlagSet(ClientConfiguration.FLAG_VERBOSE));
        assertTrue(parsed.isFlagSet(ClientConfiguration.FLAG_HELP));
        assertTrue(parsed.isPrintHelpAndExit());
        assertEquals("createComponent", parsed.getCommandName());
        assertTrue(parsed.isReadFromInputStream());
        assertEquals("body.json", parsed.getFileName());
        // Only name is a command arg; weburl came before the command and stays out of getOptMap.
        assertEquals(Set.of("name"), parsed.getOptMap().keySet());
        // A repeated --name keeps both values, in the order given, as the list comparison
        // requires.
        assertEquals(List.of("x", "y"), List.copyOf(parsed.getOptionValues("name", false)));
        assertEquals("http://global", parsed.getOptionValue("weburl", true));

        // With no command name there is nothing to run, so isPrintHelpAndExit is true even without
        // the help flag.
        parsed = new CommandLineParser().parse(new String[] {"--weburl", "http://global"}, Map.of());
        assertNull(parsed.getCommandName());
        assertTrue(parsed.isPrintHelpAndExit());
    }

    @Test
    public void lookupGoesCommandArgsGlobalArgsEnvironmentDefault() throws Exception {
        ParsedCommandLine parsed = new CommandLineParser().parse(new String[] {"--weburl", "http://global",
            "getComponent", "--weburl", "http://command", "-c", "web"}, Map.of("DS_WEB_URL", "http://env"));
        // The command's own --weburl wins over both the global one and DS_WEB_URL.
        assertEquals("http://command", parsed.getOptionValue(ClientConfiguration.OPTION_WEB_URL));
        // -c is found through the short name c.
        assertEquals("web", parsed.getOptionValue("component", "c", null, null, true));
        // Nothing gives verifyServerIdentity here, so the option's default is returned, and it
        // must be "true".
        assertEquals("true", parsed.getOptionValue(ClientConfiguration.OPTION_VERIFY_IDENTITY));
        // getOptMap returns the live map, so removing weburl from it exposes the global value.
        parsed.getOptMap().remove("weburl");
        assertEquals("http://global", parsed.getOptionValue(ClientConfiguration.OPTION_WEB_URL));
        // setOptionValue with null drops weburl from both maps, leaving only the environment.
        parsed.setOptionValue("weburl", null);
        assertEquals("http://env", parsed.getOptionValue(ClientConfiguration.OPTION_WEB_URL));

        // No include exists anywhere and it is required, so getOptionValues calls getOptionValue
        // just to throw with the arg's name.
        MissingRequiredParameterException e = assertThrows(MissingRequiredParameterException.class,
            () -> parsed.getOptionValues("include", true));
        assertTrue(e.getMessage().contains("--include"));
    }
}
