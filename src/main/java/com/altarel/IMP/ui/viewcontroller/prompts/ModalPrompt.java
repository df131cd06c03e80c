package com.altarel.IMP.ui.viewcontroller.prompts;

import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.List;

/**
 * Base class for modal prompts; subclasses supply the message and choices and handle the selection
 */
public abstract class ModalPrompt {
    /**
     * Shows the prompt for us; we answer it to the delegate
     */
    protected void show() {
        // A new Prompt is built on every call, so the choices reflect the subclass's state at that
        // moment.
        final Prompt prompt = buildPrompt();
        prompt.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {

                Prompt.Choice choice = prompt.getSelectedChoice();
                if (choice == null) {
                    // No selection is reported as -1 with isAutoDismissed set.
                    handleChoice(-1, true);
                } else {
                    // Each choice value must be an Integer, or this cast throws.
                    handleChoice(((Integer) choice.getValue()).intValue(), false);
                }
                // This always runs after handleChoice, on both paths.
                onDismissed();
            }
        });
    }

    /**
     * Constructs (on-demand) the Prompt
     */
    private Prompt buildPrompt() {
        Prompt prompt = new Prompt();
        prompt.setTitle(getMessage());
        prompt.setSubtitle(getDetail());

        // Choices are added in the order getChoices returns them.
        for (Prompt.Choice choice : getChoices()) {
            prompt.addChoice(choice);
        }

        return prompt;

    }

    protected String getDetail() {
        return null;
    }

    protected abstract String getMessage();

    protected abstract List<Prompt.Choice> getChoices();

    protected abstract void handleChoice(int selectedValue, boolean isAutoDismissed);

    /**
     * Called after the prompt has been dismissed so subclasses can release their references
     */
    protected abstract void onDismissed();
}
