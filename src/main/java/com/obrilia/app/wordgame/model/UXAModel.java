/*
 * Turns loosely typed JSON from the word-game service into validated, sorted beans, then pairs
 * each letter of a word with its letter-library assets for play. A group of lenient readers
 * (asString, asFiniteNumber, asInt, asPositiveInteger, asBoolean, asColor, normalizeMediaUrl)
 * coerce every field and fall back to defaults, so a bad field mostly drops one item rather than
 * throwing. Categories and words are normalized separately, grouped by buildCatalog, and navigated
 * with findSameCategoryNeighbor and findNextCategoryId. The letter library from
 * normalizeLetterLibrary feeds buildGameLetters, which needs a word's letterSounds to line up
 * one-to-one, in order, with the letters of its English part. Every member is static and the
 * constructor is private.
 */
package com.obrilia.app.wordgame.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.wordgame.bean.UXASettingsBean;
import com.obrilia.app.wordgame.bean.WordBean;
import com.obrilia.app.wordgame.bean.WordCategoryBean;
import com.obrilia.app.wordgame.bean.WordGameConfigBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** 单词认知模块纯数据处理逻辑：规范化接口数据并匹配单词与字母资源。 */
public final class UXAModel {
    public static final int WORD_GAME_STAGE_WIDTH = 2756;
    public static final int WORD_GAME_STAGE_HEIGHT = 1296;
    /** The media host; the system property obrilia.word.media points it elsewhere (tests, tries). */
    public static final String APPROVED_MEDIA_PREFIX =
            System.getProperty("obrilia.word.media", "https://media-cdn.example/");
    public static final String APPROVED_MEDIA_HOST =
            "media-cdn.example";
    /**
     * Fallbacks used by normalizeSettings whenever the matching key is missing or fails
     * COLOR_PATTERN.
     */
    private static final String DEFAULT_BACKGROUND_COLOR = "#027474";
    private static final String DEFAULT_TAB_NORMAL_TEXT = "#ffffff";
    private static final String DEFAULT_TAB_ACTIVE_TEXT = "#ffffff";
    private static final String DEFAULT_TAB_NORMAL_BG = "#438772";
    private static final String DEFAULT_TAB_ACTIVE_BG = "#00272f";
    private static final String DEFAULT_CARD_TITLE = "#ffffff";
    private static final int MIN_INTERACTIVE_LETTER_SIDE = 120;
    private static final int[] WORD_SCATTER_ROTATIONS = {-34, 34, -18, 18, 0};
    /**
     * Exactly '#' plus six hex digits, so short forms such as "#fff" and eight-digit forms with
     * alpha fail and take the fallback.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("^#[0-9a-fA-F]{6}$");
    /**
     * Runs of ASCII letters joined by single hyphens or apostrophes: "ice-cream", "don't" and
     * "Dog" match, while "-a", "a--b" and "cat1" do not.
     */
    private static final Pattern ENGLISH_PATTERN =
            Pattern.compile("^[a-z]+(?:[-'][a-z]+)*$", Pattern.CASE_INSENSITIVE);
    /**
     * Checked after upper-casing, so it accepts exactly one letter A to Z.
     */
    private static final Pattern LETTER_PATTERN = Pattern.compile("^[A-Z]$");
    /**
     * Orders categories by sortOrder ascending, then by id ascending to break ties;
     * Integer.compare avoids the overflow that subtracting the values could cause.
     */
    private static final Comparator<WordCategoryBean> CATEGORY_COMPARATOR =
            new Comparator<WordCategoryBean>() {
                @Override
                public int compare(WordCategoryBean left, WordCategoryBean right) {
                    int sortCompare = Integer.compare(left.getSortOrder(), right.getSortOrder());
                    if (sortCompare != 0) return sortCompare;
                    return Integer.compare(left.getId(), right.getId());
                }
            };
    /**
     * Same order as the category comparator, sortOrder then id; every word list this class returns
     * or builds is sorted with it.
     */
    private static final Comparator<WordBean> WORD_COMPARATOR = new Comparator<WordBean>() {
        @Override
        public int compare(WordBean left, WordBean right) {
            int sortCompare = Integer.compare(left.getSortOrder(), right.getSortOrder());
            if (sortCompare != 0) return sortCompare;
            return Integer.compare(left.getId(), right.getId());
        }
    };

