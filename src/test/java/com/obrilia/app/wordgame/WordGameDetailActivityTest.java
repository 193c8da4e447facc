/*
 * Drives WordGameDetailActivity under Robolectric against stub HTTP servers. ApiStubServer issues
 * a login for the whole class, and a WordApiStubServer started fresh per test counts how often
 * each word is opened. Each test opens the activity with a word_id extra, waits until the word's
 * open is counted, and runs the intro out on the paused main looper. It then drags letters with
 * synthetic touch events at positions computed by the game's own layout code from data fetched
 * over HTTP. Assertions read the visibility of the completion and navigation views, the open count
 * and drawn pixel colours.
 */
package com.obrilia.app.wordgame;

import static com.obrilia.app.testutil.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.obrilia.app.R;
import com.obrilia.app.wordgame.bean.WordBean;
import com.obrilia.app.wordgame.bean.WordGameConfigBean;
import com.obrilia.app.wordgame.model.UXAModel;
import com.obrilia.app.wordgame.model.WordGameLayout;
import com.obrilia.app.wordgame.view.WordGameView;
import com.pelbelia.common.CommonAppConfig;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import stub.api.ApiStubServer;
import stub.word.WordApiStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class WordGameDetailActivityTest {
    /**
     * Base URL read from a system property. layoutOf fetches the word list and letter library from
     * it directly, so the tests that spell need the property set.
     */
    private static final String WORD_HOST = System.getProperty("obrilia.word.host");
    private static ApiStubServer api;
    private WordApiStubServer words;
    private ActivityController<WordGameDetailActivity> controller;

    @BeforeClass
    public static void startApi() {
        // One login server serves every test in the class and is stopped in stopApi.
        api = ApiStubServer.start();
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Before
    public void setUp() {
        // A fresh word server per test makes open counts start at zero, which the playIntro(…, 0)
        // calls rely on.
        words = WordApiStubServer.start();
        // Robolectric's MediaPlayer plays any source for 300 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Every test here runs as this account; the members-only test expects it to see word 104
        // as unavailable.
        String[] m = api.login("13800000003");
        CommonAppConfig.getInstance().setLoginInfo(m[0], m[1]);
    }

    @After
    public void tearDown() {
        // Lifecycle is unwound in order: pause, stop, destroy. controller is still null when a
        // test fails before open.
        if (controller != null) controller.pause().stop().destroy();
        words.stop();
        // Login info lives in a shared singleton, so it is cleared to keep it from reaching the
        // next test.
        CommonAppConfig.getInstance().clearLoginInfo();
    }

    /**
     * setup() moves the activity through create, start and resume. The controller is kept so
     * tearDown can unwind it.
     */
    private WordGameDetailActivity open(int wordId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordGameDetailActivity.class)
                .putExtra("word_id", wordId);
        controller = Robolectric.buildActivity(WordGameDetailActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Reads a whole response body as UTF-8, and try-with-resources closes the stream.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The slots and scattered letters of a word, worked out by the game's own rules from the API's data. */
    private static List<WordGameLayout.LetterLayout> layoutOf(int wordId) throws Exception {
        // The words and letter library go through the same UXAModel normalisers the app uses, so
        // the computed slot and scatter positions match what the view draws. Only a word that
        // survives normalisation can be found; any other id ends in the AssertionError.
        List<WordBean> all = UXAModel.normalizeWords(JSON.parseObject(get(WORD_HOST + "/word-game/words?membership=0"))
                .getJSONObject("data").getJSONArray("words"));
        WordGameConfigBean config = UXAModel.normalizeLetterLibrary(
                JSON.parseObject(get(WORD_HOST + "/word-game/letters")).getJSONObject("data"));
        for (WordBean word : all) {
            if (word.getId() == wordId) {
                return WordGameLayout.build(word, UXAModel.buildGameLetters(word, config.getLetters()), config);
            }
        }
        throw new AssertionError("word " + wordId + " is not playable");
    }

    /** Waits for the word's intro to start (its open is recorded then) and runs it to the end. */
    private void playIntro(int wordId, int opensBefore) {
        // The open count rising above opensBefore marks the intro starting. The paused main looper
        // is then advanced 4 s and 3 s, seven seconds in total, so the intro, including the 300 ms
        // stubbed media, runs to its end.
        waitUntil(() -> words.openCount(wordId) > opensBefore);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Drags every letter from where it lies onto its own slot. */
    private static void spell(WordGameView view, List<WordGameLayout.LetterLayout> layouts) {
        // Each letter is dropped on its own target, in layout order.
        for (WordGameLayout.LetterLayout l : layouts) drag(view, l, l);
    }

    /** Drags a letter from where it lies onto the slot of {@code slot}. */
    private static void drag(WordGameView view, WordGameLayout.LetterLayout letter, WordGameLayout.LetterLayout slot) {
        // Presses at the centre of the scattered letter and moves and releases at the centre of
        // the target slot. Both points go through onView to turn stage units into view pixels.
        float[] from = onView(view, letter.scatterLeft + letter.width / 2f, letter.scatterTop + letter.height / 2f);
        float[] to = onView(view, slot.targetLeft + slot.width / 2f, slot.targetTop + slot.height / 2f);
        touch(view, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(view, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(view, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    /** The colour the view draws at the middle of a slot. */
    private static int colourOfSlot(WordGameView view, WordGameLayout.LetterLayout slot) {
        // A fresh ARGB bitmap is drawn on every call, so a colour read after a drag reflects the
        // view's current state.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        float[] middle = onView(view, slot.targetLeft + slot.width / 2f, slot.targetTop + slot.height / 2f);
        return bitmap.getPixel((int) middle[0], (int) middle[1]);
    }

    /** A stage point in the view's pixels: the stage is fitted into the view, centred. */
    private static float[] onView(View view, float stageX, float stageY) {
        // The stage is 2756 by 1296 units, scaled uniformly by the smaller ratio and centred. For
        // a 1600 by 800 view, scale = min(0.5806, 0.6173) = 0.5806, so the stage spans 1600 by
        // about 752.4 pixels. The x margin is 0 and the y margin is about (800-752.4)/2 = 23.8
        // pixels.
        float scale = Math.min(view.getWidth() / 2756f, view.getHeight() / 1296f);
        return new float[]{(view.getWidth() - 2756f * scale) / 2f + stageX * scale,
                (view.getHeight() - 1296f * scale) / 2f + stageY * scale};
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time share one uptime value, and metaState is 0. The event is
        // recycled after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void wordIsPlayedThroughToCompletion() throws Exception {
        WordGameDetailActivity activity = open(102);
        playIntro(102, 0);
        View completion = activity.findViewById(R.id.fl_completion);
        // The completion panel must be hidden before spelling, so its visibility afterwards proves
        // the last drop finished the word.
        assertEquals(View.GONE, completion.getVisibility());

        spell(activity.findViewById(R.id.word_game_view), layoutOf(102));

        assertEquals(View.VISIBLE, completion.getVisibility());
        // Spelling does not open the word again, so the count stays at the single open made when
        // the intro started.
        assertEquals(1, words.openCount(102));
        // dog lies between cat and duck in its category
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_prev_word).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_next_word).getVisibility());
    }

    /**
     * NATIVE graphics mode lets view.draw produce real pixels for colourOfSlot to sample.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLetterDroppedOnTheSlotOfItsTwinShowsInThatSlot() throws Exception {
        WordGameDetailActivity activity = open(201);
        playIntro(201, 0);
        WordGameView view = activity.findViewById(R.id.word_game_view);
        // apple: the first p is dropped on the second p's slot
        List<WordGameLayout.LetterLayout> layouts = layoutOf(201);
        // Both slots are sampled before the drag. Afterwards the dragged letter's own slot keeps
        // its colour while the twin's slot changes, showing the drop was accepted on an equal
        // letter's slot.
        int ownSlot = colourOfSlot(view, layouts.get(1));
        int twinSlot = colourOfSlot(view, layouts.get(2));

        drag(view, layouts.get(1), layouts.get(2));

        assertEquals(ownSlot, colourOfSlot(view, layouts.get(1)));
        assertNotEquals(twinSlot, colourOfSlot(view, layouts.get(2)));
    }

    @Test
    public void nextStopsAtTheLastFreeWordOfTheCategoryAndPreviousGoesBack() throws Exception {
        WordGameDetailActivity activity = open(103);
        playIntro(103, 0);
        spell(activity.findViewById(R.id.word_game_view), layoutOf(103));
        // after duck comes only the members-only pig, and the fruits are another category
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next_word).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_prev_word).getVisibility());

        // tap waits past the click debounce before clicking. Going back loads word 102 in the same
        // activity; this test has not opened 102 before, so its count starts at 0.
        WordGameListActivityTest.tap(activity.findViewById(R.id.btn_prev_word));
        playIntro(102, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.fl_completion).getVisibility());
        spell(activity.findViewById(R.id.word_game_view), layoutOf(102));
        // After 102 is finished, next shows again because word 103 follows it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_next_word).getVisibility());
    }

    @Test
    public void membersOnlyWordIsUnavailableToLevelZeroMember() {
        // The members-only word never starts. The state text turns to the unavailable string and
        // the open count stays 0, so there is no intro to play.
        WordGameDetailActivity activity = open(104);
        TextView state = activity.findViewById(R.id.tv_state);
        waitUntil(() -> activity.getString(R.string.word_game_unavailable).equals(state.getText().toString()));
        assertEquals(0, words.openCount(104));
    }
}
