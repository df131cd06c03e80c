/*
 * Acts as a bundle activator that keeps the context given to start, and as a factory that finds a
 * registered Database service for a source, opens it and returns it, or null if none is found.
 * start must run first, since lookups use that context.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

public class DatabaseFactoryService implements BundleActivator, DatabaseFactory {
	
		private BundleContext context;

		public final static String SOURCE = "source"; //$NON-NLS-N$
		
		@Override
		public Database getDatabase(String source, String identifier) throws ConfigurationException, DatabaseException 
		{
			
			// A null or empty source returns null with no lookup.
			if (source == null || source.isEmpty()){
				return null;
			}
			
			Database database = null;
			ServiceReference[] references = context.getServiceReferences( Database.class.getName() );
			for (ServiceReference reference : references) {
				 // A matching source attribute gets the service by identifier; otherwise the
				 // source "groups" asks each reference through getServiceForSource.
				 if (source.equals(reference.getAttribute(SOURCE))) 
				 {
					 database = (Database) reference.getService(identifier);
				 } else if (source.equals("groups")) {
					 database = (Database) reference.getServiceForSource(identifier,source);
				 }
				 
				// The loop stops at the first non-null database, and only that one is opened.
				if (database != null){
					 break;
				 }
		
			}
			
			if ( database != null ) {
				database.open( source, identifier );
				return database;
			} else {
				return null;
			}
			
		}

		@Override
		public void start(BundleContext context) throws Exception 
		{
			this.context = context;
		}
	
		public void stop(BundleContext context) throws Exception 
		{
		}

}
