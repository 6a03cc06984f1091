/*
 * Lower-case names match the outputstyle flag columns used in queries.
 */
package com.telrira.bibliotech.local.model;

import java.util.Locale;

public enum OutputStyleType {
	USERSPECIFIC, SITESPECIFIC, FAVORITE, POPULAR;
	
	public String toString(){
		return name().toLowerCase(Locale.ENGLISH);
	}
}
