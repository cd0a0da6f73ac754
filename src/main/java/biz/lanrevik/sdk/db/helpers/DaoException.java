/*
 * Checked data-access exception that can carry the prepared statement that failed, so that
 * toString appends its SQL text after the usual message.
 */
package biz.lanrevik.sdk.db.helpers;

import biz.lanrevik.sdk.db.DebuggableStatement;

import java.sql.PreparedStatement;

public class DaoException extends Exception{
	private static final long serialVersionUID = -3675599563877528912L;
	
	/**
	 * Being transient, the statement is not serialized; a deserialized exception reports the
	 * placeholder text.
	 */
	private transient PreparedStatement statement = null;
	
	public DaoException(String e) {
		super(e);
	}
	
	public DaoException(Exception e) {
		super(e);
	}

	public DaoException(Exception e, PreparedStatement sql) {
		super(e);
		this.statement = sql;
	}
	
	@Override
	public String toString() {
		String superString = super.toString();
		return superString + " - " + getStatement();
	}

	public String getStatement(){
		// Only a DebuggableStatement's own text is shown; any other statement, or none, gives the
		// placeholder.
		if(statement != null && statement instanceof DebuggableStatement){
			return statement.toString();
		}else{
			return "[SQL NOT AVAILABLE]";
		}
	}
}
