package com.syrotor.common.db;

import java.io.Serializable;

/**
 * Field types that directly implement this are audited by their id rather than by toString.
 */
public interface IEntity {
	
	/**
	 * Return entity id. Also use for AuditLog
	 * @return
	 */
	public Serializable getId(); 

}
