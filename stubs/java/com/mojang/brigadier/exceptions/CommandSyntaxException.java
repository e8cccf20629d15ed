// Stand-in: a plain replacement for Brigadier's CommandSyntaxException: a command that could not be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message + " at position " + cursor + ": " + input);
    }
}
