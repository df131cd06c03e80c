/*
 * Creates ShareSlidesViewAdapter instances. The injector supplies shared services once to this
 * singleton, and each createAdapter call pairs them with the caller's activity, groups, visitor
 * and title.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ShareSlidesViewAdapterFactoryImpl
		implements ShareSlidesViewAdapterFactory {
	private final Context context;
	private final Log log;
	private final ApiConfigManager apiConfigManager;
	private DescriptionItemHelper descriptionItemHelper;

	@Inject
	public ShareSlidesViewAdapterFactoryImpl(Context context,
			Log log,
			ApiConfigManager apiConfigManager,
			DescriptionItemHelper descriptionItemHelper) {
		this.context = context;
		this.log = log;
		this.apiConfigManager = apiConfigManager;
		this.descriptionItemHelper = descriptionItemHelper;
	}

	/**
	 * Returns a new adapter on every call. Of the factory's fields, only log and
	 * descriptionItemHelper reach the adapter, and the groups array is passed along without
	 * copying.
	 */
	@Override
	public final ShareSlidesViewAdapter createAdapter(PagingActivity pagingActivity,
			ResourceSummaryGroup[] groups,
			ShareVisitor visitor,
			String title) {
		return new ShareSlidesViewAdapter(log, groups, visitor, title, descriptionItemHelper, pagingActivity);
	}
}
