/*
 * Builds the rename dialog in code: a caption from the "dialog_title" extra, a single-line field
 * and Cancel and OK buttons; OK goes through rename, which validates the text before answering.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


/**
 * Asks for a story's new title ("dialog_title" above the field). OK answers RESULT_OK with the
 * story's id ("RenamedStoryID", as given) and the title typed ("NewStoryTitle"); an empty title
 * is not taken. Cancel answers RESULT_CANCELED.
 */
public class RenameStoryActivity extends BaseDialogActivity {

    /**
     * Set in onCreate and read by rename when OK is tapped.
     */
    private EditText titleInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When hasExited is true, nothing is built and titleInput stays null.
        if (hasExited()) {
            return;
        }
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        final TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("dialog_title"));
        content.addView(title);
        titleInput = new EditText(this);
        titleInput.setSingleLine(true);
        content.addView(titleInput);
        final LinearLayout buttons = new LinearLayout(this);
        final Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        buttons.addView(cancel);
        final Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> rename());
        buttons.addView(ok);
        content.addView(buttons);
        setContentView(content);
        titleInput.requestFocus();
    }

    void rename() {
        // Trimmed first, so a title of only spaces, e.g. "   ", becomes empty and is refused.
        final String newTitle = titleInput.getText().toString().trim();
        if (TextUtils.isEmpty(newTitle)) {
            // The caption text doubles as the error shown on the field; the dialog stays open for
            // another try.
            titleInput.setError(getIntent().getStringExtra("dialog_title"));
            return;
        }
        final Intent result = new Intent();
        // The id is copied from the incoming intent unchanged; if that extra was missing it is
        // null here.
        result.putExtra("RenamedStoryID", getIntent().getStringExtra("RenamedStoryID"));
        result.putExtra("NewStoryTitle", newTitle);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
