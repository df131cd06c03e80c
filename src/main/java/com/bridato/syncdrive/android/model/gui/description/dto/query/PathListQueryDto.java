package com.bridato.syncdrive.android.model.gui.description.dto.query;

/**
 * A list query for the content of one folder, named by its path.
 */
public class PathListQueryDto extends ListQueryDto {

    private static final long serialVersionUID = 1L;

    private String mPath;

    public PathListQueryDto(String path) {
        super();
        mPath = path;
    }

    public PathListQueryDto(PathListQueryDto other) {
        super(other);
        mPath = other.mPath;
    }

    public String getPath() {
        return mPath;
    }
}
