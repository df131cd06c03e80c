/*
 * Describes one purchasable product: its id, store SKU, price, optional billing recurrence,
 * description, and optional extra text or quantity. Constructors that take a recurrence make a
 * subscription offer and the rest make an in-app offer, so the type is fixed when the offer is
 * built, and PurchaseFlow reads it to choose a purchase path. The product id is either given
 * directly or read on demand from a ProductIdSource. The SKU and consumable type can still change
 * afterwards; PurchaseApi.queryConsumable fills in the consumable type after matching the offer
 * against the server's list.
 */
package com.altarel.IMP.purchase;

public class Offer
	{
	public enum BillingRecurrence
		{
		MONTHLY, YEARLY
		}

	/**
	 * Supplies the product id when it is read, for offers whose id is not known when the offer is
	 * built.
	 */
	public interface ProductIdSource
		{
		String getProductId();
		}

	public static String SUBSCRIPTION_TYPE = "subs";
	public static String IN_APP_TYPE = "inapp";

	private String productId;
	private ProductIdSource productIdSource;
	private String type;
	/**
	 * Volatile, so a SKU replaced through setSku is seen by any thread that reads it afterwards.
	 */
	private volatile String sku;
	private double price;
	private BillingRecurrence recurrence;
	private String description;
	private String extra;
	private String consumableType;
	/**
	 * True only after the quantity constructor; with the other constructors quantity keeps its
	 * default of 0.
	 */
	private boolean quantitySpecified;
	private int quantity;

	/**
	 * Subscription offer with an explicit quantity; the five-argument subscription constructor
	 * sets every other field.
	 */
	Offer(String productId, String sku, double price, BillingRecurrence recurrence, String description, int quantity)
		{
		this(productId, sku, price, recurrence, description);
		quantitySpecified = true;
		this.quantity = quantity;
		}

	Offer(String productId, String sku, double price, BillingRecurrence recurrence, String description)
		{
		this.productId = productId;
		this.type = SUBSCRIPTION_TYPE;
		this.sku = sku;
		this.price = price;
		this.recurrence = recurrence;
		this.description = description;
		}

	Offer(ProductIdSource productIdSource, String sku, double price, BillingRecurrence recurrence, String description)
		{
		this.productIdSource = productIdSource;
		this.type = SUBSCRIPTION_TYPE;
		this.sku = sku;
		this.price = price;
		this.recurrence = recurrence;
		this.description = description;
		}

	Offer(String productId, String sku, double price, BillingRecurrence recurrence, String description, String extra)
		{
		this(productId, sku, price, recurrence, description);
		this.extra = extra;
		}

	Offer(ProductIdSource productIdSource, String sku, double price, BillingRecurrence recurrence, String description, String extra)
		{
		this(productIdSource, sku, price, recurrence, description);
		this.extra = extra;
		}

	Offer(String productId, String sku, double price, String description)
		{
		this.productId = productId;
		this.type = IN_APP_TYPE;
		this.sku = sku;
		this.price = price;
		this.description = description;
		}

	Offer(ProductIdSource productIdSource, String sku, double price, String description)
		{
		this.productIdSource = productIdSource;
		this.type = IN_APP_TYPE;
		this.sku = sku;
		this.price = price;
		this.description = description;
		}

	/**
	 * Prefers the id given directly. Otherwise it asks the source on every call, so the result can
	 * change between calls. Returns null when neither was given.
	 */
	public String getProductId()
		{
		return productId != null ? productId : (productIdSource != null) ? productIdSource.getProductId() : null;
		}

	public String getSku()
		{
		return sku;
		}

	void setSku(String sku)
		{
		this.sku = sku;
		}

	public double getPrice()
		{
		return price;
		}

	public BillingRecurrence getRecurrence()
		{
		return recurrence;
		}

	public String getType()
		{
		return this.type;
		}

	public String getConsumableType()
		{
		return this.consumableType;
		}

	public void setConsumableType(String newType)
		{
		this.consumableType = newType;
		}

	public String getDescription()
		{
		return description;
		}

	public String getExtra()
		{
		return extra;
		}

	public boolean isQuantitySpecified()
		{
		return quantitySpecified;
		}

	public int getQuantity()
		{
		return quantity;
		}
	}
