package com.nornebex.neo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;



import java.util.Collection;

import kotlin.collections.EmptySet;

import app.usage.DoneHandler;
import app.usage.RolloverFinisher;
import app.usage.WatchChannelHandler;

import widget.WidgetHelper;


import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/*
날 바뀜 알람 리시버 — 감시 목록이 있으면 헤드리스 엔진으로 Dart `dayRolloverMain` 을
돌리고, neo/rollover 채널의 끝 보고나 시간 초과 때 엔진을 내린다.
 */
public final class DayRolloverReceiver extends BroadcastReceiver {

	/* 엔진이 끝을 보고하기를 기다려 줄 상한 */
	private static final long DONE_TIMEOUT_MS = 20_000L;

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (!Intrinsics.areEqual(intent.getAction(), "com.nornebex.neo.DAY_ROLLOVER")) {
			return;
		}

		Context app = context.getApplicationContext();
		// This is scheduled before the watch-list check, so the next alarm exists even when
		// nothing is watched.
		WidgetHelper.scheduleDayRollover(app);
		Collection watched = app.getSharedPreferences("neo_watch", Context.MODE_PRIVATE)
				.getStringSet("watched", EmptySet.INSTANCE);
		if (watched == null || watched.isEmpty()) {
			Log.i("NEO", "day rollover: watch list empty, staying down");
			return; // 감시 중이 아니면 엔진을 띄우지 않는다
		}

		// pending must be finished exactly once, by whichever comes first: the done report, the
		// timeout or an error.
		BroadcastReceiver.PendingResult pending = goAsync(); // 끝난다는 신호를 들고 버틴다
		Handler handler = new Handler(Looper.getMainLooper());
		Ref.ObjectRef engine = new Ref.ObjectRef();
		Ref.BooleanRef finished = new Ref.BooleanRef();
		try {
			// The Flutter loader is initialized before the engine is created.
			FlutterLoader flutter = FlutterInjector.instance().flutterLoader();
			flutter.startInitialization(app);
			flutter.ensureInitializationComplete(app, null);
			FlutterEngine engineObj = new FlutterEngine(app);
			DartExecutor messenger = engineObj.getDartExecutor();
			engine.element = engineObj;
			new MethodChannel(messenger.getBinaryMessenger(), "neo/watch")
					.setMethodCallHandler(new WatchChannelHandler(app, 0));
			new MethodChannel(messenger.getBinaryMessenger(), "neo/rollover").setMethodCallHandler(new DoneHandler(handler, finished, engine, pending));
			// Dart 의 dayRolloverMain 엔트리로 엔진을 돌린다
			messenger.executeDartEntrypoint(
					new DartExecutor.DartEntrypoint(flutter.findAppBundlePath(), "dayRolloverMain"),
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
	public static final void finishRollover(Ref.BooleanRef finished, Ref.ObjectRef engine,
			BroadcastReceiver.PendingResult pending, String cause) {
		if (finished.element) {
			return; // 이 갈래는 이긴 쪽이 이미 끝냈다
		}

		finished.element = true;
		Log.i("NEO", "day rollover done (" + cause + ")");
		try {
			FlutterEngine engineObj = (FlutterEngine) engine.element;
			// engine.element is still null when the failure happened before the engine was built.
			if (engineObj != null) {
				engineObj.destroy();
			}
		} catch (Throwable e) {
			Log.e("NEO", "day rollover engine destroy failed", e);
		}
		pending.finish();
	}
}
