/*
 * Builds the screen for reviewing and correcting errors from ErrorManager. A list of Error entries
 * sits on the left. On the right are the selected entry's current patient and study values, an
 * editable override for each, and its error message. Clicking a row copies that Error into the
 * form and stores it in selected_error; every action method reads that field, and clearForm sets
 * it back to null. Refresh rebuilds the list from a new scan. Submit copies non-empty overrides
 * into the Error, then repairs its DICOM files and reports failures. Remove drops the entry by
 * accession, and Cancel discards the Error's pending changes. The list starts empty, so
 * refreshErrors has to run before anything can be selected.
 */
package com.brirotro.imagegateway.ui.view;

import com.brirotro.imagegateway.ui.handle.errors.Error;
import com.brirotro.imagegateway.ui.handle.errors.ErrorReport;
import com.brirotro.imagegateway.ui.handle.errors.Errors;
import com.brirotro.imagegateway.ui.managers.ErrorManager;
import com.brirotro.imagegateway.ui.widget.WebiStripedRowListRenderer;
import com.brirotro.util.GeneralUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;
import net.miginfocom.swing.MigLayout;

public class ErrorsPanel extends JPanel
{
   private final JLabel image_cnt = new JLabel("") ;
   /**
    * The fields come in pairs. Each *_over component holds a value the user wants written, and the
    * *_cur label beside it shows the Error's existing value. submitChanges reads only the *_over
    * side.
    */
   private final JTextField accession_over = new JTextField("") ;
   private final JLabel accession_cur = new JLabel("") ;
   private final JTextField patient_id_over = new JTextField("") ;
   private final JLabel patient_id_cur = new JLabel("") ;
   private final JTextField lastname_over = new JTextField("") ;
   private final JLabel lastname_cur = new JLabel("") ;
   private final JTextField middlename_over = new JTextField("") ;
   private final JLabel middlename_cur = new JLabel("") ;
   private final JTextField firstname_over = new JTextField("") ;
   private final JLabel firstname_cur = new JLabel("") ;
   private final JTextField dob_over = new JTextField("") ;
   private final JLabel dob_cur = new JLabel("") ;
   /**
    * The choices are fixed. A selected index of -1 means no gender override, and submitChanges
    * then leaves the gender untouched.
    */
   private final JComboBox gender_over = new JComboBox(new String[]{"M", "F", "O"}) ;
   private final JLabel gender_cur = new JLabel("") ;
   /**
    * Shows the selected Error's message, wrapped at word boundaries by the settings in the
    * constructor. The 10 by 10 size is only its preferred size inside the scroll pane.
    */
   private final JTextArea error_cur = new JTextArea(10, 10) ;
   /**
    * Set by a click on a list row and reset to null by clearForm. Submit, Remove and Cancel all do
    * nothing while it is null.
    */
   private Error selected_error = null ;
   /**
    * Shared by the JList, refreshErrors, submitChanges and removeSelectedError. It holds Error
    * objects, and refreshErrors keeps equal entries from being added twice.
    */
   private DefaultListModel listModel = new DefaultListModel() ;
   