    /**
     * Only static helpers are offered, so no instance can be made.
     */
    private UXAModel() {
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    public static int[] getWordScatterRotations() {
        return WORD_SCATTER_ROTATIONS;
    }

    /**
     * Null, and the text "null" in any case after trimming (e.g. " NULL "), both become the empty
     * string; any other value becomes its trimmed toString.
     */
    private static String asString(Object value) {
        if (value == null) return "";
        String text = value.toString().trim();
        return "null".equalsIgnoreCase(text) ? "" : text;
    }

    /**
     * Numbers are used as they are; anything else is parsed from its trimmed text. NaN, infinities
     * (including the parsed text "Infinity") and parse failures all return the fallback, e.g.
     * "12.5" gives 12.5 and "abc" gives the fallback.
     */
    private static double asFiniteNumber(Object value, double fallbackValue) {
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return Double.isFinite(number) ? number : fallbackValue;
        }
        try {
            double number = Double.parseDouble(asString(value));
            return Double.isFinite(number) ? number : fallbackValue;
        } catch (Exception ignored) {
            return fallbackValue;
        }
    }

    /**
     * Rounds to the nearest whole number with halves going up: 2.5 gives 3, -2.5 gives -2;
     * unreadable input gives the fallback.
     */
    private static int asInt(Object value, int fallbackValue) {
        return (int) Math.round(asFiniteNumber(value, fallbackValue));
    }

    /**
     * Accepts only whole numbers from 1 to Integer.MAX_VALUE: "3" and 3.0 give 3, while 3.5, 0, -1
     * and non-numeric text (read as 0) give null.
     */
    private static Integer asPositiveInteger(Object value) {
        if (value == null) return null;
        double number = asFiniteNumber(value, 0);
        if (number <= 0 || number > Integer.MAX_VALUE || number != Math.floor(number)) return null;
        return (int) number;
    }

    /**
     * Only a real Boolean or the text "true"/"false" in any case counts; 1, "1" or "yes" fall
     * back.
     */
    private static boolean asBoolean(Object value, boolean fallbackValue) {
        if (value instanceof Boolean) return (Boolean) value;
        String text = asString(value);
        if ("true".equalsIgnoreCase(text)) return true;
        if ("false".equalsIgnoreCase(text)) return false;
        return fallbackValue;
    }

    /**
     * Returns the trimmed URL only when it starts with APPROVED_MEDIA_PREFIX and has no space or
     * control character inside; every other case yields the empty string, which callers test with
     * TextUtils.isEmpty to reject the field or item.
     */
    public static String normalizeMediaUrl(Object value) {
        String url = asString(value);
        if (TextUtils.isEmpty(url)) return "";
        // Any character at or below a space, such as an inner blank in "…/a b.png" or a tab,
        // rejects the whole URL.
        for (int index = 0; index < url.length(); index += 1) {
            if (url.charAt(index) <= ' ') return "";
        }
        // A plain, case-sensitive prefix test on the trimmed text.
        return url.startsWith(APPROVED_MEDIA_PREFIX) ? url : "";
    }

    /**
     * Returns the trimmed value when it matches COLOR_PATTERN, otherwise the given fallback.
     */
    public static String asColor(Object value, String fallbackColor) {
        String color = asString(value);
        return COLOR_PATTERN.matcher(color).matches() ? color : fallbackColor;
    }

    /**
     * A null object is read as empty, so every color then takes its default; each key is checked
     * on its own, so one bad value does not affect the rest.
     */
    public static UXASettingsBean normalizeSettings(JSONObject data) {
        UXASettingsBean settings = new UXASettingsBean();
        JSONObject source = data != null ? data : new JSONObject();
        settings.setGameHomeBackgroundColor(asColor(source.get("gameHomeBackgroundColor"), DEFAULT_BACKGROUND_COLOR));
        settings.setGameTopTabLabelNormalColor(
                asColor(source.get("gameTopTabLabelNormalColor"), DEFAULT_TAB_NORMAL_TEXT)
        );
        settings.setGameTopTabLabelActiveColor(
                asColor(source.get("gameTopTabLabelActiveColor"), DEFAULT_TAB_ACTIVE_TEXT)
        );
        settings.setGameTabIndicatorNormalColor(
                asColor(source.get("gameTabIndicatorNormalColor"), DEFAULT_TAB_NORMAL_BG)
        );
        settings.setGameTabIndicatorActiveColor(
                asColor(source.get("gameTabIndicatorActiveColor"), DEFAULT_TAB_ACTIVE_BG)
        );
        settings.setGameCardTitleNormalColor(
                asColor(source.get("gameCardTitleNormalColor"), DEFAULT_CARD_TITLE)
        );
        return settings;
    }

