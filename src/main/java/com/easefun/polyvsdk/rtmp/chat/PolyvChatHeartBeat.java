/*
 * Sends chat heartbeat GETs through NetUtil on a private single-thread scheduler, ignoring each
 * response. start replaces any running scheduler, so at most one heartbeat runs per instance, and
 * stop can be called repeatedly.
 */
package com.easefun.polyvsdk.rtmp.chat;

import com.easefun.polyvsdk.rtmp.chat.util.NetUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 聊天心跳：开始时立即请求一次，之后每隔固定时间请求一次
 */
class PolyvChatHeartBeat {
	private static final int HEART_BEAT = 14;
	private static final long INTERVAL_SECONDS = 10;

	private ScheduledExecutorService executorService;

	synchronized void start(final String url) {
		stop();
		executorService = Executors.newSingleThreadScheduledExecutor();
		executorService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// getData catches its own exceptions, so a failed request never throws out of the
				// task, which would cancel all later runs.
				NetUtil.with(url, "GET", HEART_BEAT, false, false).getData();
			}
		}, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	synchronized void stop() {
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}
	}
}
