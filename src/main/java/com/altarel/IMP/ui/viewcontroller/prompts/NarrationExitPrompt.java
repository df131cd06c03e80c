/*
 * Asks the user what to do with unsaved narration when leaving the recording surface and passes
 * the answer to an ExitListener. The choice values are 1 for save, offered only when saving is
 * allowed, 0 for close without saving, and 2 when the prompt closes with no choice selected.
 */
package com.altarel.IMP.ui.viewcontroller.prompts;

import android.content.res.Resources;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The user tried to browse away from the recording surface with unsaved items
 * prompt them to make a decision
 */
public class NarrationExitPrompt extends ModalPrompt {

    public interface ExitListener {
        void handleExitNarrationRecordingPromptSelection(int selection);
    }

    private ExitListener listener;

    private boolean canSave;

    public NarrationExitPrompt(boolean aCanSave) {
        canSave = aCanSave;
    }

    /**
     * Setting the listener also shows the prompt right away, so it must be called after
     * construction and only once per display.
     */
    public void setListener(ExitListener aListener) {
        listener = aListener;
        show();
    }

    @Override
    protected String getMessage() {
        AppContext bsContext = AppContext.getInstance();
        Resources resources = bsContext.getResources();
        return resources.getString(R.string.narration_not_saved_info);
    }

    @Override
    protected List<Prompt.Choice> getChoices() {
        List<Prompt.Choice> choices = new ArrayList<Prompt.Choice>(3);
        Prompt.Choice choice;
        AppContext bsContext = AppContext.getInstance();
        Resources resources = bsContext.getResources();

        boolean defaultState = false;

        if (canSave) {
            choice = new Prompt.Choice(resources.getString(R.string.save), defaultState);
            choice.setValue(Integer.valueOf(1));
            choices.add(choice);
        }

        choice = new Prompt.Choice(resources.getString(R.string.close_without_saving), defaultState);
        choice.setValue(Integer.valueOf(0));
        choices.add(choice);

        return choices;
    }

    @Override
    protected void handleChoice(int selectedValue, boolean isAutoDismissed) {
        if (listener != null) {
            // Dismissal without a selection arrives as -1 with isAutoDismissed set and is reported
            // as 2. onDismissed runs afterwards and clears the listener, so later dismissals
            // report nothing.
            listener.handleExitNarrationRecordingPromptSelection(isAutoDismissed ? 2 : selectedValue);
        }

    }

    @Override
    protected void onDismissed() {
        listener = null;
    }
}