    /**
     * Collapses whitespace runs to single spaces and splits: the first token must match
     * ENGLISH_PATTERN and the rest is rejoined as the translation. For example "cat   猫 咪" gives
     * english "cat" and translation "猫 咪", while "cat" alone gives an empty translation. Empty
     * input or an invalid first token returns null.
     */
    public static ParsedWordLabel parseWordLabel(Object value) {
        String rawWord = asString(value).replaceAll("\\s+", " ");
        if (TextUtils.isEmpty(rawWord)) return null;
        String[] parts = rawWord.split(" ");
        String english = parts[0];
        if (!ENGLISH_PATTERN.matcher(english).matches()) return null;
        StringBuilder translation = new StringBuilder();
        for (int index = 1; index < parts.length; index += 1) {
            if (translation.length() > 0) translation.append(" ");
            translation.append(parts[index]);
        }
        return new ParsedWordLabel(english, translation.toString());
    }

    /**
     * Keeps only ASCII letters and upper-cases them, one string per letter: "ice-cream" gives
     * I,C,E,C,R,E,A,M (eight entries), and empty or letterless input gives an empty array.
     */
    public static String[] extractExpectedLetters(String english) {
        if (TextUtils.isEmpty(english)) return new String[0];
        String letters = english.replaceAll("[^a-zA-Z]", "").toUpperCase(Locale.US);
        if (TextUtils.isEmpty(letters)) return new String[0];
        String[] result = new String[letters.length()];
        for (int index = 0; index < letters.length(); index += 1) {
            result[index] = String.valueOf(letters.charAt(index));
        }
        return result;
    }

    /**
     * Throws on a null array and skips non-object items. An item is kept only when scope is
     * exactly "word", enabled is true (missing counts as false), id is a positive whole number and
     * the name is non-empty. sortOrder defaults to 0, duplicate ids are not merged, and the result
     * is sorted with CATEGORY_COMPARATOR.
     */
    public static List<WordCategoryBean> normalizeCategories(JSONArray source) {
        if (source == null) throw new IllegalArgumentException("互动单词分类数据格式错误");
        List<WordCategoryBean> categories = new ArrayList<>();
        for (int index = 0; index < source.size(); index += 1) {
            Object item = source.get(index);
            if (!(item instanceof JSONObject)) continue;
            JSONObject data = (JSONObject) item;
            if (!"word".equals(asString(data.get("scope"))) || !asBoolean(data.get("enabled"), false)) continue;
            Integer id = asPositiveInteger(data.get("id"));
            String name = asString(data.get("name"));
            if (id == null || TextUtils.isEmpty(name)) continue;
            WordCategoryBean category = new WordCategoryBean();
            category.setId(id);
            category.setScope("word");
            category.setName(name);
            category.setSortOrder(asInt(data.get("sortOrder"), 0));
            category.setEnabled(true);
            category.setDefault(asBoolean(data.get("isDefault"), false));
            categories.add(category);
        }
        Collections.sort(categories, CATEGORY_COMPARATOR);
        return categories;
    }

    /**
     * Returns the first category flagged as default in list order, otherwise the first entry; 0
     * for a null or empty list, a value no normalized category can have since ids are positive.
     */
    public static int selectDefaultCategoryId(List<WordCategoryBean> categories) {
        if (categories == null || categories.isEmpty()) return 0;
        for (WordCategoryBean category : categories) {
            if (category.isDefault()) return category.getId();
        }
        return categories.get(0).getId();
    }

    /**
     * All or nothing: returns null unless the array has exactly one object per expected letter,
     * each with the same letter at the same index (compared after upper-casing) and both
     * pronunciation ids non-empty. For expected [C,A,T] it needs three entries in the order c, a,
     * t. expectedLetters must not be null.
     */
    public static List<WordBean.LetterSoundBean> normalizeLetterSounds(
            JSONArray source,
            String[] expectedLetters
    ) {
        if (source == null || source.size() != expectedLetters.length) return null;
        List<WordBean.LetterSoundBean> sounds = new ArrayList<>();
        for (int index = 0; index < source.size(); index += 1) {
            Object item = source.get(index);
            if (!(item instanceof JSONObject)) return null;
            JSONObject data = (JSONObject) item;
            String letter = asString(data.get("letter")).toUpperCase(Locale.US);
            String dragId = asString(data.get("dragPronunciationId"));
            String endId = asString(data.get("endPronunciationId"));
            if (!letter.equals(expectedLetters[index]) || TextUtils.isEmpty(dragId) || TextUtils.isEmpty(endId)) {
                return null;
            }
            WordBean.LetterSoundBean sound = new WordBean.LetterSoundBean();
            sound.setLetter(letter);
            sound.setDragPronunciationId(dragId);
            sound.setEndPronunciationId(endId);
            sounds.add(sound);
        }
        return sounds;
    }

