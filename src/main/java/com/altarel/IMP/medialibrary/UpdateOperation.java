package com.altarel.IMP.medialibrary;

/**
 * This class defines the operation to be executed on the database for media items and all entities linked to them.
 */
public class UpdateOperation {
	/**
	 * The operation type defines how the given value is to be treated:
	 * When SET is used then the value will replace the other value in the database
	 * When BIT_SET is used then the value will be OR-ed with the value in the database
	 * When BIT_CLEAR is used then the value will be AND-ed with the value in the database
	 */
	public enum OperationType {SET, BIT_SET, BIT_CLEAR, CLEAR};

	// descries the property to be changed
	private MediaProperty property = null;
	// the value to apply to the property
	private Object value = null;
	// description of the operation used when updating the given property
	private OperationType operationType = null;

	/**
	 *
	 * @param value - must be an Integer for BIT_SET and BIT_CLEAR
	 * @param property - the property to operate on
	 * @param operationType - operation
	 */
	public UpdateOperation(Object value, MediaProperty property, OperationType operationType) {
		String illegalArgMsg = null;

		if (property == null || "" == property.toString()) {
			// compares the field, which is not assigned yet at this point
			if(this.operationType != OperationType.CLEAR){
				//a property needs to be selected
				illegalArgMsg = "A property needs to be selected so we can do an operation on it. ";
			}
		}

		// verify the value type for the bit operations
		if ((operationType == OperationType.BIT_SET) || (operationType == OperationType.BIT_CLEAR)) {
			// BIT_SET and BIT_CLEAR need an Integer value. A null value also fails here, because
			// instanceof is false for null.
			if (!(value instanceof Integer)) {
				//cant AND or OR if its not an Integer
				illegalArgMsg = "Value must be Integer in case of the AND or OR operation ";
			}
		}

		// Checks run before any field is assigned, so a rejected operation never leaves a partly
		// set object.
		if (illegalArgMsg != null) {
			throw new IllegalArgumentException(illegalArgMsg);
		}

		this.value = value;
		this.property = property;
		this.operationType = operationType;
	}

	public Object getValue() {
		return value;
	}

	public MediaProperty getProperty() {
		return property;
	}

	public OperationType getOperationType() {
		return operationType;
	}

	@Override
	public String toString(){
		// SET gives " SET P = v" and CLEAR gives " SET P = NULL". The bit operations append the
		// enum name, as in "P = P BIT_SET 4". The value is appended through its toString without
		// quoting.
		StringBuilder sqlQuery = new StringBuilder();

		if(operationType == OperationType.SET ){

			sqlQuery.append(" SET ").append(property).append(" = ").append(value);
		}else if(operationType == OperationType.CLEAR){
			sqlQuery.append(" SET ").append(property).append(" = NULL");
		}
		else{
			sqlQuery.append(property).append(" = ").append(property).append(" "). append(operationType).append(" ").append(value);
		}

		return sqlQuery.toString();

	}

}
