/*
 * Runnable keyed by kind: kinds 0 and 1 start the overlay for a package on the WatchService, and
 * any other kind sends a map event to a Flutter EventSink.
 */
package app.usage;

import com.nornebex.neo.WatchService;

import java.util.Map;

import io.flutter.plugin.common.EventChannel;

public final class WatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public WatchTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                WatchService svc = (WatchService) this.target;
                String eventPkg = (String) this.argument;
                try {
                    svc.startOverlay(eventPkg);
                } finally {
                    svc.gateReady = true;
                }
                break;
            }
            case 1: {
                WatchService svc = (WatchService) this.target;
                String eventPkg = (String) this.argument;
                // Unlike kind 0, this leaves gateReady unchanged.
                svc.startOverlay(eventPkg);
                break;
            }
            default: {
                // The target must be an EventSink and the argument a Map, or the casts throw.
                EventChannel.EventSink sink = (EventChannel.EventSink) this.target;
                Map event = (Map) this.argument;
                sink.success(event);
                break;
            }
        }
    }
}
