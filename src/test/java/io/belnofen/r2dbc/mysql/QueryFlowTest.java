/*
 * Checks the woven QueryFlow.execute in its three call forms. A SQL step is recorded on
 * subscription, with the connection id, the SQL and the parameter types. A failing query records
 * its exception, and with no attached transaction the original Flux comes back untouched. Also
 * checks that JasyncResult records a single fetch for the pending step, timed from that step.
 */
package io.belnofen.r2dbc.mysql;

import static org.junit.jupiter.api.Assertions.*;

import com.github.jasync.r2dbc.mysql.JasyncResult;
import com.github.jasync.sql.db.ResultSetKt;

import io.belnofen.r2dbc.mysql.client.Client;
import io.belnofen.r2dbc.mysql.client.WeaveClientAccess;
import io.belnofen.r2dbc.mysql.codec.ValueParameter;
import io.belnofen.r2dbc.mysql.constant.MySqlType;
import io.belnofen.r2dbc.mysql.message.server.ServerMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

import valvadex.LiveTx;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

class QueryFlowTest {

	final Client client = new Client("127.0.0.1", 3306, "shop");
	final Flux<Flux<ServerMessage>> rows = Flux.just(Flux.empty());

	@Test
	void eachQueryFormRecordsItsSqlWhenSubscribed() {
		TraceContext ctx = LiveTx.start("/sql");
		OriginMethod.set(() -> rows);
		Flux<Flux<ServerMessage>> out = QueryFlow.execute(client, "select 1");
		// Only the start record exists right after execute, so the SQL step is written on
		// subscription, not on the call.
		assertEquals(1, ctx.records.size());
		out.blockLast();
		// Parameter types follow each ValueParameter's value: 7L is BIGINT and "ann" VARCHAR.
		List<Binding> bindings = List.of(new Binding(new ValueParameter(7L), new ValueParameter("ann")),
				new Binding((MySqlParameter[]) null), new Binding(() -> MySqlType.INT));
		QueryFlow.execute(client, "update t set a = ?", bindings, 10).blockLast();
		// The named :id is sent as ?, and the Integer 1 gives INT.
		QueryFlow.execute(client, new Query("select * from t where id = :id"), List.of(new Binding(new ValueParameter(1)))).blockLast();

		// A fresh Client with the same host, port and database gives the same id, since getDBC
		// hashes only those three.
		String dbc = "sql dbc=" + WeaveClientAccess.getDBC(new Client("127.0.0.1", 3306, "shop")) + " ";
		assertTrue(ctx.records.get(1).matches(".*" + dbc + ".* elapsed=\\d+ \\[select 1\\]"), ctx.records.get(1));
		assertTrue(ctx.records.get(2).endsWith("[update t set a = ?] param=BIGINT,VARCHAR,null"), ctx.records.get(2));
		assertTrue(ctx.records.get(3).endsWith("[select * from t where id = ?] param=INT"), ctx.records.get(3));

		OriginMethod.set(() -> Flux.error(new IllegalStateException("gone")));
		assertThrows(IllegalStateException.class, () -> QueryFlow.execute(client, "select 2").blockLast());
		// The failing query still leaves its SQL record, ending with the exception text, and no
		// pending step for a later fetch.
		assertEquals(6, ctx.records.size());
		assertTrue(ctx.records.get(5).endsWith("[select 2] error=java.lang.IllegalStateException: gone"));
		assertNull(ctx.rs_async_sql);

		TraceContextManager.detach();
		OriginMethod.set(() -> rows);
		// With no transaction on the thread, execute returns the original Flux object itself.
		assertSame(rows, QueryFlow.execute(client, "select 3"));
	}

	@Test
	void resultRecordsOneFetchForTheStepWithItsOwnTime() {
		TraceContext ctx = LiveTx.start("/sql");
		// Moving the start back 10 s makes elapsed time about 10000. A fetch time under 5000 then
		// proves the fetch is timed from rs_async_stime, not from the transaction start.
		ctx.startTime -= 10_000;
		OriginMethod.set(() -> rows);
		QueryFlow.execute(client, "select 4").blockLast();
		SqlStepX step = ctx.rs_async_sql;
		new JasyncResult(ResultSetKt.getEMPTY_RESULT_SET(), 3);
		// The first JasyncResult cleared rs_async_sql, so this one adds nothing and only start,
		// SQL and one fetch with count=3 remain.
		new JasyncResult(ResultSetKt.getEMPTY_RESULT_SET(), 5);

		assertEquals(3, ctx.records.size());
		String fetch = ctx.records.get(2);
		assertTrue(fetch.contains("fetch dbc=" + step.dbc + " hash=" + step.hash + " count=3 time="), fetch);
		assertTrue(Integer.parseInt(fetch.substring(fetch.lastIndexOf('=') + 1)) < 5_000, fetch);
	}
}
