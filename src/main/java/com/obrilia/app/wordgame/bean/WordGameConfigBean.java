/*
 * Holds the word game's screen configuration decoded from JSON by fastjson: icon, background,
 * music, animation and sound URLs, integer layout values for letters and the final image, button
 * colors, and a list of per-letter settings. Each letter entry in turn carries a writing zone,
 * sizing, images and two lists of pronunciation choices, and each choice is an id, a name and an
 * audio URL. Apart from findLetter, which scans the letter list, every method only reads or
 * assigns one field. Int layout values default to 0 and object fields to null when their keys are
 * absent, and nothing here checks ranges or fills in defaults.
 */
package com.obrilia.app.wordgame.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 单词游戏的配置数据类
 */
public class WordGameConfigBean {
    @JSONField(name = "backIconUrl")
    private String backIconUrl;
    @JSONField(name = "previousIconUrl")
    private String previousIconUrl;
    @JSONField(name = "nextIconUrl")
    private String nextIconUrl;
    @JSONField(name = "songIconUrl")
    private String songIconUrl;
    @JSONField(name = "backgroundImageUrl")
    private String backgroundImageUrl;
    @JSONField(name = "backgroundMusicUrl")
    private String backgroundMusicUrl;
    @JSONField(name = "introAnimalAnimationUrl")
    private String introAnimalAnimationUrl;
    @JSONField(name = "monsterAudioUrl")
    private String monsterAudioUrl;
    /**
     * The class keeps both a single animation URL and a list of them. Neither is derived from the
     * other, and both may be present, absent or disagree.
     */
    @JSONField(name = "starExplosionAnimationUrl")
    private String starExplosionAnimationUrl;
    @JSONField(name = "starExplosionAnimationUrls")
    private List<String> starExplosionAnimationUrls;
    @JSONField(name = "starExplosionAudioUrl")
    private String starExplosionAudioUrl;

    /**
     * Layout values are plain ints with no unit conversion here; their scale is up to the code
     * that lays out the screen.
     */
    @JSONField(name = "letterGap")
    private int letterGap;

    @JSONField(name = "finalImageWidth")
    private int finalImageWidth;

    @JSONField(name = "finalImageHeight")
    private int finalImageHeight;

    @JSONField(name = "finalImageBackgroundWidth")
    private int finalImageBackgroundWidth;

    @JSONField(name = "finalImageBackgroundHeight")
    private int finalImageBackgroundHeight;

    /**
     * These config-wide letter sizes sit beside the per-letter letterWidth and letterHeightPercent
     * in LetterConfigBean. This class applies no fallback between them, so a per-letter 0 is
     * returned as 0.
     */
    @JSONField(name = "letterDefaultWidth")
    private int letterDefaultWidth;

    /**
     * This value is stored as a whole number named as a percent. No division by 100 happens here,
     * so a value of 50 is returned as 50.
     */
    @JSONField(name = "letterDefaultHeightPercent")
    private int letterDefaultHeightPercent;

    @JSONField(name = "letterBoxHeight")
    private int letterBoxHeight;

    /**
     * These four vertical positions for letters run from upper-middle to full. They are
     * independent ints, and no ordering between them is enforced.
     */
    @JSONField(name = "letterUpperMiddleY")
    private int letterUpperMiddleY;

    @JSONField(name = "letterMiddleY")
    private int letterMiddleY;

    @JSONField(name = "letterMiddleLowerY")
    private int letterMiddleLowerY;

    @JSONField(name = "letterFullY")
    private int letterFullY;

    /**
     * Colors are raw strings; a missing key leaves null, and no format is checked.
     */
    @JSONField(name = "replayButtonBackgroundColor")
    private String replayButtonBackgroundColor;

    @JSONField(name = "replayButtonTextColor")
    private String replayButtonTextColor;

    @JSONField(name = "nextButtonBackgroundColor")
    private String nextButtonBackgroundColor;

    @JSONField(name = "nextButtonTextColor")
    private String nextButtonTextColor;

    /**
     * This field has no annotation, so its key is the bean property name letters. findLetter
     * searches this list, which is held by reference like the other lists.
     */
    private List<LetterConfigBean> letters;

    public String getBackIconUrl() {
        return backIconUrl;
    }

    public void setBackIconUrl(String backIconUrl) {
        this.backIconUrl = backIconUrl;
    }

    public String getPreviousIconUrl() {
        return previousIconUrl;
    }

    public void setPreviousIconUrl(String previousIconUrl) {
        this.previousIconUrl = previousIconUrl;
    }

    public String getNextIconUrl() {
        return nextIconUrl;
    }

    public void setNextIconUrl(String nextIconUrl) {
        this.nextIconUrl = nextIconUrl;
    }

    public String getSongIconUrl() {
        return songIconUrl;
    }

