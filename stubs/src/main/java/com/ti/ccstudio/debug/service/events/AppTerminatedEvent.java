// Stand-in for the host debugger's application terminated event (carries no context).
package com.ti.ccstudio.debug.service.events;

public class AppTerminatedEvent {
}
