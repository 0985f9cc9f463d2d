/*
 * Tests LervmBuddy.MyViewerUpdateListener and LervmBuddy.needHandleEvent directly, without a view,
 * by counting in ended how many refresh transactions have been ended. Every event comes from
 * event(), which marks its refresh as already called. The assertions step through four cases: a
 * superseded refresh, a refresh whose update completes, a late refresh and a disposed view. Each
 * adds one to the count, and marking an ended refresh impossible adds nothing.
 */
package com.ti.ccstudio.leru.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.ti.ccstudio.debug.ui.IdeApplication;

/** The rules by which a view tracks an engine refresh to the end of the viewer update it starts. */
public class RefreshTrackingTest {
	final AtomicInteger ended = new AtomicInteger();

	RefreshEvent event() {
		RefreshEvent e = new RefreshEvent(null, IdeApplication.thread, null);
		e.setTransaction(ended::incrementAndGet);
		e.markRefreshCalled();
		return e;
	}

	@Test
	public void transactionEndsOnceWhenItsUpdateEndsOrCannotHappen() {
		LervmBuddy.MyViewerUpdateListener listener = new LervmBuddy.MyViewerUpdateListener();
		RefreshEvent older = event(), newer = event();
		listener.addEvent(older);
		listener.addEvent(newer);
		assertEquals("a newer refresh supersedes the older one", 1, ended.get());
		assertFalse(older.needTrackUpdate());

		listener.viewerUpdatesBegin();
		assertTrue("tracked until its update ends", newer.needTrackUpdate());
		listener.viewerUpdatesComplete();
		assertEquals(2, ended.get());
		assertFalse(newer.needTrackUpdate());
		newer.markUpdateImpossible();
		assertEquals("ended once only", 2, ended.get());

		RefreshEvent late = event();
		listener.addEvent(late);
		// No viewerUpdatesBegin follows addEvent here, so this completion belongs to an update
		// that began before late was added.
		listener.viewerUpdatesComplete();
		assertEquals("an update that began before the refresh does not count, and the refresh ends", 3, ended.get());

		RefreshEvent disposed = event();
		// needHandleEvent must refuse the event and end its transaction at once.
		assertFalse(LervmBuddy.needHandleEvent(disposed, true, null, false, null));
		assertEquals("a disposed view ends the refresh at once", 4, ended.get());
	}
}
