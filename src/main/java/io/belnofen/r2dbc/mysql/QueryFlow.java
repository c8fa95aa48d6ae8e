/*
 * Wraps query execution so each returned Flux of server message streams records a SQL step on the
 * caller's trace context. The three execute variants take the local context, obtain the Flux from
 * OriginMethod.call(), build a comma-joined parameter summary where bindings exist, note a start
 * time and hand everything to end. end adds a subscribe hook that records the step and leaves it
 * in rs_async_sql with its timestamp, where result construction reads it later. It also adds an
 * error hook that records the step with the error and clears it.
 */
package io.belnofen.r2dbc.mysql;

import io.belnofen.r2dbc.mysql.client.Client;
import io.belnofen.r2dbc.mysql.client.WeaveClientAccess;
import io.belnofen.r2dbc.mysql.codec.WeaveCodecAccess;
import io.belnofen.r2dbc.mysql.message.server.ServerMessage;

import java.util.List;

import reactor.core.publisher.Flux;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

@Weaving
final class QueryFlow {

	static Flux<Flux<ServerMessage>> execute(Client client, String sql) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		Flux<Flux<ServerMessage>> out = ( Flux<Flux<ServerMessage>> )OriginMethod.call();
		// Without a trace context the Flux is returned without any hooks.
		if( ctx == null) return out;
		long stime = ctx.getElapsedTime();
		return end(client, out, ctx, sql, null, stime);
	}

	static Flux<Flux<ServerMessage>> execute(Client client, String sql, List<Binding> bindings, int fetchSize) {
		
		TraceContext ctx = TraceContextManager.getLocalContext();
		Flux<Flux<ServerMessage>> out = ( Flux<Flux<ServerMessage>> )OriginMethod.call();
		if( ctx == null) return out;
		
		StringBuilder paramBuilder = new StringBuilder();
		
		// Failures while summarizing parameters are swallowed so the query result is still
		// returned, and whatever was appended before the failure stays in the summary.
		try {
			for (int i = 0; i < bindings.size(); i++) {
				Binding b = bindings.get(i);
				WeaveCodecAccess.toString(paramBuilder, b.getParameters());
			}
		}catch(Throwable e) {}		
		
		long stime = ctx.getElapsedTime();
		
		return end(client, out, ctx, sql, paramBuilder.toString(), stime);
	}

	static Flux<Flux<ServerMessage>> execute(Client client, Query query, List<Binding> bindings) {
		
		TraceContext ctx = TraceContextManager.getLocalContext();
		
		StringBuilder paramBuilder = new StringBuilder();
		// All bindings share one builder, so two bindings that each have labels a and b produce
		// "a,b,a,b".
		for (int i = 0; i < bindings.size(); i++) {
			Binding b = bindings.get(i);
			WeaveCodecAccess.toString(paramBuilder, b.getParameters());
		}
		
		Flux<Flux<ServerMessage>> out = ( Flux<Flux<ServerMessage>> )OriginMethod.call();
		if( ctx == null) return out;
		
		long stime = ctx.getElapsedTime();
		
		return end(client, out, ctx, query.getFormattedSql(), paramBuilder.toString(), stime);
	}
	
	protected static Flux<Flux<ServerMessage>> end(Client client, Flux<Flux<ServerMessage>> out, TraceContext ctx,
			String sql, String param, long stime) {
		
		return out

			.doOnSubscribe(p -> {
				try {
					if( ctx != null ) {
						long etime = ctx.getElapsedTime();
						// elapsed runs from stime to subscription, not to completion, and the same
						// etime becomes the start time for the later fetch timing.
						int elapsed = (int) (etime-stime);
						int dbc = WeaveClientAccess.getDBC(client);
						SqlStepX step = TxSql.sql(ctx, dbc, sql, param, elapsed, null);
						ctx.rs_async_sql = step;
						ctx.rs_async_stime = etime;
					}
				}catch(Throwable t) {
					t.printStackTrace();
				}
			})

			.doOnError(t -> {
				try {
					if( ctx != null) {
						long etime = ctx.getElapsedTime();
						int elapsed = (int) (etime-stime);
						int dbc = WeaveClientAccess.getDBC(client);
						TxSql.sql(ctx, dbc, sql, param, elapsed, t);
						// Clearing the pending step keeps a failed query from also being reported
						// as a fetch.
						ctx.rs_async_sql = null;
					}
				}catch(Throwable th) {
					th.printStackTrace();
				}
			});

	}

}
