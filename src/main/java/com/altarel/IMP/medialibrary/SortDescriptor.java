/*
 * Bundles a required sort key, a direction and an optional value class into an immutable value
 * object. Equality and hashing use only the key and the direction, so two descriptors that differ
 * only in value class are interchangeable in hashed collections.
 */
package com.altarel.IMP.medialibrary;

public final class SortDescriptor {

    private final MediaProperty key;
    
    private final boolean ascending;
    
    private final Class<?> valueClass;
    
    public SortDescriptor(MediaProperty key, boolean ascending) {
        this(key, null, ascending);
    }
    
    /**
     * The fields are assigned before the null check, but a null key still throws
     * IllegalArgumentException, so every constructed instance has a non-null key. The value class
     * may be null, as the two-argument constructor passes.
     */
    public SortDescriptor(MediaProperty key, Class<?> valueClass, boolean ascending) {
        this.valueClass = valueClass;
        this.ascending = ascending;
        if (key == null)
            throw new IllegalArgumentException("SortDescriptor: The sort key needs to be specified");
        this.key = key;
    }
    
    /**
     * Returns the sorting key.
     * 
     * @return sorting key specified on contruction
     */
    public final MediaProperty getKey() {
        return key;
    }
    
    /**
     * Returns <code>true</code> if sort direction is <em>ascending</em>.
     * 
     * @return <code>true</code> if sort direction is ascending, <code>false</code> otherwise
     */
    public final boolean isAscending() {
        return ascending;
    }
    
    /**
     * Returns the <code>Class</code> specifying the property value type.
     * 
     * @return the <code>Class</code> specifying the property value type
     */
    public final Class<?> getValueClass() {
        return valueClass;
    }
    
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false. The value class
        // is left out here, matching equals.
        result = prime * result + (ascending ? 1231 : 1237);
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }
    
    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The class is final, so this exact-class test gives the same result as instanceof.
        if (getClass() != obj.getClass())
            return false;
        SortDescriptor other = (SortDescriptor) obj;
        if (ascending != other.ascending)
            return false;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        return true;
    }
    
    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        // For a descending sort this builds "Sort key: " plus the key's string, two spaces, then
        // "DESC".
        result.append("Sort key: " + key + "  ");
        if (ascending)
            result.append("ASC");
        else
            result.append("DESC");
        return result.toString();
    }

}
