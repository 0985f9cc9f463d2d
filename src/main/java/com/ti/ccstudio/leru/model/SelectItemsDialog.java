/*
 * Subclasses ListSelectionDialog with a shell that can be resized and maximized. It applies an
 * optional comparator and grayed elements when its dialog area is built, and its OK result is the
 * checked items in table order. setComparator and setGrayedElements take effect only if they are
 * called before the dialog area is created.
 */
package com.ti.ccstudio.leru.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.ListSelectionDialog;

class SelectItemsDialog extends ListSelectionDialog
{
    protected ViewerComparator sorter;
    protected List<?> grayedElements;

  SelectItemsDialog(Shell parentShell, Object input,
      IStructuredContentProvider contentProvider, ILabelProvider labelProvider,
      String message)
  {
    super(parentShell, input, contentProvider, labelProvider, message);
    this.setShellStyle(this.getShellStyle() | SWT.RESIZE | SWT.MAX);
  }
  
  void setComparator(ViewerComparator comparator) {
    this.sorter = comparator;
  }

  void setGrayedElements(List<?> elements) {
    this.grayedElements = elements;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Control da = super.createDialogArea(parent);
    if (this.sorter != null) {
        this.getViewer().setComparator(this.sorter);
    }
    // Graying happens after the comparator is set; an empty or absent list leaves the viewer
    // unchanged.
    this.greySelections();
    return da;
  }

  protected void greySelections()
  {
      if (this.grayedElements != null && ! this.grayedElements.isEmpty()) {
          CheckboxTableViewer v = this.getViewer();
          v.setGrayedElements(this.grayedElements.toArray());
      }
  }

  protected void okPressed() {
      CheckboxTableViewer lv = this.getViewer();
      // Check state is read straight from the table items, so the result follows the displayed,
      // possibly sorted order and includes grayed items that are checked.
      TableItem[] children = lv.getTable().getItems();

      ArrayList<Object> v = new ArrayList<Object>(children.length);
      for(int i=0; i<children.length; i++) {
          TableItem item = children[i];
          if (item.getChecked()) {
              v.add(item.getData());
          }
      }
      this.setResult(v);
      this.setReturnCode(OK);
      this.close();
  }
  
  void changeInput(Object input) {
      // Does nothing before the dialog area exists or after the table is disposed.
      if ((this.getViewer() == null) || this.getViewer().getControl().isDisposed()) {
          return;
      }

      this.getViewer().setInput(input);
  }
}
