/*
 * Handles PackageInstaller status broadcasts. A pending user action launches the system
 * confirmation screen carried in the intent, success is logged, and every other status is logged
 * with its message. An intent with no status is treated as STATUS_FAILURE.
 */
package com.nornebex.neo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

/*
설치 결과를 받는 리시버문 — onReceive
 */
public final class ApkInstall$StatusReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
				PackageInstaller.STATUS_FAILURE);
		switch (status) {
			case PackageInstaller.STATUS_PENDING_USER_ACTION:
				Intent confirm;
				// API 33 added the typed getParcelableExtra overload; older releases need the
				// untyped one.
				if (Build.VERSION.SDK_INT >= 33) {
					confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
				} else {
					confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				}

				if (confirm == null) { // 방어코드
					Log.w("NEO", "install: 확인 화면이 안 왔다");
					break;
				}
				// NEW_TASK is required because a receiver's context is not an activity.
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(confirm);
				break;
			case PackageInstaller.STATUS_SUCCESS:
				Log.i("NEO", "install: 사용자가 깔았다");
				break;
			default:
				Log.w("NEO", "install: 안 깔렸다 status=" + status
						+ " msg=" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
				break;
		}
	}
}
