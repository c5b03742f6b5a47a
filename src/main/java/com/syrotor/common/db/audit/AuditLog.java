package com.syrotor.common.db.audit;

import java.util.Date;

/**
 * One audit record per entity change. The interceptors fill it, attach its changed fields and save
 * it through Hibernate.
 */
public interface AuditLog {

	public Long getLogId();

	public void setLogId(Long logId);

	public Object getEntity();

	public void setEntity(Object entity); 
	
	/**
	 * Kept as text, so any Serializable key fits.
	 */
	public String getEntityId();

	public void setEntityId(String id);

	public String getEntityName();

	public void setEntityName(String entityName);

	public String getAction();

	public void setAction(String action);

	public String getUpdatedBy();

	public void setUpdatedBy(String user); 
	public Date getUpdatedDate();

	public void setUpdatedDate(Date date);

	/**
	 * Add AuditLogField to this AuditLog
	 * 
	 * @param field
	 */
	public void addField(AuditLogField field);

	/**
	 * ID, Entity, EntityName, Action, and {fieldName old new, etc.}
	 */
	public String toString();

}
