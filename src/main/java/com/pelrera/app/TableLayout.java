/*
 * Computes pixel rectangles for a six-seat card table from a screen size in pixels and a density:
 * the board, pot, deck and wager controls, each seat's name, avatar, hole cards and bet, and
 * secondary items such as clocks, ranks, currency and reserve marks, voice buttons, draw markers,
 * discard rows and chairs. The constructor picks one of four arrangements (result presentation,
 * portrait, compact or wide landscape) and places seats at fixed proportions. Except in portrait
 * it then lifts and enlarges seats with refinePlayerSeats, and arrangePlayerGroups rebuilds the
 * seat groups and moves bets around fixed obstacles. Secondary items are computed on request,
 * mostly through the shared placeCardStrip search, and several are cached in arrays that
 * setResultPresentation clears. Placement order matters throughout: each placed box becomes an
 * obstacle for later ones, so earlier seats end up nearer their preferred spots.
 */
package com.pelrera.app;

/**
 * Screen geometry of the card table. Layout sizes are given in logical units
 * and scaled to pixels by {@link #unit}.
 */
public final class TableLayout {
    /**
     * Wager control sizes are in density-independent pixels; the constructor converts them to
     * logical units with density / unit, so the controls keep a fixed physical size while the rest
     * of the table scales.
     */
    final static int WAGER_TARGET_DP = 44, WAGER_TOOLS_WIDTH_DP = 92, WAGER_EDGE_DP = 8,
            WAGER_RAIL_HEIGHT_DP = 188, WAGER_GAP_DP = 3;
    /**
     * Seats are indexed by visual position: 0 is the local seat at the bottom, 3 is across the
     * table, 1 and 2 are on the right and 4 and 5 on the left, with 2 and 4 the upper side seats.
     */
    public final Seat[] seats = new Seat[6];
    public final Bounds[] board;
    /**
     * width and height are the screen in pixels, and unit is the pixel size of one logical layout
     * unit, so every Bounds held here is in pixels.
     */
    public final float width, height, unit;
    /**
     * compact holds when fewer than 360 logical units of height are available; portraitTable holds
     * when, outside result presentation, the height is at least 1.22 times the width.
     */
    public final boolean compact, portraitTable;
    public final Bounds caption, table, actionArea, potLabel, potStack, deck;
    /**
     * Both are null in result presentation; otherwise the rail is bottom-aligned near the right
     * edge and the tools box sits just left of it.
     */
    final Bounds wagerRail, wagerTools;
    private final float density;
    /**
     * Chair boxes are computed lazily, one per seat; they depend only on table and caption, which
     * never change.
     */
    private final Bounds[] chairs = new Bounds[6];
    /**
     * Draw-marker boxes per seat, indexed by drawn card count minus one; setResultPresentation
     * clears them.
     */
    private final Bounds[][] discardMarkers = new Bounds[2][];
    /**
     * Local discard rows, indexed by row count minus one; each row is an array of card boxes.
     */
    private final Bounds[][][] ownDiscardRows = new Bounds[2][][];
    private final int privateCards;
    /**
     * Caches filled on first request and reset by setResultPresentation; voiceButtons is also
     * rebuilt whenever a different size is requested.
     */
    private Bounds[] voiceButtons, playerClocks, playerRanks;
    private int voiceButtonSize;
    private boolean resultPresentation;

    /**
     * Uses the default geometry of two private cards and three board cards.
     */
    public TableLayout(float width, float height, float density) {
        this(width, height, density, 2, 3);
    }

    public TableLayout(float width, float height, float density, int privateCards, int boardCards) {
        this(width, height, density, privateCards, boardCards, false);
    }

