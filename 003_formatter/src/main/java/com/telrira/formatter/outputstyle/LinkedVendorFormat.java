/*
 * Holds a vendor and a field name for a linked-vendor field, read from the Vendor and FieldName
 * children of a jdom2 element.
 */
package com.telrira.formatter.outputstyle;

import org.jdom2.Element;

/**
 * A LinkedVendorFormat is specific about what vendor to link to.
 */
public class LinkedVendorFormat
{
	private String vendor;
	private String fieldName;

	public String getVendor()
	{
		return vendor;
	}

	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	/**
	 * Either value is null when its child element is absent, and toString then prints null.
	 */
	public void xmlInit(Element xml)
	{
		vendor = xml.getChildText("Vendor");
		fieldName = xml.getChildText("FieldName");
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("vendor=").append(vendor).append(", fieldName=").append(fieldName);
		return sb.toString();
	}
}
