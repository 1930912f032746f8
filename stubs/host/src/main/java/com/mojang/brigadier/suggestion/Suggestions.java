package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Stand-in for Brigadier's suggestion list: the texts offered for the word being typed.
 */
public final class Suggestions {
    private final List<String> texts;

    Suggestions(List<String> texts) {
        this.texts = texts;
    }

    public List<String> getList() {
        return texts;
    }
}
