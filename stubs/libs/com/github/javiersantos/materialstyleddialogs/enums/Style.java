// Stand-in for MaterialStyledDialogs' Style (the stand-in dialog has one look).
package com.github.javiersantos.materialstyleddialogs.enums;

/**
 * The real enum also has HEADER_WITH_TITLE.
 */
public enum Style { HEADER_WITH_ICON }
