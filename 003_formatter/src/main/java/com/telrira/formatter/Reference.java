/*
 * Represents one bibliographic reference read from XML, holding its id, type, field values (single
 * or repeated) and vendor-linked values. Other code reads fields through getFieldValue and
 * getFieldValues and caches collation keys here per ValueCollator. It also stores the
 * disambiguation results on the reference: a year suffix and an alternative author format.
 * Equality and hashing use only the id.
 */
package com.telrira.formatter;

import com.ibm.icu.text.CollationKey;
import com.telrira.formatter.outputstyle.AuthorFormat;
import com.telrira.formatter.outputstyle.RefType;
import com.telrira.formatter.sort.collate.ValueCollator;
import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom2.Element;

public class Reference {

    private static final Pattern NUMBER_REGEX = Pattern.compile("[0-9]");
    private String id;
    private RefType refType;
    private String refTypeLabel;
    /**
     * Holds the first value of each field. Repeated fields also get a list in fieldToValues that
     * starts with this same value.
     */
    private Map<Field, String> fieldToValue = new HashMap<>();
    private Map<Field, List<String>> fieldToValues = new HashMap<>();
    // Vendor linked values, keyed by vendor name and vendor field
    private Map<String, String> linkedVendorValues = new HashMap<>();
    /**
     * Caches sort keys per collator. ReferenceDisambiguator removes the PUBYEAR entry after it
     * assigns a year suffix.
     */
    private Map<ValueCollator, CollationKey> collationKeyMap = new HashMap<>();
    /**
     * A separate flag is needed because suffix 0 is a real value ("a"), so the int alone cannot
     * tell unset from set.
     */
    private boolean isYearDisambiguateSuffixSet;
    private int yearDisambiguateSuffix;
    private AuthorFormat disambiguateAuthorFormat;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RefType getRefType() {
        return refType;
    }

    public void setRefType(RefType refType) {
        this.refType = refType;
    }

    public String getRefTypeLabel() {
        return refTypeLabel;
    }

    public void setRefTypeLabel(String refTypeLabel) {
        this.refTypeLabel = refTypeLabel;
    }

    public String getTitle() {
        return fieldToValue.get(Field.TITLE_PRIMARY);
    }

    public int getLanguageId() {
        return OutputLanguage.parse(fieldToValue.get(Field.OUTPUT_LANGUAGE));
    }

    /**
     * Finds the first single digit in SOURCE_TYPE and reports electronic only when that digit is
     * 1. An empty value, or one with no digit, counts as type 0.
     */
    public boolean isElectronic() {
        String value = getFieldValue(Field.SOURCE_TYPE);
        int type = 0;
        if (StringUtils.isNotEmpty(value)) {
            Matcher matcher = NUMBER_REGEX.matcher(value);
            if (matcher.find()) {
                type = NumberUtils.toInt(matcher.group());                
            }
        }
        return type == 1;
    }

    /**
     * REF_TYPE and REF_ID come from their own fields rather than the map. String.valueOf turns a
     * null id into the text "null".
     */
    public String getFieldValue(Field field) {
        if (field == Field.REF_TYPE) {
            return refTypeLabel;
        } else if (field == Field.REF_ID) {
            return String.valueOf(id);
        }
        return fieldToValue.get(field);
    }

