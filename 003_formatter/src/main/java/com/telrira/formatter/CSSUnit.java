/*
 * Maps each length unit to its CSS suffix, which toString returns, so PIXELS prints as "px".
 */
package com.telrira.formatter;

public enum CSSUnit {

    INCHES("in"),
    CENTIMETERS("cm"),
    MILLIMETERS("mm"),
    POINTS("pt"),
    PICAS("pc"),
    PIXELS("px");
    
    private String css;
    
    private CSSUnit(String css) {
        this.css = css;
        
    }

    @Override
    public String toString() {
        return this.css;
    }
    
}
