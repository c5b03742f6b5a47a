/*
 * JPA entities for audit records. Each AuditLogCommon row in CMN_AUDIT_LOGS holds one action on
 * one entity: who made it, when, and the entity's name and id as text. Its AuditLogFieldCommon
 * children hold the per-field old and new values. The collection is the inverse side of the
 * relationship, so each child's auditLog reference is what writes the AUDITLOG_ID join column.
 * Cascade ALL means saving or deleting a log also saves or deletes its fields.
 */
package com.syrotor.common.db.audit.impl;

import com.syrotor.common.db.audit.AuditLog;
import com.syrotor.common.db.audit.AuditLogField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "CMN_AUDIT_LOGS")
public class AuditLogCommon implements Serializable, AuditLog {

	private static final long serialVersionUID = 798126716044657700L;

	@Id
	@GeneratedValue
	@Column(name = "AUDITLOG_ID")
	Long logId;

	/**
	 * Holds the audited object in memory only. It is never persisted, so a log loaded from the
	 * database has null here.
	 */
	@Transient
	Object entity;

	@Column(name = "ENTITY_NAME")
	String entityName;

	/**
	 * Kept as a string so one column can hold identifiers of any type.
	 */
	@Column(name = "ENTITY_ID")
	String entityId;

	@Column(name = "ACTION")
	String action;

	@Column(name = "UPDATED_BY")
	String updatedBy;

	@Column(name = "UPDATED_DATE")
	Date updatedDate;

	/**
	 * Inverse side: the join column comes from AuditLogFieldCommon.auditLog, so adding to this
	 * collection alone leaves the child's AUDITLOG_ID unset.
	 */
	@OneToMany(mappedBy = "auditLog", cascade = CascadeType.ALL)
	Collection<AuditLogFieldCommon> fields = new ArrayList<AuditLogFieldCommon>();

	public Long getLogId() {
		return logId;
	}

	public void setLogId(Long logId) {
		this.logId = logId;
	}

	public Object getEntity() {
		return this.entity;
	}

	public void setEntity(Object entity) {
		this.entity = entity;
	}

	public String getEntityId() {
		return this.entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityName() {
		return this.entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getUpdatedBy() {
		return this.updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Date getUpdatedDate() {
		return this.updatedDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	public Collection<AuditLogFieldCommon> getFields() {
		return this.fields;
	}

	public void setFields(Collection<AuditLogFieldCommon> fields) {
		this.fields = fields;
	}
	
	/**
	 * Casts to AuditLogFieldCommon, so any other AuditLogField implementation raises
	 * ClassCastException. It does not set the field's back-reference; the caller must also call
	 * field.setAuditLog(this).
	 */
	public void addField(AuditLogField field) {
		this.fields.add((AuditLogFieldCommon)field);
	}
	
	/**
	 * Renders an XML-like block for logs and debugging. Values are appended unescaped, and null
	 * values print as the text "null".
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("\n<AuditLog>\n");
		sb.append("\t<entityId>").append(this.entityId).append("</entityId>\n");
		sb.append("\t<entityName>").append(this.entityName).append("</entityName>\n");
		sb.append("\t<action>").append(this.action).append("</action>\n");
		sb.append("\t<fields>\n");
		// Each field renders its own indented block, so the children nest inside the fields
		// element.
		for (AuditLogField f : this.fields) {
			sb.append(f.toString());
		}
		sb.append("\t</fields>\n");
		sb.append("\t<updatedBy>").append(this.updatedBy).append("</updatedBy>\n");
		sb.append("\t<updatedDate>").append(this.updatedDate).append("</updatedDate>\n");
		sb.append("</AuditLog>\n");
		
		return sb.toString();
	}
	
}