    /**
     * The valid geometries are two private cards with three board cards, or three private cards
     * with two or three board cards; anything else throws before any field is assigned.
     */
    public TableLayout(float width, float height, float density, int privateCards, int boardCards, boolean resultPresentation) {
        if (privateCards != 2 && privateCards != 3
                || privateCards == 2 && boardCards != 3
                || privateCards == 3 && boardCards != 2 && boardCards != 3)
            throw new IllegalArgumentException("Unknown card geometry");
        this.privateCards = privateCards;
        this.resultPresentation = resultPresentation;
        board = new Bounds[boardCards];
        this.width = width;
        this.height = height;
        this.density = density;
        float scale = Math.min(density, width / 360f);
        // Scale by density, capped so the width spans at least 360 units; a small
        // viewport that cannot fit 280 units of height shrinks further.
        if (width / scale < 420 && height / scale < 280) scale = Math.min(scale, height / 280f);
        unit = scale;
        // w and h are the screen in logical units; a 1080 by 1920 screen at density 3 gets scale
        // min(3, 1080 / 360) = 3, giving 360 by 640.
        float w = width / scale, h = height / scale, center = w / 2f;
        compact = h < 360f;
        // That 360 by 640 space is portrait because 640 >= 439.2. A 640 by 360 space is neither
        // portrait nor compact, since compact needs h below 360.
        portraitTable = !resultPresentation && h >= w * 1.22f;
        // The caption is a 14-unit strip across the top, so its top is 0 and its bottom edge
        // serves as the upper limit for later placements.
        caption = box(8, 0, w - 16, 14);
        // Result presentation uses a fixed 18-unit top. Otherwise the table starts at least 24
        // units down, and lower on tall screens.
        float tableTop = resultPresentation
                ? 18f
                : Math.max(24f, (portraitTable ? .048f : .09f) * h);
        float tableLeft = portraitTable ? .048f * w : 8f;
        // The portrait table leaves 29 units free below it; the other layouts leave 12.
        table = box(tableLeft, tableTop, w - 2 * tableLeft, h - tableTop - (portraitTable ? 29 : 12));
        actionArea = resultPresentation
                ? box(w * .58f, Math.max(0, h - 116f), w * .42f, Math.min(116f, h))
                : null;
        // dpScale turns density-independent pixels into logical units. It is 1 when the scale
        // equals the density, and it rises above 1 when the width or height cap makes the scale
        // smaller.
        float dpScale = density / scale;
        // The rail width comes from the screen width in dp (see portraitRailWidth), and the rail
        // keeps an 8 dp margin from the right edge.
        float railWidth = portraitRailWidth(width / density) * dpScale, railLeft = w - WAGER_EDGE_DP * dpScale - railWidth;
        wagerRail = resultPresentation ? null
                : box(railLeft, h - WAGER_RAIL_HEIGHT_DP * dpScale,
                        railWidth, WAGER_RAIL_HEIGHT_DP * dpScale);
        // The tools box sits 4 dp left of the rail and 3 dp above the bottom edge, and is one 44
        // dp target high.
        wagerTools = resultPresentation ? null
                : box(railLeft - (WAGER_TOOLS_WIDTH_DP + 4) * dpScale,
                        h - (WAGER_TARGET_DP + 3) * dpScale,
                        WAGER_TOOLS_WIDTH_DP * dpScale, WAGER_TARGET_DP * dpScale);
        // Result presentation places everything at fixed offsets from proportional anchors and
        // returns early, so none of the layout code below runs for it.
        if (resultPresentation) {
            float by = Math.max(62f, .25f * h);
            for (int i = 0; i < board.length; i++) {
                // Board cards are 48 units apart and centred on 42% of the width; with three cards
                // the middle one has bx = .42w - 21.
                float bx = .42f * w + (i - (board.length - 1) / 2f) * 48f - 21f;
                board[i] = box(bx, by, 42, 60.06f);
            }
            // The pot sits to the right of the local hand, just below the board.
            float stageLeft = .26f * w;
            // The local hand is centred on stageLeft and is 38 units per card wide, spanning 2
            // card widths for three cards at .50 overlap or 1.84 for two at .84 (see seat). The
            // pot therefore starts 4 units right of the hand's right edge.
            float potX = stageLeft + (privateCards == 3 ? 2f : 1.84f) * 38f / 2f + 4f;
            float potY = by + 60.06f + 7f;
            potLabel = box(potX, potY, 92, 18);
            potStack = box(potX + 2f, by + 60.06f + 10f, 12, 12);
            deck = box(.42f * w - 11f, by - 23f, 22, 31);
            // Bets for seats 1 and 2 are placed just right of the last board card, and those for
            // seats 3 and 4 just left of board[0]. Dividing a pixel edge by unit turns it back
            // into logical units, because box scales it again.
            Bounds bettingBoardCard = board[board.length - 1];
            Bounds localBet = box(potX, h - 56f, 30, 18);
            seats[0] = seat(stageLeft, h - 38f, 104, 34, stageLeft + 76f, h - 20f, 16,
                    stageLeft, h - 112f, 38, localBet);
            seats[1] = seat(.5f * w, h - 38f, 98, 34, .5f * w - 72f, h - 61f, 16,
                    .5f * w, h - 91f, 28,
                    box(bettingBoardCard.right / unit + 4f, by + 60.06f - 18f, 30, 18));
            seats[2] = seat(.9f * w, 62f, 98, 34, .9f * w + 34f, 39f, 16,
                    .9f * w - 19f, 19f, 28,
                    box(bettingBoardCard.right / unit + 4f, by + 4f, 30, 18));
            float aheadX = .5f * w + (privateCards == 3 ? 80f : 75f);
            seats[3] = seat(.5f * w, 18f, 96, 34, .5f * w - 69f, 35f, 16,
                    aheadX, 16f, 26, box(board[0].left / unit - 34f, 44f, 30, 15));
            float leftX = .13f * w;
            seats[4] = seat(leftX, 62f, 98, 34, leftX - 34f, 39f, 16,
                    leftX + 19f, 19f, 28,
                    box(board[0].left / unit - 34f, by + 4f, 30, 18));
            float sideX = Math.max(52f, .09f * w);
            float sideY = .62f * h;
            seats[5] = seat(sideX, sideY + 10f, 98, 34, sideX - 34f, sideY - 13f, 16,
                    sideX + 19f, sideY - 33f, 28,
                    box(stageLeft - 90f, h - 32f, 30, 18));
            // The rise limit is 3 dp expressed in pixels. Refinement runs first, so the grouping
            // pass starts from the lifted and enlarged seats.
            refinePlayerSeats(density * 3f);
            arrangePlayerGroups();
            return;
        }
        // Portrait scales a 61-unit card to a 390-unit width, capped by height. Compact uses 42 or
        // 40. Wide landscape splits the width left after 252 units by three and keeps the result
        // between 40 and 52; for example w = 640 gives 129.3, capped to 52.
        float cardWidth = portraitTable ? Math.min(61f * w / 390f, .106f * h / .70f)
                : compact ? (w < 420f ? 42f : 40f)
                : Math.min(52f, Math.max(40f, (w - 252f) / 3f));
        // Portrait cards are slightly less tall relative to their width than the 1.43 used
        // elsewhere.
        float cardHeight = cardWidth * (portraitTable ? 1.3934426f : 1.43f);
        // Example: a 640 by 360 space is not compact, so boardY = max(112, .35 × 360 = 126) = 126.
        float boardY = Math.max(compact ? 69f : 112f, compact ? .25f * h : (portraitTable ? .416f : .35f) * h);
        float boardGap = portraitTable ? 7f * w / 390f : 6f;
        // Board cards are centred on the mid line. With three 52-unit cards and 6-unit gaps in a
        // 640-wide space, the lefts are 236, 294 and 352.
        for (int i = 0; i < board.length; i++)
            board[i] = box(center + (i - (board.length - 1) / 2f) * (cardWidth + boardGap) - cardWidth / 2f, boardY, cardWidth, cardHeight);
        float potLabelX = center - (portraitTable || compact ? 56f : 75f);
        // In portrait the pot sits above the board; in the other layouts it sits 7 units below the
        // cards.
        potLabel = portraitTable ? box(center - 61f, boardY - 53f, 122f, 40f)
                : box(potLabelX, boardY + cardHeight + 7f, 112f, 18f);
        potStack = portraitTable ? box(center - 48f, boardY - 39f, 12f, 12f)
                : box(potLabelX + 3f, boardY + cardHeight + 10f, 12f, 12f);
        deck = box(center - 11f, boardY - 23f, 22, 31);
        // positionPortraitSeats reads wagerRail and wagerTools, so it must run after they are set
        // above.
        if (portraitTable) positionPortraitSeats(w, h, boardY, cardHeight, dpScale);
        else if (compact) {
            float aheadX = center + (privateCards == 3 ? 80f : 75f);
            seats[3] = seat(center, 18, 96, 34, center - 69, 35, 16, aheadX, 16, 26,
                    box(center - 25, 54, 50, 15));
            float mainY = h - 38f;
            seats[0] = seat(center + 47f, mainY, 104, 34, center + 47f + 94f, h - 17f, 15,
                    center + 47f - (privateCards == 3 ? 130f : 129f), h - 63f, 38f,
                    box(center + 47f - 90f, mainY, 34f, 18f));
            // On compact screens under 420 units wide, the lower side seats sit 100 units above
            // the bottom, and the upper side seats' bets hang just below the seat instead of
            // beside the board.
            float sideTopY = .285f * h + (w < 420f ? 4f : 0f);
            float sideBottomY = w < 420f ? h - 100f : .68f * h;
            for (int seat : new int[]{1, 2, 4, 5}) {
                boolean right = seat < 3;
                boolean upper = seat == 2 || seat == 4;
                // Right seats mirror left ones: upper seats sit 17% in from their edge, and lower
                // seats 13% in but never closer than 52 units.
                float sx = right ? w - (upper ? .17f * w : Math.max(52f, .13f * w)) : (upper ? .17f * w : Math.max(52f, .13f * w));
                float sy = upper ? sideTopY : sideBottomY;
                // betX puts the bet 3 units right of the last board card for right seats, or 33
                // units left of the first card (a 30-unit box plus 3) for left seats.
                float betX = right ? board[board.length - 1].right / unit + 3f
                        : board[0].left / unit - 33f;
                float playCardX = sx + (right ? -19f : 19f)
                        + (upper && w >= 420f ? (right ? 3f : -3f) : 0f);
                Bounds bet = w < 420f
                        ? (upper ? box(sx - 15f, sy + 36f, 30f, 15f)
                        : box(betX, sideBottomY - 66f, 30, 18))
                        : box(betX, upper ? boardY + 4f : boardY + cardHeight - 15f, 30, 18);
                seats[seat] = seat(sx, sy, 98, 34, sx + (right ? 34f : -34f), sy - 23f,
                        16, playCardX, sy - 43f, 28, bet);
            }
        } else {
            // In wide landscape the top seat's name sits 64 units down, with its cards above the
            // name.
            seats[3] = seat(center, 64f, 100, 34, center - 43f, 42f, 18, center + 22f, 17f, 32,
                    box(center - 25, 101, 50, 15));
            float mainY = h - 40f;
            // 48.95105 is the local card width, so handWidth is the local hand's span in units.
            float handWidth = (privateCards == 3 ? 2f : 1.84f) * 48.95105f;
            // The local bet sits just right of the pot label.
            Bounds localBet = box(potLabel.right / unit + 4f, potLabel.top / unit, 34f, 18f);
            // With three cards the local avatar sits on the name near its top. With two it sits
            // above the name, left of the hand, but at least 20 units from the left edge.
            seats[0] = seat(center, mainY, 116, 36,
                    Math.max(20, center - handWidth / 2f - 26), privateCards == 3 ? mainY + 2f : mainY - 41f,
                    privateCards == 3 ? 16f : 19f,
                    center, mainY - 76f,
                    48.95105f, localBet);
            for (int seat : new int[]{1, 2, 4, 5}) {
                boolean right = seat < 3;
                boolean upper = seat == 2 || seat == 4;
                float sx = right ? w - (upper ? .16f * w : Math.max(52, .13f * w))
                        : (upper ? .16f * w : Math.max(52, .13f * w));
                // Upper side seats sit at 28% of the height and lower ones at 73%; bets hang 40
                // units below upper names or 74 units above lower ones.
                float sy = (upper ? .28f : .73f) * h;
                seats[seat] = seat(sx, sy, 96, 34, sx + (right ? 33f : -33f), sy - 25f,
                        16, sx + (right ? -19f : 19f), sy - 50f, 31,
                        box(sx - 25, upper ? sy + 40 : sy - 74, 50, 18));
            }
        }
        // Portrait seats skip refinement because positionPortraitChips has already moved their
        // bets once. Compact allows up to 4 dp of rise and wide layouts 5 dp.
        if (!portraitTable) refinePlayerSeats((compact ? 4 : 5) * density);
        arrangePlayerGroups();
    }

