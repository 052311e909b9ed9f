package installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.nornebex.neo.ApkInstall$StatusReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

/** Installs an APK file through a PackageInstaller session; the status goes to ApkInstall$StatusReceiver. */
public final class Installer {
    public static void install(Context context, String path) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        File file = new File(path);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("neo.apk", 0, file.length())) {
                ByteStreamsKt.copyTo(in, out, 8192);
                session.fsync(out);
            }
            Intent status = new Intent(context, ApkInstall$StatusReceiver.class);
            // Mutable: the installer adds the status extras to this intent.
            PendingIntent sender = PendingIntent.getBroadcast(context, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(sender.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // A session that can't be written is given up, so it doesn't count against the limit.
            installer.abandonSession(id);
            throw e;
        }
    }
}
