package com.bridato.syncdrive.android.model.gui.description.dto.query;

import com.bridato.syncdrive.android.model.datalayer.api.stories.StoryDefinitionParameters;

/**
 * Specialized QueryDto class for stories.
 */
public class StoryQueryDto extends ListQueryDto {

    private static final long serialVersionUID = 1L;
    private StoryDefinitionParameters mStoryDefinitionParameters;

    /**
     * Constructs a StoryQueryDto object and use info contained in a existing query
     *
     * @param q pre-existing filled query
     */
    public StoryQueryDto(ListQueryDto q) {
        // Copies only what the ListQueryDto constructor copies. mStoryDefinitionParameters starts
        // null until setStoryDefinitionParameters() is called.
        super(q);
    }

    public void setStoryDefinitionParameters(StoryDefinitionParameters storyDefinitionParameters) {
        mStoryDefinitionParameters = storyDefinitionParameters;
    }

    public StoryDefinitionParameters getStoryeDefinitionParameters() {
        return mStoryDefinitionParameters;
    }

}
