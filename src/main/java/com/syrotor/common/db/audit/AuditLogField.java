package com.syrotor.common.db.audit;

/**
 * Composite field level. Each record creates AuditLogField when changed field found.
 * 
 *
 */
public interface AuditLogField {
	
	/**
	 * Get owning log
	 * @return AuditLog
	 */
	public AuditLog getAuditLog();
	
	/**
	 * Set owning log
	 * @param auditLog
	 */
    public void setAuditLog(AuditLog auditLog);
    
	/**
	 * Belongs to exactly one AuditLog, set through setAuditLog.
	 */
	public Long getLogFieldId();

	public void setLogFieldId(Long logFieldId);

	public String getFieldName();

	public void setFieldName(String fieldName);

	/**
	 * Both values are strings. Either may be null, for example the old value of a created record.
	 */
	public String getOldValue();

	public void setOldValue(String oldValue) ;

	public String getNewValue();

	public void setNewValue(String newValue);
	
	public String toString();
	
}
