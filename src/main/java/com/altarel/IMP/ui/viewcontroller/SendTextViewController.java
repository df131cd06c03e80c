/*
 * Shows a modal with a title, an editable text field and a send button, and reports the entered
 * text to a TextSubmitListener. The title, any prefilled text and the listener are set before the
 * view is created. Send closes the dialog and then passes the text on; back only closes it.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.RealTimesSDK.R;

public final class SendTextViewController extends ViewController implements View.OnClickListener
{
    public interface TextSubmitListener
    {
        void onTextSubmitted(String text);
    }

    private int titleResId;
    private EditText textField;
    private TextSubmitListener listener;
    private int prefilledTextResId;

    /**
     * On tablets the modal takes a fixed fraction of the screen in each orientation; other devices
     * keep the ViewController defaults.
     */
    public SendTextViewController()
    {
        if (isTablet())
        {
            setModalWidth(0.60f, Configuration.ORIENTATION_PORTRAIT);
            setModalWidth(0.50f, Configuration.ORIENTATION_LANDSCAPE);
            setModalHeight(0.50f, Configuration.ORIENTATION_PORTRAIT);
            setModalHeight(0.50f, Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    public final void setTitleResId(int titleResId)
    {
        this.titleResId = titleResId;
    }

    public final void setPrefilledTextResId(int prefilledResId)
    {
        this.prefilledTextResId = prefilledResId;
    }

    public final void setListener(TextSubmitListener listener)
    {
        this.listener = listener;
    }

    /*=============================== ViewController overrides ==================================*/

    protected final View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.send_text, null);
        ((TextView) view.findViewById(R.id.title)).setText(titleResId);
        view.findViewById(R.id.back_button).setOnClickListener(this);

        textField = ((EditText) view.findViewById(R.id.text_to_send));

        // A resource id of 0 means no prefilled text, so the field starts empty.
        if (prefilledTextResId != 0)
        {
            textField.setText(prefilledTextResId);
        }

        Button button = (Button) view.findViewById(R.id.right_button);
        button.setText(R.string.dialog_button_send);
        button.setOnClickListener(this);
        button.setVisibility(View.VISIBLE);

        // Focusing the field and showing the keyboard are delayed 200 ms after the view is built.
        textField.postDelayed(new Runnable()
        {
            public void run()
            {
                textField.requestFocus();
                showVirtualKeyboard(textField, 0);
            }
        }, 200);

        return view;
    }

    /*============================== View.OnClickListener methods ===============================*/

    public final void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.right_button)
        {
            // The dialog is dismissed before submitText reads the field, so a listener receives
            // the text after the modal has started closing.
            dismiss();

            submitText();
        }
        else if (id == R.id.back_button)
        {
            dismiss();
        }
    }

    private void submitText()
    {
        if (listener != null)
        {
            listener.onTextSubmitted(textField.getText().toString());
            // Clearing the listener means a single listener receives at most one submission.
            listener = null;
        }
    }
}
