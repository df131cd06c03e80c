/*
 * Builds SlidesViewAdapter instances for screens that page through description items. The
 * constructor receives shared collaborators once from the injection graph. Each create call
 * combines them with the caller's activity, listener, RecyclerView, query and sort flag to make a
 * fresh adapter. The generic parameter on create lets each caller fix the item type of the adapter
 * and its listener.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * One shared instance for the graph. It holds only injected, final collaborators, and each
 * create call returns a new adapter, so adapters never share state through this factory.
 */
@Singleton
public class SlidesViewAdapterFactoryImpl implements SlidesViewAdapterFactory {
	private final Context context;
	private final Log log;
	private final ApiConfigManager apiConfigManager;
	private final DeviceDetails deviceDetails;
	private final DynamicListsPagingMechanismFactory dynamicListsPagingMechanismFactory;
	private final ShareListPagingMechanismFactory shareListPagingMechanismFactory;
	/**
	 * These are providers rather than instances, and they are handed on to each adapter so it can
	 * obtain visitors when it needs them.
	 */
	private final Provider<DescriptionGridVisitor> descriptionGridVisitorProvider;
	private final Provider<ShareVisitor> shareVisitorProvider;
	private final DescriptionItemHelper descriptionItemHelper;
	private final FontUtil fontUtil;

	/**
	 * The injection adapter calls this with values in exactly this parameter order. The fields are
	 * final, so they cannot change once the singleton is built.
	 */
	@Inject
	public SlidesViewAdapterFactoryImpl(Context context, Log log, ApiConfigManager apiConfigManager,
									 DeviceDetails deviceDetails,
									 DynamicListsPagingMechanismFactory dynamicListsPagingMechanismFactory,
									 ShareListPagingMechanismFactory shareListPagingMechanismFactory,
									 Provider<DescriptionGridVisitor> descriptionGridVisitorProvider,
									 Provider<ShareVisitor> shareVisitorProvider,
									 DescriptionItemHelper descriptionItemHelper,
									 com.bridato.syncdrive.android.ui.util.FontUtil fontUtil) {
		this.context = context;
		this.log = log;
		this.apiConfigManager = apiConfigManager;
		this.deviceDetails = deviceDetails;
		this.dynamicListsPagingMechanismFactory = dynamicListsPagingMechanismFactory;
		this.shareListPagingMechanismFactory = shareListPagingMechanismFactory;
		this.descriptionGridVisitorProvider = descriptionGridVisitorProvider;
		this.shareVisitorProvider = shareVisitorProvider;
		this.descriptionItemHelper = descriptionItemHelper;
		this.fontUtil = fontUtil;
	}

	/**
	 * Declared final so subclasses cannot change how adapters are built. T is inferred from the
	 * listener, so a listener for one item subtype yields an adapter of that subtype.
	 */
	@Override
	public final <T extends AbstractDescriptionItem> SlidesViewAdapter<T> create(PagingActivity activity,
																				  SlidesViewAdapter.SlidesViewAdapterListener<T> listListener,
																				  RecyclerView recyclerView,
																				  ListQueryDto listQueryDo, boolean disableSort) {

		// Arguments must follow SlidesViewAdapter's constructor order: the factory's shared
		// collaborators first, then the five per-call values, with listQueryDo passed as the
		// adapter's query.
		return new SlidesViewAdapter<>(log, deviceDetails, dynamicListsPagingMechanismFactory, shareListPagingMechanismFactory, descriptionGridVisitorProvider, shareVisitorProvider, descriptionItemHelper, fontUtil, activity, listListener, recyclerView, listQueryDo,
				disableSort);
	}
}
