package utils;

import java.io.Closeable;
import java.io.IOException;

import widget.WidgetHelper;

/** What a tick asks of the overlay: show, replace, take down, or leave it. */
public abstract class OverlayAction {
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        WidgetHelper.closeFinally(closeable, cause);
    }
}
