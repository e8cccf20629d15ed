package dev.pridaria.flow.data;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/** Blood type rules sorted by priority for entity lookups. */
public final class BloodProfileTable {
    private final List<Rule> rules;

    public record Rule(String id, BloodTypeDefinition definition) {
    }

    public BloodProfileTable(List<Rule> rules) {
        // Highest priority comes first, and equal priorities are ordered by rule id. Priorities 10
        // and 5 try the 10 rule first, so resolution order never depends on input order.
        this.rules = rules.stream()
            .sorted(Comparator.comparingInt((Rule rule) -> rule.definition().priority()).reversed()
                .thenComparing(Rule::id))
            .toList();
    }

    /** The first matching rule, selected by priority. */
    public BloodTypeDefinition resolve(String entityId, Predicate<String> hasTag) {
        return resolve(entityId, hasTag, true);
    }

    /** Resolve only rules shown in the profile list; the catch-all is skipped. */
    public BloodTypeDefinition resolveListed(String entityId, Predicate<String> hasTag) {
        return resolve(entityId, hasTag, false);
    }

    private BloodTypeDefinition resolve(String entityId, Predicate<String> hasTag, boolean fallback) {
        for (Rule rule : rules) {
            BloodTypeDefinition definition = rule.definition();
            String selector = definition.selector();
            // The ternary binds looser than ||, so "*" matches only when fallback is set. Other
            // selectors match an exact id, or a tag after stripping the '#'. No match gives null.
            if (selector.equals("*") ? fallback : selector.equals(entityId)
                || selector.startsWith("#") && hasTag.test(selector.substring(1))) {
                return definition.forEntity(entityId);
            }
        }
        return null;
    }
}
