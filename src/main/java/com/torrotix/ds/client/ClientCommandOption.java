package com.torrotix.ds.client;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * An argument of the command line that takes a value: a global arg, or a param of a command
 * from the server's resource description.
 */
public class ClientCommandOption {

    private final String name;
    private final String shortName;
    private final String envName;
    private final String description;
    private final boolean required;
    private final String defaultValue;
    private final String style;

    /**
     * @param envName the environment variable read when the arg is not given, or null
     * @param style how a command sends the value: "template" fills {name} in the path, "query"
     * adds it to the query string; null for global args
     */
    public ClientCommandOption(String name, String shortName, String envName, String description,
            boolean required, String defaultValue, String style) {
        this.name = name;
        this.shortName = shortName;
        this.envName = envName;
        this.description = description;
        this.required = required;
        this.defaultValue = defaultValue;
        this.style = style;
    }

    /**
     * Reads a param element: its name, style, required and default attributes and its doc text.
     */
    public static ClientCommandOption fromXML(Element param) {
        // getAttribute gives "" for a missing attribute, so "" is turned into null. An explicit
        // default="" looks the same as no default.
        String defaultValue = param.getAttribute("default");
        // A missing style attribute comes back as "", so that param is sent neither as template
        // nor as query.
        return new ClientCommandOption(param.getAttribute("name"), null, null,
                DOMUtils.getFirstChildText(param, "doc"),
                Boolean.parseBoolean(param.getAttribute("required")),
                defaultValue.isEmpty() ? null : defaultValue, param.getAttribute("style"));
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getEnvName() {
        return envName;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getStyle() {
        return style;
    }

    /**
     * The option's names on one line and its description indented below, ending with a line
     * separator.
     */
    public String toHelp() {
        StringBuilder sb = new StringBuilder("      ");
        // The short name is left out when it equals the long name, so help never shows "-x, --x".
        if (!StringUtil.isEmpty(shortName) && !shortName.equals(name)) {
            sb.append("-").append(shortName).append(", ");
        }
        sb.append("--").append(name);
        if (required) {
            sb.append(" (required)");
        }
        sb.append(System.lineSeparator()).append("         ");
        // A null description still gets its notes. For example, "Port" with default 80 and
        // variable P shows "Port (default: 80) (environment variable: P)".
        String text = StringUtil.isEmpty(description) ? "" : description.trim();
        if (defaultValue != null) {
            text += " (default: " + defaultValue + ")";
        }
        if (envName != null) {
            text += " (environment variable: " + envName + ")";
        }
        HelpUtil.manageLineWrapping(sb, text, 9, new ConsoleSize().getColumns());
        return sb.append(System.lineSeparator()).toString();
    }
}
