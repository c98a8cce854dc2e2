/*
 * Logs the warnings reported by ImageIO DICOM readers and writers to the UI logger. Error attaches
 * a new instance to every reader and writer it creates.
 */
package com.brirotro.imagegateway.ui.handle.errors;

import com.brirotro.imagegateway.ui.managers.PropertyManager;
import com.brirotro.logging.Logger;

import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.event.IIOWriteWarningListener;

/**
 * This class logs DICOM read and write warnings.
 */
  
class WarningListener implements IIOReadWarningListener, IIOWriteWarningListener  {    
   PropertyManager instance = PropertyManager.getInstance();  
   /**
    * The logger is fetched once per instance, when the instance is created.
    */
   Logger logger = instance.getUILogger();
  @Override
  public void	warningOccurred(ImageReader source, String warning) {
      logger.info("READ WARNING: "+ source.toString() + " "+ warning);
  }
  
  @Override
  public void warningOccurred(ImageWriter source, int idx, String warning) {
     logger.info("WRITE WARNING: "+ source.toString()+"  (image "+idx+"): "+warning);
  }
}//end class
