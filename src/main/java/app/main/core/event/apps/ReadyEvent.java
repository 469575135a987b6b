package app.main.core.event.apps;

/** The games/apps list data is ready to be shown. */
public class ReadyEvent {
}
