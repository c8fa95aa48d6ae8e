package io.belnofen.r2dbc.mysql.codec;

// Stand-in for the r2dbc MySQL driver (served by no registry): a parameter whose type follows its value.
import io.belnofen.r2dbc.mysql.constant.MySqlType;

public final class ValueParameter extends AbstractMySqlParameter {

	private final Object value;

	public ValueParameter(Object value) {
		this.value = value;
	}

	@Override
	public MySqlType getType() {
		if (value == null) return MySqlType.NULL;
		if (value instanceof Integer) return MySqlType.INT;
		if (value instanceof Long) return MySqlType.BIGINT;
		if (value instanceof Double) return MySqlType.DOUBLE;
		return MySqlType.VARCHAR;
	}
}