    /**
     * Rebuilds the local avatar above its name, then places each remote seat as one block of
     * avatar, cards and label. It then reserves markers and the local discard rows, and finally
     * moves the remote bets. Every placed box joins the shared obstacle list, so later items yield
     * to earlier ones.
     */
    private void arrangePlayerGroups() {
        Seat main = seats[0];
        float avatarCenter = main.name.centerX();
        // The radius is the largest that stays within 22 units (portrait) or 19 units, half the
        // name width, half the space between caption and name, and the space between caption and
        // the first card.
        float avatarRadius = Math.min((portraitTable ? 22f : 19f) * unit,
                Math.min(main.name.width() / 2f,
                        Math.min((main.name.top - caption.bottom) / 2f,
                                main.cards[0].top - caption.bottom)));
        // The new avatar is centred on the name, and its bottom edge touches the name's top edge.
        Bounds raisedAvatar = new Bounds(avatarCenter - avatarRadius,
                main.name.top - avatarRadius * 2f, avatarCenter + avatarRadius, main.name.top);
        seats[0] = new Seat(main.name, raisedAvatar, main.cards, main.bet);
        java.util.List<Bounds> fixed = new java.util.ArrayList<>();
        java.util.Collections.addAll(fixed, caption, potLabel, potStack, deck,
                main.name, seats[0].avatar);
        // raisedAvatar reads seats[0], so the replacement above must come first; this also
        // reserves the avatar as moved onto the top of the local cards.
        fixed.add(raisedAvatar(0, null));
        java.util.Collections.addAll(fixed, main.cards);
        // Reserve the enlarged board cards before placing any group.
        for (int i = 0; i < board.length; i++) fixed.add(resultBoardCard(i));
        if (actionArea != null) fixed.add(actionArea);
        if (wagerRail != null) fixed.add(wagerRail);
        if (wagerTools != null) fixed.add(wagerTools);
        fixed.add(main.bet);
        // The screen size is truncated to whole pixels, because placeCardStrip works with integer
        // positions.
        int screenW = (int) width, screenH = (int) height;
        // The gap is 2 units but never less than 2 pixels.
        int gap = Math.max(2, Math.round(2f * unit));
        // The local group is fixed first; remote groups may shrink to fit around it.
        for (int i : new int[]{3, 2, 4, 1, 5}) {
            // Remote seats are placed in this order: top seat, right upper, left upper, right
            // lower, left lower.
            Seat s = seats[i];
            Bounds firstCard = s.cards[0], lastCard = s.cards[privateCards - 1];
            float oldCenter = (firstCard.left + lastCard.right) / 2f;
            // The top seat is centred on the screen. Side seats keep their hand's centre, except
            // in portrait, where they sit 52 units in from their edge.
            float targetCenter = i == 3 ? width / 2f : oldCenter;
            if (portraitTable && i != 3) {
                float sideInset = 52f * unit;
                targetCenter = i < 3 ? width - sideInset : sideInset;
            }
            Bounds group = null;
            float bestAvatar = 0f, bestLabelWidth = 0f, bestLabelHeight = 0f;
            double bestScore = Double.POSITIVE_INFINITY;
            // Each factor shrinks the avatar and label. The search keeps the lowest score and
            // stops early once a candidate scores below 1.
            for (float f : new float[]{1f, .92f, .84f, .76f, .67f}) {
                float av = (portraitTable ? 22f : 19f) * unit * f;
                float labelWidth = (portraitTable ? 100f : 96f) * unit * f;
                float labelHeight = (26f + 4f * f) * unit;
                // Group width covers the wider of the label and the hand plus 4 units. Group
                // height stacks the taller of the card and the avatar diameter, one more avatar
                // radius, the label and 16 units of margin.
                int gw = (int) Math.ceil(Math.max(labelWidth, lastCard.right - firstCard.left + 4f * unit));
                // Example at unit 1, f = 1, landscape, two 40 by 57.2 cards spanning 73.6: gw =
                // ceil(max(96, 77.6)) = 96 and gh = ceil(57.2 + 19 + 30 + 16) = 123.
                int gh = (int) Math.ceil(Math.max(firstCard.height(), av * 2f) + av + labelHeight + 16f * unit);
                // The block is clamped to keep a gap from both screen edges.
                int gx = Math.max(gap, Math.min(screenW - gw - gap,
                        Math.round(targetCenter - gw / 2f)));
                float avatarTop = firstCard.top - av;
                // On short portrait screens the upper side seats move up.
                if (portraitTable && height / unit < 560f && (i == 2 || i == 4))
                    avatarTop -= 36f * unit;
                if (portraitTable && (i == 4 || i == 5)) {
                    // Line up with the seat on the opposite side.
                    Seat pair = seats[i == 4 ? 2 : 1];
                    // The paired seat's cards and avatar are already final, because seat 2 is
                    // placed before 4 and seat 1 before 5.
                    avatarTop = pair.cards[0].top - pair.avatar.width() / 2f;
                }
                // The block is never placed above the caption plus the gap, nor past the bottom.
                int gy = Math.max(((int) Math.ceil(caption.bottom)) + gap,
                        Math.min(screenH - gh - gap, Math.round(avatarTop)));
                Bounds preferred = placeCardStrip(gx, gy, gw, gh, screenW, screenH, gap,
                        fixed);
                // Horizontal drift costs three times as much as vertical drift. Shrinking costs 85
                // units times the shrink, so the step from 1 to .92 costs 6.8 units.
                double score = 3 * Math.abs(preferred.centerX() - targetCenter)
                        + Math.abs(preferred.top - gy)
                        + (1f - f) * 85f * unit;
                // A candidate that still overlaps is penalised by the screen's width plus height,
                // but it stays eligible if nothing better exists.
                if (!clearOf(preferred, fixed)) score += width + height;
                boolean right = i < 3;
                if (i != 3 && right != preferred.centerX() > width / 2f) {
                    // A side group moved to the other half falls back to its
                    // unmoved position with a heavy penalty.
                    preferred = new Bounds(gx, gy, gx + gw, gy + gh);
                    score += (width + height) * 2f;
                }
                // The strict comparison keeps the larger size when scores tie.
                if (score < bestScore) {
                    bestScore = score;
                    group = preferred;
                    bestAvatar = av;
                    bestLabelWidth = labelWidth;
                    bestLabelHeight = labelHeight;
                    if (score < 1f) break;
                }
            }
            float av = bestAvatar;
            // Inside the chosen block, the avatar and the cards share one bottom line, av +
            // max(card height, 2 av) below the block top, and the label hangs below that line.
            float cx = group.centerX(), avatarTop = group.top + av, cardTop = avatarTop + Math.max(firstCard.height(), av * 2f);
            float bw = bestLabelWidth, bh = bestLabelHeight;
            Bounds label = new Bounds(cx - bw / 2, cardTop, cx + bw / 2, cardTop + bh);
            Bounds avatar = new Bounds(cx - av, cardTop - av * 2f, cx + av, cardTop);
            Bounds[] cards = new Bounds[privateCards];
            for (int j = 0; j < privateCards; j++) {
                Bounds c = s.cards[j];
                // Cards keep their fan and size, move by the shift of the hand's centre, and end
                // on that shared line.
                cards[j] = new Bounds(c.left + cx - oldCenter, cardTop - c.height(),
                        c.right + cx - oldCenter, cardTop);
            }
            // The old bet is kept for now; bets move in the last loop.
            seats[i] = new Seat(label, avatar, cards, s.bet);
            fixed.add(group);
        }
        // Reserve every seat's currency and reserve markers.
        for (int i = 0; i < seats.length; i++) {
            fixed.add(playerCurrency(i));
            fixed.add(playerReserve(i, raisedAvatar(i, null)));
        }
        // Reserve the local discard rows before placing the bets.
        int drawGroups = board.length == 2 ? 1 : 2;
        Bounds[][][] rows = ownDiscardRows;
        // Two rows are used with three board cards and one with two. The rows are cached in
        // ownDiscardRows, so later ownDiscardCards and placeDrawMarkers calls for that row count
        // reuse them.
        rows[drawGroups - 1] = placeOwnDiscardRows(drawGroups);
        for (Bounds[] groups : rows[drawGroups - 1]) java.util.Collections.addAll(fixed, groups);
        // The local bet is already an obstacle and stays where it is; remote bets move, in this
        // order, to the nearest clear spot.
        for (int i : new int[]{3, 4, 2, 5, 1}) {
            Seat s = seats[i];
            Bounds bb = s.bet;
            Bounds b = placeCardStrip(Math.round(bb.left), Math.round(bb.top),
                    Math.round(bb.width()), Math.round(bb.height()), screenW, screenH, gap, fixed);
            seats[i] = new Seat(s.name, s.avatar, s.cards, b);
            fixed.add(b);
        }
    }

    /**
     * Places all six seats in logical units between the board and the wager controls, then moves
     * their bets clear with positionPortraitChips.
     */
    private void positionPortraitSeats(float w, float h, float boardY, float cardHeight, float dpScale) {
        float center = w / 2f;
        float toolTop = wagerTools.top / unit;
        float seatGap = 9f * dpScale;
        float bottomY = toolTop - seatGap;
        float edge = .07f * w;
        float maxCardPitch = .87f;
        // The local hand spans (cards - 1) × .87 + 1 card widths: 1.87 for two cards and 2.74 for
        // three.
        float maxSpread = (privateCards - 1) * maxCardPitch + 1f;
        float controlsLeft = wagerRail.left / unit;
        // The local card width is the smallest of three limits: a 72-unit card scaled to the
        // width, the width that fits the hand between the edge margin and the rail, and the height
        // left between board and seat line with 28 units to spare.
        float cardWidth = Math.min(72f * w / 390f,
                Math.min((controlsLeft - edge - 10f * dpScale) / maxSpread,
                        (bottomY - boardY - cardHeight - 28f) / 1.43f));
        float localLeft = 0.05f * w;
        float localBottom = bottomY + seatGap;
        float localNameWidth = Math.min(155f * w / 390f, (wagerTools.left / unit) - localLeft - 4f * dpScale);
        // The hand's centre is set so its left card starts at the 7% edge. The name starts at 5%
        // of the width and ends 4 dp before the wager tools.
        seats[0] = seat(localLeft + localNameWidth / 2, localBottom, localNameWidth, 36, localLeft + 18, localBottom + 18f,
                11f, edge + maxSpread * cardWidth / 2, bottomY - 1.43f * cardWidth, cardWidth, maxCardPitch,
                box(center + 14, boardY + cardHeight + 8, 36f, 18f));
        float topTableY = table.top / unit - 4f;
        int topIndex = 3;
        // The top seat hangs just below the table's top edge, with its cards below the name at .78
        // overlap.
        seats[topIndex] = seat(center, topTableY, 100, 32, center - 36, topTableY + 16, 10f, center, topTableY + 37f,
                27f, .78f, box(center - 25, topTableY + 37f + 41f, 50f, 15f));
        for (int seat : new int[]{1, 2, 4, 5}) {
            boolean right = seat < 3;
            boolean upper = seat == 2 || seat == 4;
            // Side seats sit 44 units in from their edge, at 21.3% or 55.3% of the height. Their
            // avatars are 31 units from the edge, and their cards sit below the name at .72
            // overlap.
            float sx = right ? w - 44f : 44f;
            float sy = (upper ? .213f : .553f) * h;
            // Keep the lower side seats above the wager rail and the local hand.
            if (!upper) sy = Math.min(sy, Math.min(wagerRail.top / unit - 88f,
                    seats[0].cards[0].top / unit - 83f));
            float cy = sy + 34f;
            float bx = right ? sx - 52f : sx + 16f;
            // Upper side bets go between the seat and the board's top; lower side bets go below
            // the board.
            float by = upper ? Math.min(boardY - 23f, sy + 57f)
                    : Math.max(boardY + cardHeight + 3f, sy - 19f);
            seats[seat] = seat(sx, sy, 83, 30, right ? w - 31f : 31f, sy + 15,
                    10f, sx, cy, 25, .72f, box(bx, by, 36, 16));
        }
        positionPortraitChips();
    }