    /**
     * Throws on a null array, keeps only items that normalizePlayableWord accepts in full, and
     * sorts them with WORD_COMPARATOR.
     */
    public static List<WordBean> normalizeWords(JSONArray source) {
        if (source == null) throw new IllegalArgumentException("互动单词数据格式错误");
        List<WordBean> words = new ArrayList<>();
        for (int index = 0; index < source.size(); index += 1) {
            Object item = source.get(index);
            if (!(item instanceof JSONObject)) continue;
            WordBean word = normalizePlayableWord((JSONObject) item);
            if (word != null) words.add(word);
        }
        Collections.sort(words, WORD_COMPARATOR);
        return words;
    }

    /**
     * Builds a word only when every part needed for play is present: enabled true, locked
     * explicitly false, positive id and categoryId, a valid label, three media URLs under the
     * approved prefix, and letterSounds matching the label's letters. Any missing part returns
     * null, so callers just skip the item.
     */
    private static WordBean normalizePlayableWord(JSONObject data) {
        if (data == null || !asBoolean(data.get("enabled"), false)) return null;
        // A missing or unreadable locked flag counts as locked.
        if (asBoolean(data.get("locked"), true)) return null;
        Integer id = asPositiveInteger(data.get("id"));
        Integer categoryId = asPositiveInteger(data.get("categoryId"));
        ParsedWordLabel parsed = parseWordLabel(data.get("word"));
        String audioUrl = normalizeMediaUrl(data.get("wordAudioUrl"));
        String thumbUrl = normalizeMediaUrl(data.get("thumbnailUrl"));
        String imageUrl = normalizeMediaUrl(data.get("completedAnimalImageUrl"));
        if (id == null || categoryId == null || parsed == null || TextUtils.isEmpty(audioUrl)
                || TextUtils.isEmpty(thumbUrl) || TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        String[] expectedLetters = extractExpectedLetters(parsed.english);
        if (expectedLetters.length == 0) return null;
        Object letterValue = data.get("letterSounds");
        if (!(letterValue instanceof JSONArray)) return null;
        List<WordBean.LetterSoundBean> letterSounds =
                normalizeLetterSounds((JSONArray) letterValue, expectedLetters);
        if (letterSounds == null || letterSounds.isEmpty()) return null;
        WordBean word = new WordBean();
        word.setId(id);
        word.setCategoryId(categoryId);
        // The stored label is rebuilt from the parsed parts, so extra whitespace in the source is
        // collapsed to single spaces.
        word.setWord(!TextUtils.isEmpty(parsed.translation) ? parsed.english + " " + parsed.translation : parsed.english);
        word.setWordAudioUrl(audioUrl);
        word.setThumbnailUrl(thumbUrl);
        word.setCompletedAnimalImageUrl(imageUrl);
        // Defaults to 100 and is clamped to 30–180, e.g. 250 becomes 180 and 10 becomes 30.
        word.setFinalDogScalePercent(clampPercent(asInt(data.get("finalDogScalePercent"), 100), 30, 180));
        // Null when the field is absent or not a positive whole number.
        word.setNurseryRhymeVideoId(asPositiveInteger(data.get("nurseryRhymeVideoId")));
        // Negative start times become 0.
        word.setNurseryRhymeStartSeconds(Math.max(0, asInt(data.get("nurseryRhymeStartSeconds"), 0)));
        word.setLetterSounds(letterSounds);
        word.setSortOrder(asInt(data.get("sortOrder"), 0));
        word.setPlayCount(Math.max(0, asInt(data.get("playCount"), 0)));
        word.setEnabled(true);
        word.setLocked(false);
        return word;
    }

    /**
     * Like normalizeWords, but also keeps locked words as display-only cards. Unlocked items go
     * through normalizePlayableWord and are dropped unless fully playable; locked items need only
     * id, categoryId, a valid label and a thumbnail under the approved prefix, and get no audio,
     * image or letter sounds.
     */
    public static List<WordBean> normalizeWordCards(JSONArray source) {
        if (source == null) throw new IllegalArgumentException("互动单词数据格式错误");
        List<WordBean> cards = new ArrayList<>();
        for (int index = 0; index < source.size(); index += 1) {
            Object item = source.get(index);
            if (!(item instanceof JSONObject)) continue;
            JSONObject data = (JSONObject) item;
            if (!asBoolean(data.get("enabled"), false)) continue;
            // A missing locked flag counts as locked, so such items take the thumbnail-only path.
            boolean locked = asBoolean(data.get("locked"), true);
            Integer id = asPositiveInteger(data.get("id"));
            Integer categoryId = asPositiveInteger(data.get("categoryId"));
            ParsedWordLabel parsed = parseWordLabel(data.get("word"));
            // These checks run for both paths; the playable path repeats them inside
            // normalizePlayableWord.
            if (id == null || categoryId == null || parsed == null) continue;
            if (!locked) {
                WordBean playable = normalizePlayableWord(data);
                if (playable != null) cards.add(playable);
                continue;
            }
            String thumbUrl = normalizeMediaUrl(data.get("thumbnailUrl"));
            if (TextUtils.isEmpty(thumbUrl)) continue;
            WordBean lockedWord = new WordBean();
            lockedWord.setId(id);
            lockedWord.setCategoryId(categoryId);
            String label = parsed.english;
            if (!TextUtils.isEmpty(parsed.translation)) label += " " + parsed.translation;
            lockedWord.setWord(label);
            lockedWord.setThumbnailUrl(thumbUrl);
            lockedWord.setSortOrder(asInt(data.get("sortOrder"), 0));
            lockedWord.setPlayCount(Math.max(0, asInt(data.get("playCount"), 0)));
            lockedWord.setEnabled(true);
            lockedWord.setLocked(true);
            cards.add(lockedWord);
        }
        Collections.sort(cards, WORD_COMPARATOR);
        return cards;
    }

    /**
     * A null object is read as empty. Each URL field becomes "" when absent or off-prefix, sizes
     * take fixed defaults, and colors fall back to fixed hex values.
     */
    public static WordGameConfigBean normalizeLetterLibrary(JSONObject data) {
        WordGameConfigBean config = new WordGameConfigBean();
        JSONObject source = data != null ? data : new JSONObject();
        config.setBackIconUrl(normalizeMediaUrl(source.get("backIconUrl")));
        config.setPreviousIconUrl(normalizeMediaUrl(source.get("previousIconUrl")));
        config.setNextIconUrl(normalizeMediaUrl(source.get("nextIconUrl")));
        config.setSongIconUrl(normalizeMediaUrl(source.get("songIconUrl")));
        config.setBackgroundImageUrl(normalizeMediaUrl(source.get("backgroundImageUrl")));
        config.setBackgroundMusicUrl(normalizeMediaUrl(source.get("backgroundMusicUrl")));
        config.setIntroAnimalAnimationUrl(normalizeMediaUrl(source.get("introAnimalAnimationUrl")));
        config.setMonsterAudioUrl(normalizeMediaUrl(source.get("monsterAudioUrl")));
        config.setStarExplosionAudioUrl(normalizeMediaUrl(source.get("starExplosionAudioUrl")));
        // The LinkedHashSet removes duplicate URLs from the list and the single field and keeps
        // input order. The URL chosen below is therefore the first of the list, or the single
        // field when the list has none.
        Set<String> explosionUrls = new LinkedHashSet<>();
        Object animations = source.get("starExplosionAnimationUrls");
        if (animations instanceof JSONArray) {
            for (int index = 0; index < ((JSONArray) animations).size(); index += 1) {
                String url = normalizeMediaUrl(((JSONArray) animations).get(index));
                if (!TextUtils.isEmpty(url)) explosionUrls.add(url);
            }
        }
        // The single field is added after the list items, so it only comes first when the list
        // gives no valid URL, and it is dropped if it repeats a list URL.
        String singleUrl = normalizeMediaUrl(source.get("starExplosionAnimationUrl"));
        if (!TextUtils.isEmpty(singleUrl)) explosionUrls.add(singleUrl);
        List<String> normalizedExplosionUrls = new ArrayList<>(explosionUrls);
        config.setStarExplosionAnimationUrls(normalizedExplosionUrls);
        // With no valid URL the single-URL setter is not called and the bean keeps whatever value
        // it already holds.
        if (!normalizedExplosionUrls.isEmpty()) {
            config.setStarExplosionAnimationUrl(normalizedExplosionUrls.get(0));
        }
        config.setLetterGap(Math.max(0, asInt(source.get("letterGap"), 0)));
        // Size fields take the fallback unless they are positive whole numbers, e.g. "0" or 840.5
        // both give 840.
        config.setFinalImageWidth(asPositive(source.get("finalImageWidth"), 840));
        config.setFinalImageHeight(asPositive(source.get("finalImageHeight"), 900));
        config.setFinalImageBackgroundWidth(asPositive(source.get("finalImageBackgroundWidth"), 840));
        config.setFinalImageBackgroundHeight(asPositive(source.get("finalImageBackgroundHeight"), 900));
        config.setLetterDefaultWidth(asPositive(source.get("letterDefaultWidth"), 329));
        // Defaults to 100 and is clamped to 1–100.
        config.setLetterDefaultHeightPercent(clampPercent(asInt(source.get("letterDefaultHeightPercent"), 100), 1, 100));
        config.setLetterBoxHeight(Math.max(0, asInt(source.get("letterBoxHeight"), 0)));
        // These Y values are only rounded, so negative values pass through.
        config.setLetterUpperMiddleY(asInt(source.get("letterUpperMiddleY"), 0));
        config.setLetterMiddleY(asInt(source.get("letterMiddleY"), 0));
        config.setLetterMiddleLowerY(asInt(source.get("letterMiddleLowerY"), 0));
        config.setLetterFullY(asInt(source.get("letterFullY"), 0));
        config.setReplayButtonBackgroundColor(asColor(source.get("replayButtonBackgroundColor"), "#f4cb7c"));
        config.setReplayButtonTextColor(asColor(source.get("replayButtonTextColor"), "#252525"));
        config.setNextButtonBackgroundColor(asColor(source.get("nextButtonBackgroundColor"), "#f4cb7c"));
        config.setNextButtonTextColor(asColor(source.get("nextButtonTextColor"), "#252525"));
        // Invalid letter entries are dropped while duplicates are kept; findLetterAsset then uses
        // the first match for a letter.
        Object lettersValue = source.get("letters");
        List<WordGameConfigBean.LetterConfigBean> letters = new ArrayList<>();
        if (lettersValue instanceof JSONArray) {
            for (int index = 0; index < ((JSONArray) lettersValue).size(); index += 1) {
                Object item = ((JSONArray) lettersValue).get(index);
                if (!(item instanceof JSONObject)) continue;
                WordGameConfigBean.LetterConfigBean letter = normalizeLetterConfig((JSONObject) item);
                if (letter != null) letters.add(letter);
            }
        }
        config.setLetters(letters);
        return config;
    }

    /**
     * Accepts one letter A–Z after upper-casing ("b" becomes "B", "ab" is rejected) and needs all
     * three image URLs under the approved prefix, otherwise returns null. writingZone defaults to
     * "middle" when empty and is otherwise stored as given.
     */
    private static WordGameConfigBean.LetterConfigBean normalizeLetterConfig(JSONObject data) {
        if (data == null) return null;
        String letter = asString(data.get("letter")).toUpperCase(Locale.US);
        if (!LETTER_PATTERN.matcher(letter).matches()) return null;
        String baseUrl = normalizeMediaUrl(data.get("baseImageUrl"));
        String overlayUrl = normalizeMediaUrl(data.get("overlayImageUrl"));
        String gifUrl = normalizeMediaUrl(data.get("dragGifUrl"));
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(overlayUrl) || TextUtils.isEmpty(gifUrl)) {
            return null;
        }
        WordGameConfigBean.LetterConfigBean config = new WordGameConfigBean.LetterConfigBean();
        config.setLetter(letter);
        config.setWritingZone(TextUtils.isEmpty(asString(data.get("writingZone")))
                ? "middle"
                : asString(data.get("writingZone")));
        config.setLetterWidth(asPositive(data.get("letterWidth"), 329));
        // letterHeightPercent defaults to 33 within 1–100; yOffset also defaults to 33 but may be
        // 0, within 0–100.
        config.setLetterHeightPercent(clampPercent(asInt(data.get("letterHeightPercent"), 33), 1, 100));
        config.setYOffset(clampPercent(asInt(data.get("yOffset"), 33), 0, 100));
        config.setBaseImageUrl(baseUrl);
        config.setOverlayImageUrl(overlayUrl);
        config.setDragGifUrl(gifUrl);
        config.setDragPronunciations(normalizePronunciations(data.get("dragPronunciations")));
        config.setEndPronunciations(normalizePronunciations(data.get("endPronunciations")));
        return config;
    }

