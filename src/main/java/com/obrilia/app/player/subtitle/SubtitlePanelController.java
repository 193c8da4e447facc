/*
 * Drives the subtitle mode picker shared by the fullscreen and small player layouts. The host
 * pushes each playback snapshot through render, which stores it, refreshes both mode labels and
 * the four option rows, and hides the picker when subtitles cannot be chosen. show reuses that
 * stored snapshot, so render must be called at least once before the picker can open. Picking an
 * option reports the mode to the host through the callback and closes the picker; the mask view's
 * visibility is the picker's only open state.
 */
package com.obrilia.app.player.subtitle;

import android.view.View;
import android.widget.TextView;

import com.obrilia.app.R;
import com.obrilia.app.player.listening.PlaybackContract;

public final class SubtitlePanelController {
    private static final int COLOR_AVAILABLE = 0xffffffff;
    private static final int COLOR_SELECTED = 0xffffc23f;
    private static final int COLOR_DISABLED = 0xff777777;

    public interface HostCallbacks {
        void onSubtitleModeSelected(PlaybackContract.SubtitleMode mode);
    }

    private final View mask;
    private final TextView fullscreenLabel;
    private final TextView smallLabel;
    private final TextView offOption;
    private final TextView englishOption;
    private final TextView chineseOption;
    private final TextView bilingualOption;
    private final HostCallbacks callbacks;
    private PlaybackContract.PlaybackSnapshot snapshot;

    /**
     * Both arguments are required; the views are looked up once here, so root must already contain
     * every subtitle view id used below.
     */
    public SubtitlePanelController(View root, HostCallbacks callbacks) {
        if (root == null || callbacks == null)
            throw new IllegalArgumentException("root and callbacks must not be null");
        this.callbacks = callbacks;
        mask = root.findViewById(R.id.fl_subtitle_selector_mask);
        fullscreenLabel = root.findViewById(R.id.tv_subtitle_mode);
        smallLabel = root.findViewById(R.id.tv_subtitle_mode_small);
        offOption = root.findViewById(R.id.tv_subtitle_off);
        englishOption = root.findViewById(R.id.tv_subtitle_english);
        chineseOption = root.findViewById(R.id.tv_subtitle_chinese);
        bilingualOption = root.findViewById(R.id.tv_subtitle_bilingual);
        installListeners();
    }

    private void installListeners() {
        View.OnClickListener show = new View.OnClickListener() {
            @Override public void onClick(View view) { show(); }
        };
        fullscreenLabel.setOnClickListener(show);
        smallLabel.setOnClickListener(show);
        mask.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { dismiss(); }
        });
        // The close icon is looked up inside the mask, not the root.
        mask.findViewById(R.id.iv_subtitle_close).setOnClickListener(view -> dismiss());
        bindOption(offOption, PlaybackContract.SubtitleMode.OFF);
        bindOption(englishOption, PlaybackContract.SubtitleMode.ENGLISH);
        bindOption(chineseOption, PlaybackContract.SubtitleMode.CHINESE);
        bindOption(bilingualOption, PlaybackContract.SubtitleMode.BILINGUAL);
    }

    private void bindOption(TextView option, PlaybackContract.SubtitleMode mode) {
        option.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Clicking an unavailable option neither reports a mode nor closes the picker.
                if (!option.isEnabled()) return;
                callbacks.onSubtitleModeSelected(mode);
                dismiss();
            }
        });
    }

    public void render(PlaybackContract.PlaybackSnapshot next) {
        snapshot = next;
        // The highlighted option follows the preferred mode while both labels follow the effective
        // mode, so the two can differ; a null snapshot shows OFF for both.
        PlaybackContract.SubtitleMode selected = next == null ? PlaybackContract.SubtitleMode.OFF
                : next.getPreferredSubtitleMode();
        PlaybackContract.Item item = next == null ? null : next.getCurrentItem();
        int label = labelFor(next == null ? PlaybackContract.SubtitleMode.OFF
                : next.getEffectiveSubtitleMode());
        fullscreenLabel.setText(label);
        smallLabel.setText(label);
        renderOption(offOption, PlaybackContract.SubtitleMode.OFF, selected, true);
        renderOption(englishOption, PlaybackContract.SubtitleMode.ENGLISH, selected,
                item != null && item.hasSubtitleMode(PlaybackContract.SubtitleMode.ENGLISH));
        renderOption(chineseOption, PlaybackContract.SubtitleMode.CHINESE, selected,
                item != null && item.hasSubtitleMode(PlaybackContract.SubtitleMode.CHINESE));
        renderOption(bilingualOption, PlaybackContract.SubtitleMode.BILINGUAL, selected,
                item != null && item.hasSubtitleMode(PlaybackContract.SubtitleMode.BILINGUAL));
        // Closes an open picker when there is no snapshot, when listening mode is active, or when
        // cast output is connecting or active.
        if (next == null || next.isListeningActive()
                || next.getOutputMode() == PlaybackContract.OutputMode.CAST_CONNECTING
                || next.getOutputMode() == PlaybackContract.OutputMode.CAST_ACTIVE) {
            dismiss();
        }
    }

    private void renderOption(TextView option, PlaybackContract.SubtitleMode mode,
                              PlaybackContract.SubtitleMode selected, boolean available) {
        boolean current = mode == selected;
        // OFF stays enabled even for an item without subtitles. A selected but unavailable mode
        // still gets the selected colour at full opacity; other unavailable rows are grey at 0.55
        // alpha.
        option.setEnabled(available || mode == PlaybackContract.SubtitleMode.OFF);
        option.setTextColor(current ? COLOR_SELECTED : available ? COLOR_AVAILABLE : COLOR_DISABLED);
        option.setAlpha(current || available ? 1F : 0.55F);
    }

    public void show() {
        // Opens only for local video output outside listening mode, after re-rendering the stored
        // snapshot so the rows are current.
        if (snapshot == null || snapshot.isListeningActive()
                || snapshot.getOutputMode() != PlaybackContract.OutputMode.LOCAL_VIDEO) return;
        render(snapshot);
        mask.setVisibility(View.VISIBLE);
    }

    public void dismiss() { mask.setVisibility(View.GONE); }
    public boolean isVisible() { return mask.getVisibility() == View.VISIBLE; }
    /**
     * Returns true, consuming the back press, only when it closed a visible picker.
     */
    public boolean handleBackPressed() {
        if (!isVisible()) return false;
        dismiss();
        return true;
    }

    /**
     * Any other mode, including OFF or null, maps to the off label.
     */
    private static int labelFor(PlaybackContract.SubtitleMode mode) {
        if (mode == PlaybackContract.SubtitleMode.ENGLISH) return R.string.subtitle_mode_english;
        if (mode == PlaybackContract.SubtitleMode.CHINESE) return R.string.subtitle_mode_chinese;
        if (mode == PlaybackContract.SubtitleMode.BILINGUAL) return R.string.subtitle_mode_bilingual;
        return R.string.subtitle_mode_off;
    }
}