    /**
     * Moves each seat's bet, in seat order 0 to 5, to the nearest spot clear of the board,
     * caption, pot label, wager controls, every name and hand, and the bets already placed.
     */
    private void positionPortraitChips() {
        java.util.List<Bounds> fixed = new java.util.ArrayList<>();
        // Bets move clear of the board, the controls and every seat's name and cards.
        java.util.Collections.addAll(fixed, board);
        java.util.Collections.addAll(fixed, caption, potLabel, wagerRail, wagerTools);
        for (Seat s : seats) {
            fixed.add(s.name);
            java.util.Collections.addAll(fixed, s.cards);
        }
        int gap = Math.max(2, Math.round(3f * unit));
        for (int i = 0; i < seats.length; i++) {
            Seat s = seats[i];
            Bounds bb = s.bet;
            Bounds b = placeCardStrip(Math.round(bb.left), Math.round(bb.top),
                    Math.round(bb.width()), Math.round(bb.height()), (int) width, (int) height,
                    gap, fixed);
            seats[i] = new Seat(s.name, s.avatar, s.cards, b);
            fixed.add(b);
        }
    }

    /**
     * Horizontal corner radius of the table rim, used by chair; at 48% of the width, the rim's
     * straight top and bottom edges are only 4% of the width long.
     */
    float railRadiusX() {
        return table.width() * .48f;
    }

    /**
     * Vertical corner radius of the rim: 28% of the table height in portrait, 44% otherwise.
     */
    float railRadiusY() {
        return table.height() * (portraitTable ? .28f : .44f);
    }


    float density() {
        return density;
    }

    /**
     * Tries to lift each seat by up to maxRise pixels and enlarge its cards, one seat at a time in
     * index order. Refined seats are read back when later seats build their obstacle lists.
     */
    private void refinePlayerSeats(float maxRise) {
        java.util.List<Bounds> fixed = new java.util.ArrayList<>();
        for (Bounds card : board) fixed.add(card);
        fixed.add(caption);
        fixed.add(potLabel);
        fixed.add(potStack);
        if (actionArea != null) fixed.add(actionArea);
        if (portraitTable) {
            fixed.add(wagerRail);
            fixed.add(wagerTools);
        }
        for (int i = 0; i < seats.length; i++) {
            Seat seat = seats[i];
            java.util.List<Bounds> obstacles = new java.util.ArrayList<>(fixed);
            for (Seat other : seats) {
                // All bets and every other seat's name, avatar and cards are obstacles.
                obstacles.add(other.bet);
                // A seat's own bet is also an obstacle, so its cards may not grow into it.
                if (other != seat) {
                    obstacles.add(other.name);
                    obstacles.add(other.avatar);
                    java.util.Collections.addAll(obstacles, other.cards);
                }
            }
            // The local hand is enlarged a little less than the remote hands.
            seats[i] = preferClearSeat(seat, obstacles, maxRise, i == 0 ? 1.07f : 1.09f);
        }
    }

    /**
     * Tries full, 58% and no rise, each with activeFan, 1.04 and 1 enlargement. It returns the
     * first combination in which the name, avatar and every card stay on screen and overlap
     * nothing more than before; if none works, the seat is returned unchanged.
     */
    private Seat preferClearSeat(Seat seat, java.util.List<Bounds> obstacles, float maxRise,
            float activeFan) {
        for (float f : new float[]{1f, .58f, 0f}) {
            float rise = maxRise * f;
            Bounds name = rise(seat.name, rise), avatar = rise(seat.avatar, rise);
            // Name and avatar rise together; if either would overlap more, this rise level is
            // skipped without trying any fan.
            if (!fits(seat.name, name, obstacles) || !fits(seat.avatar, avatar, obstacles)) continue;
            for (float fan : new float[]{activeFan, 1.04f, 1f}) {
                float anchor = (seat.cards[0].left + seat.cards[privateCards - 1].right) / 2f;
                Bounds[] cards = new Bounds[privateCards];
                for (int i = 0; i < privateCards; i++) {
                    Bounds c = seat.cards[i];
                    // Cards scale about the hand's horizontal centre and grow upward from their
                    // lifted bottom. For example, a card from 100 to 140 with the centre at 150
                    // becomes 95.5 to 139.1 at fan 1.09.
                    cards[i] = new Bounds(anchor + fan * (c.left - anchor),
                            c.bottom - rise - c.height() * fan,
                            anchor + fan * (c.right - anchor), c.bottom - rise);
                    // A card also may not cover more of its own seat's name or avatar than it did
                    // before the move.
                    if (!fits(c, cards[i], obstacles) || obstructsMore(c, seat.name, cards[i], name)
                            || obstructsMore(c, seat.avatar, cards[i], avatar)) {
                        cards = null;
                        break;
                    }
                }
                if (cards != null) return new Seat(name, avatar, cards, seat.bet);
            }
        }
        return seat;
    }

    /**
     * Shifts a box up by rise pixels without resizing it.
     */
    private static Bounds rise(Bounds bounds, float rise) {
        return new Bounds(bounds.left, bounds.top - rise, bounds.right, bounds.bottom - rise);
    }

    /**
     * A candidate fits when it lies on screen within a .01 pixel tolerance and overlaps each
     * obstacle no more than the original did, so existing overlaps are tolerated but may not grow.
     */
    private boolean fits(Bounds original, Bounds candidate, java.util.List<Bounds> obstacles) {
        if (candidate.left < -.01f || candidate.top < -.01f
                || candidate.right > width + .01f || candidate.bottom > height + .01f) return false;
        for (Bounds obstacle : obstacles)
            if (obstructsMore(original, obstacle, candidate, obstacle)) return false;
        return true;
    }

    /**
     * True when the new pair overlaps by more than .01 square pixels beyond the original pair's
     * overlap.
     */
    private static boolean obstructsMore(Bounds originalA, Bounds originalB, Bounds a, Bounds b) {
        return overlapArea(a, b) > overlapArea(originalA, originalB) + .01f;
    }

