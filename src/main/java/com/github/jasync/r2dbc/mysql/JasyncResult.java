/*
 * Reports the fetch phase of a pending asynchronous SQL step when a result is constructed, using
 * the affected row count and the time elapsed since that step was recorded.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.ResultSet;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

@Weaving
public class JasyncResult {

	public JasyncResult(ResultSet resultSet , long rowsAffected) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if( ctx == null || ctx.rs_async_sql==null) return ;
			SqlStepX sql = ctx.rs_async_sql;
			// The step is cleared before reporting, so a later result built on the same context
			// stops at the null check and reports nothing.
			ctx.rs_async_sql = null;
			
			long etime = ctx.getElapsedTime();
			TxSql.fetch(ctx, sql.dbc, sql.hash , (int) rowsAffected, (int) (etime- ctx.rs_async_stime));
		}catch(Throwable e) {}
	}
	
}
