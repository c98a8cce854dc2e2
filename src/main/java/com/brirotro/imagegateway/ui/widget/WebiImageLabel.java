package com.brirotro.imagegateway.ui.widget;

import javax.swing.JLabel;

/**
 * A label that shows a picture
 */
public class WebiImageLabel extends JLabel {
}
