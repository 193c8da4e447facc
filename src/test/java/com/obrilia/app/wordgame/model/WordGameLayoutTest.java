package com.obrilia.app.wordgame.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.obrilia.app.wordgame.bean.WordBean;
import com.obrilia.app.wordgame.bean.WordGameConfigBean;
import com.obrilia.app.wordgame.view.WordGameView;

import com.pelbelia.common.CommonAppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = CommonAppContext.class)
public class WordGameLayoutTest {

    private static WordBean word(int id, String label, int scalePercent) {
        WordBean word = new WordBean();
        word.setId(id);
        word.setWord(label);
        word.setFinalDogScalePercent(scalePercent);
        return word;
    }

    private static List<UXAModel.GameLetter> letters(String english) {
        List<UXAModel.GameLetter> letters = new ArrayList<>();
        for (int i = 0; i < english.length(); i++) {
            UXAModel.GameLetter letter = new UXAModel.GameLetter();
            letter.index = i;
            letter.letter = String.valueOf(english.charAt(i));
            letter.letterWidth = 329;
            letter.letterHeightPercent = 33;
            letter.yOffset = 33;
            letters.add(letter);
        }
        return letters;
    }

    private static WordGameConfigBean config() {
        WordGameConfigBean config = new WordGameConfigBean();
        config.setFinalImageHeight(900);
        config.setLetterGap(24);
        return config;
    }

    private static List<WordGameLayout.LetterLayout> apple() {
        return WordGameLayout.build(word(5, "apple", 100), letters("APPLE"), config());
    }

    @Test
    public void slotsSitSideBySideAroundTheStageCentreAndLettersScatterClearOfThem() {
        List<WordGameLayout.LetterLayout> layout = apple();
        assertEquals(5, layout.size());
        for (int i = 1; i < layout.size(); i++) {
            assertEquals(layout.get(i - 1).targetLeft + 329 + 24, layout.get(i).targetLeft, 1);
        }
        WordGameLayout.LetterLayout last = layout.get(4);
        assertEquals(1370, (layout.get(0).targetLeft + last.targetLeft + last.width) / 2f, 1);
        for (WordGameLayout.LetterLayout l : layout) {
            assertEquals(297, l.height);
            assertTrue(l.scatterLeft >= 0 && l.scatterLeft + l.width <= 2756);
            assertTrue(l.scatterTop >= 0 && l.scatterTop + l.height <= 1296);
            // a scattered letter never starts on a slot: its centre is outside every slot
            float cx = l.scatterLeft + l.width / 2f;
            float cy = l.scatterTop + l.height / 2f;
            for (WordGameLayout.LetterLayout slot : layout) {
                assertTrue(cx < slot.targetLeft || cx > slot.targetLeft + slot.width
                        || cy < slot.targetTop || cy > slot.targetTop + slot.height);
            }
        }
        // the same word always scatters the same way
        assertEquals(layout.get(2).scatterLeft, apple().get(2).scatterLeft);
    }

    @Test
    public void wordWhoseLettersWouldBeTooSmallOrTooWideHasNoLayout() {
        assertNull(WordGameLayout.build(word(6, "cat", 30), letters("CAT"), config()));
        assertNull(WordGameLayout.build(word(7, "butterfly", 100), letters("BUTTERFLY"), config()));
    }

    @Test
    public void aLetterGoesOnlyIntoAFreeSlotOfTheSameLetter() {
        List<WordGameLayout.LetterLayout> layout = apple();
        WordGameView view = new WordGameView(RuntimeEnvironment.getApplication());
        List<Integer> placed = new ArrayList<>();
        int[] completed = {0};
        view.setListener(new WordGameView.Listener() {
            @Override public void onLetterDragStart(String url) { }
            @Override public void onLetterDragEnd() { }
            @Override public void onLetterPlaced(int index, String url) { placed.add(index); }
            @Override public void onCompleted() { completed[0]++; }
            @Override public void onIntroFinished() { }
        });
        view.setLayouts(layout);
        view.skipIntro();
        // one view pixel per stage unit
        view.layout(0, 0, 2756, 1296);

        drag(view, layout.get(0), layout.get(1));   // A onto a P slot
        assertTrue(placed.isEmpty());
        drag(view, layout.get(2), layout.get(1));   // the second P onto the first P's slot
        assertEquals(List.of(2), placed);
        drag(view, layout.get(1), layout.get(1));   // that slot is taken now
        assertEquals(List.of(2), placed);
        drag(view, layout.get(1), layout.get(2));
        drag(view, layout.get(0), layout.get(0));
        drag(view, layout.get(3), layout.get(3));
        assertEquals(0, completed[0]);
        drag(view, layout.get(4), layout.get(4));
        assertEquals(List.of(2, 1, 0, 3, 4), placed);
        assertEquals(1, completed[0]);
    }

    private static void drag(WordGameView view, WordGameLayout.LetterLayout from, WordGameLayout.LetterLayout to) {
        touch(view, MotionEvent.ACTION_DOWN, from.scatterLeft + from.width / 2f, from.scatterTop + from.height / 2f);
        touch(view, MotionEvent.ACTION_MOVE, to.targetLeft + from.width / 2f, to.targetTop + from.height / 2f);
        touch(view, MotionEvent.ACTION_UP, to.targetLeft + from.width / 2f, to.targetTop + from.height / 2f);
    }

    private static void touch(WordGameView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
