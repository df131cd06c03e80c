/*
 * Maps print-service analytics broadcasts to named analytics events and turns a broadcast's extras
 * into parameter maps. On its first call, getEvents builds a table of seven events keyed by the
 * action name that PrintServiceAnalyticsReceiver looks up. Each event lists the bundle keys to
 * read and the label each value is reported under. The event class's buildParams reads those keys
 * from the extras and formats each value through the attribute class's formatValue, which handles
 * null and empty values and can delegate to a PrintSvcTranslator. The event class is an inner
 * class, so its logging goes through this instance's log.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.os.Bundle;

import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PrintServiceEventUtil implements LocalyticsConstants {

	/**
	 * This stays null until the first getEvents call; after that it holds the built table, and
	 * later calls return it unchanged.
	 */
	private Map<String, PrintSvcLocalyticsEvent> eventsByName;
	
	private Log log;

	@Inject
	public PrintServiceEventUtil(Log log) {
		this.log = log;
	}

	/**
	 * Loads all defined events and the attributes we need to search for, once.
	 * @return the events keyed by their action name
	 */
	final Map<String, PrintSvcLocalyticsEvent> getEvents() {
		if (eventsByName == null) {
			log.verboseFormat("PrintServiceAnalyticsReceiver.PbEventUtil", "load all defined events and attributes we need to search for");
			// Each event below is put under its key, and a repeated key would replace the earlier
			// entry, so the keys must stay distinct.
			eventsByName = new HashMap<String, PrintSvcLocalyticsEvent>();
			//--- ItemAddedToCart event
			log.verboseFormat("PrintServiceAnalyticsReceiver.PbEventUtil", "load ItemAddedToCart event and attributes we need to search for");
			
			PrintSvcLocalyticsEvent p = new PrintSvcLocalyticsEvent("ACTION_ITEM_ADDED_TO_CART", "Cloud Print Item Added To Cart");
			List<PrintSvcLocalyticsAttributes> l = new ArrayList<PrintSvcLocalyticsAttributes>();
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_ITEMS_ADDED_TO_CART_SUCCESS", "Status"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_ITEMS_ADDED_TO_CART_DURATION", "Duration"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_PRODUCT_CODE", "Item Added"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_DELIVERY_TYPE", "Delivery Type"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_PICKUP_LOCATION", "Pickup Location"));
			// List order sets the order in which buildParams reads and logs the attributes, but
			// the resulting HashMap does not keep that order.
			p.attributes = l;
			eventsByName.put(p.key, p);

			//--- loadViewItemBrowsed event
			log.verboseFormat("PrintServiceAnalyticsReceiver.PbEventUtil", "load loadViewItemBrowsed event and attributes we need to search for");
			p = new PrintSvcLocalyticsEvent("ACTION_ITEM_DETAILS_VIEWED", "Cloud Print Item Detail Viewed");
			l = new ArrayList<PrintSvcLocalyticsAttributes>();
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_PRODUCT_CODE", "Item Browsed"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_SOURCE", "Source"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_DELIVERY_TYPE", "Delivery Type"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_PICKUP_LOCATION", "Pickup Location"));

			p.attributes = l;
			eventsByName.put(p.key, p);

			//--- loadItemsPurchased event
			log.verboseFormat("PrintServiceAnalyticsReceiver.PbEventUtil", "load loadItemsPurchased event and attributes we need to handle");
			p = new PrintSvcLocalyticsEvent("ACTION_ITEM_PURCHASED", "Cloud Print Items Purchased");
			l = new ArrayList<PrintSvcLocalyticsAttributes>();
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_PRODUCT_CODE", "Item Purchased"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_QTY_OF_ITEM_PURCHASED", "Quantity"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_DELIVERY_TYPE", "Delivery Type"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_PICKUP_LOCATION", "Pickup Location"));

			p.attributes = l;
			eventsByName.put(p.key, p);

			//--- loadImageEdit event
			log.verboseFormat("PrintServiceAnalyticsReceiver.PbEventUtil", "load loadImageEdit event and attributes we need to handle");
			// With attributes left null, buildParams skips its loop and returns one empty map, so
			// this event is tracked with no parameters.
			p = new PrintSvcLocalyticsEvent("ACTION_PRINT_EDITED", "Cloud Print Photo Edited");
			// there are no extras, so do not add list of attributes to event...
			eventsByName.put(p.key, p);

			//--- loadContinueShopping event
			log.verboseFormat("PrintServiceAnalyticsReceiver.PbEventUtil", "load loadContinueShopping event and attributes we need to handle");
			p = new PrintSvcLocalyticsEvent("ACTION_CONTINUE_SHOPPING", "Cloud Print Continue Shopping");
			l = new ArrayList<PrintSvcLocalyticsAttributes>();
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_CONTINUE_SHOPPING_SCREEN", "Screen"));
			p.attributes = l;
			eventsByName.put(p.key, p);

			//--- loadExit event
			log.verboseFormat("PrintServiceAnalyticsReceiver.PbEventUtil", "load loadExit event and attributes we need to handle");
			p = new PrintSvcLocalyticsEvent("ACTION_EXIT", "Cloud Print Shop Exit");
			l = new ArrayList<PrintSvcLocalyticsAttributes>();
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_NUMBER_OF_ITEMS_PURCHASED", "Items Purchased"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_EXIT_POINT", "Exit Point"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_PROMO_CODE", "Promo Code Used"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_ADDRESS_VALIDATION_ERRORS", "Address Validation Errors"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_ENTRY_POINT", "Entry Point"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_EXIT_METHOD", "Exit Method"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_DELIVERY_TYPE", "Delivery Type"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_PICKUP_LOCATION", "Pickup Location"));

			p.attributes = l;
			eventsByName.put(p.key, p);

			//--- loadItemComposed event
			log.verboseFormat("PrintServiceAnalyticsReceiver.PbEventUtil", "load loadItemComposed event and attributes we need to search for");
			p = new PrintSvcLocalyticsEvent("ACTION_ITEM_COMPOSED", "Cloud Print Item Composed");
			l = new ArrayList<PrintSvcLocalyticsAttributes>();
			// This event uses the same bundle keys and labels as the item-details event but is
			// reported under a different description.
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_PRODUCT_CODE", "Item Browsed"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_SOURCE", "Source"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_DELIVERY_TYPE", "Delivery Type"));
			l.add(new PrintSvcLocalyticsAttributes("EXTRA_PICKUP_LOCATION", "Pickup Location"));

			p.attributes = l;
			eventsByName.put(p.key, p);
		}
		
		return eventsByName;
	}
	
	/**
	 * performs translations for booleans.  takes in Boolean and String, 
	 * and returns provided trueText and falseText values.
	 */
	static class PrintSvcBooleanTranslater implements PrintSvcTranslator {
		protected String trueText;
		protected String falseText;
		@Override
		public final String translate(Object bool) {
			// A null value gives an empty string and a Boolean picks trueText or falseText. A
			// String counts as true only when it equals true ignoring case, so "TRUE" gives
			// trueText and "yes" gives falseText. Any other type gives "Unknown Type".
			if (bool == null) {
				return "";
			}
			if (bool instanceof Boolean) {
				return (((Boolean)bool).booleanValue()) ? trueText : falseText;
			} else if (bool instanceof String) {
				return ((String)bool).equalsIgnoreCase("true") ? trueText : falseText;
			}
			return "Unknown Type";
		}	
	}

	/**
	 * Pairs a bundle key, held in the inherited name field, with the label it is reported under in
	 * the parameter map.
	 */
	class PrintSvcLocalyticsAttributes extends PrintSvcAttribute {
		protected String label;
		private PrintSvcTranslator translator;
		
		PrintSvcLocalyticsAttributes(String name, String label) {
			super(name);
			this.label = label;
		}
		
		final String formatValue(Object object) {
			if (object == null) {
				return "N/A";
			}
			// Without a translator, an empty String becomes "N/A" just as null does, and any other
			// value uses toString, so Integer 3 becomes "3" and Boolean false becomes "false".
			// With a translator, the value, which is never null at this point, goes to translate.
			if (translator == null) {
				if (((object instanceof String) && "".equals(object))) {
					return "N/A";
				}
				return object.toString();
			}
			return translator.translate(object);
		}	
	}
	
	class PrintSvcLocalyticsEvent {
		final String key;
		protected final String description;
		/**
		 * This is null for events that have no extras to read, and buildParams treats null as
		 * having no attributes.
		 */
		List<PrintSvcLocalyticsAttributes> attributes;

		PrintSvcLocalyticsEvent(String key, String description) {
			this.key = key;
			this.description = description;
		}
		
		/**
		 * builds a single attribute map for the event from the bundle extras
		 */
		final List<Map<String, String>> buildParams(Bundle extras) {
			List<Map<String, String>> paramList = new ArrayList<Map<String, String>>();
			Map<String, String> params = new HashMap<String, String>();

			/*
			 * when there are "extras" in the bundle, pull them out and use them for the attributes 
			 */
			log.verboseFormat("PrintServiceAnalyticsReceiver.PbEventUtil", "prepForTagAnalytics: loop on known attributes and get them from the event bundle");
			if (attributes != null) {
				for (PrintSvcLocalyticsAttributes attribute : attributes) {
					// For the continue-shopping event with no screen key in the extras, this
					// lookup gives null, formatValue turns it into "N/A", and the result is a
					// one-element list holding {Screen=N/A}.
					Object val = extras.get(attribute.name);
					log.verboseFormat("PrintServiceAnalyticsReceiver.PbEventUtil", "Attr name: [%s] value: [%s]", attribute.name, val);
					// The map is keyed by label, so two attributes sharing a label would keep only
					// the later value.
					params.put(attribute.label, attribute.formatValue(val));
				}
			}

			// The single map is added even when it is empty, so callers always receive exactly one
			// map.
			paramList.add(params);

			return paramList;
		}
	}

	/**
	 * Holds the bundle key that buildParams reads. It is static, unlike its subclass, because it
	 * uses nothing from the outer instance.
	 */
	static class PrintSvcAttribute {
		protected String name;
		PrintSvcAttribute(String name) {
			this.name = name;
		}
	}

	
	/**
	 * Translates an attribute value to its analytics text.
	 */
	interface PrintSvcTranslator {
		/**
		 * Returns the text reported for a raw bundle value; formatValue calls it only with
		 * non-null values.
		 */
		String translate(Object object);
	}

}
