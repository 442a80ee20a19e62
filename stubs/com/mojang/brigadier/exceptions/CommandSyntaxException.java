// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: checked parse/dispatch error.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) {
        super(message);
    }
}
