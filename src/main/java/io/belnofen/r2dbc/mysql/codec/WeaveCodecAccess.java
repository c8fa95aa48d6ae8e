/*
 * Turns an array of MySQL parameters into a comma-separated label string for traces, and holds two
 * lookup tables built from MySqlType's short constants.
 */
package io.belnofen.r2dbc.mysql.codec;

import io.belnofen.r2dbc.mysql.MySqlParameter;
import io.belnofen.r2dbc.mysql.constant.MySqlType;

import valvadex.util.ClassUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.StringIntMap;

public class WeaveCodecAccess {
	public static StringBuilder toString(StringBuilder sb, MySqlParameter[] params){
		if (params == null) {
	       return sb;
	    } 
		
	    for (int i = 0; i < params.length; i++) {
	        // The separator depends on the builder's current length, so labels appended to a
	        // non-empty shared builder are joined to its existing text with a comma.
	        if( sb.length() > 0 ){
	        	sb.append(',');
	        }
	        if( params[i] instanceof AbstractMySqlParameter) {
	        	AbstractMySqlParameter p = ( AbstractMySqlParameter)params[i];
		        sb.append(p._param_());
	        }else {
	        	sb.append("null");
	        }
	    }
	    
	    return sb;
	}
	
	public static IntKeyMap<String> values =ClassUtil.getConstantValueMap(MySqlType.class, short.class);
	public static StringIntMap names =ClassUtil.getConstantKeyMap(MySqlType.class, short.class);
	
	public static String toString(MySqlParameter[] params){
		return params == null ? "" :  toString(new StringBuilder(), params).toString();
	}
}