    /**
     * Returns the intersection area, which is zero when the boxes are apart or only touch.
     */
    private static float overlapArea(Bounds a, Bounds b) {
        return Math.max(0, Math.min(a.right, b.right) - Math.max(a.left, b.left))
                * Math.max(0, Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top));
    }


    /**
     * Holds one seat's pixel boxes; the placement passes replace instances rather than change
     * them.
     */
    public static final class Seat {
        public final Bounds name, avatar, award, bet;
        public final Bounds[] cards;

        Seat(Bounds name, Bounds avatar, Bounds[] cards, Bounds bet) {
            this.name = name;
            this.avatar = avatar;
            this.cards = cards;
            this.bet = bet;
            // award covers the lower-right part of the name, from 43% to 98% of its width and 52%
            // to 95% of its height. A 100 by 40 name at the origin gives 43, 20.8 to 98, 38.
            award = new Bounds(name.left + name.width() * .43f, name.top + name.height() * .52f,
                    name.right - name.width() * .02f, name.bottom - name.height() * .05f);
        }
    }

    /**
     * An immutable pixel rectangle, with y growing downward.
     */
    public static class Bounds {
        public final float left, top, right, bottom;

        public Bounds(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public float height() {
            return bottom - top;
        }

        public float width() {
            return right - left;
        }

        public float centerX() {
            return (left + right) / 2f;
        }

        public float centerY() {
            return (top + bottom) / 2f;
        }

        /**
         * Comparisons are strict, so boxes that only share an edge do not overlap, and a placement
         * flush against an obstacle counts as clear.
         */
        public boolean overlaps(Bounds other) {
            return left < other.right && right > other.left && top < other.bottom && bottom > other.top;
        }
    }

    /**
     * Rail width in dp is 30% of the screen width in dp, kept between 88 and 126 and rounded; 360
     * dp gives 108 and 250 dp gives 88.
     */
    static int portraitRailWidth(float dpWidth) {
        return Math.round(Math.min(126f, Math.max(88f, dpWidth * .30f)));
    }

    /**
     * Rotates seat numbers so the local player's seat is drawn at 0, while a local of -1 leaves
     * seats unchanged. Example: actor 4 with local 2 gives (4 - 2 + 6) % 6 = 2.
     */
    public static int visualSeat(int actor, int local) {
        if (actor < 0 || actor >= 6 || local < -1 || local >= 6)
            throw new IllegalArgumentException("Unknown seat");
        return local < 0 ? actor : (actor - local + 6) % 6;
    }

    /**
     * For two players with local -1, 0 or 1, a local player at seat 1 is swapped to 0, and seats 1
     * and 3 trade places. So actor 0 with local 1 maps to 3, and actor 1 with local 1 maps to 0.
     */
    static int visualSeat(int actor, int local, int playerCount) {
        // With two players the opponent is drawn across the table.
        if (playerCount == 2 && local <= 1) {
            if (actor < 2 && local == 1) {
                actor = 1 - actor;
            }
            if (actor == 1) return 3;
            if (actor == 3) return 1;
            return actor;
        }
        return visualSeat(actor, local);
    }

    /** Touch target around a seat's avatar, clamped to the screen. */
    public Bounds seatTarget(int seat) {
        Bounds avatar = seats[seat].avatar;
        // The target is at least 44 dp and 50 units wide; with density 3 and unit 3 that is
        // max(132, 150) = 150 pixels, centred on the avatar before clamping.
        float size = Math.max(density * 44f, unit * 50f);
        float left = Math.max(0f, Math.min(width - size, avatar.centerX() - size / 2f));
        float top = Math.max(0f, Math.min(height - size, avatar.centerY() - size / 2f));
        return new Bounds(left, top, left + size, top + size);
    }

    public Bounds chair(int seat) {
        if (seat < 0 || seat >= 6) throw new IllegalArgumentException("Unknown chair");
        Bounds cached = chairs[seat];
        if (cached != null) return cached;
        // Direction of each chair in degrees; 90 is the local seat at the bottom.
        double[] degrees = {90, 32, -32, -90, -148, 148};
        double angle = Math.toRadians(degrees[seat]);
        // Binary-search the distance to the rounded table rim in this direction.
        float directionX = (float) Math.cos(angle), directionY = (float) Math.sin(angle);
        float lo = 0f;
        float rimRadiusX = railRadiusX(), rimRadiusY = railRadiusY();
        float hi = (float) Math.hypot(table.width(), table.height());
        // Sixteen halvings of the table diagonal leave the rim distance known to within diagonal /
        // 65536; lo always stays inside the rim and hi outside.
        for (int i = 0; i < 16; i++) {
            float mid = (lo + hi) / 2f;
            float rx = Math.abs(directionX * mid), ry = Math.abs(directionY * mid);
            // ex and ey measure how far the point reaches into a rounded corner, as a fraction of
            // the corner radius. They are zero along the straight edges, so only corner points
            // face the ellipse test.
            float ex = Math.max(0, rx - table.width() / 2f + rimRadiusX) / rimRadiusX;
            float ey = Math.max(0, ry - table.height() / 2f + rimRadiusY) / rimRadiusY;
            if (rx <= table.width() / 2f && ry <= table.height() / 2f && ex * ex + ey * ey <= 1f)
                lo = mid;
            else hi = mid;
        }
        // Place the chair just outside the rim.
        float radius = hi + 2 * unit;
        // The chair is centred 2 units beyond the outer bound, and its box is 36 by 48 units.
        float cx = table.centerX() + directionX * radius, cy = table.centerY() + directionY * radius;
        float halfWidth = 18 * unit, halfHeight = 24 * unit;
        // The centre is clamped so the whole box stays on screen horizontally.
        cx = Math.max(halfWidth, Math.min(width - halfWidth, cx));
        // Keep the chair below the caption.
        cy = Math.max(caption.height() + halfHeight, Math.min(height - halfHeight, cy));
        // The box is cached; table and caption are final, so later calls return the same box.
        chairs[seat] = new Bounds(cx - halfWidth, cy - halfHeight,
                cx + halfWidth, cy + halfHeight);
        return chairs[seat];
    }

    /**
     * Adding 90 degrees gives a chair directly below the table centre a rotation of 0, one
     * directly right of it 270, and one directly above it 180.
     */
    public float chairRotation(int seat) {
        Bounds chair = chair(seat);
        // Rotate so the chair faces the table centre.
        return (float) Math.toDegrees(Math.atan2(
                table.centerY() - chair.centerY(),
                table.centerX() - chair.centerX())) + 90f;
    }


    /**
     * Grows a board card by 4% of its size on each side, so a 42 by 60 pixel card gains 1.68
     * pixels left and right and 2.4 above and below; placements reserve this larger box.
     */
    Bounds resultBoardCard(int index) {
        Bounds card = board[index];
        float xPad = card.width() * .04f, yPad = card.height() * .04f;
        return new Bounds(card.left - xPad, card.top - yPad,
                card.right + xPad, card.bottom + yPad);
    }

    /**
     * Only the cached secondary placements are dropped. Seats, board, wager controls, chairs and
     * local discard rows keep the geometry the constructor built.
     */
    void setResultPresentation(boolean enabled) {
        // Cached placements depend on the presentation mode.
        resultPresentation = enabled;
        playerClocks = null;
        playerRanks = null;
        voiceButtons = null;
        java.util.Arrays.fill(discardMarkers, null);
    }

    /**
     * Returns a 14-unit strip, 2 units below the seat's label and as wide as it; in result
     * presentation playerLabel leaves 18 units below the label, enough for this 16-unit drop.
     */
    Bounds resultCaption(int seat) {
        Bounds name = playerLabel(seat);
        float gap = unit * 2f, height = unit * 14f;
        return new Bounds(name.left, name.bottom + gap, name.right, name.bottom + gap + height);
    }

    /**
     * Returns, per seat, side-by-side card boxes resting on top of that seat's label for
     * cardCounts[seat] cards, or null where the count is zero or no clear spot exists; cardCounts
     * needs an entry for every seat.
     */
    Bounds[][] placeRevealedHands(int[] cardCounts) {
        Bounds[][] result = new Bounds[seats.length][];
        java.util.List<Bounds> obstacles = new java.util.ArrayList<>();
        // Keep the enlarged board cards clear.
        for (int i = 0; i < board.length; i++) obstacles.add(resultBoardCard(i));
        if (actionArea != null) obstacles.add(actionArea);
        if (wagerRail != null) obstacles.add(wagerRail);
        if (wagerTools != null) obstacles.add(wagerTools);
        for (int i = 0; i < seats.length; i++) {
            if (cardCounts[i] <= 0) continue;
            obstacles.add(playerLabel(i));
            obstacles.add(resultCaption(i));
        }
        float gap = 2f * unit;
        // Order: local seat, top, left upper, right upper, left lower, right lower; each placed
        // fan blocks the seats after it.
        for (int seat : new int[]{0, 3, 4, 2, 5, 1}) {
            int count = cardCounts[seat];
            if (count == 0) continue;
            Bounds identity = playerLabel(seat);
            float available = identity.width() - 4f * unit;
            float source = seats[seat].cards[0].width();
            float chosen = source;
            // Example: a 98-pixel label at unit 1 leaves 94 pixels, so three cards with 2-pixel
            // gaps fit at (94 - 4) / 3 = 30, capped at the seat's own card width.
            float fit = Math.min(source, (available - (count - 1) * gap) / count);
            Bounds fan = null;
            for (float f : new float[]{1f, .92f, .84f, .76f, .66f, .56f}) {
                float z = fit * f;
                // Cards sit side by side, gap px apart.
                float span = count * z + (count - 1) * gap;
                float cardHeight = 1.43f * z;
                Bounds candidate = new Bounds(identity.centerX() - span / 2,
                        identity.top - cardHeight, identity.centerX() + span / 2, identity.top);
                // The seat's own label is an obstacle, but a fan ending exactly on its top edge
                // does not overlap it under the strict overlaps test.
                if (candidate.top < caption.bottom || !clearOf(candidate, obstacles)) continue;
                chosen = z;
                fan = candidate;
                break;
            }
            if (fan == null) continue;
            result[seat] = new Bounds[count];
            // Cards are laid out at the chosen width with gap pixels between them, filling the
            // candidate span exactly.
            for (int i = 0; i < count; i++) {
                float x = fan.left + i * (chosen + gap);
                result[seat][i] = new Bounds(x, fan.top, x + chosen, fan.bottom);
            }
            obstacles.add(fan);
        }
        return result;
    }

    /** Finds the clear position nearest the requested one; falls back to the clamped request. */
    static Bounds placeCardStrip(int x, int y, int gw, int gh, int w, int h, int gap,
            java.util.List<Bounds> obstacles) {
        // The request is first clamped onto the screen; h limits the box's bottom edge, so callers
        // may pass a limit above the screen bottom.
        int maxX = Math.max(0, w - gw), maxY = Math.max(0, h - gh);
        x = Math.max(0, Math.min(maxX, x));
        y = Math.max(0, Math.min(maxY, y));
        Bounds start = new Bounds(x, y, x + gw, y + gh);
        if (clearOf(start, obstacles)) return start;
        // Candidate edges are the request, both screen edges, and for each obstacle the positions
        // leaving exactly gap pixels to its left, right, top or bottom. For example, a 30-wide box
        // next to an obstacle spanning 110 to 150 with gap 2 gets x = 78 or x = 152.
        java.util.List<Integer> xs = new java.util.ArrayList<>(), ys = new java.util.ArrayList<>();
        xs.add(x);
        xs.add(0);
        xs.add(maxX);
        ys.add(y);
        ys.add(0);
        ys.add(maxY);
        for (Bounds obstacle : obstacles) {
            xs.add((int) Math.floor(obstacle.left - gw - gap));
            xs.add((int) Math.ceil(obstacle.right + gap));
            ys.add((int) Math.floor(obstacle.top - gh - gap));
            ys.add((int) Math.ceil(obstacle.bottom + gap));
        }
        Bounds best = start;
        double bestScore = Double.POSITIVE_INFINITY;
        // Every x pairs with every y, and the clear candidate nearest the clamped request wins,
        // with earlier pairs winning ties. The candidate count grows with the square of the
        // obstacle count, and each candidate is checked against every obstacle.
        for (int left : xs) for (int top : ys) {
            if (left < 0 || left > maxX || top < 0 || top > maxY) continue;
            Bounds candidate = new Bounds(left, top, left + gw, top + gh);
            double score = Math.hypot(left - x, top - y);
            if (score < bestScore && clearOf(candidate, obstacles)) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Uses the strict overlaps test, so an empty obstacle list is always clear.
     */
    private static boolean clearOf(Bounds candidate, java.util.List<Bounds> obstacles) {
        for (Bounds obstacle : obstacles) if (candidate.overlaps(obstacle)) return false;
        return true;
    }

    /** Area for a seat's drawn cards; all seats are placed together on first use. */
    Bounds drawMarker(int seat, int cardCount) {
        // Only one or two drawn cards are supported, and the markers for each count are computed
        // and cached separately.
        if (seat < 0 || seat >= 6 || cardCount < 1 || cardCount > 2)
            throw new IllegalArgumentException("Unknown draw marker");
        if (discardMarkers[cardCount - 1] == null) discardMarkers[cardCount - 1] = placeDrawMarkers(cardCount);
        return discardMarkers[cardCount - 1][seat];
    }

    /**
     * Builds obstacles from the local discard rows for this count, the fixed table items, and each
     * seat's label, clock, rank, avatar, bet, voice button and padded hand. It then gives each
     * seat, in index order, the largest marker that is clear, and keeps the smallest try when none
     * is.
     */
    private Bounds[] placeDrawMarkers(int cardCount) {
        Bounds[] result = new Bounds[seats.length];
        java.util.List<Bounds> obstacles = new java.util.ArrayList<>();
        // Uses the discard rows for cardCount rows, placing and caching them first if needed.
        if (ownDiscardRows[cardCount - 1] == null) ownDiscardRows[cardCount - 1] = placeOwnDiscardRows(cardCount);
        for (Bounds[] groups : ownDiscardRows[cardCount - 1]) java.util.Collections.addAll(obstacles, groups);
        java.util.Collections.addAll(obstacles, caption, potLabel, potStack, deck);
        if (actionArea != null) obstacles.add(actionArea);
        if (portraitTable) java.util.Collections.addAll(obstacles, wagerRail, wagerTools);
        for (int i = 0; i < board.length; i++) obstacles.add(resultBoardCard(i));
        for (int seat = 0; seat < seats.length; seat++) {
            Seat s = seats[seat];
            java.util.Collections.addAll(obstacles, playerLabel(seat), playerClock(seat),
                    playerRank(seat), s.avatar, s.bet);
            // This call also fills the voiceButtons cache at 48 dp; the clock and rank calls above
            // fill theirs.
            Bounds voice = voiceButton(seat, Math.round(48f * density));
            if (voice != null) obstacles.add(voice);
            // The hand is padded by 5.5% of its card height on every side.
            float gap = .055f * s.cards[0].height();
            Bounds first = s.cards[0], last = s.cards[s.cards.length - 1];
            obstacles.add(new Bounds(first.left - gap, first.top - gap,
                    last.right + gap, last.bottom + gap));
        }
        // Cards per marker row: two when cardCount is 2, otherwise three.
        int columns = cardCount == 2 ? 2 : 3;
        int gap = Math.max(2, Math.round(5f * unit));
        int screenW = (int) width, screenH = (int) height;
        for (int seat = 0; seat < seats.length; seat++) {
            Seat s = seats[seat];
            float x = (s.cards[0].left + s.cards[s.cards.length - 1].right) * .5f;
            // In portrait the local marker must end 2 units above its cards, so lower replaces the
            // screen height as the bottom limit.
            int lower = portraitTable && seat == 0
                    ? Math.min(screenH, (int) (s.cards[0].top - 2f * unit)) : screenH;
            float cardWidth = seat == 0 ? 28f : 20f;
            for (float f : new float[]{1f, .86f, .72f, .60f, .48f, .38f, .31f}) {
                float scaledWidth = cardWidth * f;
                // Marker width is 17 units plus one column per card, 3 units apart; height is 4
                // units plus one 1.43-tall row per drawn card, 4 units apart. Seat 0 with two
                // cards at full size and unit 1 gets 17 + 2 × 31 = 79 by 4 + 2 × 44.04 = 92.
                int gw = Math.round((17f + columns * (scaledWidth + 3f)) * unit);
                int gh = Math.round((4f + cardCount * (scaledWidth * 1.43f + 4f)) * unit);
                float preferredX = x - gw / 2f;
                // The top seat's marker goes below its cards; every other seat's goes above.
                float preferredY = seat == 3
                        ? s.cards[0].bottom + gap
                        : s.cards[0].top - gh - gap;
                if (portraitTable && seat != 0 && seat != 3) {
                    // Portrait side seats show the marker beside the name.
                    boolean right = seat < 3;
                    preferredX = right ? s.name.left - gw - gap : s.name.right + gap;
                    preferredY = s.name.centerY() - gh / 2f;
                }
                Bounds candidate = placeCardStrip(Math.max(0, Math.min(screenW - gw,
                        Math.round(preferredX))), Math.max(0, Math.min(lower - gh,
                        Math.round(preferredY))), gw, gh, screenW, lower, gap, obstacles);
                result[seat] = candidate;
                // If no factor gives a clear spot, the last and smallest try is kept.
                if (clearOf(candidate, obstacles)) break;
            }
            obstacles.add(result[seat]);
        }
        return result;
    }

    /** Bounds of the card at (row, column) inside a seat's draw marker. */
    Bounds discardCard(int seat, int cardCount, int row, int column) {
        Bounds marker = drawMarker(seat, cardCount);
        // Inverts the marker size formula from placeDrawMarkers: after 2 units of padding top and
        // bottom, each row is a card height plus 4 units, and cards start 13 units from the left
        // with 3 units between them.
        float rowHeight = (marker.height() - 4f * unit) / cardCount;
        float cardHeight = rowHeight - 4f * unit, cardWidth = cardHeight / 1.43f;
        float left = marker.left + 13f * unit + column * (cardWidth + 3f * unit);
        float top = marker.top + 2f * unit + row * rowHeight;
        return new Bounds(left, top, left + cardWidth, top + cardHeight);
    }

    /** The first {@code count} card positions of one of the local discard rows. */
    Bounds[] ownDiscardCards(int rows, int row, int count) {
        // count may be zero, which gives an empty array. The result is also cut to the row's
        // length, so two rows of two cards return at most two cards even with three private cards.
        if (rows < 1 || rows > 2 || row < 0 || row >= rows || count < 0 || count > privateCards)
            throw new IllegalArgumentException("Unknown own discard row");
        if (ownDiscardRows[rows - 1] == null) ownDiscardRows[rows - 1] = placeOwnDiscardRows(rows);
        Bounds[] hand = ownDiscardRows[rows - 1][row];
        // A fresh array is returned, so callers cannot change the cached row.
        return java.util.Arrays.copyOf(hand, Math.min(count, hand.length));
    }

    /** Places the local player's discard rows above their hand. */
    private Bounds[][] placeOwnDiscardRows(int rows) {
        Bounds[][] result = new Bounds[rows][];
        // Remote bets and the local hand are left out of the obstacles, so the rows may overlap
        // the top of the local cards.
        java.util.List<Bounds> obstacles = playerDetailsObstacles(false);
        for (int seat = 1; seat < seats.length; seat++) {
            // Remote raised avatars and their reserve marks are added, because the details list
            // reserves only the local ones.
            obstacles.add(playerReserve(seat, raisedAvatar(seat, null)));
            obstacles.add(raisedAvatar(seat, null));
        }
        Bounds home = seats[0].cards[0], right = seats[0].cards[privateCards - 1];
        float cardWidth = home.width(), height = home.height();
        int outer = Math.max(2, Math.round(3f * unit));
        // Rows end at most 76% of the way down the local cards, and at least outer pixels above
        // the name.
        float maximumBottom = Math.min(seats[0].name.top - outer, home.top + .76f * height);
        // bottom is also passed to placeCardStrip as the screen height, so a moved strip never
        // drops below it.
        int bottom = (int) Math.floor(maximumBottom);
        // Two rows hold two cards each; a single row holds the whole hand.
        int perRow = rows == 2 ? 2 : privateCards;
        // With two rows, side-by-side placement is tried before separate rows.
        if (rows == 2) {
            Bounds[][] pair = placeAdjacentDiscards(home, right, bottom, outer, obstacles);
            if (pair != null) return pair;
        }
        for (int row = 0; row < rows; row++) {
            result[row] = new Bounds[0];
            Bounds chosen = null;
            float chosenAdvance = 0f;
            double bestScore = Double.POSITIVE_INFINITY;
            float[] factors = {.80f, .68f, .56f, .44f, .36f};
            // Every factor is scored, not just the first that fits. The score is horizontal drift
            // plus twice the vertical drift plus 10 units per full step of tightening, and the
            // lowest score wins.
            for (float factor : factors) {
                float advance = cardWidth * factor;
                // Example: three cards at factor .80 span 1 + 2 × .8 = 2.6 card widths.
                float span = cardWidth + (perRow - 1) * advance;
                int stripWidth = (int) Math.ceil(span);
                int stripHeight = (int) Math.ceil(height);
                int x = Math.max(0, Math.min((int) this.width - stripWidth,
                        Math.round((home.left + right.right - span) / 2f)));
                int y = bottom - stripHeight;
                if (y < 0) continue;
                Bounds dragged = placeCardStrip(x, y, stripWidth, stripHeight, (int) this.width, bottom, outer, obstacles);
                if (!clearOf(dragged, obstacles) || dragged.top < caption.bottom || dragged.bottom > bottom)
                    continue;
                double score = Math.abs(dragged.left - x) + 2f * Math.abs(dragged.top - y)
                        + (1f - factor) * 10f * unit;
                if (score < bestScore) {
                    bestScore = score;
                    chosen = dragged;
                    chosenAdvance = advance;
                }
            }
            if (chosen == null) {
                // No clear spot: use the tightest fan near the hand anyway.
                float advance = cardWidth * .36f;
                float groupWidth = cardWidth + advance * (perRow - 1);
                // With two rows, the fallback fans are shifted left and right by half of (.58
                // group widths plus outer). The first row also sits higher: 34% of a card above
                // the hand top, against 24%.
                float centreOffset = (row - (rows - 1) / 2f) * (.58f * groupWidth + outer);
                float leftEdge = Math.max(0f, Math.min(this.width - groupWidth,
                        (home.left + right.right - groupWidth) / 2f + centreOffset));
                float topEdge = Math.max(caption.bottom, Math.min(this.height - height,
                        home.top - height * (rows == 2 && row == 0 ? .34f : .24f)));
                result[row] = discardFan(perRow, leftEdge, topEdge, cardWidth, height, advance);
            } else {
                result[row] = discardFan(perRow, chosen.left, chosen.top, cardWidth, height, chosenAdvance);
                // Each chosen row becomes an obstacle so the next row avoids it; fallback rows are
                // not added.
                obstacles.add(chosen);
            }
        }
        return result;
    }

    /**
     * Returns two two-card fans side by side in one strip ending at bottom, or null if the strip
     * would start above the caption or no overlap factor finds a clear spot.
     */
    private Bounds[][] placeAdjacentDiscards(Bounds home, Bounds right, int bottom, int outer,
            java.util.List<Bounds> obstacles) {
        float width = home.width(), height = home.height();
        int top = bottom - (int) Math.ceil(height);
        int reservedGap = outer * 2;
        if (top < caption.bottom) return null;
        // Two two-card fans side by side, overlapping more tightly until they fit.
        for (float factor : new float[]{.68f, .56f, .44f, .36f}) {
            float advance = width * factor;
            float fanSpan = width + advance;
            // The strip covers both fans plus a gap of twice outer between them.
            int stripWidth = (int) Math.ceil(fanSpan * 2f + reservedGap);
            int x = Math.max(0, Math.min((int) this.width - stripWidth,
                    Math.round((home.left + right.right - stripWidth) / 2f)));
            Bounds dragged = placeCardStrip(x, top, stripWidth, bottom - top,
                    (int) this.width, bottom, outer, obstacles);
            // A strip lifted more than 35% of a card height above the intended top is rejected.
            if (dragged.top < top - .35f * height || !clearOf(dragged, obstacles)) continue;
            // The second fan starts one fan span plus the gap to the right of the first.
            return new Bounds[][]{
                    discardFan(2, dragged.left, dragged.top, width, height, advance),
                    discardFan(2, dragged.left + fanSpan + reservedGap, dragged.top, width, height, advance)
            };
        }
        return null;
    }

    /**
     * Returns count cards of equal size at height y, each advance pixels right of the previous
     * one.
     */
    private static Bounds[] discardFan(int count, float x, float y, float width, float height,
            float advance) {
        Bounds[] result = new Bounds[count];
        for (int i = 0; i < count; i++) {
            float left = x + i * advance;
            result[i] = new Bounds(left, y, left + width, y + height);
        }
        return result;
    }

    /**
     * Uses overlap .50 for three private cards and .84 for two, so hands span 2 or 1.84 card
     * widths.
     */
    private Seat seat(float nameX, float nameY, float nameWidth, float nameHeight,
            float avatarCenterX, float avatarCenterY, float avatarRadius,
            float cardCenterX, float cardTop, float cardWidth, Bounds bet) {
        return seat(nameX, nameY, nameWidth, nameHeight, avatarCenterX, avatarCenterY,
                avatarRadius, cardCenterX, cardTop, cardWidth,
                privateCards == 3 ? .50f : .84f, bet);
    }

    /**
     * Takes logical units and returns pixel boxes. The name is centred on nameX with its top at
     * nameY, the avatar is a square around its centre, and cards 1.43 times as tall as wide are
     * centred on cardCenterX. Example: two 40-unit cards at .84 centred on 200 span 73.6, so they
     * start at 163.2 and 196.8.
     */
    private Seat seat(float nameX, float nameY, float nameWidth, float nameHeight,
            float avatarCenterX, float avatarCenterY, float avatarRadius,
            float cardCenterX, float cardTop, float cardWidth, float overlap,
            Bounds bet) {
        Bounds name = box(nameX - nameWidth / 2f, nameY, nameWidth, nameHeight);
        Bounds avatar = box(avatarCenterX - avatarRadius, avatarCenterY - avatarRadius,
                avatarRadius * 2f, avatarRadius * 2f);
        float cardHeight = 1.43f * cardWidth;
        Bounds[] cards = new Bounds[privateCards];
        float span = (privateCards - 1) * overlap + 1f;
        for (int i = 0; i < privateCards; i++) cards[i] =
                box(cardCenterX - cardWidth * span / 2f + i * cardWidth * overlap,
                        cardTop, cardWidth, cardHeight);
        return new Seat(name, avatar, cards, bet);
    }

    /**
     * Converts a logical rectangle, given by corner and size, into pixel edges by multiplying by
     * unit.
     */
    private Bounds box(float left, float top, float width, float height) {
        return new Bounds(left * unit, top * unit, (left + width) * unit, (top + height) * unit);
    }


    /**
     * A seat's name label, clamped to the screen. In result presentation it is
     * lifted so that its caption fits below it.
     */
    Bounds playerLabel(int seat) {
        Bounds source = seats[seat].name;
        // overflow is how far a point 18 units below the label lies past the screen bottom. For
        // example, with unit 2, height 720 and a label bottom of 700, the label moves up 16
        // pixels.
        float overflow = resultPresentation
                ? Math.max(0f, source.bottom + 18f * unit - height) : 0f;
        // Each edge is then clamped to the screen, which shrinks a label that crosses an edge
        // rather than moving it.
        return new Bounds(Math.max(0f, source.left),
                Math.max(0f, source.top - overflow),
                Math.min(width, source.right),
                Math.min(height, source.bottom - overflow));
    }

    /** A seat's clock, placed above its label. */
    Bounds playerClock(int seat) {
        // All six clocks are placed together on first use and cached until setResultPresentation.
        if (playerClocks == null) {
            playerClocks = new Bounds[seats.length];
            java.util.List<Bounds> obstacles = playerDetailsObstacles();
            // Each clock is 50 by 20 units, centred on the label and gap pixels above it, or at
            // the nearest clear spot to that.
            int gw = Math.round(50f * unit), gh = Math.round(20f * unit);
            int gap = Math.max(2, Math.round(3f * unit));
            // Remote seats claim their spots first; the local seat is placed last.
            for (int i : new int[]{3, 4, 2, 5, 1, 0}) {
                Bounds name = playerLabel(i);
                Bounds clock = placeCardStrip(Math.round(name.centerX() - gw / 2f),
                        Math.round(name.top - gh - gap), gw, gh,
                        (int) width, (int) height, gap, obstacles);
                playerClocks[i] = clock;
                obstacles.add(clock);
            }
        }
        return playerClocks[seat];
    }

    /**
     * Recomputed on every call rather than cached.
     */
    Bounds playerCurrency(int seat) {
        Bounds name = playerLabel(seat);
        // Labels right of the screen centre get the mark on their left side, so it faces the
        // table.
        boolean right = name.centerX() > width / 2f;
        // Outside the label on the table side, moved inside it at the screen edge.
        float size = 21f * unit;
        float x = right ? name.left - size : name.right;
        if (x < 0 || x + size > width) x = right ? name.left + unit : name.right - 22f * unit;
        // The mark is 21 units wide and 14 tall, starting 1 unit below the label's top.
        Bounds currency = new Bounds(x, name.top + unit, x + 21f * unit, name.top + 15f * unit);
        // The local mark moves inside the label's right end, 3 units from its edge, if it would
        // hit the wager controls or the action area.
        if (seat == 0 && ((wagerTools != null && currency.overlaps(wagerTools))
                || (wagerRail != null && currency.overlaps(wagerRail))
                || (actionArea != null && currency.overlaps(actionArea))))
            return new Bounds(name.right - 24f * unit, currency.top, name.right - 3f * unit,
                    currency.bottom);
        return currency;
    }


    /** The seat's avatar moved up to be centred on the top edge of its cards. */
    Bounds raisedAvatar(int seat, Bounds[] occupiedCards) {
        Bounds p = seats[seat].avatar;
        float radius = p.width() / 2f;
        // occupiedCards, when given, replaces the seat's cards as the reference for the top edge.
        Bounds[] cards = occupiedCards == null ? seats[seat].cards : occupiedCards;
        float cardTop = cards[0].top;
        // The centre is clamped between the caption bottom plus the radius and the screen bottom
        // minus the radius and 4 units; the horizontal extent is kept.
        float centerY = Math.max(caption.bottom + radius,
                Math.min(height - radius - 4f * unit, cardTop));
        return new Bounds(p.left, centerY - radius, p.right, centerY + radius);
    }

    /**
     * Places an 18-unit square mark beside the raised avatar, on the side facing the screen
     * centre, clamped onto the screen.
     */
    Bounds playerReserve(int seat, Bounds raised) {
        float r = raised.width() / 2f, size = 18f * unit;
        Bounds name = seats[seat].name;
        float side = name.centerX() > width / 2f ? -1f : 1f, x, y;
        if (seat == 0) {
            // The local reserve sits beside the avatar, clear of its edge.
            x = raised.centerX() + side * (r * .59f + size / 2f + unit);
            y = raised.centerY() - size / 2f - unit;
        } else {
            // Remote marks sit about one radius out from the avatar centre, .87 of it across and
            // .54 up, roughly 32 degrees above the horizontal.
            x = raised.centerX() + side * r * .87f;
            y = raised.centerY() - .54f * r;
        }
        x = Math.max(size / 2f, Math.min(width - size / 2f, x));
        y = Math.max(size / 2f, Math.min(height - size / 2f, y));
        return new Bounds(x - size / 2f, y - size / 2f, x + size / 2f, y + size / 2f);
    }


    Bounds playerRank(int seat) {
        // In result presentation the rank is shown in the caption below the label.
        if (resultPresentation) return resultCaption(seat);
        // Outside results, ranks for all seats are placed together on first use and cached;
        // placing them also fills the clock cache.
        if (playerRanks == null) {
            playerRanks = new Bounds[seats.length];
            java.util.List<Bounds> obstacles = playerDetailsObstacles();
            for (int i = 0; i < seats.length; i++) obstacles.add(playerClock(i));
            int gap = Math.max(2, Math.round(3f * unit));
            // The local seat goes first, then the top seat, left upper, right upper, left lower
            // and right lower.
            for (int rankSeat : new int[]{0, 3, 4, 2, 5, 1}) {
                Bounds[] cards = seats[rankSeat].cards;
                // Widths of 138, 118 and 98 units are tried at 27 units high, centred above the
                // seat's cards; the last try is kept even if it overlaps.
                for (int baseWidth : new int[]{138, 118, 98}) {
                    int width = Math.round(baseWidth * unit), height = Math.round(27f * unit);
                    Bounds group = placeCardStrip(Math.round((cards[0].left + cards[cards.length - 1].right - width) / 2),
                            Math.round(cards[0].top - height - gap), width, height,
                            (int) this.width, (int) this.height, gap, obstacles);
                    this.playerRanks[rankSeat] = group;
                    if (clearOf(group, obstacles)) break;
                }
                obstacles.add(playerRanks[rankSeat]);
            }
        }
        return playerRanks[seat];
    }

    /**
     * Returns the full obstacle set, including every seat's bet and hand.
     */
    private java.util.List<Bounds> playerDetailsObstacles() {
        return playerDetailsObstacles(true);
    }

    /**
     * With includeSentStacks false, remote bets and the local hand are left out. Avatars get a
     * 5-unit margin and cards a 3-unit margin.
     */
    private java.util.List<Bounds> playerDetailsObstacles(boolean includeSentStacks) {
        java.util.List<Bounds> obstacles = new java.util.ArrayList<>();
        java.util.Collections.addAll(obstacles, caption, potLabel, potStack, deck);
        if (actionArea != null) obstacles.add(actionArea);
        if (wagerRail != null) obstacles.add(wagerRail);
        if (wagerTools != null) obstacles.add(wagerTools);
        java.util.Collections.addAll(obstacles, board);
        for (int i = 0; i < seats.length; i++) {
            Seat s = seats[i];
            obstacles.add(playerLabel(i));
            obstacles.add(playerCurrency(i));
            if (resultPresentation) obstacles.add(resultCaption(i));
            obstacles.add(new Bounds(s.avatar.left - 5f * unit, s.avatar.top - 5f * unit,
                    s.avatar.right + 5f * unit, s.avatar.bottom + 5f * unit));
            // The local seat also reserves its raised avatar and reserve marker.
            if (i == 0) {
                Bounds raised = raisedAvatar(0, null);
                obstacles.add(raised);
                obstacles.add(playerReserve(0, raised));
            }
            if (i == 0 || includeSentStacks) obstacles.add(s.bet);
            if (i != 0 || includeSentStacks) for (Bounds card : s.cards)
                obstacles.add(new Bounds(card.left - 3f * unit, card.top - 3f * unit,
                        card.right + 3f * unit, card.bottom + 3f * unit));
        }
        return obstacles;
    }

    /**
     * Results are cached per size; a request with a different size rebuilds the buttons for all
     * six seats.
     */
    Bounds voiceButton(int seat, int size) {
        if (voiceButtons != null && voiceButtonSize == size) return voiceButtons[seat];
        voiceButtons = new Bounds[seats.length];
        voiceButtonSize = size;
        int screenW = (int) width, screenH = (int) height;
        // When the button cannot fit on the screen, the cleared cache is kept, so later calls with
        // the same size also return null.
        if (size > screenW || size > screenH) return null;
        // The gap is 4 dp but never less than 2 pixels.
        int gap = Math.max(2, Math.round(4f * density));
        java.util.List<Bounds> obstacles = playerDetailsObstacles();
        for (int i = 0; i < seats.length; i++) {
            // Outside results, also keep clear of clocks and ranks.
            if (resultPresentation) continue;
            obstacles.add(playerClock(i));
            obstacles.add(playerRank(i));
        }
        // Place remote seats first and the local seat last, each beside its label
        // on the side facing the screen centre.
        for (int step = 1; step <= seats.length; step++) {
            // step % 6 turns steps 1 to 6 into seats 1, 2, 3, 4, 5 and 0.
            int buttonSeat = step % seats.length;
            Bounds name = playerLabel(buttonSeat);
            // Labels on the left half, or exactly centred, get the button on their right.
            int x = name.centerX() <= width / 2f
                    ? (int) Math.ceil(name.right) + gap
                    : (int) Math.floor(name.left) - gap - size;
            int y = Math.round(name.centerY() - size / 2f);
            Bounds button = placeCardStrip(Math.max(0, Math.min(screenW - size, x)),
                    Math.max(0, Math.min(screenH - size, y)), size, size, screenW, screenH, gap, obstacles);
            // A seat without a clear spot gets no button.
            if (clearOf(button, obstacles)) {
                voiceButtons[buttonSeat] = button;
                obstacles.add(button);
            }
        }
        return voiceButtons[seat];
    }
}
