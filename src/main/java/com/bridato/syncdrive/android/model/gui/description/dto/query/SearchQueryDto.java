package com.bridato.syncdrive.android.model.gui.description.dto.query;

/**
 * A list query for the items whose name matches a searched text.
 */
public class SearchQueryDto extends ListQueryDto {

    private static final long serialVersionUID = 1L;

    private String mQueryName;

    /**
     * @param copy         the query whose item type the search takes
     * @param queryName    the searched text
     * @param rootPath     the folder the search started from, or null (not kept: nothing reads it)
     * @param timelineType the timeline the search started from, or null (not kept: nothing reads it)
     */
    public SearchQueryDto(QueryDto copy, String queryName, String rootPath, String timelineType) {
        super(copy);
        mQueryName = queryName;
    }

    public SearchQueryDto(SearchQueryDto other) {
        super(other);
        mQueryName = other.mQueryName;
    }

    public String getQueryName() {
        return mQueryName;
    }
}
