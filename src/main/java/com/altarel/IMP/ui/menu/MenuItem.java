/*
 * Holds one menu entry's title, id, enabled, checkable and checked state, payload and per-state
 * images, and copies them onto an inflated view. A Menu owns the item through setMenu. Title and
 * checked changes are reported to the menu through notifyChanged, and the menu's dark flag picks
 * which of the two layouts getLayoutRes returns. bindView stores the view and its image subview
 * and fills in the title, image, enabled and selected state; unbindView drops those references.
 */
package com.altarel.IMP.ui.menu;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;

public class MenuItem
{
	private CharSequence title;
	private int titleResId;
	private int itemId;

	private boolean enabled;
	private boolean checkable;
	private boolean checked;

	private TextUtils.TruncateAt ellipsize;

	private Object data;

	private Bitmap images[];
	private int imageResIds[];
	private URL imageUrls[];
	private Bitmap placeholderImage;

	private boolean maskRounded;

	private Menu menu;

	private int layoutLight;
	private int layoutDark;

	// View binding
	private ImageView imageView;
	private View view;

	public static MenuItem withTitle(CharSequence title)
	{
		MenuItem item = new MenuItem(R.layout.menu_item_titled_on_light, R.layout.menu_item_titled_on_dark);
		item.setTitle(title);
		return item;
	}

	public static MenuItem withTitleRes(int title)
	{
		MenuItem item = new MenuItem(R.layout.menu_item_titled_on_light, R.layout.menu_item_titled_on_dark);
		item.setTitleRes(title);
		return item;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isCheckable()
	{
		return checkable;
	}

	public boolean isChecked()
	{
		return checked;
	}

	/**
	 * Does nothing unless the item is checkable and the value actually changes, so redundant calls
	 * send no change notification.
	 */
	public void setChecked(boolean checked)
	{
		if (!checkable || (this.checked == checked)) {
			return;
		}

		this.checked = checked;
		notifyChanged();
	}

	public void setTitle(CharSequence title)
	{
		// A null title becomes an empty string, which keeps title.length() in bindView from
		// failing. Setting a text title clears any resource title, and setTitleRes does the
		// reverse.
		this.title = (title != null) ? title : "";
		this.titleResId = 0;
		
		notifyChanged();
	}

	public void setTitleRes(int titleResId)
	{
		this.titleResId = titleResId;
		this.title = "";
		notifyChanged();
	}
	
	public void setEllipsize(TextUtils.TruncateAt ellipsize)
	{
		this.ellipsize = ellipsize;
	}

	public Bitmap getImage(int state)
	{
		// state indexes straight into the array, so a state outside the stored array throws. With
		// no array set, the getter returns null (or 0 for resource ids).
		return (images != null) ? images[state] : null;
	}

	public int getImageResId(int state)
	{
		return (imageResIds != null) ? imageResIds[state] : 0;
	}

	public URL getImageUrl(int state)
	{
		return (imageUrls != null) ? imageUrls[state] : null;
	}

	public Bitmap getPlaceholderImage()
	{
		return placeholderImage;
	}

	public int getItemId()
	{
		return itemId;
	}

	public void setItemId(int itemId)
	{
		this.itemId = itemId;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	public Menu getMenu()
	{
		return menu;
	}

	public void setMenu(Menu menu)
	{
		this.menu = menu;
	}

	MenuItem(int layoutLight, int layoutDark)
	{
		this.layoutLight = layoutLight;
		this.layoutDark = layoutDark;
		this.ellipsize = TextUtils.TruncateAt.END;
		this.enabled = true;
	}

	final int getLayoutRes()
	{
		return isMenuDark() ? layoutDark : layoutLight;
	}

	private boolean isMenuDark()
	{
		return (menu != null) ? menu.isDark() : false;
	}

	/**
	 * Checks states 0 to 2 in each source, then the placeholder. Any one of them being present
	 * makes the image view visible in updateImage.
	 */
	final boolean hasImages()
	{
		for (int s = 0 ; s < 3 ; s++) 
		{
			if (((images != null) && (images[s] != null))     ||
			 	((imageUrls != null) && (imageUrls[s] != null)) ||
			 	((imageResIds != null) && (imageResIds[s] != 0)))
			{
				return true;
			}
		}

		return (placeholderImage != null);
	}

	final void notifyChanged()
	{
		if (menu != null) {
			menu.notifyItemChanged(this);
		}
	}

	void bindView(View view)
	{
		this.view = view;

		// Resolve subviews
		this.imageView = (ImageView)view.findViewById(R.id.image);
		TextView titleView = (TextView)view.findViewById(R.id.title);

		// Copy attributes to subviews
		if (titleView != null) 
		{
			if (titleResId != 0) {
				titleView.setText(titleResId);
			} else {
				titleView.setText(title);
			}
			
			// The title view is hidden only when there is neither text nor a resource title, so an
			// item without a title takes no space.
			titleView.setVisibility((title.length() > 0 || titleResId != 0) ? View.VISIBLE : View.GONE);
			titleView.setEllipsize(ellipsize);
		}

		if (imageView != null) 
		{
			imageView.setContentMode(1);
			imageView.setPlaceholderContentMode(1);
			imageView.setMaskType(maskRounded ? 1 : 0);
		}

		// Propagate to view
		updateImage(0);
		this.view.setEnabled(enabled);
		this.view.setSelected(checkable && checked);
	}

	void unbindView()
	{
		this.imageView = null;
		this.view = null;
	}

	/**
	 * Does nothing until a view with an image subview is bound. For a non-zero state, each missing
	 * source falls back to state 0. The first present of bitmap, resource id and URL is then
	 * shown, in that order, and null is set if none is present. Example: state 1 with only
	 * imageResIds[0] set shows that resource.
	 */
	void updateImage(int state)
	{
		if ((view != null) && (imageView != null)) 
		{
			boolean hasImages = hasImages();

			if (hasImages) 
			{
				Bitmap image = getImage(state);
				int imageResId = getImageResId(state);
				URL imageUrl = getImageUrl(state);

				if (state != 0) 
				{
					if (image == null) {
						image = getImage(0);
					}

					if (imageResId == 0) {
						imageResId = getImageResId(0);
					}

					if (imageUrl == null) {
						imageUrl = getImageUrl(0);
					}
				}

				if (image != null) {
					imageView.setImage(image);
				} else if (imageResId != 0) {
					imageView.setImageResource(imageResId);
				} else if (imageUrl != null) {
					imageView.setImageURL(imageUrl);
				} else {
					imageView.setImage(null);
				}

				// set placeholder too
				imageView.setPlaceholderImage(getPlaceholderImage());

				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
	}

} // END class MenuItem
