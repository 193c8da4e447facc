package com.obrilia.app.wordgame.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obrilia.app.wordgame.bean.WordBean;
import com.obrilia.app.wordgame.bean.WordCategoryBean;
import com.obrilia.app.wordgame.bean.WordGameConfigBean;

import com.pelbelia.common.CommonAppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = CommonAppContext.class)
public class UXAModelTest {
    private static final String MEDIA = UXAModel.APPROVED_MEDIA_PREFIX;

    private static JSONObject playable(int id, int categoryId, String label, String letters) {
        JSONObject word = new JSONObject();
        word.put("id", id);
        word.put("categoryId", categoryId);
        word.put("word", label);
        word.put("enabled", true);
        word.put("locked", false);
        word.put("thumbnailUrl", MEDIA + "t.png");
        word.put("wordAudioUrl", MEDIA + "w.wav");
        word.put("completedAnimalImageUrl", MEDIA + "d.png");
        JSONArray sounds = new JSONArray();
        for (char c : letters.toCharArray()) {
            sounds.add(JSON.parseObject("{\"letter\":\"" + c + "\",\"dragPronunciationId\":\"" + c
                    + "1\",\"endPronunciationId\":\"" + c + "2\"}"));
        }
        word.put("letterSounds", sounds);
        return word;
    }

    @Test
    public void onlyUrlsOnTheApprovedMediaHostAreKept() {
        assertEquals(MEDIA + "a.png", UXAModel.normalizeMediaUrl(MEDIA + "a.png"));
        assertEquals("", UXAModel.normalizeMediaUrl("https://elsewhere.example/a.png"));
        assertEquals("", UXAModel.normalizeMediaUrl(MEDIA + "a b.png"));
    }

    @Test
    public void wordCardsFollowTheServersLockAndDropBrokenPlayableWords() {
        JSONArray source = new JSONArray();
        source.add(playable(1, 5, "ice-cream 冰淇淋", "ICECREAM"));
        JSONObject noLockFlag = playable(2, 5, "cat 猫", "CAT");
        noLockFlag.remove("locked");
        noLockFlag.remove("letterSounds");
        source.add(noLockFlag);
        // unlocked, but its sounds do not match its letters: dropped rather than shown locked
        source.add(playable(3, 5, "dog 狗", "DO"));
        source.add(playable(4, 5, "3d 立体", "D"));

        List<WordBean> cards = UXAModel.normalizeWordCards(source);
        assertEquals(2, cards.size());
        assertEquals(1, cards.get(0).getId());
        assertFalse(cards.get(0).isLocked());
        assertEquals(8, cards.get(0).getLetterSounds().size());
        assertEquals(2, cards.get(1).getId());
        assertTrue(cards.get(1).isLocked());
        // the detail page keeps only what is playable
        assertEquals(1, UXAModel.normalizeWords(source).size());
    }

    @Test
    public void categoriesAreFilteredSortedAndTheDefaultIsPicked() {
        JSONArray source = JSON.parseArray("["
                + "{\"id\":3,\"scope\":\"word\",\"name\":\"C\",\"sortOrder\":2,\"enabled\":true},"
                + "{\"id\":2,\"scope\":\"word\",\"name\":\"B\",\"sortOrder\":1,\"enabled\":\"true\"},"
                + "{\"id\":1,\"scope\":\"word\",\"name\":\"A\",\"sortOrder\":2,\"enabled\":true,\"isDefault\":true},"
                + "{\"id\":4,\"scope\":\"video\",\"name\":\"V\",\"enabled\":true},"
                + "{\"id\":5,\"scope\":\"word\",\"name\":\"off\"}]");
        List<WordCategoryBean> categories = UXAModel.normalizeCategories(source);
        assertEquals(3, categories.size());
        assertEquals(2, categories.get(0).getId());
        assertEquals(1, categories.get(1).getId());
        assertEquals(3, categories.get(2).getId());
        assertEquals(1, UXAModel.selectDefaultCategoryId(categories));
        categories.get(1).setDefault(false);
        assertEquals(2, UXAModel.selectDefaultCategoryId(categories));
    }

    @Test
    public void catalogueKeepsOnlyListedCategoriesThatHaveWords() {
        List<WordCategoryBean> categories = UXAModel.normalizeCategories(JSON.parseArray("["
                + "{\"id\":1,\"scope\":\"word\",\"name\":\"A\",\"enabled\":true},"
                + "{\"id\":2,\"scope\":\"word\",\"name\":\"B\",\"enabled\":true}]"));
        JSONArray source = new JSONArray();
        source.add(playable(10, 1, "cat", "CAT"));
        source.add(playable(11, 9, "dog", "DOG"));
        Map<Integer, List<WordBean>> catalog = UXAModel.buildCatalog(categories, UXAModel.normalizeWordCards(source));
        assertEquals(1, catalog.size());
        assertEquals(10, catalog.get(1).get(0).getId());
    }

    @Test
    public void gameLettersNeedAnAssetForEveryLetterAndFallBackToTheFirstPronunciation() {
        JSONArray source = new JSONArray();
        source.add(playable(7, 1, "cat", "CAT"));
        WordBean cat = UXAModel.normalizeWords(source).get(0);
        JSONArray letters = new JSONArray();
        for (String l : new String[]{"C", "A", "T"}) {
            letters.add(JSON.parseObject("{\"letter\":\"" + l + "\",\"baseImageUrl\":\"" + MEDIA + "b\","
                    + "\"overlayImageUrl\":\"" + MEDIA + "o\",\"dragGifUrl\":\"" + MEDIA + "g\","
                    + "\"dragPronunciations\":[{\"id\":\"other\",\"audioUrl\":\"" + MEDIA + l + "-first\"},"
                    + "{\"id\":\"" + l + "1\",\"audioUrl\":\"" + MEDIA + l + "-own\"}],"
                    + "\"endPronunciations\":[{\"id\":\"x\",\"audioUrl\":\"" + MEDIA + l + "-end\"}]}"));
        }
        JSONObject library = new JSONObject();
        library.put("letters", letters);
        WordGameConfigBean config = UXAModel.normalizeLetterLibrary(library);

        List<UXAModel.GameLetter> game = UXAModel.buildGameLetters(cat, config.getLetters());
        assertEquals(3, game.size());
        assertEquals(MEDIA + "A-own", game.get(1).dragAudioUrl);
        assertEquals(MEDIA + "A-end", game.get(1).endAudioUrl);

        config.getLetters().remove(2);
        assertNull(UXAModel.buildGameLetters(cat, config.getLetters()));
    }
}
