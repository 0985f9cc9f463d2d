/*
 * Adds Find to the Registers view. The action reads the part's debug context and view-model
 * provider, then opens a FindDialog backed by RegisterSearch. RegisterSearch walks every register
 * group, register and bit field through the IRegisters service and keeps those whose name contains
 * the typed pattern, ignoring case. For each chosen item, the action sends the provider a
 * SelectEvent carrying the item's context and its index among its parent's children in the view.
 * Each service call runs on the session executor while the search job's thread waits for the
 * answer.
 */
package com.ti.ccstudio.leru.model;

import com.ti.ccstudio.debug.CCSDebugPlugin;
import com.ti.ccstudio.leru.Activator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.VMHandlerUtils;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.update.AbstractCachingVMProvider;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Find in the Registers view: the user picks a register or bit field of the target by name, and
 * the view expands down to it and selects it.
 */
class Find {

	static class MyFindAction extends Action {
		private final IWorkbenchPart part;

		MyFindAction(IWorkbenchPart part) {
			super("Find..."); //$NON-NLS-1$
			this.part = part;
		}

		@Override
		public void run() {
			Object debugctx = DebugUITools.getPartDebugContext(part.getSite());
			// Without a data-model context in the part there is no thread to search, so the action
			// does nothing.
			if (!(debugctx instanceof IDMVMContext))
				return;
			IDMContext thread = ((IDMVMContext) debugctx).getDMContext();
			DsfSession session = DsfSession.getSession(thread.getSessionId());
			IVMProvider provider = VMHandlerUtils.getVMProviderForPart(part);
			// handleEvent is reached through the caching provider. Any other provider, or a
			// session id that no longer resolves to a session, stops the action.
			if (session == null || !(provider instanceof AbstractCachingVMProvider))
				return;

			// The dialog's size and position are kept in their own section of the plug-in's dialog
			// settings, which is created on first use.
			IDialogSettings settings = Activator.getDefault().getDialogSettings().getSection("FindRegisterDialogSettings"); //$NON-NLS-1$
			if (settings == null)
				settings = Activator.getDefault().getDialogSettings().addNewSection("FindRegisterDialogSettings"); //$NON-NLS-1$
			FindDialog dlg = new FindDialog(part.getSite().getShell(), false, "Find Register", settings, //$NON-NLS-1$
					new RegisterSearch(session, thread));
			if (dlg.open() != Window.OK || dlg.getResult() == null)
				return;
			for (Object o : dlg.getResult()) {
				// The cast holds because RegisterSearch puts only Items into the list the dialog
				// selects from.
				Item item = (Item) o;
				((AbstractCachingVMProvider) provider).handleEvent(new SelectEvent(item.ctx, item.index));
			}
		}
	}

	/** A register or bit field, with its position among the children of its parent in the view. */
	private static class Item extends FindDialogElement {
		final IDMContext ctx;
		final String name;
		final String path;
		/**
		 * This is the index sent in the SelectEvent. For a register it is its group's subgroup
		 * count plus its place among the group's registers; for a bit field it is its place among
		 * the register's fields.
		 */
		final int index;

		Item(IDMContext ctx, String name, String path, int index) {
			this.ctx = ctx;
			this.name = name;
			this.path = path;
			this.index = index;
		}

		@Override
		public String getSimpleName() {
			return name;
		}

		@Override
		public String getFullNamePrefix() {
			return path;
		}
	}

	/** Walks the target's register groups in the search job's thread, one service call at a time. */
	private static class RegisterSearch extends FindDialogExtension {
		private final DsfSession session;
		private final IDMContext thread;

		RegisterSearch(DsfSession session, IDMContext thread) {
			this.session = session;
			this.thread = thread;
		}

		@Override
		protected Object restoreItemFromMemento(IMemento element) {
			return null;
		}

		@Override
		protected void storeItemToMemento(Object item, IMemento element) {
		}

