/*
 * Lists the card variants and finds one by its wire id. values() gives both the lookup set and the
 * display order, so the order of declaration is the order shown.
 */
package com.pelrera.app;

/**
 * Card-table variants, in display order. Each (privateCards, communityCards) pair is a geometry
 * TableLayout accepts. A three-card board gives two draw rounds, and two rounds share a discard
 * marker row of two cards, so maxDrawCards is at most 2.
 */
enum GameVariant {
    /**
     * Arguments in order: id, label, private cards, community cards, max draw cards, draw rounds,
     * community cards dealt at the start.
     */
    TRIO_PAR("trio-par", "Trío Par", 2, 3, 2, 2, 0),
    TRES_TRES("tres-tres", "Tres Tres", 3, 3, 2, 2, 0);

    final String id, label;
    final int privateCards, communityCards, maxDrawCards, drawRounds, initialCommunityCards;

    GameVariant(String id, String label, int privateCards, int communityCards, int maxDrawCards, int drawRounds,
            int initialCommunityCards) {
        this.id = id;
        this.label = label;
        this.privateCards = privateCards;
        this.communityCards = communityCards;
        this.maxDrawCards = maxDrawCards;
        this.drawRounds = drawRounds;
        this.initialCommunityCards = initialCommunityCards;
    }

    /** Null for an unknown id, so unknown tables match no variant. */
    static GameVariant of(String id) {
        // A linear scan; a null id matches nothing and gives null.
        for (GameVariant variant : values()) if (variant.id.equals(id)) return variant;
        return null;
    }

    static GameVariant[] displayOrder() { return values(); }
}
