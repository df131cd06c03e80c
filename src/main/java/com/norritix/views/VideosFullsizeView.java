/*
 * Shows a preview thumbnail of the selected video, with transport buttons, and hands actual
 * playback to VideoFullscreenActivity. The selected index, its URI and the shuffle and repeat
 * flags live in static fields of VideoPlaybackHelper, so they are shared beyond this view.
 * showView syncs the index from the last selected item, reloadPreview resolves the URI and
 * thumbnail, and fitPreview scales the image into the layout. A long press stores a Bundle as the
 * layout's tag, and menuItemCommandHandler acts only once that tag exists, so a long press must
 * come before any action-menu command.
 */
package com.norritix.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.VideoFullscreenActivity;
import com.norritix.core.Helper;
import com.norritix.views.videos.VideoPlaybackHelper;
import com.jalrorio.providers.CommonItemHolder;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ImageDownloader;
import com.jalrorio.providers.OnImageLoadedEvent;
import com.jalrorio.providers.VideoItem;

import java.util.ArrayList;

public class VideosFullsizeView extends DefaultView {
	private RelativeLayout rl;
	private RelativeLayout stopBtnRL;
	private SurfaceView sv;
	private VideoView vv;
	private ImageView iv;
	private SeekBar pb;
	private TextView timeTV;
	private Button shuffleBtn, repeatBtn;
	private Button playBtn, stopBtn, prevBtn, nextBtn;
	
	/**
	 * Per instance, so only the first fitPreview call of each view is deferred.
	 */
	private boolean firstFit = true;
	// -2: nothing done yet, -1: preview reloaded
	private static int lastAction = -2;
	/**
	 * Set by doLastAction and cleared by doLastAction and showView.
	 */
	private boolean addVideoViewWhenShowing = false;
	
