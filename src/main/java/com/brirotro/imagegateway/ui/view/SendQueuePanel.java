/*
 * Lists the studies waiting in the forward queue, one read-only HTML row each. Each refresh asks
 * queue_rpt to scan the queue, then replaces every row with a numbered line giving the entry's
 * name and file count. The table stays empty until refreshSendingQueueList runs, either from its
 * button or from outside.
 */
package com.brirotro.imagegateway.ui.view;

import com.brirotro.imagegateway.ui.handle.queue.QueueData;
import com.brirotro.imagegateway.ui.handle.queue.QueueReport;
import com.brirotro.imagegateway.ui.widget.WebiStripedRowTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class SendQueuePanel extends JPanel
{
   /**
    * The model is replaced in the constructor by a read-only one, and that one backs the table.
    */
   private DefaultTableModel tableModel = new DefaultTableModel() ;
   private QueueReport queue_rpt = new QueueReport() ;

   public SendQueuePanel()
   {
      super() ;
      setLayout(new BorderLayout()) ;
      add(new JLabel("<html><b>Studies and Sending Queue</b></html>"), BorderLayout.NORTH);
      tableModel = new DefaultTableModel(0,0)
      {
         @Override
         public boolean isCellEditable(int row, int column) {
            return false;
         }

      };
      tableModel.setColumnIdentifiers(new String[] {"one row"});
      JTable table = new JTable(tableModel);
      table.getTableHeader().setOpaque(false);
      table.getTableHeader().setBackground(new Color(211, 211, 211)) ;
      table.setFocusable(false);
      table.setRowSelectionAllowed(false);
      // Removing the header's UI hides the header, so only the queue rows show.
      table.getTableHeader().setUI(null) ;
      table.setDefaultRenderer(Object.class, new WebiStripedRowTableCellRenderer());
      // remove vertical and horizontal gridlines
      table.setShowGrid(false);
      setBackground(Color.WHITE) ;
      setBorder(new EmptyBorder(5, 5, 5, 5)) ;
      JScrollPane scrollPane = new JScrollPane(table);
      add(scrollPane, BorderLayout.CENTER) ;

      JPanel btnPanel = new JPanel(new BorderLayout()) ;
      btnPanel.setBorder(new EmptyBorder(5, 5, 5, 5)) ;
      JButton refreshBtn = new JButton("Refresh Queue List") ;
      refreshBtn.addActionListener(evt -> refreshSendingQueueList()) ;

      btnPanel.add(refreshBtn, BorderLayout.EAST) ;
      add(btnPanel, BorderLayout.SOUTH) ;
   }

   public void refreshSendingQueueList()
   {
      // The scan runs before the old rows are removed, so if it throws, the previous list stays on
      // screen.
      java.util.List<QueueData> data = queue_rpt.scanForwardQueue() ;
      int rcnt = tableModel.getRowCount() ;
      for(int i = rcnt-1; i >= 0; i--)
         tableModel.removeRow(i) ;
      int n = data.size() ;
      for(int i = 0; i < n; i++)
      {
         QueueData qd = data.get(i) ;
         // Numbering starts at 1. A third entry named ABC with 12 files reads "3. Accession # ABC
         // containing 12 image(s)", with the number in bold and the name and count in bold blue.
         String item = "<b>" + (i+1) + "</b>" ;
         String name = "<b style='color: blue;'>" + qd.getName() + "</b>" ;
         String cnt = "<b style='color: blue;'>" + qd.getFileCount() + "</b>" ;
         // Starting the string with <html> makes Swing label renderers draw the markup instead of
         // printing the tags.
         tableModel.addRow(new Object[]{"<html>" + item + ". Accession # " + name + " containing " + cnt + " image(s)</html>"}) ;
      }
   }
}
