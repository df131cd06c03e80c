/*
 * Asks the user for a story name in a modal with a text field and two buttons. setInitialName
 * supplies the starting text before the view is built. The positive button is enabled only while
 * the field holds non-blank text, and pressing it or Done/Enter closes with 1; the negative button
 * closes with 0. Callers read getEnteredName after the dialog closes.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.RealTimesSDK.R;

public final class SaveAsStoryDialog
        extends ViewController
        implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener,
        TextView.OnEditorActionListener
{
    private EditText nameEditText;
    private Button negativeButton;
    private Button positiveButton;
    private String initialName = "";

    public final String getEnteredName()
    {
        // A whitespace-only entry comes back empty; the positive button stays disabled for it.
        return this.nameEditText.getText().toString().trim().replace("\n", "");
    }

    public final void setInitialName(String initial)
    {
        // Null becomes empty so onCreateContentView can always pass it to setText; it only takes
        // effect if called before the content view is created.
        this.initialName = (initial != null ? initial : "");
    }

    @Override
    protected final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View content = inflater.inflate(R.layout.save_as_story_dialog, container, false);
        this.negativeButton = ((Button) content.findViewById(R.id.negative));
        this.negativeButton.setOnClickListener(this);
        this.positiveButton = ((Button) content.findViewById(R.id.positive));
        this.positiveButton.setOnClickListener(this);
        this.positiveButton.setEnabled(false);

        this.nameEditText = ((EditText) content.findViewById(R.id.rd_edittext));
        // The watcher is attached before setText, so a non-blank initial name enables the positive
        // button at once.
        this.nameEditText.addTextChangedListener(this);
        this.nameEditText.setOnFocusChangeListener(this);
        this.nameEditText.setOnEditorActionListener(this);
        // Names are capped at 70 characters, including the initial name set below.
        this.nameEditText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(70)
        });
        this.nameEditText.setText(this.initialName);
        return content;
    }

    @Override
    public final int getModalTheme()
    {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    @Override
    public final void onClick(View v)
    {
        if (this.negativeButton == v)
            dismiss(0);
        else
        if (this.positiveButton == v)
            dismiss(1);
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus)
    {
        // The keyboard is opened only when the name field gains focus, not when it loses it.
        if ((hasFocus) && (v == this.nameEditText))
            showVirtualKeyboard(this.nameEditText, 0);
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        // Whitespace alone does not count as text here.
        this.positiveButton.setEnabled(s.toString().trim().length() > 0);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
    {
        // Done or an Enter key press is consumed even when the button is disabled; other actions
        // return false so the system handles them.
        boolean result = true;
        // This confirms only when the positive button is enabled.
        if ((actionId == EditorInfo.IME_ACTION_DONE) || ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
        {
            if (this.positiveButton.isEnabled())
                dismiss(1);
        }
        else
            result = false;
        return result;
    }
}
