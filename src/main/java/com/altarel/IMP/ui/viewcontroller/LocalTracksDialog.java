/*
 * Shows a modal list of the library's local tracks so the user can mark which ones to add,
 * starting from a selection the caller passes to present. present copies that selection, starts a
 * background query and shows the modal; when the query returns, onItemsLoaded adds one row per
 * track, and each row's add and remove buttons flip that item in the working selection. Pressing
 * Add computes the sorted result and the change flags before the working sets are released, so the
 * getters hold results only after the dialog closes with 1. Back closes with 0 and leaves them at
 * their defaults.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalTracksDialog extends ViewController implements View.OnClickListener
{
	/**
	 * Tracks returned by the background query. releaseData sets this to null, which onItemsLoaded
	 * uses to tell that the dialog has closed.
	 */
	private List<MediaItem> allItems = new ArrayList<>();
	/**
	 * Selection passed to present, kept unchanged so prepareResult can compare against it and
	 * populateList can set each row's starting button state.
	 */
	private Set<MediaItem> originalSelection = new HashSet<>();
	/**
	 * Working selection edited by toggleItem; starts as a copy of originalSelection.
	 */
	private Set<MediaItem> selection = new HashSet<>();
	/**
	 * Result for the caller, filled by prepareResult only when the selection differs from the
	 * original; otherwise it stays an empty list.
	 */
	private List<MediaItem> sortedSelection = new ArrayList<>();
	private boolean changed = false;
	/**
	 * True when the final selection holds only items that were already in the original, so nothing
	 * was added.
	 */
	private boolean removalOnly = false;
	
	private ImageButton backButton;
	private Button addButton;
	private ViewGroup contentFrame;
	
	private AsyncTask<Void, Void, List<MediaItem>> loadTask;

	public LocalTracksDialog()
	{
		setModalWidth(0.65F, 1);
		setModalHeight(0.5F, 2);
	}
	
	/**
	 * A null selection starts the dialog with nothing chosen. The query is started before the
	 * modal is shown, and its result arrives on the main thread through onPostExecute.
	 */
	public void present(List<MediaItem> sourceSelection, PresentationCompletionHandler completionHandler)
	{
		if (sourceSelection != null)
		{
			originalSelection = new HashSet<>(sourceSelection);
			selection.addAll(originalSelection);
		}
		else
			originalSelection = new HashSet<>();
		
		loadTask = createLoadTask();
		loadTask.execute();
		showModal(completionHandler);
	}

	@SuppressLint("InflatePages")
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View localItemsFilterView = inflater.inflate(R.layout.realtimes_local_items_filter_dialog, container, false);

		backButton = (ImageButton)localItemsFilterView.findViewById(R.id.back_button);
		backButton.setOnClickListener(this);

		TextView title = (TextView)localItemsFilterView.findViewById(R.id.title);
		title.setText(R.string.rt_local_tracks_dialog_title);
		addButton = (Button)localItemsFilterView.findViewById(R.id.right_button);
		addButton.setVisibility(View.VISIBLE);
		addButton.setText(R.string.mto_add);
		addButton.setOnClickListener(this);
		
		// populateList adds each track's row directly to this frame.
		contentFrame = (ViewGroup)localItemsFilterView.findViewById(R.id.content_frame);
		return localItemsFilterView;
	}

	@Override
	public void onClick(View v)
	{
		// Back discards edits by releasing data without preparing a result. Add must run
		// prepareResult before releaseData, because releaseData clears and nulls the sets that
		// prepareResult reads. Any other click comes from a row's add or remove button.
		if (backButton == v)
		{
			releaseData();
			dismiss(0);
		}
		else
			if (addButton == v)
			{
				prepareResult();
				releaseData();
				dismiss(1);
			}
			else
				toggleItem(v);
	}
	
	@SuppressLint("InflateParams")
	private void populateList()
	{
		for (MediaItem item : allItems)
		{
			// Inflated without a parent, so each row is a standalone view appended to
			// contentFrame; its tag holds the MediaItem that toggleItem reads back.
			View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.realtimes_local_item, null);
			itemView.setTag(item);
			
			ImageView itemImageView = (ImageView)itemView.findViewById(R.id.image);
			itemImageView.setContentMode(2);
			if (item.getArtworkUrl() != null)
				itemImageView.setImageURL(item.getArtworkUrl());
			itemImageView.setPlaceholderImage(PlaceholderImages.getEditTracksIcon());
			// The placeholder colour is seeded from the current time, so it can differ between
			// rows and between openings.
			itemImageView.setPlaceholderBackgroundColor(PlaceholderImages.getColorForSeed(System.currentTimeMillis()));
			
			TextView itemTitleTextView = (TextView)itemView.findViewById(R.id.title);
			itemTitleTextView.setText(item.getTitle());
			
			TextView itemArtistTextView = (TextView)itemView.findViewById(R.id.artist);
			itemArtistTextView.setText(item.getArtist());
			
			TextView addButtonLocal = (TextView)itemView.findViewById(R.id.add_item_button);
			addButtonLocal.setOnClickListener(this);
			TextView removeButtonLocal = (TextView)itemView.findViewById(R.id.remove_item_button);
			removeButtonLocal.setOnClickListener(this);
			
			// At this point selection holds the same items as originalSelection, so either set
			// gives the same starting state.
			if (originalSelection.contains(item))
				setButtonState(true, addButtonLocal, removeButtonLocal);
			else
				setButtonState(false, addButtonLocal, removeButtonLocal);
			itemView.setTag(item);
			
			contentFrame.addView(itemView);
		}
	}

	private void toggleItem(View v)
	{
		// The tapped button's direct parent must be the row view, because that view carries the
		// MediaItem tag and both buttons.
		ViewGroup frameLayoutParent = (ViewGroup)v.getParent();
		TextView addButtonLocal = (TextView)frameLayoutParent.findViewById(R.id.add_item_button);
		TextView removeButtonLocal = (TextView)frameLayoutParent.findViewById(R.id.remove_item_button);
		MediaItem currentItem = (MediaItem)frameLayoutParent.getTag();
		// The new state is the opposite of current membership: an unselected item is added, and
		// its row then shows the remove button.
		boolean selected = !selection.contains(currentItem); 

		if (selected)
			selection.add(currentItem);
		else
			selection.remove(currentItem);
		
		setButtonState(selected, addButtonLocal, removeButtonLocal);
	}

	/**
	 * addState true means the item is selected, so only the remove button is shown; false shows
	 * only the add button.
	 */
	private void setButtonState(boolean addState, View addView, View removeView)
	{
		if (addState)
		{
			removeView.setVisibility(View.VISIBLE);
			addView.setVisibility(View.GONE);
		}
		else
		{
			removeView.setVisibility(View.GONE);
			addView.setVisibility(View.VISIBLE);
		}
	}

	private void prepareResult()
	{
		// When the sets are equal, changed, removalOnly and sortedSelection keep their defaults.
		if (!selection.equals(originalSelection))
		{
			changed = true;
			
			// Is this a removal only contraction?
			Set<MediaItem> intersectionSet = new HashSet<>(originalSelection);
			// Example: original {A,B,C} and selection {A,C} give the intersection {A,C}, which
			// equals selection, so removalOnly is true; selection {A,D} gives {A}, so it is false.
			intersectionSet.retainAll(selection);
			this.removalOnly = intersectionSet.equals(selection);

			this.sortedSelection = new ArrayList<>(selection);
			// Titles are lower-cased before comparing, so 'apple' sorts before 'Banana'.
			Collections.sort(this.sortedSelection, new Comparator<Object>()
			{
				@Override
				public int compare(Object object1, Object object2)
				{
					return compareTitles((MediaItem)object1, (MediaItem)object2);
				}

				public int compareTitles(MediaItem object1, MediaItem object2)
				{
					String title1 = object1.getTitle().toLowerCase();
					String title2 = object2.getTitle().toLowerCase();
					return title1.compareTo(title2);
				}

			});
		}
	}
	
	/**
	 * Runs on both close paths, after prepareResult on the Add path. sortedSelection is not
	 * touched, so the result stays readable after close.
	 */
	private void releaseData()
	{
		if (allItems != null)
		{
			allItems.clear();
			allItems = null;
		}
		if (originalSelection != null)
		{
			originalSelection.clear();
			originalSelection = null;
		}
		if (selection != null)
		{
			selection.clear();
			selection = null;
		}
	}

	public List<MediaItem> getSortedSelection()
	{
		return this.sortedSelection;
	}

	public boolean isChanged()
	{
		return changed;
	}
	
	public boolean isRemovalOnly()
	{
		return removalOnly;
	}

	private AsyncTask<Void, Void, List<MediaItem>> createLoadTask()
	{
		// The task runs the library query off the main thread and hands the list to onItemsLoaded
		// on the main thread.
		return new AsyncTask<Void, Void, List<MediaItem>>()
		{
			@Override
			protected List<MediaItem> doInBackground(Void... params)
			{
				return queryItems(params);
			}

			@Override
			protected void onPostExecute(List<MediaItem> result)
			{
				onItemsLoaded(result);
			}

			protected List<MediaItem> queryItems(Void... params)
			{
				// Filters by two property predicates, on media type and on local file location,
				// and orders by title; executeBlockingQuery blocks, which is why it runs in
				// doInBackground.
				MediaQuery query = new MediaQuery(0);
				MediaPropertyPredicate itemTypePredicate = new MediaPropertyPredicate(1, MediaItem.mediaType, 8);
				MediaPropertyPredicate itemLocalLocationPredicate = new MediaPropertyPredicate(247, MediaItem.localFileLocation, 8);
				SortDescriptor title = new SortDescriptor(MediaItem.PROPERTY_TITLE, true);

				query.addPredicate(itemTypePredicate);
				query.addPredicate(itemLocalLocationPredicate);
				query.setSortOrder(title);
				return MediaLibrary.getInstance().executeBlockingQuery(query);
			}

			protected void onItemsLoaded(List<MediaItem> result)
			{
				// The dialog may have been closed while the query was running
				if (allItems == null)
					return;
				// Replaces rather than appends, then builds one row per item.
				allItems.clear();
				allItems.addAll(result);
				populateList();
			}
		};
	}
}
