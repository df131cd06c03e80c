/*
 * Describes one table column by its name, SQL type text and a numeric type code that SqlMapper
 * switches on to convert values. Columns built from a MediaProperty take their name from it and
 * carry it as the key for property maps.
 */
package com.altarel.IMP.medialibrary.sql;

import com.altarel.IMP.medialibrary.MediaProperty;

public final class Column {

    public MediaProperty property;
    public String name;
    public String type;
    public int typeCode;
    public boolean isRowId;

    public Column(MediaProperty property, String type, int typeCode) {
        this.property = property;
        this.name = property.getName();
        this.type = type;
        this.typeCode = typeCode;
        // Must match DatabaseSchema idProperty.
        this.isRowId = DatabaseSchema.idProperty.getName().equals(this.name);
    }

    public Column(String columnName, String type) {
        property = null;
        this.name = columnName;
        this.type = type;
        // -1 matches none of SqlMapper's type cases and isRowId stays false, so readValues throws
        // on such a column.
        this.typeCode = -1;
    }

    @Override
    public boolean equals(Object object){
        boolean result = false;
        if(  object instanceof Column )
        {
            Column s = (Column)object;
            // Equality ignores property and isRowId. hashCode sums the same three fields, so equal
            // columns hash alike.
            result = s.name.equals(name) && s.type.equals(type) && s.typeCode == typeCode;
        }
        return( result );
    }

    @Override
    public int hashCode(){ return name.hashCode() + type.hashCode() + (typeCode << 3);}

    @Override
    public String toString(){
        return name + " " + type + " " + typeCode;
    }
}
