// Stand-in: a plain replacement for the game's MutableComponent: literal text or a translation key, with appended siblings and formats.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;

public class MutableComponent implements Component {
    /** %s or %2$s, as the game's translations write their arguments. */
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s");
    /** Every assets/<namespace>/lang/en_us.json on the class path, read once, as the game's language does. */
    private static Map<String, String> language;
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translated());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /** The key's translation with its arguments filled in; the fallback or the key itself when there is none. */
    private String translated() {
        String pattern = language().get(key);
        if (pattern == null) return fallback != null ? fallback : key;
        Matcher matcher = ARGUMENT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            // A missing argument becomes empty text in this stub; the game treats an index past
            // the arguments as a format error and shows the untranslated pattern instead.
            Object arg = index < args.length ? args[index] : "";
            matcher.appendReplacement(out, Matcher.quoteReplacement(arg instanceof Component component ? component.getString() : String.valueOf(arg)));
        }
        matcher.appendTail(out);
        return out.toString().replace("%%", "%");
    }

    /**
     * This stub always uses the en_us files, reads them on first use and keeps them for the life
     * of the process. The game translates with the player's selected language and reloads it when
     * resources reload.
     */
    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> read = new HashMap<>();
            var resources = Minecraft.getInstance().getResourceManager();
            resources.listResources("lang", id -> id.getPath().equals("lang/en_us.json")).forEach((id, resource) -> {
                try (var reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                            .forEach(entry -> read.put(entry.getKey(), entry.getValue().getAsString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            language = read;
        }
        return language;
    }

    @Override
    public String toString() {
        return getString();
    }
}
