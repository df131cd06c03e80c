package com.altarel.IMP.medialibrary;

/**
 * Class to create an entry for a predicate to Query the Media Library 
 */
public final class MediaPropertyPredicate
{
	private Object value;
	private MediaProperty property;
	private int comparison;
	/**
	 * Creates a predicate comparing a media property against a value.
	 * @param propValue
	 * 		The object we are comparing the media library field against
	 * @param property
	 * 		The media library field we are interested to compare
	 * @param operation
	 * 		The comparison operation, from 0 to 14
	 */
	public MediaPropertyPredicate (Object propValue, MediaProperty property, int operation)
	{
		// Arguments are checked before any field is set, so an invalid call throws
		// IllegalArgumentException.
		String exceptMsg = this.validate(propValue, property, operation);
		if ( exceptMsg != null )
		{
			throw new IllegalArgumentException(exceptMsg);
		}
		this.property = property;
		this.comparison = operation;
		this.value = propValue;
	}
	public final Object getValue()
	{
		return this.value;
	}
	public final MediaProperty getProperty ()
	{
		return this.property;
	}
	public final int getComparison()
	{
		return this.comparison;
	}
	/**
	 * Checks the constructor arguments.
	 * @return an error message, or null when the arguments are valid
	 */
	private String validate (Object value, MediaProperty key, int operations)
	{
		// toString returns the property name, so a property with an empty name is rejected.
		if ( key == null || "".equals(key.toString()) )
		{
			return "A property needs to be selected so we can do an operation on it. ";
		}
		// Accepted range is 0 to 14 inclusive.
		if ( operations < 0 || operations > 14 )
		{
			return "Invalid rande in the comperations, consult MediaPropertyPredicate COMPARISON constants ";
		}
		return null;
	}
	
	/**
	 * Overload the equal method to compare 2 predicates
	 */
	@Override
	public final boolean equals(Object other)
	{
		if ( other instanceof MediaPropertyPredicate )
		{
			MediaPropertyPredicate tempPredicate = (MediaPropertyPredicate)other;
			// Value equality is tried in both directions, so a match by either side's equals is
			// enough.
			if ( this.comparison == tempPredicate.comparison &&
					this.property.equals(tempPredicate.property) && 
					((this.value == null && tempPredicate.value == null) || 
							(this.value != null && this.value.equals(tempPredicate.value)) ||
							(tempPredicate.value != null && tempPredicate.value.equals(this.value)) ))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Combines the hash codes of the value, the property and the comparison
	 */
	@Override
	public final int hashCode ()
	{
		int tempValHash = 0;;
		if ( this.value != null )
			tempValHash = value.hashCode();
		// Parts are combined with OR. The comparison is shifted left by 3, so comparison 5
		// contributes 40 (binary 101000).
		return (property.hashCode() | tempValHash | (comparison << 3) ) ;
	}
	
	/**
	 * Overriding the toString to create a string representation of the predicate
	 */
	public final String toString ()
	{
		StringBuilder tempBuilder = new StringBuilder ();
		if ( this.property != null )
		{
			tempBuilder.append(property.getName());
		}
		// Only some comparisons have an operator text; the others print none
		switch (this.comparison)
		{
			case 0:
				tempBuilder.append("==");
				break;
			case 2:
				tempBuilder.append("!=");
				break;
			case 3:
				tempBuilder.append(" contains ");
				break;
			case 4:
				tempBuilder.append(" begins ");
				break;
			case 5:
					tempBuilder.append(" in ");
					break;
			case 6:
				tempBuilder.append(" not in ");
				break;
			case 8:
					tempBuilder.append(" in bits ");
					break;
		}
		// A null value prints as "null". For example, property "title" with comparison 3 and value
		// "abc" prints "title contains abc".
		tempBuilder.append(value);
		return tempBuilder.toString();
	}
}