    public void setSongIconUrl(String songIconUrl) {
        this.songIconUrl = songIconUrl;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public String getBackgroundMusicUrl() {
        return backgroundMusicUrl;
    }

    public void setBackgroundMusicUrl(String backgroundMusicUrl) {
        this.backgroundMusicUrl = backgroundMusicUrl;
    }

    public String getIntroAnimalAnimationUrl() {
        return introAnimalAnimationUrl;
    }

    public void setIntroAnimalAnimationUrl(String introAnimalAnimationUrl) {
        this.introAnimalAnimationUrl = introAnimalAnimationUrl;
    }

    public String getMonsterAudioUrl() {
        return monsterAudioUrl;
    }

    public void setMonsterAudioUrl(String monsterAudioUrl) {
        this.monsterAudioUrl = monsterAudioUrl;
    }

    public String getStarExplosionAnimationUrl() {
        return starExplosionAnimationUrl;
    }

    public void setStarExplosionAnimationUrl(String starExplosionAnimationUrl) {
        this.starExplosionAnimationUrl = starExplosionAnimationUrl;
    }

    public List<String> getStarExplosionAnimationUrls() {
        return starExplosionAnimationUrls;
    }

    public void setStarExplosionAnimationUrls(List<String> starExplosionAnimationUrls) {
        this.starExplosionAnimationUrls = starExplosionAnimationUrls;
    }

    public String getStarExplosionAudioUrl() {
        return starExplosionAudioUrl;
    }

    public void setStarExplosionAudioUrl(String starExplosionAudioUrl) {
        this.starExplosionAudioUrl = starExplosionAudioUrl;
    }

    public int getLetterGap() {
        return letterGap;
    }

    public void setLetterGap(int letterGap) {
        this.letterGap = letterGap;
    }

    public int getFinalImageWidth() {
        return finalImageWidth;
    }

    public void setFinalImageWidth(int finalImageWidth) {
        this.finalImageWidth = finalImageWidth;
    }

    public int getFinalImageHeight() {
        return finalImageHeight;
    }

    public void setFinalImageHeight(int finalImageHeight) {
        this.finalImageHeight = finalImageHeight;
    }

    public int getFinalImageBackgroundWidth() {
        return finalImageBackgroundWidth;
    }

    public void setFinalImageBackgroundWidth(int finalImageBackgroundWidth) {
        this.finalImageBackgroundWidth = finalImageBackgroundWidth;
    }

    public int getFinalImageBackgroundHeight() {
        return finalImageBackgroundHeight;
    }

    public void setFinalImageBackgroundHeight(int finalImageBackgroundHeight) {
        this.finalImageBackgroundHeight = finalImageBackgroundHeight;
    }

    public int getLetterDefaultWidth() {
        return letterDefaultWidth;
    }

    public void setLetterDefaultWidth(int letterDefaultWidth) {
        this.letterDefaultWidth = letterDefaultWidth;
    }

    public int getLetterDefaultHeightPercent() {
        return letterDefaultHeightPercent;
    }

    public void setLetterDefaultHeightPercent(int letterDefaultHeightPercent) {
        this.letterDefaultHeightPercent = letterDefaultHeightPercent;
    }

    public int getLetterBoxHeight() {
        return letterBoxHeight;
    }

    public void setLetterBoxHeight(int letterBoxHeight) {
        this.letterBoxHeight = letterBoxHeight;
    }

    public int getLetterUpperMiddleY() {
        return letterUpperMiddleY;
    }

    public void setLetterUpperMiddleY(int letterUpperMiddleY) {
        this.letterUpperMiddleY = letterUpperMiddleY;
    }

    public int getLetterMiddleY() {
        return letterMiddleY;
    }

    public void setLetterMiddleY(int letterMiddleY) {
        this.letterMiddleY = letterMiddleY;
    }

    public int getLetterMiddleLowerY() {
        return letterMiddleLowerY;
    }

    public void setLetterMiddleLowerY(int letterMiddleLowerY) {
        this.letterMiddleLowerY = letterMiddleLowerY;
    }

    public int getLetterFullY() {
        return letterFullY;
    }

    public void setLetterFullY(int letterFullY) {
        this.letterFullY = letterFullY;
    }

    public String getReplayButtonBackgroundColor() {
        return replayButtonBackgroundColor;
    }

    public void setReplayButtonBackgroundColor(String replayButtonBackgroundColor) {
        this.replayButtonBackgroundColor = replayButtonBackgroundColor;
    }

    public String getReplayButtonTextColor() {
        return replayButtonTextColor;
    }

    public void setReplayButtonTextColor(String replayButtonTextColor) {
        this.replayButtonTextColor = replayButtonTextColor;
    }

    public String getNextButtonBackgroundColor() {
        return nextButtonBackgroundColor;
    }

    public void setNextButtonBackgroundColor(String nextButtonBackgroundColor) {
        this.nextButtonBackgroundColor = nextButtonBackgroundColor;
    }

    public String getNextButtonTextColor() {
        return nextButtonTextColor;
    }

    public void setNextButtonTextColor(String nextButtonTextColor) {
        this.nextButtonTextColor = nextButtonTextColor;
    }

    public List<LetterConfigBean> getLetters() {
        return letters;
    }

    public void setLetters(List<LetterConfigBean> letters) {
        this.letters = letters;
    }

    /**
     * Returns the first entry whose letter equals the argument ignoring case. It returns null when
     * the argument or the list is null, or when nothing matches. For example, with entries "a"
     * then "A", findLetter("A") returns the "a" entry, because the scan stops at the first match
     * in list order. Entries with a null letter never match, since equalsIgnoreCase(null) is
     * false.
     */
    public LetterConfigBean findLetter(String letter) {
        // Guarding both nulls here lets callers pass an unset letter without a
        // NullPointerException. An empty list falls through to the final null.
        if (letters == null || letter == null) {
            return null;
        }
        for (LetterConfigBean item : letters) {
            // Calling equalsIgnoreCase on the argument rather than on item.getLetter() keeps an
            // entry with a null letter from throwing.
            if (letter.equalsIgnoreCase(item.getLetter())) {
                return item;
            }
        }
        // This is also null when no entry matches, so callers cannot tell a missing list from a
        // missing letter.
        return null;
    }

    /**
     * Holds one entry per letter in the letters list, matched by findLetter through its letter
     * field. It is static nested, so fastjson can build entries without an enclosing config
     * object.
     */
    public static class LetterConfigBean {
        private String letter;

        /**
         * The zone is kept as a free string, and no set of allowed values is checked here.
         */
        @JSONField(name = "writingZone")
        private String writingZone;

        @JSONField(name = "letterWidth")
        private int letterWidth;

        @JSONField(name = "letterHeightPercent")
        private int letterHeightPercent;

        /**
         * The annotation fixes the JSON key as yOffset, whatever key the getter name getYOffset
         * alone would map to.
         */
        @JSONField(name = "yOffset")
        private int yOffset;

        /**
         * Image and animation references are stored as given, with no loading or URL checks.
         */
        @JSONField(name = "baseImageUrl")
        private String baseImageUrl;

        @JSONField(name = "overlayImageUrl")
        private String overlayImageUrl;

        @JSONField(name = "dragGifUrl")
        private String dragGifUrl;

        /**
         * Each letter has two separate choice lists. Both are returned and stored by reference and
         * stay null when the key is absent, and each element is a PronunciationBean.
         */
        @JSONField(name = "dragPronunciations")
        private List<PronunciationBean> dragPronunciations;

        @JSONField(name = "endPronunciations")
        private List<PronunciationBean> endPronunciations;

        public String getLetter() {
            return letter;
        }

        public void setLetter(String letter) {
            this.letter = letter;
        }

        public String getWritingZone() {
            return writingZone;
        }

        public void setWritingZone(String writingZone) {
            this.writingZone = writingZone;
        }

        public int getLetterWidth() {
            return letterWidth;
        }

        public void setLetterWidth(int letterWidth) {
            this.letterWidth = letterWidth;
        }

        public int getLetterHeightPercent() {
            return letterHeightPercent;
        }

        public void setLetterHeightPercent(int letterHeightPercent) {
            this.letterHeightPercent = letterHeightPercent;
        }

        public int getYOffset() {
            return yOffset;
        }

        public void setYOffset(int yOffset) {
            this.yOffset = yOffset;
        }

        public String getBaseImageUrl() {
            return baseImageUrl;
        }

        public void setBaseImageUrl(String baseImageUrl) {
            this.baseImageUrl = baseImageUrl;
        }

        public String getOverlayImageUrl() {
            return overlayImageUrl;
        }

        public void setOverlayImageUrl(String overlayImageUrl) {
            this.overlayImageUrl = overlayImageUrl;
        }

        public String getDragGifUrl() {
            return dragGifUrl;
        }

        public void setDragGifUrl(String dragGifUrl) {
            this.dragGifUrl = dragGifUrl;
        }

        public List<PronunciationBean> getDragPronunciations() {
            return dragPronunciations;
        }

        public void setDragPronunciations(List<PronunciationBean> dragPronunciations) {
            this.dragPronunciations = dragPronunciations;
        }

        public List<PronunciationBean> getEndPronunciations() {
            return endPronunciations;
        }

        public void setEndPronunciations(List<PronunciationBean> endPronunciations) {
            this.endPronunciations = endPronunciations;
        }
    }

    /**
     * Holds one pronunciation choice: a string id, a name and an audio URL. The id is a String,
     * the same type as the dragPronunciationId and endPronunciationId values in
     * WordBean.LetterSoundBean, but no lookup between them happens here.
     */
    public static class PronunciationBean {
        /**
         * id and name carry no annotation, so their keys follow the property names id and name.
         */
        private String id;
        private String name;

        @JSONField(name = "audioUrl")
        private String audioUrl;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public void setAudioUrl(String audioUrl) {
            this.audioUrl = audioUrl;
        }
    }
}
