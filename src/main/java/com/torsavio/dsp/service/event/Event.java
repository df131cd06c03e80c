package com.torsavio.dsp.service.event;

import java.util.Hashtable;

/**
 * Event with a name, source, attributes, priority and payload.
 */
public class Event {
    /**
     * event name
     */
    private String name;

    /**
     * event type
     */
    private int type;

    /**
     * parent event
     */
    private Event parent;

    /**
     * event attributes
     */
    private Hashtable<String, Object> attributes;

    /**
     * event source
     */
    private Object source;

    /**
     * event priority
     */
    private int priority;

    /*
     * original event payload
     */
    private Object payload;

    /**
     * Constructs an empty event
     */
    public Event() {
        // Leaves every reference null and both type and priority at 0. Priority 0 is not the
        // default 1 that the named constructors use.
        super();
    }

    /**
     * Constructs an event with default priority
     *
     * @param name       event name (identifier)
     * @param source     event source
     * @param attributes event attributes
     * @param payload    original data object
     * @see #setPriority
     */
    public Event(String name, Object source,
                 Hashtable<String, Object> attributes, Object payload) {
        // Default priority is 1.
        this(name, source, attributes, 1, payload);
    }

    /**
     * Constructs an event with an explicit priority
     *
     * @param name       event name (identifier)
     * @param source     event source
     * @param attributes event attributes
     * @param priority   event priority
     * @param payload    original data object
     * @see #setPriority
     */
    public Event(String name, Object source,
                 Hashtable<String, Object> attributes, int priority, Object payload) {
        super();
        this.name = name;
        this.source = source;
        // Keeps the caller's table itself, so later changes through either reference are visible
        // to both.
        this.attributes = attributes;
        this.priority = priority;
        this.payload = payload;
    }

    /**
     * Constructs a typed event
     *
     * @param name       event name (identifier)
     * @param type       event type
     * @param attributes event attributes
     * @param payload    event payload
     */
    public Event(String name, int type,
                 Hashtable<String, Object> attributes, Object payload) {
        // Source and parent stay null and priority stays 0 here, unlike the other named
        // constructors, which use priority 1 by default.
        super();
        this.name = name;
        this.type = type;
        this.attributes = attributes;
        this.payload = payload;
    }

    /**
     * Returns the event name
     *
     * @return event name
     */
    public final String getName() {
        return name;
    }

    /**
     * Sets the event name
     *
     * @param name event name
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the event type, or 0 if no type was specified
     *
     * @return type of the event
     */
    public final int getType() {
        // Stays 0 for events built without a type, because no setter changes it after
        // construction.
        return type;
    }

    /**
     * Returns the event source
     *
     * @return event source
     */
    public final Object getSource() {
        return source;
    }

    /**
     * Returns the event attributes. Can return null
     *
     * @return event attributes
     */
    public final Hashtable<String, Object> getAttributes() {
        // Returns the live table, not a copy. It is null until a table is passed in or
        // putAttribute creates one.
        return attributes;
    }

    /**
     * Sets the event attributes
     *
     * @param attributes event attributes
     */
    public final void setAttributes(Hashtable<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * Adds or replaces an attribute of the event, creating the
     * attribute table if needed
     *
     * @param name  attribute name
     * @param value attribute value
     */
    public final void putAttribute(String name, Object value) {
        // The table is created on first use, so callers need not pass one in. Hashtable rejects a
        // null name or value with NullPointerException.
        if (null == attributes) attributes = new Hashtable<String, Object>();
        attributes.put(name, value);
    }

    /**
     * Returns the attribute value of the named attribute as an
     * <code>Object</code>.  If the attribute is not set or
     * if there are no attributes then null is returned.
     *
     * @param name a <code>String</code> specifying the name
     *             of the attribute
     * @return an <code>Object</code> containing the value
     * of the attribute, or null if no such attribute
     */
    public final Object getAttribute(String name) {
        // A missing table is treated like a missing attribute. A null name still throws once a
        // table exists.
        return null == attributes ? null : attributes.get(name);
    }

    /**
     * Returns the parent event
     *
     * @return the parent event
     */
    public final Event getParent() {
        return parent;
    }

    /**
     * Sets the parent event
     *
     * @param parent the parent event
     */
    public final void setParent(Event parent) {
        this.parent = parent;
    }

    /**
     * Returns the event priority
     *
     * @return event priority
     */
    public final int getPriority() {
        return priority;
    }

    /**
     * Sets the event priority
     *
     * @param priority event priority
     */
    public final void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the payload of this event. Can be null if no payload was
     * specified
     *
     * @return event payload
     */
    public final Object getPayload() {
        return payload;
    }
}
