/*
 * Edits variable and expression cells on top of the CDT variable cell modifier. For the value
 * column it remembers the value shown when editing starts and skips writing an unchanged
 * floating-point value whose display format is not natural. Otherwise it writes string values
 * through the synchronous data access, using the format field inherited from the base modifier,
 * and then sends a UserEditEvent to the provider. Name-column edits first let an ExprViewModel
 * know the expression text is about to change, and then go to the base modifier like every other
 * non-value column.
 */
package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.lerm.base.IExprFmtDataDMContext;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.SyncVariableDataAccess;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.VariableCellModifier;
import org.eclipse.cdt.dsf.ui.viewmodel.update.AbstractCachingVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.update.UserEditEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.model.IWatchExpression;

/**
 * Cell modifier that handles editing of expression cells
 */
class VarExprCellModifier extends VariableCellModifier
{
  AbstractCachingVMProvider vmp;
  SyncVariableDataAccess syncDataAccess;
  Object valueInEditing;

  public VarExprCellModifier(AbstractCachingVMProvider provider, SyncVariableDataAccess access) {
      super(provider, access);
      this.vmp = provider;
      this.syncDataAccess = access;
  }
  
  @Override
  public Object getValue(Object element, String property) {
      if ("org.eclipse.cdt.dsf.ui.COLUMN_ID__VALUE".equals(property)) {
          // Kept so that modify can tell whether the user left the value as it was.
          this.valueInEditing = super.getValue(element, property);
          return this.valueInEditing;
      } else {
          return super.getValue(element, property); 
      }
  }

  @Override
  public void modify(Object element, String property, Object value) {
      premodify(element, property, value);
      if ("org.eclipse.cdt.dsf.ui.COLUMN_ID__VALUE".equals(property)) {
          if (value.equals(this.valueInEditing)) {
              if (    element instanceof VarExprNode.VarExprVMC &&
                      ((VarExprNode.VarExprVMC)element).getDMContext() instanceof IExprFmtDataDMContext &&
                      ((IExprFmtDataDMContext)((VarExprNode.VarExprVMC)element).getDMContext()).isFloatKind() &&
                      ! "NATURAL.Format".equals(this.formatInEditing)
              ) {
                  // Skip writing an unchanged floating-point value shown in a non-natural format
                  return;
              }
          }
          
          // Values that are not strings are neither written for the value column nor passed to the
          // base modifier.
          if (value instanceof String) {
              this.syncDataAccess.writeVariable(element, (String)value, this.formatInEditing);
              vmp.handleEvent(new UserEditEvent(element));
          }
      } else {
          super.modify(element, property, value);
      }
  }

  void premodify(Object element, String property, Object value) {
      // Only the two name-column ids count, and only for string values. The emptiness check uses
      // the trimmed text but passes on the untrimmed text, so a name made only of spaces triggers
      // no notification.
      if (!("org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME".equals(property)
              || "org.eclipse.cdt.dsf.ui.COLUMN_ID__NAME".equals(property)))
      {
          return;
      }
      if (!(value instanceof String) ) {
          return;
      }
      String origStrValue = (String) value;
      String strValue = origStrValue.trim();
      // Notify the expression view before a non-empty expression text changes
      IWatchExpression expression = this.getWatchExpression(element);
      if (expression != null) {
          if (vmp instanceof ExprViewModel) {
              if (strValue.length() != 0) {
                  ((ExprViewModel)vmp).expressionPreChange(expression.getExpressionText(), origStrValue);
              }
          }
      }
  }

  private IWatchExpression getWatchExpression(Object element) {
      if (element instanceof IAdaptable) {
          return ((IAdaptable) element).getAdapter(IWatchExpression.class);
      }
      return null;
  }

}
