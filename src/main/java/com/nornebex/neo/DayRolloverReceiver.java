package com.nornebex.neo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import a1.b_2;

import d1.d_2;

import j1.o_2;

import java.util.Collection;

import q1.m_2;

import app.usage.DoneHandler;
import app.usage.RolloverFinisher;
import app.usage.WatchChannelHandler;

import widget.WidgetHelper;

import z0.c_2;

import z1.h_2;
import z1.k_2;
import z1.l_2;

/*
날 바뀜 알람 리시버 — 감시 목록이 있으면 헤드리스 엔진으로 Dart `dayRolloverMain` 을
돌리고, neo/rollover 채널의 끝 보고나 시간 초과 때 엔진을 내린다.
 */
public final class DayRolloverReceiver extends BroadcastReceiver {

	public static final int STABLE = 0;

	/* 엔진이 끝을 보고하기를 기다려 줄 상한 */
	private static final long DONE_TIMEOUT_MS = 20_000L;

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (!h_2.a(intent.getAction(), "com.nornebex.neo.DAY_ROLLOVER")) {
			return;
		}

		Context app = context.getApplicationContext();
		// This is scheduled before the watch-list check, so the next alarm exists even when
		// nothing is watched.
		WidgetHelper.scheduleDayRollover(app);
		Collection watched = app.getSharedPreferences("neo_watch", Context.MODE_PRIVATE)
				.getStringSet("watched", m_2.b);
		if (watched == null || watched.isEmpty()) {
			Log.i("NEO", "day rollover: watch list empty, staying down");
			return; // 감시 중이 아니면 엔진을 띄우지 않는다
		}

		// pending must be finished exactly once, by whichever comes first: the done report, the
		// timeout or an error.
		BroadcastReceiver.PendingResult pending = goAsync(); // 끝난다는 신호를 들고 버틴다
		Handler handler = new Handler(Looper.getMainLooper());
		l_2 engine = new l_2();
		k_2 finished = new k_2();
		try {
			// The Flutter loader is initialized before the engine is created.
			d_2 flutter = (d_2) a0.a_2.B().c;
			flutter.d(app);
			flutter.a(app, null);
			c_2 engineObj = new c_2(app);
			a1.d_2 messenger = engineObj.c;
			engine.b = engineObj;
			new o_2(messenger.f, "neo/watch")
					.b(new WatchChannelHandler(app, 0));
			new o_2(messenger.f, "neo/rollover").b(new DoneHandler(handler, finished, engine, pending));
			// Dart 의 dayRolloverMain 엔트리로 엔진을 돌린다
			messenger.a(
					new b_2(flutter.e.b, "dayRolloverMain"),
					null);
			// Backstop: after 20 seconds without a done report, the engine is shut down anyway.
			handler.postDelayed(
					new RolloverFinisher(finished, engine, pending, 0),
					DONE_TIMEOUT_MS);
		} catch (Throwable e) {
			Log.e("NEO", "day rollover wake failed", e);
			finishRollover(finished, engine, pending, "error");
		}
	}

	/**
	 * The finished flag makes every later caller a no-op, so destroy and finish each run once.
	 */
	public static final void finishRollover(k_2 finished, l_2 engine,
			BroadcastReceiver.PendingResult pending, String cause) {
		if (finished.b) {
			return; // 이 갈래는 이긴 쪽이 이미 끝냈다
		}

		finished.b = true;
		Log.i("NEO", "day rollover done (" + cause + ")");
		try {
			c_2 engineObj = (c_2) engine.b;
			// engine.b is still null when the failure happened before the engine was built.
			if (engineObj != null) {
				engineObj.a();
			}
		} catch (Throwable e) {
			Log.e("NEO", "day rollover engine destroy failed", e);
		}
		pending.finish();
	}
}
