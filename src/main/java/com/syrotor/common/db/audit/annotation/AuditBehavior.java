/*
 * Two audit modes; AuditableEntity.defaultAudit takes one of them, ALLFIELDS by default.
 */
package com.syrotor.common.db.audit.annotation;

public enum AuditBehavior {

	ALLFIELDS,
	ANNOTATEDFIELDS
	
}
