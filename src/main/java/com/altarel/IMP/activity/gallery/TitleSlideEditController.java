/*
 * Editor for a story's title slide. The user edits the title and description text and picks a
 * background, either a scene image from a grid or a color, while a preview image and color overlay
 * show the choice. setGroup must be called before the view is created, because init reads the
 * group's theme. Edits are held in fields and written to the theme and group only when Done is
 * pressed, and only for values that differ from those captured at start. Two pager pages, switched
 * by the tab bar, host the scene and color pickers, which report back through onScenePick and
 * onColorPick. While shown, the editor hides its tabs and pager when the keyboard is visible and
 * may lock the activity to portrait.
 */
package com.altarel.IMP.activity.gallery;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.TabLayout;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.List;

public class TitleSlideEditController extends ViewController implements 
                                                                    View.OnClickListener, 
                                                                    ColorPickerView.OnColorPickListener, 
                                                                    SceneSelectionPickerView.OnScenePickListener, 
                                                                    TabLayout.OnTabSelectedListener, NotificationObserver {
    // Pager adapter for the edit options
    private class EditorPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are built on demand by newOptionsView: position 0 is the scene picker and any
            // other position is the color picker.
            View v = newOptionsView(position, container); // create & init view
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return EDITOR_OPTIONS_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Matches the two page kinds newOptionsView can build.
     */
    private static final int EDITOR_OPTIONS_COUNT = 2;

    private ImageButton mCancelButton;
    private Button mDoneButton;
    private ImageView mScenePreviewImage;
    private View mColorOverlayView;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private TabLayout mTabBar;
    private CustomPager mPager;
    private EditorPagerAdapter mAdapter;
    private LayoutInflater mInflater;
    private List<SceneSelection> mScenes;
    private int mSelectedScenePosition;
    private RealTimesGroup mGroup;
    private String mInitialTitle;
    private String mInitialDescription;

    /**
     * Initial* fields snapshot the theme in init, and commitChanges compares the working values
     * below against them.
     */
    private int mInitalBackgroundColor;
    private long mInitialBackgroundItemStartTime;
    private String mInitialBackgroundItemGPID;

    private int mBackgroundColor;
    private long mBackgroundItemStartTime;
    private String mBackgroundItemGPID;

    private int mTextColor;
    private Theme mTheme;

    /**
     * Boxed; it stays null until the first keyboard notification sets it, just before
     * updateUIOnKeyboardChange reads it.
     */
    private Boolean mIsKeyboardVisible;
    /**
     * Orientation requested before the portrait lock, restored in viewDidDisappear.
     */
    private int mOrientation;

    private static final int IMAGE_PICKER_OPTION = 0;
    private static final int COLOR_PICKER_OPTION = 1;

    public void setGroup(RealTimesGroup group){
        mGroup = group;
        mTheme = mGroup.getTheme();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;

        View view = mInflater.inflate(R.layout.title_slide_editor_layout, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        if (title != null) {
            title.setText(R.string.edit_title_slide_title);
        }

        mTitleView = (TextView) view.findViewById(R.id.title_view);
        mDescriptionView = (TextView) view.findViewById(R.id.description);

        //setup text editing
        final String digits = ConfigManager2.getConfig().getOptionalString();
        if (digits != null) {
            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Returning "" drops the whole inserted chunk, not just the bad character, and
                    // null accepts it unchanged. For example, with allowed characters "abc",
                    // pasting "ab1" inserts nothing.
                    for (int i = start; i < end; i++) {
                        char currentChar = source.charAt(i);
                        String currentString = String.valueOf(currentChar).toLowerCase();
                        if (!digits.contains(currentString)) {
                            return "";
                        }
                    }

                    return null;
                }
            };

            mTitleView.setFilters(new InputFilter[] { filter });
            mDescriptionView.setFilters(new InputFilter[] { filter });
        }


        mCancelButton = (ImageButton) view.findViewById(R.id.back_button);
        mCancelButton.setOnClickListener(this);

        mDoneButton = (Button) view.findViewById(R.id.right_button);
        mDoneButton.setText(R.string.done);
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.setOnClickListener(this);

        mAdapter = new EditorPagerAdapter();

        mScenePreviewImage = (ImageView) view.findViewById(R.id.preview_image);
        mScenePreviewImage.setContentMode(2);
        mColorOverlayView = view.findViewById(R.id.overlay);

        mPager = (CustomPager) view.findViewById(R.id.pager);
        // With paging disabled here, page changes come from tabLayoutSelectedTabDidChange.
        mPager.setPagingEnabled(false);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(IMAGE_PICKER_OPTION);

        mTabBar = (TabLayout) view.findViewById(R.id.tabs_bar);
        mTabBar.setDelegate(this);

        // init needs the views found above and mTheme from setGroup.
        init();

        return view;
    }

    private void init(){
        mInitialBackgroundItemStartTime = mTheme.getBackgroundItemStartTime();
        mInitialBackgroundItemGPID = mTheme.getBackgroundItemGPID();
        mInitialTitle = mGroup.getTitle();
        mInitialDescription = mTheme.getPresentationDescription();
        mInitalBackgroundColor = mTheme.getBackgroundColor();
        // A stored color of 0 makes the preview start from Theme.DEFAULT_BACKGROUND_COLOR, while
        // the snapshot stays 0. Unless that default is itself 0, Done then writes it even if no
        // color was picked.
        mBackgroundColor = (mInitalBackgroundColor == 0)?Theme.DEFAULT_BACKGROUND_COLOR:mInitalBackgroundColor;
        mBackgroundItemGPID = mInitialBackgroundItemGPID;
        mBackgroundItemStartTime = mInitialBackgroundItemStartTime;
        mScenes = mTheme.getSceneSelectionsExcludingUnavailable();

        //if there are no scenes, there is really nothing to edit. cancel editing
        if(mScenes.isEmpty()){
            dismiss(0);
            return;
        }
        mSelectedScenePosition = getSelectedScenePosition(mScenes, mInitialBackgroundItemGPID, mInitialBackgroundItemStartTime);
        // A missing or unmatched scene (-1) falls back to the first scene. For example, no saved
        // GPID gives position 0.
        mSelectedScenePosition = Math.max(0, mSelectedScenePosition);

        Segment scene = mScenes.get(mSelectedScenePosition).getSegment();
        mScenePreviewImage.setImageURL(scene.getPlaybackUrl());
        // With no saved background item, the fallback scene's GPID becomes the working value, so
        // Done will store it.
        if(mBackgroundItemGPID == null){
            mBackgroundItemGPID = scene.getMediaItemGPID();
        }

        mTextColor = Theme.DEFAULT_TEXT_COLOR;

        mColorOverlayView.setBackgroundColor(mBackgroundColor);
        mTitleView.setText(mInitialTitle);
        mTitleView.setTextColor(mTextColor);
        mDescriptionView.setText(mInitialDescription);
        mDescriptionView.setTextColor(mTextColor);

        mTabBar.addTabWithText(R.string.tab_image, IMAGE_PICKER_OPTION); // first tab - image picker
        mTabBar.addTabWithText(R.string.tab_color, COLOR_PICKER_OPTION); // second tab - color picker
        // The tags 0 and 1 on the tabs are the page indexes the pager switches to.
        mTabBar.selectTab(IMAGE_PICKER_OPTION);
    }

    private int getSelectedScenePosition(List<SceneSelection> scenes, String selectedGPID, long sourceStartTime){
        // Returns the index of the first scene whose segment matches both the start time and the
        // GPID. Returns -1 when the GPID is null, empty or unmatched.
        if(selectedGPID == null || selectedGPID.isEmpty()){
            return -1;
        }

        int length = scenes.size();

        for(int i = 0; i < length; i++){
            Segment segment = scenes.get(i).getSegment();
            if(segment.getSourceStartTime() == sourceStartTime && selectedGPID.compareTo(segment.getMediaItemGPID()) == 0){
                return i;
            }
        }

        return -1;
    }

    @Override
    public void handleNotification(String name, Object sender, Object userInfo) {
        String notification = name;
        if (notification == "app.keyboard_visibility_changed") {
            // The notification's sender carries the keyboard visibility as a Boolean.
            mIsKeyboardVisible = (Boolean)sender;
            this.updateUIOnKeyboardChange();
        }
    }

    @Override
    protected void viewWillAppear() {
        super.viewWillAppear();

        // The observer is added here and removed in viewDidDisappear, so keyboard changes are
        // handled only while the view is shown.
        NotificationCenter.getInstance().addObserver(this,
                "app.keyboard_visibility_changed");

        if (isOrientationLockEnabled()) {
            // The current orientation is saved before forcing portrait, so viewDidDisappear can
            // restore it.
            mOrientation = (getActivity()).getRequestedOrientation();

            (getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void viewDidDisappear() {
        super.viewDidDisappear();

        NotificationCenter.getInstance().removeObserver(this,
                "app.keyboard_visibility_changed");

        if (isOrientationLockEnabled()) {
            (getActivity()).setRequestedOrientation(mOrientation);
        }
    }

    //TabLayout.OnTabSelectedListener impl
    @Override
    public void tabLayoutSelectedTabDidChange(TabLayout tabLayout, View tab) {
        // The tab's tag holds the page index set in init, and nothing happens before the pager
        // exists.
        if (mPager != null)
            mPager.setCurrentItem(((Integer)tab.getTag()).intValue());
    }

    @Override
    public void onClick(View view) {
        if (mCancelButton == view) {
            dismiss(0);
        }

        else if (mDoneButton == view) {
            // Changes are written before dismissing, so they are in place when the editor closes
            // with 1.
            commitChanges();
            dismiss(1);
        }
    }

    private void commitChanges(){
        // Each background value is written only when it differs from the snapshot taken in init.
        if(mInitalBackgroundColor != mBackgroundColor){
            mTheme.setBackgroundColor(mBackgroundColor);
        }

        if(mInitialBackgroundItemGPID != mBackgroundItemGPID){
            mTheme.setBackgroundItemGPID(mBackgroundItemGPID);
        }

        if(mInitialBackgroundItemStartTime != mBackgroundItemStartTime){
            mTheme.setBackgroundItemStartTime(mBackgroundItemStartTime);
        }


        String newTitle = mTitleView.getText().toString();
        String newDescription = mDescriptionView.getText().toString();

        // A changed title goes to both the group and the theme's presentation title; a changed
        // description goes only to the theme.
        if(newTitle.compareTo(mInitialTitle) != 0){
            mGroup.setTitle(newTitle);
            mTheme.setPresentationTitle(newTitle);
        }

        if(newDescription.compareTo(mInitialDescription) != 0){
            mTheme.setPresentationDescription(newDescription);
        }
    }

    private void updateUIOnKeyboardChange() {
        // mTabBar is null until the content view exists, so earlier notifications change nothing.
        if (mTabBar != null) {
            mTabBar.setVisibility(mIsKeyboardVisible ? View.GONE : View.VISIBLE);
            mPager.setVisibility(mIsKeyboardVisible ? View.GONE : View.VISIBLE);

            if (!mIsKeyboardVisible) {
                // Once the keyboard hides, focus is taken from both text fields.
                mDescriptionView.clearFocus();
                mTitleView.clearFocus();
            }
        }
    }

    private View newOptionsView(int optionType, ViewGroup container){
        View v;
        if(optionType == IMAGE_PICKER_OPTION){
            v = mInflater.inflate(R.layout.title_scene_picker_layout, container, false);
            SceneSelectionPickerView scenePicker =(SceneSelectionPickerView) v.findViewById(R.id.scene_picker);
            // The scene grid gets the same list and resolved position that set the preview image.
            scenePicker.setScenes(mScenes, mSelectedScenePosition);
            scenePicker.setOnScenePickListener(this);
        } else {
            v = mInflater.inflate(R.layout.color_picker_layout, container, false);
            ColorPickerView colorPicker = (ColorPickerView) v.findViewById(R.id.color_picker);
            // The color picker starts from the color captured in init, which may be 0 when none
            // was stored.
            colorPicker.setSelectedColor(mInitalBackgroundColor);
            colorPicker.setOnColorPickListener(this);
        }

        return v;
    }

    @Override
    public void onColorPick(int color) {
        // Color picks that arrive before the content view exists are ignored.
        if(mColorOverlayView != null){
            mBackgroundColor = color;
            mColorOverlayView.setBackgroundColor(mBackgroundColor);
        }
    }

    @Override
    public void onScenePick(Segment scene) {
        // Picking a scene updates only the working GPID and start time and the preview; the theme
        // changes only on Done.
        if(mScenePreviewImage != null){
            mBackgroundItemGPID = scene.getMediaItemGPID();
            mBackgroundItemStartTime = scene.getSourceStartTime();
            mScenePreviewImage.setImageURL(scene.getPlaybackUrl());
        }
    }

    public boolean isOrientationLockEnabled() {
        // The portrait lock applies to phones and to one tablet model matched by its model name.
        return DeviceClassifier.getInstance().isPhone()
                || Build.MODEL.toLowerCase().contains("nexus 7");
    }
}
