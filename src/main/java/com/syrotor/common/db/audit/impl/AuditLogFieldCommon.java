/*
 * Entity for one changed property inside an audit log, stored in CMN_AUDIT_LOG_FIELDS. Old and new
 * values are kept as strings. It is the owning side of the relationship with AuditLogCommon, and
 * its auditLog reference writes AUDITLOG_ID. Its toString output is shaped to be embedded in the
 * parent log's text.
 */
package com.syrotor.common.db.audit.impl;

import com.syrotor.common.db.audit.AuditLog;
import com.syrotor.common.db.audit.AuditLogField;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "CMN_AUDIT_LOG_FIELDS")
public class AuditLogFieldCommon implements Serializable, AuditLogField {

	private static final long serialVersionUID = -1889470359957229864L;

	@Id
	@GeneratedValue
	@Column(name = "AUDITLOG_FIELD_ID")
	Long logFieldId;        

	@Column(name = "FIELD_NAME")
	String fieldName;

	@Column(name = "OLDVALUE")
	String oldValue;

	@Column(name = "NEWVALUE")
	String newValue;

	/**
	 * The owning side of the relationship: only this reference decides which log row the field
	 * belongs to.
	 */
	@ManyToOne
	@JoinColumn(name="AUDITLOG_ID")
    AuditLogCommon auditLog;
	
	public AuditLog getAuditLog() {
		return this.auditLog;
	}
	
	/**
	 * Narrows the interface type to AuditLogCommon by a cast, so a log of any other AuditLog class
	 * raises ClassCastException.
	 */
	public void setAuditLog(AuditLog auditLog) {
		this.auditLog = (AuditLogCommon)auditLog;
	}

	public Long getLogFieldId() {
		return this.logFieldId;
	}
	
	public void setLogFieldId(Long logFieldId) {
		this.logFieldId = logFieldId;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getOldValue() {
		return this.oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return this.newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}
	
	/**
	 * Starts at two tabs of indent so the block lines up inside the parent's fields element; nulls
	 * print as "null".
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("\t\t<AuditLogField>\n");
		sb.append("\t\t\t<fieldName>").append(this.fieldName).append("</fieldName>\n");
		sb.append("\t\t\t<oldValue>").append(this.oldValue).append("</oldValue>\n");
		sb.append("\t\t\t<newValue>").append(this.newValue).append("</newValue>\n");
		sb.append("\t\t</AuditLogField>\n");
		
		return sb.toString();
	}
	
}