    /**
     * Never returns null: a missing or non-array value gives an empty list. Entries without an id
     * or an approved audio URL are skipped, while an empty name is allowed.
     */
    private static List<WordGameConfigBean.PronunciationBean> normalizePronunciations(Object value) {
        List<WordGameConfigBean.PronunciationBean> result = new ArrayList<>();
        if (!(value instanceof JSONArray)) return result;
        for (int index = 0; index < ((JSONArray) value).size(); index += 1) {
            Object item = ((JSONArray) value).get(index);
            if (!(item instanceof JSONObject)) continue;
            JSONObject data = (JSONObject) item;
            String id = asString(data.get("id"));
            String audioUrl = normalizeMediaUrl(data.get("audioUrl"));
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(audioUrl)) continue;
            WordGameConfigBean.PronunciationBean pronunciation =
                    new WordGameConfigBean.PronunciationBean();
            pronunciation.setId(id);
            pronunciation.setName(asString(data.get("name")));
            pronunciation.setAudioUrl(audioUrl);
            result.add(pronunciation);
        }
        return result;
    }

    /**
     * Buckets words by category id: words whose categoryId matches no given category are dropped,
     * each bucket is sorted with WORD_COMPARATOR, and empty buckets are removed, so a category
     * with no words has no key at all. Categories sharing an id share one bucket.
     */
    public static Map<Integer, List<WordBean>> buildCatalog(
            List<WordCategoryBean> categories,
            List<WordBean> words
    ) {
        Map<Integer, List<WordBean>> catalog = new HashMap<>();
        if (categories != null) {
            for (WordCategoryBean category : categories) {
                catalog.put(category.getId(), new ArrayList<WordBean>());
            }
        }
        if (words != null) {
            for (WordBean word : words) {
                if (word.getCategoryId() == null) continue;
                List<WordBean> list = catalog.get(word.getCategoryId());
                if (list != null) list.add(word);
            }
        }
        for (List<WordBean> list : catalog.values()) {
            Collections.sort(list, WORD_COMPARATOR);
        }
        // Copies only the non-empty buckets into a new map so callers can tell a category has
        // words just by finding its key.
        Map<Integer, List<WordBean>> cleaned = new HashMap<>();
        for (Map.Entry<Integer, List<WordBean>> entry : catalog.entrySet()) {
            if (!entry.getValue().isEmpty()) cleaned.put(entry.getKey(), entry.getValue());
        }
        return cleaned;
    }

    /**
     * Never returns null: it returns the catalog's own list for the id, or a new empty list when
     * the catalog is null or has no such key.
     */
    public static List<WordBean> getWordsByCategory(Map<Integer, List<WordBean>> catalog, int categoryId) {
        List<WordBean> words = catalog != null ? catalog.get(categoryId) : null;
        return words != null ? words : new ArrayList<WordBean>();
    }

    /**
     * Takes the category of the first word with currentId, gathers that category's unlocked words,
     * sorts them and returns the one before or after. It returns null when the current word is
     * missing or locked, or sits at either end, since there is no wrap-around. With unlocked ids
     * [4, 7, 9], current 7 gives 4 backward and 9 forward, while current 9 forward gives null.
     */
    public static WordBean findSameCategoryNeighbor(
            List<WordBean> words,
            int currentId,
            boolean previous
    ) {
        if (words == null) return null;
        Integer categoryId = null;
        for (WordBean word : words) {
            if (word.getId() == currentId) {
                categoryId = word.getCategoryId();
                break;
            }
        }
        if (categoryId == null) return null;
        List<WordBean> sameCategory = new ArrayList<>();
        for (WordBean word : words) {
            if (categoryId.equals(word.getCategoryId()) && !word.isLocked()) sameCategory.add(word);
        }
        Collections.sort(sameCategory, WORD_COMPARATOR);
        int currentIndex = -1;
        for (int index = 0; index < sameCategory.size(); index += 1) {
            if (sameCategory.get(index).getId() == currentId) {
                currentIndex = index;
                break;
            }
        }
        if (currentIndex < 0) return null;
        int targetIndex = previous ? currentIndex - 1 : currentIndex + 1;
        return targetIndex >= 0 && targetIndex < sameCategory.size()
                ? sameCategory.get(targetIndex)
                : null;
    }

    /**
     * Wraps around: with ids [2, 5, 8], current 8 gives 2. An unknown current id gives the first
     * category, and a null or empty list gives 0.
     */
    public static int findNextCategoryId(List<WordCategoryBean> categories, int currentCategoryId) {
        if (categories == null || categories.isEmpty()) return 0;
        for (int index = 0; index < categories.size(); index += 1) {
            if (categories.get(index).getId() == currentCategoryId) {
                return categories.get((index + 1) % categories.size()).getId();
            }
        }
        return categories.get(0).getId();
    }

    /**
     * Re-derives the letters from the word's label and builds one GameLetter per letter. It
     * returns null for the whole word if the label is invalid, the sound count differs, a letter
     * has no asset, a sound's letter does not match, or no audio remains after fallback. word must
     * not be null.
     */
    public static List<GameLetter> buildGameLetters(
            WordBean word,
            List<WordGameConfigBean.LetterConfigBean> letterAssets
    ) {
        ParsedWordLabel parsed = parseWordLabel(word.getWord());
        if (parsed == null) return null;
        String[] expectedLetters = extractExpectedLetters(parsed.english);
        if (expectedLetters.length == 0) return null;
        List<WordBean.LetterSoundBean> sounds = word.getLetterSounds();
        if (sounds == null || sounds.size() != expectedLetters.length) return null;
        List<GameLetter> letters = new ArrayList<>();
        for (int index = 0; index < expectedLetters.length; index += 1) {
            String expectedLetter = expectedLetters[index];
            WordGameConfigBean.LetterConfigBean asset =
                    findLetterAsset(letterAssets, expectedLetter);
            WordBean.LetterSoundBean sound = sounds.get(index);
            if (asset == null || sound == null || !expectedLetter.equals(sound.getLetter())) {
                return null;
            }
            String dragUrl =
                    findPronunciationAudioUrl(asset.getDragPronunciations(), sound.getDragPronunciationId());
            String endUrl =
                    findPronunciationAudioUrl(asset.getEndPronunciations(), sound.getEndPronunciationId());
            // When a sound's pronunciation id is unknown to the asset, the asset's first
            // pronunciation of that kind is used instead.
            if (TextUtils.isEmpty(dragUrl)) dragUrl = firstPronunciationAudioUrl(asset.getDragPronunciations());
            if (TextUtils.isEmpty(endUrl)) endUrl = firstPronunciationAudioUrl(asset.getEndPronunciations());
            if (TextUtils.isEmpty(dragUrl) || TextUtils.isEmpty(endUrl)) return null;
            GameLetter letter = new GameLetter();
            // The key is "<word id>-<index>-<letter>", e.g. word 12 "zoo" gives "12-0-Z", "12-1-O"
            // and "12-2-O"; the index keeps repeated letters distinct.
            letter.key = word.getId() + "-" + index + "-" + expectedLetter;
            letter.index = index;
            letter.letter = expectedLetter;
            letter.writingZone = asset.getWritingZone();
            letter.letterWidth = asset.getLetterWidth();
            letter.letterHeightPercent = asset.getLetterHeightPercent();
            letter.yOffset = asset.getYOffset();
            letter.baseImageUrl = asset.getBaseImageUrl();
            letter.overlayImageUrl = asset.getOverlayImageUrl();
            letter.dragGifUrl = asset.getDragGifUrl();
            letter.dragAudioUrl = dragUrl;
            letter.endAudioUrl = endUrl;
            letters.add(letter);
        }
        return letters;
    }

    /**
     * Case-insensitive match on the letter, returning the first asset found; entries with a null
     * letter never match because equalsIgnoreCase(null) is false.
     */
    private static WordGameConfigBean.LetterConfigBean findLetterAsset(
            List<WordGameConfigBean.LetterConfigBean> letters,
            String expectedLetter
    ) {
        if (letters == null || expectedLetter == null) return null;
        for (WordGameConfigBean.LetterConfigBean letter : letters) {
            if (expectedLetter.equalsIgnoreCase(letter.getLetter())) return letter;
        }
        return null;
    }

    /**
     * Exact, case-sensitive id match; returns "" when the list or id is missing or nothing
     * matches, which buildGameLetters treats as a cue to fall back.
     */
    private static String findPronunciationAudioUrl(
            List<WordGameConfigBean.PronunciationBean> pronunciations,
            String pronunciationId
    ) {
        if (pronunciations == null || TextUtils.isEmpty(pronunciationId)) return "";
        for (WordGameConfigBean.PronunciationBean pronunciation : pronunciations) {
            if (pronunciationId.equals(pronunciation.getId())) return pronunciation.getAudioUrl();
        }
        return "";
    }

    /**
     * The first entry's URL, or "" when the list is null or empty or that URL is null.
     */
    private static String firstPronunciationAudioUrl(
            List<WordGameConfigBean.PronunciationBean> pronunciations
    ) {
        if (pronunciations == null || pronunciations.isEmpty()) return "";
        String audioUrl = pronunciations.get(0).getAudioUrl();
        return audioUrl != null ? audioUrl : "";
    }

    /**
     * Returns the value when it is a whole number from 1 up, otherwise the fallback.
     */
    private static int asPositive(Object value, int fallbackValue) {
        Integer number = asPositiveInteger(value);
        return number != null ? number : fallbackValue;
    }

    /**
     * Bounds value to the range given, e.g. (250, 30, 180) gives 180 and (0, 1, 100) gives 1; the
     * minimum must not exceed the maximum.
     */
    private static int clampPercent(int value, int minimum, int maximum) {
        return Math.min(maximum, Math.max(minimum, value));
    }

    public static int getMinInteractiveLetterSide() {
        return MIN_INTERACTIVE_LETTER_SIDE;
    }

    /**
     * english is the first token that passed ENGLISH_PATTERN; translation is the remaining tokens
     * joined by single spaces and may be empty.
     */
    public static final class ParsedWordLabel {
        public final String english;
        public final String translation;

        public ParsedWordLabel(String english, String translation) {
            this.english = english;
            this.translation = translation;
        }
    }

    /**
     * Mutable holder with one instance per letter position, filled by buildGameLetters from the
     * matched asset and the resolved drag and end audio URLs.
     */
    public static final class GameLetter {
        public String key;
        public int index;
        public String letter;
        public String writingZone;
        public int letterWidth;
        public int letterHeightPercent;
        public int yOffset;
        public String baseImageUrl;
        public String overlayImageUrl;
        public String dragGifUrl;
        public String dragAudioUrl;
        public String endAudioUrl;
    }
}
