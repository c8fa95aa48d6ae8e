/*
 * Carries an agent transaction through a Reactor chain whose signals may run on other threads.
 * traceSubscriber puts the TraceContext into the subscriber Context under KEY and ends the HTTP
 * transaction, with any error, once the chain terminates. The hook installed by hookOperator wraps
 * each operator's subscriber that sees KEY in a TxSubscriber, which attaches the transaction to
 * the running thread for the length of each signal.
 */
package valvadex.reactive;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;
import reactor.util.context.Context;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class HookReactive {

	static final String KEY = "valvadex.trace.context";

	/**
	 * Guarded by the synchronized hookOperator, so the hook is registered at most once.
	 */
	private static boolean hooked;

	/** Once: each operator's subscriber whose Context carries a transaction runs its signals with it attached. */
	public static synchronized void hookOperator() {
		if (hooked) return;
		Hooks.onEachOperator(KEY, Operators.lift((scannable, sub) -> {
			// A subscriber whose Context lacks KEY is returned as it is, so untraced chains are
			// not wrapped.
			TraceContext ctx = sub.currentContext().getOrDefault(KEY, null);
			return ctx == null ? sub : new TxSubscriber<>(sub, ctx);
		}));
		hooked = true;
	}

	/** Carries ctx in the Context of m and ends the transaction when m terminates. */
	public static Mono<Void> traceSubscriber(Mono<Void> m, TraceContext ctx) {
		// A one-slot array lets the doOnError lambda hand the error to doFinally, which runs later
		// and passes it to endHttpTx.
		Throwable[] error = new Throwable[1];
		return m.doOnError(t -> error[0] = t)
				.doFinally(signal -> TxTrace.endHttpTx(ctx, error[0]))
				.contextWrite(Context.of(KEY, ctx));
	}

	static final class TxSubscriber<T> implements CoreSubscriber<T> {

		private final CoreSubscriber<? super T> actual;
		private final TraceContext ctx;

		TxSubscriber(CoreSubscriber<? super T> actual, TraceContext ctx) {
			this.actual = actual;
			this.ctx = ctx;
		}

		private void attached(Runnable signal) {
			TraceContext prev = TraceContextManager.attach(ctx);
			try {
				signal.run();
			} finally {
				// Restores the previous context rather than detaching, so nested wrapped
				// subscribers on one thread unwind back to the outer transaction.
				TraceContextManager.attach(prev);
			}
		}

		public Context currentContext() {
			return actual.currentContext();
		}

		public void onSubscribe(Subscription s) {
			attached(() -> actual.onSubscribe(s));
		}

		public void onNext(T t) {
			attached(() -> actual.onNext(t));
		}

		public void onError(Throwable t) {
			attached(() -> actual.onError(t));
		}

		public void onComplete() {
			attached(actual::onComplete);
		}
	}
}
