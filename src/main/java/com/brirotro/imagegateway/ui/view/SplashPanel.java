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
      JPanel statusPanel = new JPanel() ;
      WebiImageLabel splashPicture;
      JLabel lblServiceAdd = new JLabel();
      JLabel serviceAdd = new JLabel() ;
      JLabel lblServicePort = new JLabel();
      JLabel servicePort = new JLabel() ;
      
      setLayout(new BorderLayout(5, 10));
      
      splashPicture = new WebiImageLabel();
      splashPicture.setHorizontalAlignment(SwingConstants.CENTER);
      splashPicture.setIcon(new ImageIcon(getClass().getResource("/com/brirotro/imagegateway/ui/images/image-splash.jpg"))); // NOI18N
      splashPicture.setVerticalAlignment(SwingConstants.TOP);
      splashPicture.setHorizontalTextPosition(SwingConstants.CENTER);
      
      add(splashPicture, BorderLayout.CENTER);
      
      statusPanel.setBorder (BorderFactory.createEmptyBorder(10, 10, 10, 10));
      
      lblServiceAdd.setHorizontalAlignment(SwingConstants.RIGHT);
      lblServiceAdd.setText("Service Address :");
      statusPanel.add(lblServiceAdd);
      
      serviceAdd.setForeground(new Color(204, 102, 0));
      serviceAdd.setHorizontalAlignment(SwingConstants.LEFT);
      serviceAdd.setText(PropertyManager.getInstance().getProperty("img.server.listen.address"));
      statusPanel.add(serviceAdd);
      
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
