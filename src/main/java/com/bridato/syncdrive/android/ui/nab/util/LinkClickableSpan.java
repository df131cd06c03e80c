package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.bridato.syncdrive.android.ui.gui.activities.StoryDemoActivity;
import com.bridato.syncdrive.android.ui.nab.VzSelectTosDetailActivity;
import com.bridato.syncdrive.android.ui.nab.VzSelectsTosScreenActivity;

public class LinkClickableSpan extends ClickableSpan {
	private String mLinks;
	private Context mContext;
	Intent intent;
	private boolean isUnderLineRequired;

	public LinkClickableSpan(final String links, final Context context) {
		mLinks = links;
		mContext = context;
		// Underlining stays off unless the three-argument constructor sets it.
		isUnderLineRequired = false;
	}

	public LinkClickableSpan(final String links, final Context context,
			final boolean underLineRequired) {
		this(links, context);
		isUnderLineRequired = underLineRequired;
	}

	@Override
	public void onClick(final View widget) {
		// Everything runs in one try block: any exception while building or starting the intent is
		// printed, and the tap has no other effect.
		try {
			// This case-sensitive prefix check comes first, so such a link never reaches the
			// substring checks, and its intent gets no flags.
			if (mLinks.startsWith("Stories://")) {
				intent = new Intent(mContext, StoryDemoActivity.class);
				mContext.startActivity(intent);
			} else {
				// The substring checks run in this order, so a link holding more than one marker
				// opens the first match; the first two also cast the context to
				// VzSelectsTosScreenActivity to set hasUserDecided.
				if (mLinks.contains("verizon-selects-legal")) {
					intent = new Intent(mContext,
							VzSelectTosDetailActivity.class);
					intent.putExtra("verizon_selects_legal_key",
							"https://www.carrier.example/support/selects-legal/");
					((VzSelectsTosScreenActivity) mContext).hasUserDecided = true;
				} else if (mLinks.contains("verizon-selects-advert")) {
					intent = new Intent(mContext,
							VzSelectTosDetailActivity.class);
					intent.putExtra("verizon_selects_legal_key",
							"http://privacy.portal.example/advertising");
					((VzSelectsTosScreenActivity) mContext).hasUserDecided = true;
				} else if (mLinks.contains("verizon-select-faq")) {
					intent = new Intent(mContext,
							VzSelectTosDetailActivity.class);
					intent.putExtra("verizon_selects_legal_key",
							"https://www.carrier.example/support/selects-faqs/");
				} else {
					String completeLink = null;
					if (mLinks.startsWith("http://")
							|| mLinks.startsWith("https://")) {
						completeLink = mLinks;
					} else {
						completeLink = "http://" + mLinks;
					}
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(completeLink));
				}
				// NEW_TASK lets a context that is not an activity start the screen, and
				// EXCLUDE_FROM_RECENTS keeps it out of the recent tasks list.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				mContext.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// Replaces ClickableSpan's default drawing, which always underlines, so underlining
		// follows the constructor flag.
		ds.setColor(ds.linkColor);
		ds.setUnderlineText(isUnderLineRequired);
	}
}