	public VideosFullsizeView(View v, RelativeLayout parent) {
		super(v, parent);
		this.rl = (RelativeLayout) v.findViewById(R.id.RelativeLayout01);
		this.stopBtnRL = (RelativeLayout) v.findViewById(R.id.RelativeLayout07);
		this.sv = (SurfaceView) v.findViewById(R.id.SurfaceView01);
		this.vv = (VideoView) v.findViewById(R.id.VideoView01);
		this.iv = (ImageView) v.findViewById(R.id.imageView1);
		this.pb = (SeekBar) v.findViewById(R.id.ProgressBar01);
		this.timeTV = (TextView) v.findViewById(R.id.TimeTextView);
		this.shuffleBtn = (Button) v.findViewById(R.id.ShuffleButton);
		this.repeatBtn = (Button) v.findViewById(R.id.RepeatButton);

		// The surface and video views are taken out of play, so the layout shows only the image
		// preview; progress, time, shuffle, repeat and stop controls stay hidden here.
		this.sv.setVisibility(View.GONE);
		this.rl.removeView(vv);
		this.iv.setVisibility(View.VISIBLE);
		this.iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		this.timeTV.setText("");
		
		this.timeTV.setVisibility(View.GONE);
		this.shuffleBtn.setVisibility(View.GONE);
		this.repeatBtn.setVisibility(View.GONE);
		this.pb.setVisibility(View.GONE);
		
		stopBtnRL.setVisibility(View.GONE);
		// Button backgrounds come from the static helper flags, so a new view instance shows the
		// current shuffle and repeat state.
		repeatBtn.setBackgroundResource(VideoPlaybackHelper.isRepeat() ? R.drawable.btn_player_repeat_down : R.drawable.btn_player_repeat_up);
		shuffleBtn.setBackgroundResource(VideoPlaybackHelper.isShuffle() ? R.drawable.btn_player_shuffle_down : R.drawable.btn_player_shuffle_up);
		
		this.playBtn = (Button) v.findViewById(R.id.PlayPauseButton);
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlay();
			}
		});
		
		this.stopBtn = (Button) v.findViewById(R.id.StopButton);
		stopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});
		
		this.prevBtn = (Button) v.findViewById(R.id.PrevButton);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prev();
			}
		});
		
		this.nextBtn = (Button) v.findViewById(R.id.NextButton);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		
		shuffleBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeShuffle();
			}
		});
		
		repeatBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeRepeat();
			}
		});

		// Returns false, leaving the press unconsumed, when the current index falls outside the
		// video list; otherwise it always returns true, even after an exception.
		View.OnLongClickListener longCL = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					if (getCurrentVideo() < 0 || getCurrentVideo() >= NorriTixActivity.getVideoList().count())
						return false;

					ContentItem item = NorriTixActivity.singletone.getVideoItem(VideoPlaybackHelper.current);
					NorriTixActivity.singletone.setLastSelelectedItem(item);
					if (item != null) {
						// Wraps the one current item in a single-element list with index 0, the
						// layout the share and transfer dialogs receive.
						Bundle b = new Bundle();
						ArrayList<ContentItem> items = new ArrayList<ContentItem>();

						items.add(item);
						b.putSerializable("items", items);
						b.putInt("item", 0);
						b.putSerializable("ContentType", ContentItem.ContentType.Video);
						
						String title = v.getContext().getString(R.string.title_video);
						if (NorriTixActivity.usesActionBar()) {
							title = item.getTitle();
						}
						b.putString("title", title);
						
						if (NorriTixActivity.usesActionBar()) {
							// The bundle is kept on rl so that menuItemCommandHandler can read it
							// back when an action-mode item is chosen.
							rl.setTag(b);
							NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.VIDEOS_FULLSIZE_VIEW, R.menu.video_fullsize_action_bar_menu, title);
						} else {
							NorriTixActivity.singletone.showDialog(10010, b);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return true;
			}
		};

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlay();
			}
		};

		rl.setOnClickListener(clickListener);
		rl.setOnLongClickListener(longCL);
	}
	
	public void init() {
		super.init();
	}
	
	public void hideView() {
		super.hideView();
	}
	
	public void showView() {
		super.showView();
		updateButtons();
		
		if (addVideoViewWhenShowing) {
			addVideoViewWhenShowing = false;
		}
		
		// A last selected video overrides the current index with its position in the video list.
		ContentItem ci = NorriTixActivity.singletone.getLastSelelectedItem(ContentItem.ContentType.Video);
		if (ci != null) {
			int index = NorriTixActivity.getVideoList().find(ci);
			VideoPlaybackHelper.current = index;
		}
		
		// A -1 index, whatever set it, falls back to the first video.
		if (VideoPlaybackHelper.current == -1) {
			VideoPlaybackHelper.current = 0;
		}
		
		reloadPreview();
	}
	
	public void updateButtons() {
		// -1 means no video is selected; next is also gated on the helper allowing a move.
		playBtn.setEnabled(VideoPlaybackHelper.current != -1);
		stopBtn.setEnabled(VideoPlaybackHelper.current != -1);
		prevBtn.setEnabled(VideoPlaybackHelper.current != -1);
		nextBtn.setEnabled(VideoPlaybackHelper.canMoveNext() && VideoPlaybackHelper.current != -1);
	}
	
	/**
	 * Replays the last recorded action: -1 reloads the preview, a value of 0 or more flags the
	 * video view for re-adding only while this view is not visible, and -2 does nothing.
	 */
	public void doLastAction() {
		System.out.println("doLastAction 1");
		addVideoViewWhenShowing = false;
		if (lastAction == -1) {
			System.out.println("doLastAction 2");
			reloadPreview();
		} else if (lastAction > -1) {
			System.out.println("doLastAction 3");
			if (getView().getVisibility() != View.VISIBLE) {
				addVideoViewWhenShowing = true;
			}
		}
	}

	public RelativeLayout getRL(){
		return rl;
	}
	
	public void reloadPreview() {
		try {
			// With no selection (-1) nothing changes, not even the buttons.
			if (VideoPlaybackHelper.current != -1) {
				lastAction = -1;
				
				iv.setVisibility(View.VISIBLE);

				NorriTixActivity activity = NorriTixActivity.singletone;
				VideoPlaybackHelper.currentUri = activity.getVideoUri(VideoPlaybackHelper.current);
				String thumbnail = activity.getVideoItem(VideoPlaybackHelper.current).getThumbnailUri();
				// For async nodes a download is also started, and its callback refits the preview
				// once it reports the image loaded; the synchronous load below still runs and sets
				// an image at once.
				if (activity.getCurrentNode().isAsync())
				{
					CommonItemHolder cih = new CommonItemHolder();
					cih.isThumbnail = true;
					cih.iv = iv;
					cih.index = VideoPlaybackHelper.current;
					
					ImageDownloader.setImageAsync(activity,activity.getCurrentNode(),activity.getVideoItem(VideoPlaybackHelper.current),cih,VideoPlaybackHelper.current,new OnImageLoadedEvent(){
						@Override
						public void event(CommonItemHolder cih) {
							fitPreview();
						}
					}
					);
				}
				VideoItem vi = activity.getVideoItem(VideoPlaybackHelper.current);
				Bitmap bmp = activity.getCurrentNode().loadImage(thumbnail);
				// The second loader is tried only when the item has a non-empty thumbnail URI;
				// with no bitmap from either, the placeholder is shown.
				if (bmp == null && vi !=null && !vi.getThumbnailUri().equals("")){
					bmp = activity.getCurrentNode().loadThumbnailImage(vi);
				}
				if (bmp != null) {
					iv.setImageBitmap(bmp);
				} else {
					iv.setImageResource(R.drawable.photo_nothumb);
				}
				
				fitPreview();
				updateButtons();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			iv.setImageResource(R.drawable.photo_nothumb);
			return;
		}

	}

	private void fitPreview() {
		try {
			if (firstFit) {
				// the layout has no size yet on the first call, so retry shortly
				firstFit = false;
				iv.setVisibility(View.INVISIBLE);
				
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						iv.setVisibility(View.VISIBLE);
						fitPreview();
					}
					
				}, 150);
			} else {
				// Uses the drawable's right and bottom bounds as its width and height. The smaller
				// ratio wins so the whole image fits: a 320x240 image in an 800x480 layout gives
				// ratios 2.5 and 2.0, so d is 2.0 and the preview becomes 640x480, centered.
				Rect rect = iv.getDrawable().getBounds();
				int w = rect.right;
				int h = rect.bottom;
				
				System.out.println(w + " " + h + " " + rl.getWidth() + " " + rl.getHeight());
				float widthRatio = (float) rl.getWidth() / w;
				float heightRatio = (float) rl.getHeight() / h;
				float d = (widthRatio < heightRatio ? widthRatio : heightRatio);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (w * d), (int) (h * d));
				// -1 is RelativeLayout.TRUE, which turns the centering rule on.
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				iv.setLayoutParams(lp);
			}
		} catch (Exception ex) {
			return;
		}
	}

	public void play(int ind) {
		try {
			VideoPlaybackHelper.current = ind;
			// Resets the progress display to 0/0 before the new preview loads.
			updatePlaybackStatus(0, 0);
			reloadPreview();
			
			startPlay();
		} catch (Exception ex) {
			return;
		}
	}

	public void startPlay() {
		try {
			// The intent carries no extras; it is started from the activity singleton rather than
			// from this view's context.
			Intent intent = new Intent(NorriTixActivity.singletone, VideoFullscreenActivity.class);
			NorriTixActivity.singletone.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void pause() {
	}

	public void prev() {
		// The helper moves the index; reloadPreview then shows the new thumbnail and refreshes the
		// button states.
		VideoPlaybackHelper.prev();

		reloadPreview();
	}

	public void next() {
		VideoPlaybackHelper.next();
		reloadPreview();
	}

	public void stop() {
		// Clears the hidden progress bar and time text before restoring the preview.
		this.pb.setProgress(0);
		this.timeTV.setText("0:00/0:00");

		reloadPreview();
	}

	public boolean isPlaying() {
		return false;
	}
	
	public void updatePlaybackStatus(int pos, int dur) {
		System.out.println(pos + " " + dur);
		// The max is set before the progress so the progress is clamped against the new duration;
		// the text is read back from the bar, so a position beyond the duration shows as the
		// duration.
		if (pb.getMax() != dur) {
			pb.setMax(dur);
		}
		pb.setProgress(pos);
		timeTV.setText(Helper.parseTime(pb.getProgress()) + "/"
				+ Helper.parseTime(pb.getMax()));
	}

	private void changeShuffle() {
		// Toggles the static flag first, then picks the background from its new state.
		VideoPlaybackHelper.changeShuffle();
		shuffleBtn.setBackgroundResource(VideoPlaybackHelper.isShuffle() ? R.drawable.btn_player_shuffle_down : R.drawable.btn_player_shuffle_up);
	}

	private void changeRepeat() {
		VideoPlaybackHelper.changeRepeat();
		repeatBtn.setBackgroundResource(VideoPlaybackHelper.isRepeat() ? R.drawable.btn_player_repeat_down : R.drawable.btn_player_repeat_up);
	}

	public String getCurrentUri() {
		return VideoPlaybackHelper.currentUri;
	}

	/**
	 * Returns -1 when no video is selected.
	 */
	public int getCurrentVideo() {
		return VideoPlaybackHelper.current;
	}
	
	public void setCurrentVideo(int ind) {
		VideoPlaybackHelper.current = ind;
	}

	@Override
	public void cancelMultipleSelect() { }

	@Override
	public void resetData() {
	}

	/**
	 * This view has no list adapter or multi-selection, so these hooks return null or do nothing.
	 */
	@Override
	public BaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected ArrayList<ContentItem> getSelected() {
		return null;
	}
	
	@Override
	public void menuItemCommandHandler(MenuItem item) {
		// Commands do nothing until a long press has stored its bundle on rl.
		Bundle b = (Bundle)rl.getTag();		
		if (b != null) {
			switch (item.getItemId()) {
			// Returns before the action mode is closed, unlike the other cases.
			case R.id.menu_share:
				return;
				
			case R.id.menu_share_as_email:
				b.putBoolean("shareAsEmail", true);
				NorriTixActivity.singletone.showShareDialog(b);
				break;
			case R.id.menu_share_as_mms:
				b.putBoolean("shareAsEmail", false);
				NorriTixActivity.singletone.showShareDialog(b);
				break;
			// A dialog opens only when the bundle holds a non-empty integer list under "items";
			// the title and transfer flag are added to the same bundle.
			case R.id.menu_transfer_to:
				ArrayList<Integer> indexes = null;
				if (b.containsKey("items")) {
					indexes = b.getIntegerArrayList("items");
				}
				if (indexes != null && indexes.size() > 0) {
					b.putString("title", rl.getContext().getString(R.string.label_transfer_to));
					b.putInt("transfer", 1);
					NorriTixActivity.singletone.showDialog(10006, b);
				}
				break;
			default:
				Toast.makeText(rl.getContext(), "Action is not implemented", Toast.LENGTH_LONG).show();
				break;
			}
			
			// Reached after every case except menu_share, so the action mode closes even after the
			// not-implemented toast.
			if (getActionMode() != null) {
				getActionMode().finish();
			}
		}
	}
	
	@Override
	public void deselectAll() { }
}
