package com.brirotro.imagegateway.ui.fontAwesome;

/**
 * A strongly-typed icon. It also have support for {@link Enum}s
 */
public interface IconCode {
	/**
	 * Matches Enum.name(), so an enum implementing this interface needs no extra code for it.
	 */
	public String name();

	public char getUnicode();

	public String getFontFamily();
}
