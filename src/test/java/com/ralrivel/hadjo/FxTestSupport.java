package com.ralrivel.hadjo;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import com.ralrivel.hadjo.util.IoUtils;

/**
 * Starts JavaFX once per test run, on a new user home (the one surefire sets), so the Spring
 * context of ComponentFacade is built as on a first start.
 */
public final class FxTestSupport {

	static {
		IoUtils.deleteDirectory(new File(System.getProperty("user.home")));
		Platform.startup(() -> {});
	}

	private FxTestSupport() {}

	public static void init() {
		// class initialization does the work
	}

	public static <T> T onFx(Callable<T> callable) throws Exception {
		CompletableFuture<T> future = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				future.complete(callable.call());
			} catch (Throwable t) {
				future.completeExceptionally(t);
			}
		});
		return future.get(30, TimeUnit.SECONDS);
	}

	public static void waitUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300 && !onFx(() -> condition.getAsBoolean()); i++) {
			Thread.sleep(100);
		}
		if (!onFx(() -> condition.getAsBoolean())) {
			throw new AssertionError("Condition not met in time");
		}
	}
}