   public ErrorsPanel() 
   {
      super() ;
      setLayout(new BorderLayout()) ;
      
      // Blue sets the read-only current values apart from the editable override fields.
      accession_cur.setForeground(Color.BLUE) ;
      patient_id_cur.setForeground(Color.BLUE) ;
      lastname_cur.setForeground(Color.BLUE) ;
      middlename_cur.setForeground(Color.BLUE) ;
      firstname_cur.setForeground(Color.BLUE) ;
      dob_cur.setForeground(Color.BLUE) ;
      gender_cur.setForeground(Color.BLUE) ;
      error_cur.setLineWrap(true) ;
      error_cur.setWrapStyleWord(true) ;      
      
      JPanel listPanel = new JPanel() ;
      listPanel.setLayout(new BorderLayout()) ;
      listPanel.setBorder(new EmptyBorder(5, 5, 5, 5)) ;
      listPanel.add(new JLabel("<html><b>Accession Nbr:</b></html>"), BorderLayout.NORTH);
      JList list = new JList(listModel);
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION) ;
      list.setSelectedIndex(0) ;
      list.setCellRenderer(new WebiStripedRowListRenderer()) ;
      // The form loads on a mouse click. locationToIndex maps the click point to the nearest row
      // and returns -1 only when the list is empty, so a click below the last row loads the last
      // row.
      list.addMouseListener(new MouseAdapter() 
      {
         @Override
         public void mouseClicked(MouseEvent mouseEvent) {
           JList theList = (JList) mouseEvent.getSource();
           int index = theList.locationToIndex(mouseEvent.getPoint());
           if(index >= 0) 
           {
             // Each getter may return null, and every value is copied with null mapped to "". An
             // unset override therefore shows as an empty field, which submitChanges later treats
             // as no change.
             selected_error = (Error) theList.getModel().getElementAt(index);
             image_cnt.setText(selected_error.dcmFileCount() + "") ;
             accession_over.setText((selected_error.getNewAccessionNumber() == null ? "" : selected_error.getNewAccessionNumber())) ;
             accession_cur.setText((selected_error.getAccession() == null ? "" : selected_error.getAccession())) ;
             patient_id_over.setText((selected_error.getNewPatientId() == null ? "" : selected_error.getNewPatientId())) ;
             patient_id_cur.setText((selected_error.getPatientId() == null ? "" : selected_error.getPatientId())) ;
             lastname_over.setText((selected_error.getNewLastName() == null ? "" : selected_error.getNewLastName())) ;
             lastname_cur.setText((selected_error.getPatientLastName() == null ? "" : selected_error.getPatientLastName())) ;
             middlename_over.setText((selected_error.getNewMiddleName() == null ? "" : selected_error.getNewMiddleName())) ;
             middlename_cur.setText((selected_error.getPatientMiddleName() == null ? "" : selected_error.getPatientMiddleName())) ;
             firstname_over.setText((selected_error.getNewFirstName() == null ? "" : selected_error.getNewFirstName())) ;
             firstname_cur.setText((selected_error.getPatientFirstName() == null ? "" : selected_error.getPatientFirstName())) ;
             dob_over.setText((selected_error.getNewDOB() == null ? "" : selected_error.getNewDOB())) ;
             dob_cur.setText((selected_error.getPatientDOB() == null ? "" : selected_error.getPatientDOB())) ;
             // Unlike the other override fields, the gender override is reset to no selection
             // rather than loaded from the Error.
             gender_over.setSelectedIndex(-1) ;
             gender_cur.setText((selected_error.getGender() == null ? "" : selected_error.getGender())) ;
             error_cur.setText((selected_error.getErrorMessage() == null ? "" : selected_error.getErrorMessage())) ;
           }
         }
      }) ;
      JScrollPane listScrollPane = new JScrollPane(list);
      // The split pane sizes its two sides from their preferred sizes, so this 200 pixel width
      // sets the list's starting width.
      listScrollPane.setPreferredSize(new Dimension(200, 100)) ;
      listPanel.add(listScrollPane) ;
      
      JPanel panel = new JPanel() ;
      panel.setLayout(new BorderLayout()) ;
      
      JToolBar toolBar = new JToolBar() ;
      toolBar.setBackground(new Color(176,196,222)) ;
      // The two left columns hold the "Image Count:" label and its value. The push gap then moves
      // the two right-aligned button cells, 5 pixels apart, to the far edge of the toolbar.
      toolBar.setLayout(new MigLayout("fillx", "[left][left]push[right]5[right]"));
      toolBar.setFloatable(false) ;
      toolBar.setBorder(BorderFactory.createEtchedBorder()) ;
      toolBar.setRollover(true) ;
      toolBar.add(new JLabel("Image Count:")) ;
      toolBar.add(image_cnt) ;
      
      JButton removeButton = new JButton() ;
      removeButton.setPreferredSize(new Dimension(120, 30)) ;
      // The icon and the caption are child labels added to an empty button, so the button's own
      // text stays empty.
      removeButton.add(new JLabel(IconFontSwing.buildIcon(FontAwesome.TRASH, 16f, new Color(255,0,0)))) ;
      removeButton.add(new JLabel("     Remove Selected Error")) ;
      removeButton.addActionListener(evt -> removeSelectedError()) ;
      toolBar.add(removeButton) ;
      
      JButton refreshButton = new JButton() ;
      refreshButton.setPreferredSize(new Dimension(120, 30)) ;
      refreshButton.add(new JLabel(IconFontSwing.buildIcon(FontAwesome.REFRESH, 16f, new Color(0,0,255)))) ;
      refreshButton.add(new JLabel("     Refresh Error List")) ;
      refreshButton.addActionListener(evt -> refreshErrors()) ;
      toolBar.add(refreshButton) ;
      
      panel.add(toolBar, BorderLayout.NORTH) ;
      
