/*
 * Restarts the watch foreground service after boot or after this app is updated, but only when the
 * neo_watch preferences hold a non-empty watched set. It reschedules the day rollover before
 * starting the service.
 */
package com.nornebex.neo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collection;

import kotlin.collections.EmptySet;

import widget.WidgetHelper;

import kotlin.jvm.internal.Intrinsics;

/*
감시 서비스 자동 기동 — 부팅 완료나 패키지 교체 시, 감시 목록이 비어 있지 않을 때만.
 */
public final class BootReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (!Intrinsics.areEqual(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)
				&& !Intrinsics.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
			return;
		}

		Collection watched = context.getSharedPreferences("neo_watch", Context.MODE_PRIVATE)
				.getStringSet("watched", EmptySet.INSTANCE);
		if (watched == null || watched.isEmpty()) {
			return;
		}
		// Scheduling runs before the service start, so a failed start, which is only logged, still
		// leaves the rollover scheduled.
		WidgetHelper.scheduleDayRollover(context);
		try {
			context.startForegroundService(new Intent(context, WatchService.class));
			Log.i("NEO", "boot restart: watch service requested (" + intent.getAction() + ")");
		} catch (Throwable e) {
			Log.e("NEO", "boot restart failed", e);
		}
	}
}
