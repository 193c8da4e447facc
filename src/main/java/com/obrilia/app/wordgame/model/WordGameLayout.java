/*
 * Computes, for one word, where each letter image sits in the finished word and where it starts
 * out scattered on a 2756 x 1296 stage. build scales letter sizes, centres the word on the target
 * point and rejects layouts with small or off-stage letters. scatter then runs tryScatter for up
 * to eight seeded rounds, each placing letters tallest first into the free bands above and below
 * the word while avoiding the word's slots, fixed corner and top-bar rectangles, and each other.
 * If every round fails, two plain rows are laid out instead and kept only if validateScatter
 * passes.
 */
package com.obrilia.app.wordgame.model;

import com.obrilia.app.wordgame.bean.WordBean;
import com.obrilia.app.wordgame.bean.WordGameConfigBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * 拖拽散词的随机布局算法。
 * <p>
 * 舞台坐标：{@value #STAGE_WIDTH} x {@value #STAGE_HEIGHT}。
 * 算法流程：
 * <ol>
 *   <li>按字母尺寸 + dogScale + letterGap 算出整句居中排列的 {@link LetterLayout#targetLeft}/{@link LetterLayout#targetTop}；</li>
 *   <li>在目标槽上下的空余区里，按字母高度降序，随机抽点 + 随机旋转角 + 带 pad 的碰撞检测生成散落位置，
 *       随机失败后再做网格搜索；</li>
 *   <li>字母避开目标槽、固定排除区（四角导航/顶部歌曲栏）和其他已落位字母；多轮失败则回退 {@link #applyEmergencyLayout}。</li>
 * </ol>
 */
public final class WordGameLayout {

    /** 舞台宽（可拖拽区域）。 */
    public static final int STAGE_WIDTH = 2756;
    /** 舞台高。 */
    public static final int STAGE_HEIGHT = 1296;

    /** 字母宽高的最小边长（px）。 */
    private static final int MIN_LETTER_SIDE = 120;
    /** 目标槽中心点。 */
    private static final int TARGET_CENTER_X = 1370;
    /**
     * Half of STAGE_HEIGHT; candidateRange also uses it to tell the lower scatter zone (top at or
     * below this line) from the upper one.
     */
    private static final int TARGET_CENTER_Y = 648;
    /** 顶部导航 / 顶部歌曲栏 / 底部导航区域，在这些区域内不落拖拽词。 */
    private static final int BOTTOM_NAV_TOP = 877;
    /**
     * These values bound the five FIXED_EXCLUSIONS rectangles built in the static block; the
     * bottom-nav width also sets where the emergency bottom row starts and ends.
     */
    private static final int BOTTOM_NAV_BOTTOM = 1257;
    private static final int SONG_LEFT = 1180;
    private static final int SONG_RIGHT = 1576;
    private static final int TOP_NAV_WIDTH = 300;
    private static final int BOTTOM_NAV_WIDTH = 430;

    /** 散落时可选的旋转角。 */
    private static final int[] SCATTER_ROTATIONS = {-34, 34, -18, 18, 0};

    /**
     * Per round, each letter gets up to this many random tries before the grid searches; scatter
     * runs up to SCATTER_ROUNDS rounds, each with its own seed.
     */
    private static final int SCATTER_ATTEMPTS = 260;
    private static final int SCATTER_ROUNDS = 8;
    /** 与目标槽相交时，只有字母顶部高出目标槽底部超过该值才算重叠。 */
    private static final int TARGET_BOTTOM_TOLERANCE = 150;

    /** 舞台边缘的安全内边距。 */
    private static final int STAGE_EDGE_X = 80;
    /**
     * candidateRange keeps lefts at least STAGE_EDGE_X from both sides and tops at least
     * STAGE_EDGE_Y; STAGE_BOTTOM_Y is where the lower zone ends and where the emergency bottom row
     * rests its letters' bottoms.
     */
    private static final int STAGE_EDGE_Y = 70;
    private static final int STAGE_BOTTOM_Y = 1216;

    /**
     * Tallest first, then widest, then by position in the word, so the order is total and sorting
     * yields the same sequence each call, which keeps the seeded placement repeatable.
     */
    private static final Comparator<LetterLayout> HEIGHT_DESC = new Comparator<LetterLayout>() {
        @Override
        public int compare(LetterLayout a, LetterLayout b) {
            int h = Integer.compare(b.height, a.height);
            if (h != 0) {
                return h;
            }
            int w = Integer.compare(b.width, a.width);
            return w != 0 ? w : Integer.compare(a.index, b.index);
        }
    };

    /**
     * Filled once by the static block below; tryScatter, validateScatter and placeRow all test
     * against it.
     */
    private static final List<Box> FIXED_EXCLUSIONS = new ArrayList<>();

    /** 字母宽高的最小边长（px）。 */
    public static int getMinLetterSide() {
        return MIN_LETTER_SIDE;
    }

    /** 拖拽字母可选的旋转角。 */
    public static int[] getScatterRotations() {
        // The returned array is the same instance the scatter code samples from, not a copy.
        return SCATTER_ROTATIONS;
    }

    static {
        // Top-left and top-right corners: 300 wide and 240 (STAGE_EDGE_X + 160) tall.
        FIXED_EXCLUSIONS.add(new Box(0, 0, TOP_NAV_WIDTH, STAGE_EDGE_X + 160));
        FIXED_EXCLUSIONS.add(new Box(STAGE_WIDTH - TOP_NAV_WIDTH, 0, STAGE_WIDTH, STAGE_EDGE_X + 160));
        // Top song bar, x 1180 to 1576, down to y 250.
        FIXED_EXCLUSIONS.add(new Box(SONG_LEFT, 0, SONG_RIGHT, STAGE_EDGE_Y + 180));
        // Bottom corners, 430 wide, from y 877 to 1257.
        FIXED_EXCLUSIONS.add(new Box(0, BOTTOM_NAV_TOP, BOTTOM_NAV_WIDTH, BOTTOM_NAV_BOTTOM));
        FIXED_EXCLUSIONS.add(new Box(STAGE_WIDTH - BOTTOM_NAV_WIDTH, BOTTOM_NAV_TOP, STAGE_WIDTH, BOTTOM_NAV_BOTTOM));
    }

    /** 单个拖拽字母的布局结果：目标槽坐标 + 舞台中放置位置 + 旋转角。 */
    public static final class LetterLayout {
        public String key;
        /**
         * index is the letter's position in the word and the last tie-break of HEIGHT_DESC.
         */
        public int index;
        public String letter;
        public String baseImageUrl;
        public String overlayImageUrl;
        public String dragGifUrl;
        public String dragAudioUrl;
        public String endAudioUrl;
        /**
         * Sizes are stage pixels after scaling; target fields place the unrotated letter in the
         * finished word, scatter fields place its unrotated rectangle at the start, and collision
         * checks treat scatterRotate as a turn about that rectangle's centre.
         */
        public int width;
        public int height;
        public int targetLeft;
        public int targetTop;
        public int scatterLeft;
        public int scatterTop;
        public int scatterRotate;
    }

    private WordGameLayout() {
    }

    /** 整关布局；参数缺失、字母过小或越界、无法散落时返回 null。 */
    public static List<LetterLayout> build(WordBean word,
                                           List<UXAModel.GameLetter> gameLetters,
                                           WordGameConfigBean gameConfig) {
        if (word == null || gameLetters == null || gameLetters.isEmpty() || gameConfig == null) {
            return null;
        }
        // The percent becomes a factor; values at or below 0.01, and NaN, for which the negated
        // comparison is true, are raised to 0.01, so the factor is never zero, negative or NaN.
        float dogScale = word.getFinalDogScalePercent() / 100f;
        if (!(dogScale > 0.01f)) {
            dogScale = 0.01f;
        }
        // letterHeight is the full letter height for this word, at least 1 px; each letter's own
        // height and its vertical offset are percentages of it.
        float letterHeight = Math.max(1f, gameConfig.getFinalImageHeight() * dogScale);
        float letterGap = Math.max(0f, gameConfig.getLetterGap() * dogScale);
        int total = gameLetters.size();
        List<LetterLayout> layout = new ArrayList<>(total);
        int[] widths = new int[total];
        int[] heights = new int[total];
        float totalWidth = 0f;
        // This first pass only measures: totalWidth adds a gap after every letter but the last.
        // Three letters 200 wide with gap 20 give 640, so the word starts at 1370 - 320 = 1050 and
        // letters land at 1050, 1270 and 1490.
        for (int i = 0; i < total; i++) {
            UXAModel.GameLetter item = gameLetters.get(i);
            int w = Math.round(item.letterWidth * dogScale);
            int h = Math.round(item.letterHeightPercent * letterHeight / 100f);
            widths[i] = w;
            heights[i] = h;
            totalWidth += w + (i < total - 1 ? letterGap : 0f);
        }
        float targetLeft = TARGET_CENTER_X - totalWidth / 2f;
        for (int i = 0; i < total; i++) {
            UXAModel.GameLetter item = gameLetters.get(i);
            LetterLayout letter = new LetterLayout();
            letter.key = item.key;
            letter.index = i;
            letter.letter = item.letter;
            letter.baseImageUrl = item.baseImageUrl;
            letter.overlayImageUrl = item.overlayImageUrl;
            letter.dragGifUrl = item.dragGifUrl;
            letter.dragAudioUrl = item.dragAudioUrl;
            letter.endAudioUrl = item.endAudioUrl;
            letter.width = widths[i];
            letter.height = heights[i];
            letter.targetLeft = Math.round(targetLeft);
            // Every letter is centred on TARGET_CENTER_Y using the shared letterHeight, not its
            // own height, then shifted by yOffset percent of it: letterHeight 400 and yOffset 10
            // give 648 - 200 + 40 = 488.
            letter.targetTop = Math.round(TARGET_CENTER_Y - letterHeight / 2f + item.yOffset * letterHeight / 100f);
            targetLeft += widths[i] + (i < total - 1 ? letterGap : 0f);
            layout.add(letter);
        }
        // 任一字母边长小于 MIN_LETTER_SIDE 或目标位置越出舞台 → 放弃布局。
        for (LetterLayout letter : layout) {
            if (letter.width < MIN_LETTER_SIDE ||
                    letter.height < MIN_LETTER_SIDE ||
                    letter.targetLeft < 0 ||
                    letter.targetTop < 0 ||
                    letter.targetLeft + letter.width > STAGE_WIDTH ||
                    letter.targetTop + letter.height > STAGE_HEIGHT) {
                return null;
            }
        }
        // Scattering only fills the scatter fields; when it fails, the partly filled list is
        // dropped.
        if (!scatter(layout, letterHeight, word.getId())) {
            return null;
        }
        return layout;
    }

    private static boolean scatter(List<LetterLayout> layout, float letterHeight, int wordId) {
        // No free band at least 80 px tall above or below the word means nothing can be placed.
        List<Box> zones = buildZones(letterHeight);
        if (zones.isEmpty()) {
            return false;
        }
        // Seeds depend only on the word id and letter count, and java.util.Random repeats its
        // sequence for a fixed seed, so a given word lays out the same way every time; round r
        // uses base * 31 + r.
        long base = wordId * 31L + layout.size();
        for (int round = 0; round < SCATTER_ROUNDS; round++) {
            if (tryScatter(layout, zones, new Random(base * 31L + round))) {
                return true;
            }
        }
        // The two-row fallback overwrites every scatter field, and its result is checked without
        // the word-slot test.
        applyEmergencyLayout(layout);
        return validateScatter(layout);
    }

    private static boolean tryScatter(List<LetterLayout> layout, List<Box> zones, Random rng) {
        // Word slots are tested unrotated and unpadded, and only against a letter's unpadded
        // rotated box.
        List<Box> targetBoxes = new ArrayList<>();
        for (LetterLayout item : layout) {
            targetBoxes.add(new Box(item.targetLeft, item.targetTop, item.targetLeft + item.width, item.targetTop + item.height));
        }
        List<LetterLayout> ordered = new ArrayList<>(layout);
        Collections.sort(ordered, HEIGHT_DESC);
        int count = layout.size();
        // With both zones present, the taller half goes to zones.get(1), the lower band
        // (buildZones adds the upper band first), and the rest go up: five letters send the three
        // tallest down and two up. With one zone every letter uses it.
        boolean splitZones = zones.size() > 1;
        int bigFirstCount = splitZones ? (int) Math.ceil(count / 2d) : 0;
        // Padded boxes of letters placed this round; testing padded against padded keeps at least
        // the two pads between neighbours.
        List<Box> placedPadded = new ArrayList<>();
        for (int index = 0; index < ordered.size(); index++) {
            LetterLayout letter = ordered.get(index);
            Box zone = zones.get(splitZones && index < bigFirstCount ? 1 : 0);
            Box foundBox = null;
            Box foundPad = null;
            for (int attempt = 0; attempt < SCATTER_ATTEMPTS && foundBox == null; attempt++) {
                // Each try draws an angle, then a left and a top inside that angle's range; a null
                // range just spends the try.
                int angle = SCATTER_ROTATIONS[rng.nextInt(SCATTER_ROTATIONS.length)];
                int[] range = candidateRange(zone, letter.width, letter.height, angle);
                if (range == null) {
                    continue;
                }
                int left = randomBetween(range[0], range[1], rng);
                int top = randomBetween(range[2], range[3], rng);
                Box box = rotatedBox(left, top, letter.width, letter.height, angle, 0f);
                Box padded = rotatedBox(left, top, letter.width, letter.height, angle, pad(letter));
                // A spot must keep the rotated bounds on stage, off every word slot except within
                // the tolerance band, off the fixed rectangles, and clear of the padded boxes
                // placed so far.
                if (fitsStage(box) &&
                        !intersectsAny(box, targetBoxes, TARGET_BOTTOM_TOLERANCE) &&
                        !intersectsAny(box, FIXED_EXCLUSIONS, 0) &&
                        !intersectsAny(padded, placedPadded, 0)) {
                    letter.scatterLeft = left;
                    letter.scatterTop = top;
                    letter.scatterRotate = angle;
                    foundBox = box;
                    foundPad = padded;
                }
            }
            if (foundBox == null) {
                // Deterministic grid search keeps exhausted rounds from immediately treating
                // a mathematically feasible stage as a random-sampling failure.
                for (int angle : SCATTER_ROTATIONS) {
                    int[] range = candidateRange(zone, letter.width, letter.height, angle);
                    if (range == null) {
                        continue;
                    }
                    // Grid steps grow with the letter but never fall below 70 px: a 300 x 400
                    // letter steps 84 across and 96 down. Angles go in the array's fixed order and
                    // the first fit wins.
                    int stepX = Math.max(70, Math.round(letter.width * 0.28f));
                    int stepY = Math.max(70, Math.round(letter.height * 0.24f));
                 for (int top = range[2]; top <= range[3] && foundBox == null; top += stepY) {
                     for (int left = range[0]; left <= range[1] && foundBox == null; left += stepX) {
                            Box box = rotatedBox(left, top, letter.width, letter.height, angle, 0f);
                            Box padded = rotatedBox(left, top, letter.width, letter.height, angle, pad(letter));
                            if (fitsStage(box) &&
                                    !intersectsAny(box, targetBoxes, TARGET_BOTTOM_TOLERANCE) &&
                                    !intersectsAny(box, FIXED_EXCLUSIONS, 0) &&
                                 !intersectsAny(padded, placedPadded, 0)) {
                                letter.scatterLeft = left;
                                letter.scatterTop = top;
                                letter.scatterRotate = angle;
                                foundBox = box;
                                foundPad = padded;
                            }
                        }
                    }
                    if (foundBox != null) {
                        break;
                    }
                }
            }
            if (foundBox == null) {
                // 再放宽一档：网格搜索时不再避开目标槽。
                for (int angle : SCATTER_ROTATIONS) {
                    int[] range = candidateRange(zone, letter.width, letter.height, angle);
                    if (range == null) {
                        continue;
                    }
                    int stepX = Math.max(70, Math.round(letter.width * 0.28f));
                    int stepY = Math.max(70, Math.round(letter.height * 0.24f));
                 for (int top = range[2]; top <= range[3] && foundBox == null; top += stepY) {
                     for (int left = range[0]; left <= range[1] && foundBox == null; left += stepX) {
                            Box box = rotatedBox(left, top, letter.width, letter.height, angle, 0f);
                            Box padded = rotatedBox(left, top, letter.width, letter.height, angle, pad(letter));
                            if (fitsStage(box) &&
                                    !intersectsAny(box, FIXED_EXCLUSIONS, 0) &&
                                 !intersectsAny(padded, placedPadded, 0)) {
                                letter.scatterLeft = left;
                                letter.scatterTop = top;
                                letter.scatterRotate = angle;
                                foundBox = box;
                                foundPad = padded;
                            }
                        }
                    }
                    if (foundBox != null) {
                        break;
                    }
                }
            }
            // One letter without a spot fails the whole round; letters placed earlier keep their
            // values until the next round overwrites them.
            if (foundBox == null) {
                return false;
            }
            // Only the padded box is kept; validateScatter rebuilds the unpadded ones.
            placedPadded.add(foundPad);
        }
        return validateScatter(layout);
    }

    /**
     * Rechecks stage bounds, fixed rectangles and mutual overlap with unpadded rotated boxes;
     * boxes that only share an edge pass, since intersectsAny compares strictly.
     */
    private static boolean validateScatter(List<LetterLayout> layout) {
        List<Box> placed = new ArrayList<>();
        for (LetterLayout item : layout) {
            Box box = rotatedBox(item.scatterLeft, item.scatterTop, item.width, item.height, item.scatterRotate, 0f);
            if (!fitsStage(box) || intersectsAny(box, FIXED_EXCLUSIONS, 0) || intersectsAny(box, placed, 0)) {
                return false;
            }
            placed.add(box);
        }
        return true;
    }

    private static void applyEmergencyLayout(List<LetterLayout> layout) {
        List<LetterLayout> ordered = new ArrayList<>(layout);
        Collections.sort(ordered, HEIGHT_DESC);
        // The tallest letters, at most four and at least half rounded up, form the bottom row
        // between the two bottom-corner rectangles; the rest form a top row between the side
        // margins. Seven letters put four below and three above.
        int bottomCount = Math.min(4, (int) Math.ceil(ordered.size() / 2d));
        List<LetterLayout> bottomRowItems = new ArrayList<>(ordered.subList(0, bottomCount));
        List<LetterLayout> topRowItems = new ArrayList<>(ordered.subList(bottomCount, ordered.size()));
        placeRow(bottomRowItems, BOTTOM_NAV_WIDTH, STAGE_WIDTH - BOTTOM_NAV_WIDTH, true);
        placeRow(topRowItems, STAGE_EDGE_X, STAGE_WIDTH - STAGE_EDGE_X, false);
    }

    private static void placeRow(List<LetterLayout> row, int startX, int endX, boolean bottomRow) {
        if (row.isEmpty()) {
            return;
        }
        int total = 0;
        for (LetterLayout item : row) {
            total += item.width;
        }
        // Spacing is even, with equal gaps at both ends, but never below 24 px. A 1896 px span
        // holding two 300 px letters gives (1896 - 600) / 3 = 432, so the letters start at 862 and
        // 1594. When the letters are too wide for the span, the 24 px floor lets the row extend
        // past endX, and the final validation then rejects the layout.
        float gap = Math.max(24f, (float) (endX - startX - total) / (row.size() + 1));
        float left = startX + gap;
        for (LetterLayout item : row) {
            item.scatterLeft = Math.round(left);
            // Bottom-row letters rest their bottoms on STAGE_BOTTOM_Y; top-row letters start at
            // STAGE_EDGE_Y.
            item.scatterTop = bottomRow ? STAGE_BOTTOM_Y - item.height : STAGE_EDGE_Y;
            item.scatterRotate = 0;
            // A top-row letter that hits a corner or song-bar rectangle drops to y 262, below all
            // three top rectangles (the lowest ends at 250), but only when height + 262 stays
            // within 1226.
            if (!bottomRow && intersectsAny(new Box(item.scatterLeft, item.scatterTop, item.scatterLeft + item.width, item.scatterTop + item.height), FIXED_EXCLUSIONS, 0) &&
                    item.height + 262 <= 1226) {
                item.scatterTop = 262;
            }
            left += item.width + gap;
        }
    }

    /**
     * Returns {minLeft, maxLeft, minTop, maxTop} for the unrotated left and top.
     */
    private static int[] candidateRange(Box zone, int width, int height, int angle) {
        double rad = Math.toRadians(angle);
        // Half the extra width that rotation adds to the bounding box, so the rotated box stays
        // inside the zone: a 200 px square at 34 degrees gives 38.
        int offset = (int) Math.max(0, (Math.abs(Math.cos(rad) * width) + Math.abs(height * Math.sin(rad)) - width) / 2d);
        // Horizontal limits combine the zone, narrowed on both sides by the rotation offset, with
        // the stage margins.
        int left = Math.max(STAGE_EDGE_X, Math.round(zone.left) + offset);
        int right = Math.min(STAGE_WIDTH - width - STAGE_EDGE_X, Math.round(zone.right) - width - offset);
        int topBound = STAGE_HEIGHT - height - 80;
        int top1;
        int top2;
        // The lower zone always ends at STAGE_BOTTOM_Y, so both candidates exceed topBound and
        // clamp to it. Height 200 gives 1040 and 1064, both clamped to 1016, so lower letters get
        // a single top that puts their bottom at 1216.
        if (zone.top >= TARGET_CENTER_Y) {
            int zoneBottom = Math.min(Math.round(zone.bottom) + 36, STAGE_HEIGHT);
            int t1 = clamp(zoneBottom - height - 12, STAGE_EDGE_Y, topBound);
            int t2 = clamp(zoneBottom - height + 12, STAGE_EDGE_Y, topBound);
            top1 = Math.min(t1, t2);
            top2 = Math.max(t1, t2);
        } else {
            // In the upper zone the top ranges from the zone top down to where the letter's bottom
            // meets the zone bottom. A zone from 70 to 558 and height 300 give 70 to 258; a letter
            // taller than the zone gets the zone top alone.
            int zoneHeight = Math.round(zone.bottom - zone.top);
            int t1 = clamp(Math.min(Math.round(zone.top), Math.round(zone.bottom) - height), STAGE_EDGE_Y, topBound);
            int t2 = clamp(Math.round(zone.bottom) - Math.min(height, zoneHeight), STAGE_EDGE_Y, topBound);
            top1 = Math.min(t1, t2);
            top2 = Math.max(t1, t2);
        }
        // null means the letter cannot fit this zone at this angle, and callers move on to another
        // angle.
        return right < left || top2 < top1 ? null : new int[]{left, right, top1, top2};
    }

    private static boolean fitsStage(Box box) {
        return box.left >= 0 && box.top >= 0 && box.right <= STAGE_WIDTH && box.bottom <= STAGE_HEIGHT;
    }

    /**
     * With a positive tolerance, an overlap is ignored when box's top lies within that many pixels
     * above other's bottom: against a slot ending at 900 with tolerance 150, a letter whose top is
     * at 800 passes and one at 700 collides.
     */
    private static boolean intersectsAny(Box box, List<Box> others, int bottomTolerance) {
        for (Box other : others) {
            if (box.left < other.right && box.right > other.left && box.top < other.bottom && box.bottom > other.top) {
                if (bottomTolerance <= 0 || box.top < other.bottom - bottomTolerance) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 碰撞用的外扩边距：字母短边的 12%，至少 18px。 */
    private static int pad(LetterLayout item) {
        // A 200 x 300 letter gets 24; any short side under 150 falls to the 18 floor.
        return Math.max(18, Math.round(Math.min(item.width, item.height) * 0.12f));
    }

    /**
     * Axis-aligned bounds of the rectangle turned by angle about its centre, grown by pad on every
     * side: a 200 x 200 letter at 34 degrees spans about 277.6 px each way.
     */
    private static Box rotatedBox(float left, float top, int width, int height, int angle, float pad) {
        double rad = Math.toRadians(angle);
        double boundsWidth = Math.abs(Math.cos(rad) * width) + Math.abs(Math.sin(rad) * height);
        double boundsHeight = Math.abs(width * Math.sin(rad)) + Math.abs(height * Math.cos(rad));
        double centerX = left + width / 2f;
        double centerY = top + height / 2f;
        return new Box((float) (centerX - boundsWidth / 2 - pad),
                (float) (centerY - boundsHeight / 2 - pad),
                (float) (centerX + boundsWidth / 2 + pad),
                (float) (centerY + boundsHeight / 2 + pad));
    }

    private static List<Box> buildZones(float letterHeight) {
        List<Box> zones = new ArrayList<>();
        // The band kept clear here is centred on TARGET_CENTER_Y, 0.33 of letterHeight tall, plus
        // 24 px below. With letterHeight 400 it runs from 582 to 738, which gives an upper zone
        // from 70 to 558 and a lower one from 738 to 1216.
        float targetTop = TARGET_CENTER_Y - letterHeight * 0.165f;
        float targetBottom = targetTop + letterHeight * 0.33f + 24f;
        // 高度不足 80 的空余带不作为候选区。
        float upperBottom = Math.max(STAGE_EDGE_Y, targetTop - 24f);
        if (upperBottom - STAGE_EDGE_Y >= 80f) {
            zones.add(new Box(STAGE_EDGE_X, STAGE_EDGE_Y, STAGE_WIDTH - STAGE_EDGE_X, upperBottom));
        }
        float lowerTop = Math.min(STAGE_BOTTOM_Y, targetBottom);
        if (STAGE_BOTTOM_Y - lowerTop >= 80f) {
            zones.add(new Box(STAGE_EDGE_X, lowerTop, STAGE_WIDTH - STAGE_EDGE_X, STAGE_BOTTOM_Y));
        }
        return zones;
    }

    private static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    private static int randomBetween(int min, int max, Random rng) {
        // Both ends are inclusive; a range with max at or below min returns min without drawing
        // from rng.
        return max <= min ? min : min + rng.nextInt(max - min + 1);
    }

    /**
     * Float rectangle in stage pixels; fitsStage allows right and bottom to equal the stage size,
     * and intersectsAny ignores shared edges.
     */
    private static final class Box {
        final float left;
        final float top;
        final float right;
        final float bottom;

        Box(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
