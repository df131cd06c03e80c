/*
 * Wraps a list of SummaryResult entries with a count that is stored independently of the list's
 * size.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.SummaryResult;

import java.util.List;

public class SummaryResultHolder {

	/**
	 * Protected, unlike the list, so subclasses can assign it directly without calling setCount.
	 */
	protected int count;

	private List<SummaryResult> summaryResults;

	/**
	 * @return the summaryResults
	 */
	public final List<SummaryResult> getSummaryResults() {
		return summaryResults;
	}

	/**
	 * @param summaryResults the summaryResults to set
	 */
	public final void setSummaryResults(final List<SummaryResult> summaryResults) {
		this.summaryResults = summaryResults;
	}

	public final int getCount() {
		return count;
	}

	public final void setCount(final int count) {
		this.count = count;
	}

}