    /**
     * Gets the field value as a non-null string (at least empty string if no value).
     *
     * @param field
     * @return the field value as a non-null string
     */
    public String getFieldValueNoNull(Field field) {
        // Reads the map directly, so it skips the REF_TYPE and REF_ID handling that getFieldValue
        // has.
        String value = fieldToValue.get(field);
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    // The reference xml can have multiple fields with the same name.
    // The first value is kept in fieldToValue; once a field repeats,
    // all of its values are collected in fieldToValues.
    public void setFieldValue(Field field, String value) {
        // Example: the values "Smith", "Jones" and "Lee" leave "Smith" in fieldToValue and
        // ["Smith", "Jones", "Lee"] in fieldToValues. The list is seeded with the stored first
        // value when the second value arrives.
        if (fieldToValue.containsKey(field)) {
            List<String> values = fieldToValues.get(field);
            if (values == null) {
                values = new ArrayList<>();
                fieldToValues.put(field, values);
                values.add(fieldToValue.get(field));
            }
            values.add(value);
        } else {
            fieldToValue.put(field, value);
        }
    }

    /**
     * Returns the stored list itself for repeated fields and a new one-element list for a single
     * non-empty value. It returns null when the value is missing or empty, so callers must check
     * for null.
     */
    public List<String> getFieldValues(Field field) {
        List<String> values = fieldToValues.get(field);
        if (values == null && StringUtils.isNotEmpty(getFieldValue(field))) {
            values = new ArrayList<>();
            values.add(getFieldValue(field));
        }
        return values;
    }

    public int getFieldValuesSize(Field field) {
        List<String> values = getFieldValues(field);
        return values == null ? 0 : values.size();
    }

    public String getLinkedVendorValue(String name, String field) {
        return linkedVendorValues.get(vendorKey(name, field));
    }

    public boolean hasCollationKey(ValueCollator collator) {
        return collationKeyMap.containsKey(collator);
    }

    public CollationKey getCollationKey(ValueCollator collator) {
        return collationKeyMap.get(collator);
    }

    public void putCollationKey(ValueCollator collator, CollationKey collationKey) {
        collationKeyMap.put(collator, collationKey);
    }

    public void removeCollationKey(ValueCollator collator) {
        collationKeyMap.remove(collator);
    }

    public void xmlInit(Element xml) throws Exception {
        for (Element fieldXML : XMLUtil.getElementList(xml)) {
            // Element names are uppercased before they are compared to field codes, so case in the
            // XML does not matter.
            String name = fieldXML.getName().toUpperCase();
            if (name.equals(Field.REF_ID.getCode())) {
                id = fieldXML.getText();
            } else if (name.equals(Field.REF_TYPE.getCode())) {
                // The type comes from the typeOrd attribute; a missing or non-numeric attribute is
                // read as 0.
                refType = RefType.valueOf(NumberUtils.toInt(fieldXML.getAttributeValue("typeOrd")));
            } else if (name.equals("PMID") || name.equals("PMCID")) {
                // these fields are ignored
                continue;
            } else if (name.equals(Field.VENDOR.getCode())) {
                // Each child of the vendor element gives one entry, keyed by its element name and
                // its id attribute.
                for (Element vendor : XMLUtil.getElementList(fieldXML)) {
                    String vendorName = vendor.getName();
                    String vendorField = vendor.getAttributeValue("id");
                    String value = vendor.getAttributeValue("value");
                    linkedVendorValues.put(vendorKey(vendorName, vendorField), value);
                }
            } else {
                Field field;
                try {
                    // An unknown element name is reported on stderr and skipped instead of failing
                    // the whole reference.
                    field = Field.valueOfCode(name);
                } catch (Exception e) {
                    System.err.println("No field found for code: " + name);
                    continue;
                }
                String value = XMLUtil.contentsToString(fieldXML);
                setFieldValue(field, value);
            }
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return Objects.equals(id, ((Reference) obj).id);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('(').append(refType).append(':').append(id).append(") ").append(getTitle());
        return sb.toString();
    }

    /**
     * The vendor name is uppercased but the field is not, so ("pubmed", "x") and ("PubMed", "x")
     * share the key "PUBMED_x".
     */
    private String vendorKey(String name, String field) {
        StringBuilder sb = new StringBuilder();
        sb.append(name.toUpperCase()).append('_').append(field);
        return sb.toString();
    }

    public boolean isYearDisambiguateSuffixSet() {
        return isYearDisambiguateSuffixSet;
    }

    /**
     * Maps 0 to "a", 1 to "b" and 26 to "aa". An unset suffix also yields "a", so check
     * isYearDisambiguateSuffixSet first.
     */
    public String getYearDisambiguateSuffix() {
        // this is always alpha-lower style
        return Numbering.ALPHA_LOWERCASE.convert(yearDisambiguateSuffix);
    }

    public void setYearDisambiguateSuffix(int yearDisambiguateSuffix) {
        this.isYearDisambiguateSuffixSet = true;
        this.yearDisambiguateSuffix = yearDisambiguateSuffix;
    }

    public AuthorFormat getDisambiguateAuthorFormat() {
        return disambiguateAuthorFormat;
    }

    /***
     * To disambiguate we may need to modify the authors-primary AuthorFormat to clarify
     */
    public void setDisambiguateAuthorFormat(AuthorFormat disambiguateAuthorFormat) {
        this.disambiguateAuthorFormat = disambiguateAuthorFormat;
    }
}
