// Stand-in for the host debugger's application started event (carries no context).
package com.ti.ccstudio.debug.service.events;

public class AppStartedEvent {
}
