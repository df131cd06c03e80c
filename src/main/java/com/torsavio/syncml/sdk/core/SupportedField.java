package com.torsavio.syncml.sdk.core;

import java.util.List;

/**
 * Describes one field a database supports: its name, sub values, parameters, count limits, default
 * and possible occurrences. Lists stay null, counts stay 0 and required stays false until their
 * setters are called.
 */
public class SupportedField {

   private String name;
   /**
    * Each array holds the sub values of one entry. The list is kept as passed, so later changes by
    * the caller show here.
    */
   private List<String[]> values;
   private List<String> options;
   private int maxCount;
   private int minCount;
   private boolean required;
   private String defaultValue;
   private List<FieldOccurrences> occurrences;

   /**
    * Gets field name.
    */
   public final String getName() {
      return name;
   }

   /**
    * Sets field name.
    */
   public final void setName(final String name) {
      this.name = name;
   }

   /**
    * Gets list of sub values.
    */
   public final List<String[]> getValues() {
      return values;
   }

   /**
    * Sets list of sub values.
    */
   public final void setValues(final List<String[]> values) {
      this.values = values;
   }

   /**
    * Gets list of field parameters.
    */
   public final List<String> getOptions() {
      return options;
   }

   /**
    * Sets list of field parameters.
    */
   public final void setOptions(final List<String> options) {
      this.options = options;
   }

   /**
    * Gets maximum count.
    */
   public final int getMaxCount() {
      return maxCount;
   }

   /**
    * Sets maximum count.
    */
   public final void setMaxCount(final int maxCount) {
      this.maxCount = maxCount;
   }

   /**
    * Gets default field value.
    */
   public final String getDefaultValue() {
      return defaultValue;
   }

   /**
    * Sets default field value.
    */
   public final void setDefaultValue(final String defaultValue) {
      this.defaultValue = defaultValue;
   }

   /**
    * Gets minimum count.
    */
   public final int getMinCount() {
      return minCount;
   }

   /**
    * Sets minimum count.
    */
   public final void setMinCount(final int minCount) {
      this.minCount = minCount;
   }

   /**
    * Gets list of possible field occurrences.
    */
   public final List<FieldOccurrences> getOccurrences() {
      return occurrences;
   }

   /**
    * Sets possible field occurrences.
    */
   public final void setOccurrences(final List<FieldOccurrences> occurrences) {
      this.occurrences = occurrences;
   }

   /**
    * Checks whether field is required.
    *
    * @return true if field required, false otherwise.
    */
   public final boolean isRequired() {
      return required;
   }

   /**
    * Sets whether field is required.
    */
   public final void setRequired(final boolean required) {
      this.required = required;
   }

   /**
    * Holds information about a possible field occurrence: a count and the
    * subvalues that go with it.
    */
   private String subFieldIndices;
   private int encoding;
   private boolean userModifiable;
   private int size;

   /**
    * The field's property name (tag).
    */
   public final void setTag(final String tag) {
      this.name = tag;
   }

   /**
    * The parameter sets the field takes (each a String[] such as {"HOME","VOICE"}).
    */
   public final void setParams(final List<String[]> params) {
      this.values = params;
   }

   public final List<String[]> getParameters() {
      return values;
   }

   public final List<String[]> getValueSets() {
      return values;
   }

   public final String getSubfields() {
      return subFieldIndices;
   }

   public final void setSubFieldIndices(final String subFieldIndices) {
      this.subFieldIndices = subFieldIndices;
   }

   public final int getEncoding() {
      return encoding;
   }

   public final void setEncoding(final int encoding) {
      this.encoding = encoding;
   }

   public final boolean isUserModifiable() {
      return userModifiable;
   }

   public final void setUserModifiable(final boolean userModifiable) {
      this.userModifiable = userModifiable;
   }

   public final void setMaxOccurrences(final int maxOccurrences) {
      this.maxCount = maxOccurrences;
   }

   public final int getMaxLength() {
      return maxCount;
   }

   public final int getSize() {
      return size;
   }

   public final void setSize(final int size) {
      this.size = size;
   }

   public static class FieldOccurrences {

      /**
       * Both fields are final, but the array is stored by reference, so its elements can still
       * change after construction.
       */
      private final int count;
      private final String[] values;

      /**
       * Construct occurrence.
       */
      public FieldOccurrences(final String[] values, final int count) {
         this.values = values;
         this.count = count;
      }

      /**
       * Gets number of occurrences.
       */
      public final int getCount() {
         return count;
      }

      /**
       * Gets values array.
       */
      public final String[] getValues() {
         return values;
      }
   }
}
