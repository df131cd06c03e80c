/*
 * Shows a grid of scene thumbnails, one per SceneSelection, with one cell marked as selected by an
 * overlay. The column count comes from XML attributes, with separate values for phones and
 * tablets, and is fixed when the view is built. setScenes supplies the list and the starting
 * selection. A tap on a different cell moves the selection, redraws the old and new cells, and
 * passes that cell's Segment to the registered OnScenePickListener. Each cell's holder is stored
 * as the cell view's tag, so the click handler can reach the Segment bound to it.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;

import java.util.List;

public class SceneSelectionPickerView extends RecyclerView {
    /**
     * Adapter position of the cell whose overlay is shown; onBindViewHolder compares every bound
     * position against it.
     */
    private int mSelectedPosition;
    /**
     * Previous selection, kept so the tap handler can ask the adapter to redraw that cell.
     */
    private int mOldSelectedPosition = -1;
    private int mNumberOfColumnsPhone;
    private int mNumberOfColumnsTablet;

    private List<SceneSelection> mScenes;
    private ScenePickerAdapter mAdapter;
    private OnScenePickListener mListener;

    public SceneSelectionPickerView(Context context) {
        this(context, null);
    }

    public SceneSelectionPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SceneSelectionPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Defaults are 4 columns on phones and 5 on tablets. XML values override them only when
        // attrs is non-null, and any exception while reading keeps the defaults.
        mNumberOfColumnsPhone = 4;
        mNumberOfColumnsTablet = 5;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SceneSelectionPickerView);
            try {
                mNumberOfColumnsPhone = a.getInteger(R.styleable.SceneSelectionPickerView_numberOfColumnsPhone, mNumberOfColumnsPhone);
                mNumberOfColumnsTablet = a.getInteger(R.styleable.SceneSelectionPickerView_numberOfColumnsTablet, mNumberOfColumnsTablet);
            } catch (Exception e) {
                // keep the default column counts
            } finally {
                // Recycling in finally releases the TypedArray even when reading fails.
                a.recycle();
            }
        }

        // The column count is chosen once here, so later changes to the attributes or device class
        // do not resize the grid.
        GridLayoutManager layoutManager = new GridLayoutManager(context, getNumberOfColumns());
        layoutManager.setAutoMeasureEnabled(true);
        setLayoutManager(layoutManager);
        setHasFixedSize(true);

        mAdapter = new ScenePickerAdapter();
        setAdapter(mAdapter);
    }

    private int getNumberOfColumns() {
        return (DeviceClassifier.getInstance().isPhone())?mNumberOfColumnsPhone:mNumberOfColumnsTablet;
    }

    /**
     * The adapter is notified here, so the grid reflects the new list and selection at once.
     */
    public void setScenes(List<SceneSelection> scenes, int selectedScenePosition){
        // The list is kept by reference. selectedScenePosition is not range-checked, so a value
        // outside the list matches no cell and every overlay stays hidden.
        mScenes = scenes;
        mSelectedPosition = selectedScenePosition;
        mAdapter.notifyDataSetChanged();
    }

    public void setOnScenePickListener(OnScenePickListener listener){
        mListener = listener;
    }

    public class SceneViewHolder extends RecyclerView.ViewHolder{
        public View overlay;
        public ImageView image;
        public Segment tag;

        public SceneViewHolder(View v, ImageView image, View overlay) {
            super(v);

            this.image = image;
            this.overlay = overlay;
        }
    }

    private class ScenePickerAdapter extends RecyclerView.Adapter{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View v = LayoutInflater.from(context).inflate(R.layout.scene_picker_item, parent, false);
            ImageView image = (ImageView) v.findViewById(R.id.image);
            image.setContentMode(2);
            image.setPlaceholderBackgroundColor(0xffdddddd);
            final View overlay = v.findViewById(R.id.selected_overlay);

            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected cell does nothing. For example, with selection
                    // 2, tapping cell 5 sets old to 2 and new to 5, and rebinds just those two
                    // cells.
                    int position = getChildLayoutPosition(v);
                    if(position != mSelectedPosition){
                        mOldSelectedPosition = mSelectedPosition;
                        mSelectedPosition = position;

                        notifyItemChanged(mOldSelectedPosition);
                        notifyItemChanged(mSelectedPosition);

                        if(mListener != null){
                            // The holder was set as the view's tag in onCreateViewHolder, and its
                            // tag field holds the Segment stored at bind time.
                            SceneViewHolder tag = (SceneViewHolder) v.getTag();
                            Segment scene = tag.tag;
                            mListener.onScenePick(scene);
                        }

                    }
                }
            });
            SceneViewHolder viewHolder = new SceneViewHolder(v, image, overlay);
            v.setTag(viewHolder);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SceneViewHolder sceneHolder = (SceneViewHolder)holder;
            SceneSelection scene = mScenes.get(position);
            Segment segment = scene.getSegment();
            URL playbackURL = segment.getPlaybackUrl();

            // Storing the segment on the holder lets the click handler report the scene without
            // indexing mScenes again.
            sceneHolder.tag = segment;
            sceneHolder.image.setImageURL(playbackURL);
            sceneHolder.overlay.setVisibility((position == mSelectedPosition)?View.VISIBLE:View.GONE);
        }

        /**
         * When a holder is recycled, its pending image request is cancelled before the holder is
         * reused for another scene.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            ((SceneViewHolder)holder).image.cancelRequest();
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            // Until setScenes is called the grid has no items.
            return (mScenes != null)?mScenes.size():0;
        }
    }

    /**
     * Called only when a tap changes the selection, with the newly picked Segment.
     */
    interface OnScenePickListener {
        void onScenePick(Segment scene);
    }
}
