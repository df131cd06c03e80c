/*
 * Carries a story across serialization: identifier, title, type, scenes, media items, theme and a
 * flag for a date-based automatic title. writeObject and readObject replace default serialization
 * with a hand-ordered layout that starts with an int version. Writing always emits 2; reading
 * handles 1 without the flag and treats 2 or any other number as the flagged layout. Nullable
 * strings go through StreamCodec, while the lists and the theme go through writeObject.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.io.StreamCodec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * The Story proxy for the RealTimes Player SDK application service.
 */
public class StoryProxy implements Serializable {
    /**
     * Stays 1; layout changes are signalled by the version int written first instead.
     */
    private static final long serialVersionUID = 1L;

    private String mIdentifier;
    private String mTitle;
    private int mStoryType;
    private List<SceneProxy> mScenes;
    private List<MediaItemProxy> mMediaItems;
    private ThemeProxy mTheme;

    /**
     * Has no getter and is only carried through serialization; a version 1 stream leaves it false.
     */
    private boolean mTitleIsAutoDateBased;

    /**
     * Private constructor; does not initialize any member.
     */
    private StoryProxy() {

    }

    /**
     * The lists and the theme are stored by reference, not copied.
     */
    public StoryProxy(String identifier, ThemeProxy theme, String title, boolean titleIsAutoDateBased, int storyType, List<SceneProxy> scenes, List<MediaItemProxy> mediaItems) {
        mIdentifier = identifier;
        mTitle = title;
        mTitleIsAutoDateBased = titleIsAutoDateBased;
        mStoryType = storyType;
        mScenes = scenes;
        mMediaItems = mediaItems;
        mTheme = theme;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getStoryType() {
        return mStoryType;
    }

    public List<SceneProxy> getScenes() {
        return mScenes;
    }

    public List<MediaItemProxy> getMediaItems() {
        return mMediaItems;
    }

    public ThemeProxy getTheme() {
        return mTheme;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        int version = ois.readInt();

        switch (version) {
            case 1:
                // oldest supported version – no title auto data-based flag
                readBaseFields(ois);
                break;

            case 2:
                readFieldsWithFlag(ois);
                break;

            default:
                // for unknown versions we assume the most recent version (currently the same as case 2 above)
                readFieldsWithFlag(ois);
                break;
        }
    }

    private void readFieldsWithFlag(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        readBaseFields(ois);
        mTitleIsAutoDateBased = ois.readBoolean();
    }

    private void readBaseFields(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Reads in the exact order writeBaseFields writes; reordering either side breaks every
        // stored stream.
        mIdentifier = StreamCodec.readNullableString(ois);
        mTitle = StreamCodec.readNullableString(ois);
        mStoryType = ois.readInt();
        // Unchecked casts: element types are not checked here, only when the elements are used.
        mScenes = (List<SceneProxy>)ois.readObject();
        mMediaItems = (List<MediaItemProxy>)ois.readObject();
        mTheme = (ThemeProxy)ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeInt(2);

        writeFieldsWithFlag(oos);
    }

    private void writeFieldsWithFlag(ObjectOutputStream oos) throws IOException {
        writeBaseFields(oos);
        // The flag trails the base fields, which is why readBaseFields alone can read a version 1
        // stream.
        oos.writeBoolean(mTitleIsAutoDateBased);
    }

    private void writeBaseFields(ObjectOutputStream oos) throws IOException {
        StreamCodec.writeNullableString(oos, mIdentifier);
        StreamCodec.writeNullableString(oos, mTitle);
        oos.writeInt(mStoryType);
        oos.writeObject(mScenes);
        oos.writeObject(mMediaItems);
        oos.writeObject(mTheme);
    }
}
