/*
 * Runtime-retained type annotation that marks an entity class as audited. It carries an audit mode
 * and the fully qualified names of the log and log-field classes.
 */
package com.syrotor.common.db.audit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditableEntity {

	AuditBehavior defaultAudit() default AuditBehavior.ALLFIELDS;
	/**
	 * These are class names as strings, not Class literals. The defaults name the two entity
	 * classes in the impl package.
	 */
	String auditLogEntity() default "com.syrotor.common.db.audit.impl.AuditLogCommon";
	String auditLogFieldEntity() default "com.syrotor.common.db.audit.impl.AuditLogFieldCommon";
	
}
