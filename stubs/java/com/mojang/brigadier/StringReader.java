// Stand-in: a plain replacement for Brigadier's StringReader: a cursor over a command string.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    /**
     * Stops only at whitespace; Brigadier also stops at characters outside letters, digits and
     * _-.+.
     */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && !Character.isWhitespace(peek())) skip();
        return string.substring(start, cursor);
    }

    /**
     * Takes digits, + and -; Brigadier takes digits, '.' and '-', so "+5" fails there.
     */
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '+')) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw error("Expected integer", start);
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException invalid) {
            cursor = start;
            throw error("Invalid integer '" + number + "'", start);
        }
    }

    public CommandSyntaxException error(String message, int at) {
        return new CommandSyntaxException(message, string, at);
    }
}
