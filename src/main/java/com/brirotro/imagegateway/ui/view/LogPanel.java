/*
 * Shows up to the last 400 lines of a log file in a single-column, read-only table, one line per
 * row. The file comes from AppUtils.getFilename with the current filter, which starts as "".
 * setFilter stores a new filter and reloads. The Refresh button reloads with the filter already
 * set. Nothing is shown until one of them runs.
 */
package com.brirotro.imagegateway.ui.view;

import com.brirotro.imagegateway.ui.util.AppUtils;
import com.brirotro.imagegateway.ui.widget.WebiStripedRowTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class LogPanel extends JPanel
{
   /**
    * Both fields are replaced in the constructor, and the constructor's instances are the ones the
    * panel uses.
    */
   private DefaultTableModel tableModel = new DefaultTableModel() ;
   private JTable table = new JTable() ;
   private String filter = "" ;

   public LogPanel()
   {
      super() ;
      setLayout(new BorderLayout()) ;
      
      setBackground(Color.WHITE) ;
      setBorder(new EmptyBorder(5, 5, 5, 5)) ;
      // isCellEditable always returns false, so no log line can be edited in place.
      tableModel = new DefaultTableModel(0,0)
      {
         @Override
         public boolean isCellEditable(int row, int column) {
            return false;
         }

      };
      // The identifier is never visible, because the header's UI is removed below.
      tableModel.setColumnIdentifiers(new String[] {"long row"});
      // special table for displaying a long text string
      table = new JTable(tableModel) 
      {
         // Widens the column to fit the widest cell rendered so far, plus the intercell spacing,
         // and never narrows it. For a 900 pixel line and 1 pixel spacing, the width becomes at
         // least 901.
         @Override
         public Component prepareRenderer(TableCellRenderer renderer,
                                          int row, int column) 
         {
            Component component = super.prepareRenderer(renderer, row, column);
            int rendererWidth = component.getPreferredSize().width;
            TableColumn tableColumn = getColumnModel().getColumn(column);
            tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width, 
                                                   tableColumn.getPreferredWidth()));
            return component;
         }
      };
      // With auto-resize off, a column wider than the view gets a horizontal scrollbar instead of
      // having its long lines cut off.
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setFocusable(false);
      table.setRowSelectionAllowed(false);
      // Removing the header's UI hides the header, so only the rows show.
      table.getTableHeader().setUI(null) ;
      table.setDefaultRenderer(Object.class, new WebiStripedRowTableCellRenderer());
      // remove vertical and horizontal gridlines
      table.setShowGrid(false);
      JScrollPane scrollPane = new JScrollPane(table);
      add(scrollPane, BorderLayout.CENTER) ;

      JPanel btnPanel = new JPanel(new BorderLayout()) ;
      btnPanel.setBorder(new EmptyBorder(5, 5, 5, 5)) ;
      JButton refreshBtn = new JButton("Refresh") ;
      refreshBtn.addActionListener(evt -> displayLog()) ;

      btnPanel.add(refreshBtn, BorderLayout.EAST) ;
      add(btnPanel, BorderLayout.SOUTH) ;
      
   }
   public void setFilter(String filter)
   {
      this.filter = filter ;
      displayLog() ;
   }

   public void displayLog()
   {
      int rcnt = tableModel.getRowCount() ;
      // Rows are removed from last to first, so each index is still valid when it is removed.
      for(int i = rcnt-1; i >= 0; i--)
         tableModel.removeRow(i) ;
      // Resets the width to the panel's width before reloading. prepareRenderer only ever grows
      // the width, so without this a long line from an earlier load would keep the column wide.
      table.getColumnModel().getColumn(0).setPreferredWidth(getWidth());
      java.util.List<String> data = new ArrayList<>() ;
      // Fills data with up to the last 400 lines of the chosen file. They are appended below in
      // the order of the list.
      AppUtils.readLastLines(new File(AppUtils.getFilename(filter)), 400, data) ;
      int n = data.size() ;
      for(int i = 0; i < n; i++)
      {
         tableModel.addRow(new Object[]{data.get(i)}) ;
      }
   }
}
