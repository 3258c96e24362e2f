/*
 * Runs blocking HTTP calls and other work off the calling thread and hands back ListenableFutures.
 * Two shared executors and one shared Apache HTTP client are created when the class loads and are
 * used by every caller. Each HTTP method wraps a request in a Callable, and that Callable runs on
 * the fixed pool. newBlockTask uses a fresh thread for each task instead of the pool. newSleepTask
 * uses the scheduled pool only to produce a future that completes after a delay.
 */
package com.mm.tinylove.ins.imp;

import android.os.Build;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.Message;
import com.mm.tinylove.ins.error.Errors;
import com.mm.tinylove.ins.http.ProtocReqEntity0;
import com.mm.tinylove.ins.http.ProtocResEntity0;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tasks {

	static Logger LOG = LoggerFactory.getLogger(Tasks.class);

	/**
	 * Size of the pool that runs every HTTP method here. When five requests are in flight, a sixth
	 * waits in the pool's unbounded queue until a thread frees up.
	 */
	final static int TASK_THREAD_NUM = 5;
	/**
	 * Threads for the scheduled executor, which newSleepTask uses for its delayed completions.
	 */
	final static int TASK_SCHEDULE_THREAD_NUM = 2;

	/**
	 * Shared by all HTTP methods and by callers of getTasksExecutorService, so their work competes
	 * for the same five threads named async-pool-N.
	 */
	static ListeningExecutorService s_task_executor = MoreExecutors
			.listeningDecorator(Executors.newFixedThreadPool(TASK_THREAD_NUM,
					new ThreadFactoryBuilder().setNameFormat("async-pool-%d")
							.build()));

	static ListeningScheduledExecutorService s_schedule_executor = MoreExecutors
			.listeningDecorator(Executors.newScheduledThreadPool(
					TASK_SCHEDULE_THREAD_NUM,
					new ThreadFactoryBuilder().setNameFormat("schedule-pool-%d")
							.build()));

	public static ListeningExecutorService getTasksExecutorService() {
		return s_task_executor;
	}

	public static ListeningScheduledExecutorService getTasksScheduleExecutorService() {
		return s_schedule_executor;
	}

	/**
	 * Both values are in milliseconds (5 * 1000 = 5 s). CONNECT_TIME_OUT is applied in the
	 * HttpURLConnection methods and in the Apache client. SO_TIME_OUT is used as the read timeout
	 * only in the HttpURLConnection methods.
	 */
	static int CONNECT_TIME_OUT = 5 * 1000;
	static int SO_TIME_OUT = 5 * 1000;

	static CloseableHttpClient s_httpclient;

	static {
		// Built once, with TCP_NODELAY and the 5 s connect timeout, and shared by httpTask across
		// all pool threads.
		s_httpclient = HttpClients
				.custom()
				.setDefaultSocketConfig(
						SocketConfig.custom().setTcpNoDelay(true).build())
				.setDefaultRequestConfig(
						RequestConfig.custom()
								.setConnectTimeout(CONNECT_TIME_OUT).build())
				.build();
	}

	/**
	 * Opens a connection and applies the caller's headers, then lets reqEntity apply itself to the
	 * connection. resEntity then turns the connection into a builder of type K. Any exception from
	 * these steps fails the returned future. resEntity is required, while reqEntity and header may
	 * be null.
	 */
	@Deprecated
	public static <K extends Message.Builder> ListenableFuture<K> httpTask0(
			final String url,
			final ProtocResEntity0<K> resEntity,
			final ProtocReqEntity0<?> reqEntity,
			final Map<String, String> header) {
		Callable<K> callable = new Callable<K>() {
			public K call() throws Exception {
				URL uri = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) uri
						.openConnection();
				// On API levels above HONEYCOMB_MR2 the request carries Connection: close.
				if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					conn.setRequestProperty("Connection", "close");
				}
				// Set before reqEntity or resEntity touch the connection, since timeouts only take
				// effect if they are set before connecting.
				conn.setConnectTimeout(CONNECT_TIME_OUT);
				conn.setReadTimeout(SO_TIME_OUT);

				try {
					// Caller headers are set after the close header, so a Connection entry in
					// header replaces it.
					if (header != null) {
						for (Map.Entry<String, String> ent : header.entrySet()) {
							conn.setRequestProperty(ent.getKey(), ent.getValue());
						}
					}

					if (reqEntity != null) {
						reqEntity.apply(conn);
					}

					return resEntity.apply(conn);
				} finally {
					// Runs on both success and failure, after resEntity has finished with the
					// connection.
					conn.disconnect();
				}
			}
		};
		return s_task_executor.submit(callable);
	}

	/**
	 * Fetches url and returns the body as text. A non-200 status fails the future with a
	 * ProtocException that carries the code and message.
	 */
	@Deprecated
	public static ListenableFuture<String> httpTask0(final String url,
			final Map<String, String> header) {
		Callable<String> callable = new Callable<String>() {
			public String call() throws Exception {
				URL uri = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) uri
						.openConnection();
				if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					conn.setRequestProperty("Connection", "close");
				}

				try {
					if (header != null) {
						for (Map.Entry<String, String> ent : header.entrySet()) {
							conn.setRequestProperty(ent.getKey(), ent.getValue());
						}
					}

					// Set before getResponseCode, which is the call that actually connects.
					conn.setConnectTimeout(CONNECT_TIME_OUT);
					conn.setReadTimeout(SO_TIME_OUT);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Errors.ProtocException("HttpResError:"
								+ conn.getResponseCode() + " "
								+ conn.getResponseMessage());
					}

					byte[] data = ByteStreams.toByteArray(conn
							.getInputStream());
					// Decoded first with the platform default charset, so a result exists even if
					// no charset is found.
					String res = new String(data);

					try {
						String contentType = conn.getContentType();
						// Example: "text/html; charset=UTF-8" splits into "text/html" and
						// "charset=UTF-8", which gives the map {text=html, charset=UTF-8} and so
						// UTF-8. A null content type, or a part without exactly one separator,
						// throws here.
						String rcharset = Splitter.on(";").trimResults()
								.withKeyValueSeparator(Splitter.on(CharMatcher.anyOf("/=")))
								.split(contentType).get("charset");
						if (rcharset != null) {
							res = new String(data, rcharset);
						}
					} catch (Throwable e) {
						LOG.error("", e);
					}

					return res;
				} finally {
					conn.disconnect();
				}
			}
		};
		return s_task_executor.submit(callable);
	}

	/**
	 * Runs an Apache request on the pool with the shared client. request must be an HttpUriRequest
	 * because of the cast before execute. The response entity is left for the caller to read.
	 */
	public static ListenableFuture<HttpResponse> httpTask(
			final HttpRequest request) {
		Callable<HttpResponse> callable = new Callable<HttpResponse>() {
			public HttpResponse call() throws Exception {
				try {
					LOG.debug("httpTask request: {}", request.getRequestLine());
					// A StringEntity is repeatable, so reading it here for the debug log still
					// leaves the body available to execute.
					if (LOG.isDebugEnabled() && request instanceof HttpPost) {
						HttpPost post = (HttpPost) request;
						if (post.getEntity() instanceof StringEntity) {
							LOG.debug("StringBody: {}", EntityUtils.toString(post.getEntity()));
						}
					}
					return s_httpclient.execute((HttpUriRequest)request);
				} catch (Throwable e) {
					LOG.error("Error Httptask:{}", request.getRequestLine().toString(), e);
					throw new RuntimeException(request.getRequestLine().toString(), e);
				}
			}
		};
		return s_task_executor.submit(callable);
	}

	/**
	 * Starts at 0, so the first thread is named thread-block-task-1.
	 */
	static AtomicInteger BLOCK_TASK_COUNT = new AtomicInteger(0);

	/**
	 * Starts a new thread for each call, so a long blocking task never occupies one of the five
	 * pool threads. The future completes when task returns or throws.
	 */
	public static <T> ListenableFuture<T> newBlockTask(Callable<T> task) {
		ListenableFutureTask<T> listenableFutureTask = ListenableFutureTask
				.create(task);
		new Thread(listenableFutureTask, "thread-block-task-"
				+ BLOCK_TASK_COUNT.incrementAndGet()).start();
		return listenableFutureTask;
	}

	/**
	 * The future resolves to null once time has elapsed in the given unit, which lets callers
	 * chain work after a delay.
	 */
	public static ListenableFuture<?> newSleepTask(long time, TimeUnit unit) {
		return getTasksScheduleExecutorService().schedule(
				Runnables.doNothing(), time, unit);
	}


}
