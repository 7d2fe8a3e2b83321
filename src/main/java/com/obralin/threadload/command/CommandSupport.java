package com.obralin.threadload.command;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Argument parsing and tab completion shared by the three commands. */
final class CommandSupport {

    private CommandSupport() { }

    /** The options that start with what was typed, ignoring case. */
    static List<String> complete(String typed, Collection<String> options) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    /** True for "on", false for "off", null when args[index] is missing or neither. */
    static Boolean onOff(String[] args, int index) {
        if (args.length <= index) {
            return null;
        }
        return switch (args[index].toLowerCase(Locale.ROOT)) {
            case "on" -> true;
            case "off" -> false;
            default -> null;
        };
    }

    /** The subcommand in lower case, or the fallback when none was given. */
    static String subcommand(String[] args, String fallback) {
        return args.length == 0 ? fallback : args[0].toLowerCase(Locale.ROOT);
    }
}
