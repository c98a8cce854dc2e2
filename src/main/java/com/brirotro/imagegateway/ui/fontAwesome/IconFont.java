package com.brirotro.imagegateway.ui.fontAwesome;

import java.io.InputStream;

/**
 * An icon font. The interface provides the reader with an input
 * stream and a font family name.
 */
public interface IconFont {
	  /**
     * Gets the font family name
     */
	public String getFontFamily() ;
	 /**
     * Gets a stream with the font data
     */
	public InputStream getFontInputStream() ;
}
