/*
 * Shows a tooltip with a column-viewer cell's full text, but only when that text looks truncated.
 * shouldCreateToolTip finds the cell under the pointer and estimates the text width from the
 * average character width. It then records the cell's top-left corner and stores the cell under
 * VIEWER_CELL_KEY. createToolTipContentArea takes the cell back out, clears the key and builds a
 * wrapped read-only Text. getLocation places the tip over the cell, and afterHideToolTip clears
 * the stored cell and returns focus to the viewer.
 */
package com.ti.ccstudio.leru.model;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class ColumnViewerToolTip extends DefaultToolTip {

    private ColumnViewer viewer;
    /**
     * Data key that carries the cell from shouldCreateToolTip to createToolTipContentArea.
     */
    private static final String VIEWER_CELL_KEY = "org.eclipse.jface_VIEWER_CELL_KEY"; //$NON-NLS-1$
    private static final int DEFAULT_SHIFT_X = 10;
    private static final int DEFAULT_SHIFT_Y = 0;


    public ColumnViewerToolTip(ColumnViewer viewer,int style, boolean manualActivation) {
        super(viewer.getControl(), style, manualActivation);
        this.viewer = viewer;
    }
    /**
     * Enables the ColumnViewerToolTip support for the given viewer.
     *
     * @param viewer the viewer to enable ToolTip support for
     */
    public static void enableFor(ColumnViewer viewer) {
        // The DefaultToolTip constructor attaches listeners to the control, so the caller does not
        // need to keep the instance.
        new ColumnViewerToolTip(viewer, NO_RECREATE, false);
    }
    /**
     * Enables the ColumnViewerToolTip support for the given viewer.
     *
     * @param viewer the viewer to enable ToolTip support for
     * @param style Style bits corresponding to <code>org.eclipse.jface.window.ToolTip.NO_RECREATE</code> or
     *      <code>org.eclipse.jface.window.ToolTip.RECREATE</code>
     */
    public static void enableFor(ColumnViewer viewer, int style) {
        new ColumnViewerToolTip(viewer, style, false);
    }
    
    /**
     * Each cell is its own tooltip area, so moving the pointer to another cell counts as a new
     * target.
     */
    protected Object getToolTipArea(Event event) {
        return viewer.getCell(new Point(event.x, event.y));
    }
    
    protected Composite createToolTipContentArea(Event event, Composite parent) {
    	ViewerCell cell = (ViewerCell) this.getData(VIEWER_CELL_KEY);
		this.setData(VIEWER_CELL_KEY, null);
    	
    	return createViewerToolTipContentArea(event, cell, parent);
    }
    
    protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
    	
    	String text = this.getText(event);
    	
        Composite composite = new Composite(parent, SWT.NONE);        
        composite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        composite.setLayout(new GridLayout());
                
        // Read-only, so the user can select the text without editing it, and wrapped so the width
        // hint below takes effect.
        Text sourceText = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
        sourceText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        sourceText.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        sourceText.setText(text);
        GridData gd = new GridData();
        // Texts under 80 characters use their natural width. Longer ones wrap at 400 pixels.
        gd.widthHint = text.length() < 80 ? SWT.DEFAULT : 400;
        sourceText.setLayoutData(gd);
        
        Dialog.applyDialogFont(composite);
        return composite;
    }

    /**
     * Average character width, measured once from the first TreeItem and cached. For non-tree
     * items it stays NaN, and because any comparison with NaN is false, every non-empty cell then
     * gets a tooltip.
     */
    double charwidth = Double.NaN;
    int locx, locy;
    protected double getWidth(ViewerCell cell, String str){
        Widget widget = cell.getItem();
        if (Double.isNaN(charwidth) && widget instanceof TreeItem) {
            TreeItem treeitem = (TreeItem)widget;
            // The GC is disposed straight after measuring so that the native handle does not leak.
            GC trial = new GC(treeitem.getParent());
            trial.setFont(treeitem.getFont());
            charwidth = trial.getFontMetrics().getAverageCharacterWidth();
            trial.dispose();
        }
        // With an average width of 7 pixels, a 20-character text is estimated at 140 pixels.
        return (charwidth * str.length());
    }

    
    protected boolean shouldCreateToolTip(Event event) {
        if( !super.shouldCreateToolTip(event) )
            return false;
        // Clears the control's native tooltip so that it does not show on top of this one.
        viewer.getControl().setToolTipText(""); //$NON-NLS-1$
        Point p = new Point(event.x, event.y);
        ViewerCell cell = viewer.getCell(p);
        if( cell == null )
            return false;
        String txt = cell.getText();
        if (txt == null || txt.length() == 0)
            return false;
        Rectangle bounds = cell.getBounds();
        // Cell origin in control coordinates, later converted to display coordinates by
        // getLocation.
        locx = bounds.x;
        locy = bounds.y;
        Rectangle rect = cell.getTextBounds();
        // if cell text is fully shown, do not tip
        if (rect.width >= getWidth(cell, txt))
            return false;
        setShift(new Point(DEFAULT_SHIFT_X,DEFAULT_SHIFT_Y));  
        this.setData(VIEWER_CELL_KEY, cell);
        this.setText(txt);
        return true;
    }
    
    public Point getLocation(Point size, Event event) {
    	// Ignores the tooltip size and the event, and puts the tip at the cell's top-left corner
    	// so it covers the truncated text.
    	return viewer.getControl().toDisplay(locx, locy);
    }

    protected void afterHideToolTip(Event event) {
		super.afterHideToolTip(event);
		this.setData(VIEWER_CELL_KEY, null);
		// Focus is moved back only when the hide event came from some other widget, such as the
		// tooltip itself.
		if (event != null && (event.widget != viewer.getControl())) {
			// Move the focus back to the main control.
			viewer.getControl().setFocus();
		}
	}
}
