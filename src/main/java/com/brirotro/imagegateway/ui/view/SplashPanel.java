/*
 * Builds a landing panel with a splash image in the centre. Above it sit the service listen
 * address and port, read from PropertyManager. Both values are read once, in the constructor, so a
 * property changed later does not show until a new panel is built.
 */
package com.brirotro.imagegateway.ui.view;

import com.brirotro.imagegateway.ui.managers.PropertyManager;
import com.brirotro.imagegateway.ui.widget.WebiImageLabel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SplashPanel extends JPanel
{
   public SplashPanel()
   {
      // The default FlowLayout puts the two label and value pairs in one centred row, and wraps
      // them if the panel is narrow.
      JPanel statusPanel = new JPanel() ;
      WebiImageLabel splashPicture;
      JLabel lblServiceAddress = new JLabel();
      JLabel serviceAddress = new JLabel() ;
      JLabel lblServicePort = new JLabel();
      JLabel servicePort = new JLabel() ;
      
      // The gaps of 5 pixels horizontally and 10 pixels vertically keep the status row apart from
      // the picture.
      setLayout(new BorderLayout(5, 10));
      
      splashPicture = new WebiImageLabel();
      splashPicture.setHorizontalAlignment(SwingConstants.CENTER);
      // The image must be on the classpath at this path. Otherwise getResource returns null and
      // building the icon fails.
      splashPicture.setIcon(new ImageIcon(getClass().getResource("/com/brirotro/imagegateway/ui/images/image-splash.jpg"))); // NOI18N
      splashPicture.setVerticalAlignment(SwingConstants.TOP);
      splashPicture.setHorizontalTextPosition(SwingConstants.CENTER);
      
      add(splashPicture, BorderLayout.CENTER);
      
      statusPanel.setBorder (BorderFactory.createEmptyBorder(10, 10, 10, 10));
      
      lblServiceAddress.setHorizontalAlignment(SwingConstants.RIGHT);
      lblServiceAddress.setText("Service Address :");
      statusPanel.add(lblServiceAddress);
      
      serviceAddress.setForeground(new Color(204, 102, 0));
      serviceAddress.setHorizontalAlignment(SwingConstants.LEFT);
      // Shows the value exactly as the property is stored. Because a null JLabel text draws
      // nothing, a missing property leaves the label blank.
      serviceAddress.setText(PropertyManager.getInstance().getProperty("img.server.listen.address"));
      statusPanel.add(serviceAddress);
      
      lblServicePort.setHorizontalAlignment(SwingConstants.RIGHT);
      lblServicePort.setText("Service Port :");
      statusPanel.add(lblServicePort);
      
      servicePort.setForeground(new Color(204, 102, 0));
      servicePort.setHorizontalAlignment(SwingConstants.LEFT);
      servicePort.setText(PropertyManager.getInstance().getProperty("img.server.listen.port"));
      statusPanel.add(servicePort);
      
      add(statusPanel, BorderLayout.NORTH);
   }
}
