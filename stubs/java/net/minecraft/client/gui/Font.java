// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    /**
     * Every code point counts as 6 pixels here, whereas the game adds up each glyph's own advance
     * width from the font.
     */
    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    int width(FormattedCharSequence text) {
        return width(text(text));
    }

    /** The text of a line that split made. */
    static String text(FormattedCharSequence text) {
        // A sequence not made by this stub's split reads as empty text, while the game's sequences
        // carry their characters.
        return text instanceof Line line ? line.text() : "";
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && width(joined) > maxWidth) {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(joined);
                }
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    private record Line(String text) implements FormattedCharSequence {
    }
}
