/*
 * Handles Flutter method-channel calls in one of two ways, fixed by kind at construction. Kind 0
 * hands every call to MainActivity.handleMethodCall. Any other kind answers only "install": it
 * reads the "path" argument and replies "no_path" when it is absent. Otherwise it runs
 * Installer.install and replies true, or replies "install_failed" with the exception message. All
 * other method names get notImplemented.
 */
package app.usage;

import com.nornebex.neo.MainActivity;
import installer.Installer;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;


/** 메서드 채널 핸들러 — [kind] 0 은 MainActivity 로 넘기고, 그 밖은 "install" 만 처리한다. */
public final class MethodCallHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public MethodCallHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 0:
                // Every call is forwarded unchanged.
                MainActivity.handleMethodCall(activity, call, result);
                return;
            default:
                if (call.method.equals("install")) {
                    String path = (String) call.argument("path");
                    // Installation is not attempted without a path; the error reply is the only
                    // answer this call gets.
                    if (path == null) {
                        result.error("no_path",
                                "\uc124\uce58\ud560 \ud30c\uc77c \uacbd\ub85c\uac00 \uc5c6\ub2e4", null);
                    } else {
                        try {
                            Installer.install(activity, path);
                            // Success is sent only after install returns without throwing, so each
                            // branch answers the result once.
                            result.success(Boolean.TRUE);
                        } catch (Exception e) {
                            result.error("install_failed", e.getMessage(), null);
                        }
                    }
                } else {
                    result.notImplemented();
                }
        }
    }
}
