package io.belnofen.r2dbc.mysql;

// Stand-in for the r2dbc MySQL driver (served by no registry): a bound parameter.
import io.belnofen.r2dbc.mysql.constant.MySqlType;

public interface MySqlParameter {

	MySqlType getType();
}