		@Override
		protected void fillContent(FindDialogExtension.IFill fill, String filterPattern) {
			final List<Item> found = new ArrayList<Item>();
			try {
				// The service is looked up on the session executor, where DSF services are used,
				// and the tracker is disposed as soon as the service is read.
				IRegisters regs = call(rm -> {
					DsfServicesTracker tracker = new DsfServicesTracker(CCSDebugPlugin.getBundleContext(), session.getId());
					rm.setData(tracker.getService(IRegisters.class));
					tracker.dispose();
					rm.done();
				});
				// The pattern is lowercased once with the root locale, and match lowercases each
				// name the same way, so the test ignores case.
				if (regs != null)
					searchGroups(regs, thread, "", filterPattern.toLowerCase(Locale.ROOT), found, fill); //$NON-NLS-1$
			} catch (InterruptedException | ExecutionException e) {
				// A failed or interrupted call ends the search without calling setLazyProvider, so
				// the table keeps the previous search's rows.
				return;
			}
			// A cancelled search does not hand over its results, because a newer search has
			// replaced it.
			if (fill.isProgressCanceled())
				return;
			fill.setLazyProvider(new FilteredItemsSelectionDialog.ILazyProvider() {
				@Override
				public void updateElement(int index, TableViewer viewer) {
					// Indexes past the list get null, which okPressed leaves out of the result.
					viewer.replace(index < found.size() ? found.get(index) : null, index);
				}

				@Override
				public int getNumberOfElements() {
					return found.size();
				}
			});
		}

		/** Adds the matches below parent and returns the number of groups directly below it. */
		private int searchGroups(IRegisters regs, IDMContext parent, String path, String pattern,
				List<Item> found, FindDialogExtension.IFill fill) throws InterruptedException, ExecutionException {
			IRegisters.IRegisterGroupDMContext[] groups = call(rm -> regs.getRegisterGroups(parent, rm));
			// Cancellation is checked before each group at every depth, so a cancelled search
			// stops between groups.
			for (int g = 0; groups != null && g < groups.length && !fill.isProgressCanceled(); g++) {
				IRegisters.IRegisterGroupDMContext group = groups[g];
				// gpath is the dotted chain of group names, for example "Core.Status" for group
				// Status inside group Core, and it is shown as the prefix beside each name.
				String gpath = path + this.<IRegisters.IRegisterGroupDMData>call(rm -> regs.getRegisterGroupData(group, rm)).getName();
				// In the view a group shows its sub-groups before its registers.
				int subgroups = searchGroups(regs, group, gpath + ".", pattern, found, fill); //$NON-NLS-1$
				IRegisters.IRegisterDMContext[] regctxs = call(rm -> regs.getRegisters(group, rm));
				for (int r = 0; regctxs != null && r < regctxs.length; r++) {
					IRegisters.IRegisterDMContext reg = regctxs[r];
					String rname = this.<IRegisters.IRegisterDMData>call(rm -> regs.getRegisterData(reg, rm)).getName();
					// Subgroups come first among a group's children. With 2 subgroups, the
					// register at r = 1 therefore gets index 2 + 1 = 3.
					match(new Item(reg, rname, gpath, subgroups + r), pattern, found);
					IRegisters.IBitFieldDMContext[] fields = call(rm -> regs.getBitFields(reg, rm));
					for (int f = 0; fields != null && f < fields.length; f++) {
						IRegisters.IBitFieldDMContext field = fields[f];
						// A bit field's prefix is its group path plus its register's name, and its
						// index is its place among that register's fields.
						match(new Item(field, this.<IRegisters.IBitFieldDMData>call(rm -> regs.getBitFieldData(field, rm)).getName(),
								gpath + "." + rname, f), pattern, found); //$NON-NLS-1$
					}
				}
			}
			// The group count is the offset of the first register among the parent's children,
			// which the caller adds to each register's position.
			return groups == null ? 0 : groups.length;
		}

		private static void match(Item item, String pattern, List<Item> found) {
			// An empty pattern matches every name, since any string contains the empty string, so
			// the first search lists everything.
			if (item.name.toLowerCase(Locale.ROOT).contains(pattern))
				found.add(item);
		}

		/** Runs one service call on the session executor and waits for its answer. */
		private <V> V call(final Consumer<DataRequestMonitor<V>> op) throws InterruptedException, ExecutionException {
			Query<V> query = new Query<V>() {
				@Override
				protected void execute(DataRequestMonitor<V> rm) {
					op.accept(rm);
				}
			};
			// query.get blocks the calling thread until the executor has run op and rm is done, so
			// call is used from the search job's thread and not from the executor.
			session.getExecutor().execute(query);
			return query.get();
		}
	}
}
