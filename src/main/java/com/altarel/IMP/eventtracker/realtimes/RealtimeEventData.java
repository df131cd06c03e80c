/*
 * Mutable holder that collects the type values, identifiers, flags and counters describing one
 * realtime event, with a getter and setter per field and a multi-line text dump. It does no
 * validation and has no increment helpers, so counters change only through set calls and accept
 * any int, including negatives.
 */
package com.altarel.IMP.eventtracker.realtimes;

public class RealtimeEventData {

    /**
     * Uses the same GenerationType enum as baseType; both start null until set, and
     * isSavedGenerationType reads only this one.
     */
    private RTEventTrackerWrapper.GenerationType generationType;
    private RTEventTrackerWrapper.SelectionType selectionType;
    /**
     * Kept as an enum here, whereas RTEventTrackerWrapper.getBaseTypeName reports only its full
     * name string.
     */
    private RTEventTrackerWrapper.GenerationType baseType;

    /**
     * The text fields start null and are stored as given.
     */
    private String sourceId;
    private String musicType;
    private String filterName;

    /**
     * Starts at 0; this class enforces no unit.
     */
    private long contentLength;

    /**
     * The three flags start false and are independent: nothing here stops saved and savedAs from
     * both being true.
     */
    private boolean titleEdited;
    private boolean savedAs;
    private boolean saved;

    private int videoCount;
    private int photoCount;

    /**
     * The select counters start at 0. A caller bumping one must read it with the getter and write
     * back the sum; for example, getSelectMusicCount() returning 2 becomes setSelectMusicCount(3).
     */
    private int selectPhotoCount;
    private int selectContentCount;
    private int selectFilterCount;
    private int selectMusicCount;
    private int selectTransitionCount;

    /**
     * The same read-then-set pattern applies here. These counters are not synchronized, so two
     * threads updating one can lose a step.
     */
    private int remixCount;
    private int videoPlayCount;
    private int trimCount;
    private int copySceneCount;

    /**
     * Leaves every field at its Java default: null references, 0 counts and lengths, and false
     * flags.
     */
    public RealtimeEventData() {
    }

    public RTEventTrackerWrapper.GenerationType getGenerationType() {
        return generationType;
    }

    public void setGenerationType(RTEventTrackerWrapper.GenerationType generationType) {
        this.generationType = generationType;
    }

    public RTEventTrackerWrapper.SelectionType getSelectionType() {
        return selectionType;
    }

    /**
     * May stay null even though the wrapper's lookup never returns null; this holder does not
     * convert short codes itself.
     */
    public void setSelectionType(RTEventTrackerWrapper.SelectionType selectionType) {
        this.selectionType = selectionType;
    }

    public RTEventTrackerWrapper.GenerationType getBaseType() {
        return baseType;
    }

    /**
     * Passing null clears the base type; the setter accepts any value.
     */
    public void setBaseType(RTEventTrackerWrapper.GenerationType baseType) {
        this.baseType = baseType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getMusicType() {
        return musicType;
    }

    public void setMusicType(String musicType) {
        this.musicType = musicType;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public boolean isTitleEdited() {
        return titleEdited;
    }

    public void setTitleEdited(boolean titleEdited) {
        this.titleEdited = titleEdited;
    }

    public boolean isSavedAs() {
        return savedAs;
    }

    public void setSavedAs(boolean savedAs) {
        this.savedAs = savedAs;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public int getSelectPhotoCount() {
        return selectPhotoCount;
    }

    public void setSelectPhotoCount(int selectPhotoCount) {
        this.selectPhotoCount = selectPhotoCount;
    }

    public int getSelectContentCount() {
        return selectContentCount;
    }

    public void setSelectContentCount(int selectContentCount) {
        this.selectContentCount = selectContentCount;
    }

    public int getSelectFilterCount() {
        return selectFilterCount;
    }

    public void setSelectFilterCount(int selectFilterCount) {
        this.selectFilterCount = selectFilterCount;
    }

    public int getSelectMusicCount() {
        return selectMusicCount;
    }

    public void setSelectMusicCount(int selectMusicCount) {
        this.selectMusicCount = selectMusicCount;
    }

    public int getSelectTransitionCount() {
        return selectTransitionCount;
    }

    public void setSelectTransitionCount(int selectTransitionCount) {
        this.selectTransitionCount = selectTransitionCount;
    }

    public int getRemixCount() {
        return remixCount;
    }

    public void setRemixCount(int remixCount) {
        this.remixCount = remixCount;
    }

    public int getVideoPlayCount() {
        return videoPlayCount;
    }

    public void setVideoPlayCount(int videoPlayCount) {
        this.videoPlayCount = videoPlayCount;
    }

    public int getTrimCount() {
        return trimCount;
    }

    public void setTrimCount(int trimCount) {
        this.trimCount = trimCount;
    }

    public int getCopySceneCount() {
        return copySceneCount;
    }

    public void setCopySceneCount(int copySceneCount) {
        this.copySceneCount = copySceneCount;
    }

    /**
     * Compares from the constant side, so a null generationType gives false rather than throwing.
     */
    public boolean isSavedGenerationType() {
        return RTEventTrackerWrapper.GenerationType.SAVED.equals(generationType);
    }

    /**
     * Enums print through their default toString, that is, the constant name such as SAVED rather
     * than the full name "Saved"; unset fields print as "null".
     */
    @Override
    public String toString() {
        // The "Should include type" line shows isSavedGenerationType, not a stored field, so it is
        // true only when generationType is SAVED.
        return "GenerationType: " + generationType +
                "\nSelectionType: " + selectionType +
                "\nShould include type: " + isSavedGenerationType() +
                "\nBaseType: " + baseType +
                "\nSourceId: " + sourceId +
                "\nMusicType: " + musicType +
                "\nFilterName: " + filterName +
                "\nContentLength: " + contentLength +
                "\nTitleEdited: " + titleEdited +
                "\nSavedAs: " + savedAs +
                "\nSaved: " + saved +
                "\nVideo Count: " + videoCount +
                "\nPhoto Count: " + photoCount +
                "\nSelect Photo Count: " + selectPhotoCount +
                "\nSelect Content Count: " + selectContentCount +
                "\nSelect Filter Count: " + selectFilterCount +
                "\nSelect Music Count: " + selectMusicCount +
                "\nSelect Transition Count: " + selectTransitionCount +
                "\nRemix Count: " + remixCount +
                "\nVideo Play Count :" + videoPlayCount +
                "\nTrim Count :" + trimCount +
                "\nCopy Scene Count :" + copySceneCount;
    }
}
