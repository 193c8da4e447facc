/*
 * Describes one word in the word game as decoded from JSON by fastjson: its text, media links,
 * numeric settings, ordering, counters and flags, plus a nested list of per-letter sound entries.
 * The getters and setters only read and assign fields and do no validation or copying, so every
 * rule about the values lives with the callers. Boxed Integer fields and primitive fields behave
 * differently when a key is absent.
 */
package com.obrilia.app.wordgame.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 单词游戏的单词数据
 */
public class WordBean {
    /**
     * This field has no annotation, so its JSON key follows the bean property name id.
     */
    private int id;

    /**
     * This is a boxed Integer, so an absent or null categoryId stays null rather than becoming 0.
     */
    @JSONField(name = "categoryId")
    private Integer categoryId;

    private String word;

    @JSONField(name = "wordAudioUrl")
    private String wordAudioUrl;

    @JSONField(name = "thumbnailUrl")
    private String thumbnailUrl;

    @JSONField(name = "completedAnimalImageUrl")
    private String completedAnimalImageUrl;

    /**
     * This is a primitive int, so a missing key leaves 0, which cannot be told apart from an
     * explicit 0.
     */
    @JSONField(name = "finalDogScalePercent")
    private int finalDogScalePercent;

    /**
     * This field is boxed, so it can be null. nurseryRhymeStartSeconds below is a primitive and
     * reads 0 whenever it is absent, whether or not a video id is set.
     */
    @JSONField(name = "nurseryRhymeVideoId")
    private Integer nurseryRhymeVideoId;

    @JSONField(name = "nurseryRhymeStartSeconds")
    private int nurseryRhymeStartSeconds;

    /**
     * The list is held by reference: the getter returns it and the setter stores the caller's
     * list, so changes made through either are shared. A missing key leaves it null, not empty.
     */
    @JSONField(name = "letterSounds")
    private List<LetterSoundBean> letterSounds;

    @JSONField(name = "sortOrder")
    private int sortOrder;

    @JSONField(name = "playCount")
    private int playCount;

    /**
     * Boolean fields are read through isEnabled and isLocked, so their JSON keys are enabled and
     * locked, and each defaults to false when absent.
     */
    private boolean enabled;

    private boolean locked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getWordAudioUrl() {
        return wordAudioUrl;
    }

    public void setWordAudioUrl(String wordAudioUrl) {
        this.wordAudioUrl = wordAudioUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getCompletedAnimalImageUrl() {
        return completedAnimalImageUrl;
    }

    public void setCompletedAnimalImageUrl(String completedAnimalImageUrl) {
        this.completedAnimalImageUrl = completedAnimalImageUrl;
    }

    public int getFinalDogScalePercent() {
        return finalDogScalePercent;
    }

    public void setFinalDogScalePercent(int finalDogScalePercent) {
        this.finalDogScalePercent = finalDogScalePercent;
    }

    public Integer getNurseryRhymeVideoId() {
        return nurseryRhymeVideoId;
    }

    public void setNurseryRhymeVideoId(Integer nurseryRhymeVideoId) {
        this.nurseryRhymeVideoId = nurseryRhymeVideoId;
    }

    public int getNurseryRhymeStartSeconds() {
        return nurseryRhymeStartSeconds;
    }

    public void setNurseryRhymeStartSeconds(int nurseryRhymeStartSeconds) {
        this.nurseryRhymeStartSeconds = nurseryRhymeStartSeconds;
    }

    public List<LetterSoundBean> getLetterSounds() {
        return letterSounds;
    }

    public void setLetterSounds(List<LetterSoundBean> letterSounds) {
        this.letterSounds = letterSounds;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * This is a per-letter entry holding the letter and two pronunciation ids as strings, and
     * nothing here resolves an id to audio. It is a static nested type, so fastjson can create it
     * without an outer WordBean instance.
     */
    public static class LetterSoundBean {
        private String letter;

        @JSONField(name = "dragPronunciationId")
        private String dragPronunciationId;

        @JSONField(name = "endPronunciationId")
        private String endPronunciationId;

        public String getLetter() {
            return letter;
        }

        public void setLetter(String letter) {
            this.letter = letter;
        }

        public String getDragPronunciationId() {
            return dragPronunciationId;
        }

        public void setDragPronunciationId(String dragPronunciationId) {
            this.dragPronunciationId = dragPronunciationId;
        }

        public String getEndPronunciationId() {
            return endPronunciationId;
        }

        public void setEndPronunciationId(String endPronunciationId) {
            this.endPronunciationId = endPronunciationId;
        }
    }
}