      // There are three columns: right-aligned field labels, current values, and override inputs.
      // Each row ends with "wrap".
      JPanel epanel = new JPanel(new MigLayout("fillx", "[right][][]")) ;
      // A blank cell fills the label column of the heading row, so the two headings line up over
      // the value columns.
      epanel.add(new JLabel(" "), "align label") ;
      epanel.add(new JLabel("<html><b><u>Current Value</u></b></html>")) ;
      epanel.add(new JLabel("<html><b><u>Override Current Value</u></b></html>"), "wrap") ;
      epanel.add(new JLabel("<html><b>Accession Nbr:</b></html>"), "align label") ;
      epanel.add(accession_cur) ;
      epanel.add(accession_over, "width 150px, wrap") ;
      epanel.add(new JLabel("<html><b>Patient ID:</b></html>"), "align label") ;
      epanel.add(patient_id_cur) ;
      epanel.add(patient_id_over, "width 150px, wrap") ;
      epanel.add(new JLabel("<html><b>Patient Last Name:</b></html>"), "align label") ;
      epanel.add(lastname_cur) ;
      epanel.add(lastname_over, "width 150px, wrap") ;
      epanel.add(new JLabel("<html><b>Patient Middle Name:</b></html>"), "align label") ;
      epanel.add(middlename_cur) ;
      epanel.add(middlename_over, "width 150px, wrap") ;
      epanel.add(new JLabel("<html><b>Patient First Name:</b></html>"), "align label") ;
      epanel.add(firstname_cur) ;
      epanel.add(firstname_over, "width 150px, wrap") ;
      epanel.add(new JLabel("<html><b>Patient DOB:</b></html>"), "align label") ;
      epanel.add(dob_cur) ;
      epanel.add(dob_over, "width 150px, wrap") ;
      epanel.add(new JLabel("<html><b>Patient Gender:</b></html>"), "align label") ;
      epanel.add(gender_cur) ;
      epanel.add(gender_over, "width 150px, wrap") ;
      // The message label takes a row of its own. The text area below it spans all three columns
      // and grows horizontally.
      epanel.add(new JLabel("<html><b>Error Message:</b></html>"), "align label, wrap") ;
      JScrollPane jScrollPane = new JScrollPane(error_cur);
      epanel.add(jScrollPane, "span 3, growx") ;
      panel.add(epanel, BorderLayout.CENTER) ;
      
      JToolBar btoolBar = new JToolBar() ;
      btoolBar.setLayout(new MigLayout("fillx", "push[right]5[right]"));
      btoolBar.setFloatable(false) ;
      btoolBar.setBorder(BorderFactory.createEtchedBorder()) ;
      btoolBar.setRollover(true) ;
      
      JButton cancelButton = new JButton("Cancel") ;
      cancelButton.setBorder(new EtchedBorder(EtchedBorder.LOWERED)) ;
      cancelButton.setPreferredSize(new Dimension(75, 30)) ;
      cancelButton.addActionListener(evt -> cancelChanges()) ;
      btoolBar.add(cancelButton) ;
      
      JButton submitButton = new JButton("Submit") ;
      submitButton.setBorder(new EtchedBorder(EtchedBorder.LOWERED)) ;
      submitButton.setPreferredSize(new Dimension(75, 30)) ;
      submitButton.addActionListener(evt -> submitChanges()) ;
      btoolBar.add(submitButton) ;
      panel.add(btoolBar, BorderLayout.SOUTH) ;
      
      JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                            listPanel, panel) ;
      add(splitPane, BorderLayout.CENTER) ;
   }      
   
   /**
    * Clears the model and the form first, so no stale selection outlives the rebuild. It then adds
    * each Error from a new scan, skipping any equal to one already listed. For example, a scan
    * yielding A, B and an A-equal entry shows two rows.
    */
   public void refreshErrors()
   {
      listModel.removeAllElements() ;
      clearForm() ;
      // The scan runs on the calling thread. From the Refresh button that is the event-dispatch
      // thread, so the window waits until the scan returns.
      Errors errors = ErrorManager.getInstance().scan() ;
      Iterator<Error> it = errors.getAllErrors() ;
      while(it.hasNext())
      {
         Error error = it.next() ;
         if(!listModel.contains(error))
            listModel.addElement(error) ;
      }
   }
   
   /**
    * Runs only when an entry is selected and the user answers Yes. The confirmation shows the
    * entry's current accession, not the override typed in the form.
    */
   public void submitChanges()
   {
      if(selected_error != null)
      {
         int dialogButton = JOptionPane.YES_NO_OPTION;
         int dialogResult = JOptionPane.showConfirmDialog (this, "Do you wish to submit your changes for " + selected_error.getAccession() + "?", "Confirm Submit",dialogButton);
         if(dialogResult == JOptionPane.YES_OPTION)
         {
            String accession = accession_over.getText() ;
            String id = patient_id_over.getText() ;
            String last = lastname_over.getText() ;
            String first = firstname_over.getText() ;
            String middle = middlename_over.getText() ;
            String dob = dob_over.getText() ;
            // Stays "" unless an item is chosen. After a row is loaded or the form is cleared, the
            // index is -1.
            String gender = "" ;
            int index = gender_over.getSelectedIndex() ;
            if(index >= 0)
               gender = gender_over.getSelectedItem().toString() ;

            // Each override is copied only when non-empty. A blank field therefore leaves any
            // value already stored on the Error as it was, rather than erasing it.
            if(!GeneralUtils.nullOrEmpty(accession))
               selected_error.setNewAccessionNumber(accession) ;
            if(!GeneralUtils.nullOrEmpty(id))
               selected_error.setNewPatientId(id) ;
            if(!GeneralUtils.nullOrEmpty(last))
               selected_error.setNewLastName(last) ;
            if(!GeneralUtils.nullOrEmpty(first))
               selected_error.setNewFirstName(first) ;
            if(!GeneralUtils.nullOrEmpty(middle))
               selected_error.setNewMiddleName(middle) ;
            if(!GeneralUtils.nullOrEmpty(dob))
               selected_error.setNewDOB(dob) ;
            if(!GeneralUtils.nullOrEmpty(gender))
               selected_error.setNewGenderValue(gender) ;
            // The repair is queued as a later task on the event-dispatch thread, so the confirm
            // dialog closes first. The repair still runs on that thread and blocks the window
            // while it works.
            SwingUtilities.invokeLater(() -> 
            {
               // repair the files
               final ErrorReport errorReport = selected_error.repairDICOMFiles() ;
               // report results
               if(errorReport.hasRepairErrors())
               {
                  // Repair errors and send errors are checked separately, so one run can show two
                  // dialogs, one after the other.
                  JOptionPane.showMessageDialog(this, errorReport.getRepairErrorMsg(), "Repair Errors", JOptionPane.ERROR_MESSAGE);
               }
               if(errorReport.hasSendErrors())
               {
                  JOptionPane.showMessageDialog(this, errorReport.getSendErrorMsg(), "Send Errors", JOptionPane.ERROR_MESSAGE);
               }
               // The entry leaves the list and the form is cleared whether or not any errors were
               // reported.
               listModel.removeElement(selected_error) ;
               clearForm() ;
            });
         }
      }
   }
   
   /**
    * After a Yes, the entry is removed from the list first. A new Errors object is then asked to
    * remove it by accession.
    */
   public void removeSelectedError()
   {
      if(selected_error != null)
      {
         int dialogButton = JOptionPane.YES_NO_OPTION;
         int dialogResult = JOptionPane.showConfirmDialog (this, "Do you wish to remove " + selected_error.getAccession() + " from the filesystem?", "Confirm Deletion",dialogButton);
         if(dialogResult == JOptionPane.YES_OPTION)
         {
            listModel.removeElement(selected_error) ;
            Errors errors = new Errors() ;
            errors.removeError(selected_error.getAccession()) ;
            // clearForm must come last, because it nulls selected_error, which the call above
            // still reads for the accession.
            clearForm() ;
         }
      }
   }
   
   /**
    * Discards the overrides stored on the Error and blanks the form. The entry stays in the list,
    * so clicking it again reloads its values.
    */
   public void cancelChanges()
   {
      if(selected_error != null)
      {
         int dialogButton = JOptionPane.YES_NO_OPTION;
         int dialogResult = JOptionPane.showConfirmDialog (this, "Do you wish to cancel your changes to " + selected_error.getAccession() + "?", "Confirm Cancel",dialogButton);
         if(dialogResult == JOptionPane.YES_OPTION)
         {
            selected_error.clearChanges() ;
            clearForm() ;
         }
      }
   }
   
   /**
    * Called by refresh, submit, remove and cancel. After it runs, no entry is selected until
    * another row is clicked.
    */
   public void clearForm()
   {
      image_cnt.setText("") ;
      accession_over.setText("") ;
      accession_cur.setText("") ;
      patient_id_over.setText("") ;
      patient_id_cur.setText("") ;
      lastname_over.setText("") ;
      lastname_cur.setText("") ;
      middlename_over.setText("") ;
      middlename_cur.setText("") ;
      firstname_over.setText("") ;
      firstname_cur.setText("") ;
      dob_over.setText("") ;
      dob_cur.setText("") ;
      // An index of -1 leaves the combo with no selection, which submitChanges reads as no gender
      // override.
      gender_over.setSelectedIndex(-1) ;
      gender_cur.setText("") ;
      error_cur.setText("") ;
      selected_error = null ;
   }
}
