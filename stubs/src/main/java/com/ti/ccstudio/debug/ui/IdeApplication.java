// Stand-in for the host IDE: starts the workbench, a debug session on the simulated target, and the plug-in's view models.
package com.ti.ccstudio.debug.ui;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMAdapter;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.contexts.AbstractDebugContextProvider;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.sim.SimTarget;

public class IdeApplication implements IApplication {
	/** The live session's thread and the plug-in's adapter; set once the debug context is active (tests wait for them). */
	public static volatile ThreadDMContext thread;
	public static volatile AbstractDMVMAdapter adapter;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		List<String> args = Arrays.asList((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS));
		int i = args.indexOf("-target");
		String target = i >= 0 && i + 1 < args.size() ? args.get(i + 1) : System.getProperty("leru.target");
		if (target == null)
			throw new IllegalArgumentException("no target file: give -target FILE or -Dleru.target=FILE");
		File file = new File(target).getAbsoluteFile();
		Display display = PlatformUI.createDisplay();
		try {
			return PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return "com.ti.ccstudio.leru.stubs.debug";
				}

				@Override
				public void preWindowOpen(IWorkbenchWindowConfigurer configurer) {
					// The whole screen, also under Xvfb where no window manager maximizes.
					Rectangle r = display.getPrimaryMonitor().getClientArea();
					configurer.setInitialSize(new Point(r.width, r.height));
				}

				// The IDE's Find, so that Ctrl+F runs the Find of the view in focus, and its Window > Preferences.
				@Override
				public void fillActionBars(IWorkbenchWindow window, IActionBarConfigurer configurer, int flags) {
					configurer.registerGlobalAction(ActionFactory.FIND.create(window));
					MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
					windowMenu.add(ActionFactory.PREFERENCES.create(window));
					configurer.getMenuManager().add(windowMenu);
				}

				// As the IDE does on exit: the platform keeps watch expressions through the workspace's save.
				@Override
				public void postShutdown() {
					try {
						ResourcesPlugin.getWorkspace().save(true, null);
					} catch (CoreException e) {
						throw new IllegalStateException("workspace not saved", e);
					}
				}

				@Override
				public void postStartup() {
					try {
						Session.start(file, getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow());
					} catch (Exception e) {
						throw new IllegalStateException("debug session did not start", e);
					}
				}
			}) == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	/** Nested so that the debug UI classes load only after the workbench exists (the debug UI plug-in needs it to start). */
	static class Session {
		/** Launches the target, hands the session to the contributed adapter, and makes the thread the window's debug context. */
		static void start(File file, IWorkbenchWindow window) throws Exception {
			ThreadDMContext ctx = SimTarget.launch(file);
			DsfSession session = DsfSession.getSession(ctx.getSessionId());
			IConfigurationElement[] els = Platform.getExtensionRegistry().getConfigurationElementsFor("com.ti.ccstudio.leru.stubs.vmAdapters");
			if (els.length == 0)
				throw new IllegalStateException("no view-model adapter contributed");
			Class<?> cls = Platform.getBundle(els[0].getContributor().getName()).loadClass(els[0].getAttribute("class"));
			AbstractDMVMAdapter a = (AbstractDMVMAdapter) cls.getConstructor(DsfSession.class).newInstance(session);
			ISelection sel = new StructuredSelection(a.createDebugContext(ctx));
			// A window-wide provider (no part): both views take its context as their input.
			DebugUITools.getDebugContextManager().getContextService(window).addDebugContextProvider(new AbstractDebugContextProvider(null) {
				@Override
				public ISelection getActiveContext() {
					return sel;
				}
			});
			// As the IDE does once a session is shown: the views' action bars are updated after the view models
			// made for it have added their toolbar buttons (which they do from the display thread).
			window.getShell().getDisplay().asyncExec(() -> {
				for (IViewReference r : window.getActivePage().getViewReferences()) {
					if (r.getView(false) != null)
						r.getView(false).getViewSite().getActionBars().updateActionBars();
				}
			});
			adapter = a;
			thread = ctx;
		}
	}

	@Override
	public void stop() {
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : null;
		if (display != null)
			display.syncExec(() -> PlatformUI.getWorkbench().close());
	}

	/** The debug perspective: the Expressions and Registers views side by side. */
	public static class Perspective implements IPerspectiveFactory {
		@Override
		public void createInitialLayout(IPageLayout layout) {
			layout.setEditorAreaVisible(false);
			String editors = layout.getEditorArea();
			layout.addView(IDebugUIConstants.ID_EXPRESSION_VIEW, IPageLayout.LEFT, 0.5f, editors);
			layout.addView(IDebugUIConstants.ID_REGISTER_VIEW, IPageLayout.RIGHT, 0.5f, editors);
		}
	}
}
