/*
 * Bundle activator that builds the sync databases: the one-argument getInstance returns a new
 * ContactDatabase, and the variant form returns a new GroupDatabase, neither looking at the names.
 * start must run first, since both constructors need the stored bundle context.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceInstanceFactory;

public class AndroidDatabaseFactory implements BundleActivator, ServiceInstanceFactory {

	private BundleContext bundleContext;

	@Override
	public Object getInstance(String serviceName) {
		return new ContactDatabase(bundleContext);
	}

	@Override
	public Object getInstance(String serviceName, String variant) {
		return new GroupDatabase(bundleContext);
	}

	@Override
	public void start(BundleContext context) throws Exception{
		this.bundleContext = context;
	}

	public void stop(BundleContext context) throws Exception {
	}

}
