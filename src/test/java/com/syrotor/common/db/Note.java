/*
 * Entity audited in ANNOTATEDFIELDS mode. Only title carries @AuditableField, so its records list
 * title alone and the body never appears, as both interceptor tests check.
 */
package com.syrotor.common.db;

import com.syrotor.common.db.audit.annotation.AuditBehavior;
import com.syrotor.common.db.audit.annotation.AuditableEntity;
import com.syrotor.common.db.audit.annotation.AuditableField;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
@AuditableEntity(defaultAudit = AuditBehavior.ANNOTATEDFIELDS)
public class Note {
	@Id
	@GeneratedValue
	Long id;

	@AuditableField
	String title;

	String body;

	public Note() {
	}

	public Note(String title, String body) {
		this.title = title;
		this.body = body;
	}

	public Long getId() {
		return id;
	}
}
