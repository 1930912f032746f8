package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for the game's suggestion helpers: the offers that start with the typed text.
 */
public interface SharedSuggestionProvider {
    /**
     * An id matches on its full text, or on its path when no namespace is typed.
     */
    static CompletableFuture<Suggestions> suggestResource(Stream<Identifier> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        ids.forEach(id -> {
            if (id.toString().startsWith(typed) || typed.indexOf(':') < 0 && id.getPath().startsWith(typed)) {
                builder.suggest(id.toString());
            }
        });
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String value : values) {
            if (value.toLowerCase().startsWith(typed)) {
                builder.suggest(value);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) {
        return suggest(List.of(values), builder);
    }
}
