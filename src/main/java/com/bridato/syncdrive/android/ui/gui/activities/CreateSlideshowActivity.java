/*
 * Builds the slideshow options dialog in code, with no layout file: it reads the stored options
 * from the injected SlideShowDataContainer, shows a count line, three spinners made by addOption
 * and a music checkbox, and writes each change straight back to the container. The container must
 * have loaded its options before any getter reads them, so onCreate calls loadOptions first. Only
 * Start (startSlideshow) launches the cast; both buttons set a result and finish.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cast.SlideShowDataContainer;

import javax.inject.Inject;

/**
 * The slideshow's options before it goes to the TV: how many of the chosen pictures it shows,
 * the transition, the time per picture, the song and whether music plays (kept by
 * SlideShowDataContainer). Start casts it and answers RESULT_OK, which brings up the slideshow
 * remote; Cancel answers RESULT_CANCELED.
 */
public class CreateSlideshowActivity extends BaseDialogActivity {

    /**
     * Option keys, passed both to getOptionValues for the choices and to saveSelection for the
     * pick.
     */
    static final String OPTION_ANIMATION = "slideShowAnimation";
    static final String OPTION_DURATION = "slideshowDuration";
    static final String OPTION_SONG = "slideshowSong";

    @Inject
    SlideShowDataContainer mDataContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When hasExited is true, the method stops before touching the container or building any
        // view.
        if (hasExited()) {
            return;
        }
        mDataContainer.loadOptions();
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        final TextView counts = new TextView(this);
        // Two numbers fill the string: the picture count, then the skipped count.
        counts.setText(getString(R.string.ui_slideshow_counts, mDataContainer.getPictureCount(),
                mDataContainer.getSkippedCount()));
        content.addView(counts);
        addOption(content, R.string.ui_slideshow_transition, OPTION_ANIMATION, mDataContainer.getAnimationIndex());
        addOption(content, R.string.ui_slideshow_duration, OPTION_DURATION, mDataContainer.getDurationIndex());
        final Spinner song = addOption(content, R.string.ui_slideshow_song, OPTION_SONG, mDataContainer.getSongIndex());
        final CheckBox music = new CheckBox(this);
        music.setText(R.string.ui_slideshow_music);
        music.setChecked(mDataContainer.isMusicEnabled());
        // setChecked ran before the listener was attached, so it fired nothing; the song spinner's
        // enabled state is set here by hand, e.g. music off leaves the song disabled from the
        // start.
        song.setEnabled(music.isChecked());
        music.setOnCheckedChangeListener((button, checked) -> {
            mDataContainer.setMusicEnabled(checked);
            song.setEnabled(checked);
        });
        content.addView(music);

        final LinearLayout buttons = new LinearLayout(this);
        final Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        buttons.addView(cancel);
        final Button start = new Button(this);
        start.setText(R.string.ui_slideshow_start);
        // With zero pictures Start stays disabled, so startSlideshow can only run with something
        // to show.
        start.setEnabled(mDataContainer.getPictureCount() > 0);
        start.setOnClickListener(v -> startSlideshow());
        buttons.addView(start);
        content.addView(buttons);
        setContentView(content);
    }

    /**
     * A labelled choice among the option's values, the stored one selected; a pick is stored.
     */
    private Spinner addOption(LinearLayout content, int label, final String option, int selected) {
        final TextView labelView = new TextView(this);
        labelView.setText(label);
        content.addView(labelView);
        final String[] values = mDataContainer.getOptionValues(option);
        final Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen string, not its index, under the option key; e.g. position 2
                // saves values[2] from the same array the adapter shows.
                mDataContainer.saveSelection(values[position], option);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        content.addView(spinner);
        // Returned so the caller can tie the song spinner to the music checkbox.
        return spinner;
    }

    void startSlideshow() {
        // The cast starts before the result is set, so RESULT_OK is only answered after
        // startSlideShow returns.
        mDataContainer.startSlideShow();
        setResult(Activity.RESULT_OK);
        finish();
    }
}
