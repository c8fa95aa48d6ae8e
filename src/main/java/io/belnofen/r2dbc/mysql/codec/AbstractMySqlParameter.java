/*
 * Labels a parameter for trace output with the string mapped to its type's ordinal in
 * WeaveCodecAccess.values, else the type name, else "null".
 */
package io.belnofen.r2dbc.mysql.codec;

import io.belnofen.r2dbc.mysql.MySqlParameter;

import valvadex.agent.api.weaving.Weaving;

@Weaving
abstract class AbstractMySqlParameter implements MySqlParameter {
	public String _param_() {
		String param = WeaveCodecAccess.values.get(getType().ordinal());
		if(param!=null) return param;
		if(getType()!=null) return getType().name();
		return "null";
	}
}
