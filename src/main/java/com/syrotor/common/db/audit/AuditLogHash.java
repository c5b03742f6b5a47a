/*
 * Holds one entity change as plain mutable fields. These are the entity and its id, its Hibernate
 * property names and types, the state arrays before and after, and the operation. The getters hand
 * back the stored arrays themselves, so a change made through one getter is seen by every later
 * reader.
 */
package com.syrotor.common.db.audit;

import java.io.Serializable;

import org.hibernate.type.Type;

/**
 * One change queued by AuditLogInterceptor3 during flush and written to the audit log after it.
 */
public class AuditLogHash {

	private Object entity;

	private Serializable id;

	private String[] propertyNames;

	private Type[] types;

	/**
	 * Read by position together with propertyNames, types and previousState, one slot per
	 * property.
	 */
	private Object[] currentState;

	private Object[] previousState;

	private DBOperation action;

	public Object getEntity() {
		return entity;
	}

	public void setEntity(Object entity) {
		this.entity = entity;
	}

	public Serializable getId() {
		return id;
	}

	public void setId(Serializable id) {
		this.id = id;
	}

	public String[] getPropertyNames() {
		return propertyNames;
	}

	public void setPropertyNames(String[] propertyNames) {
		this.propertyNames = propertyNames;
	}

	public Type[] getTypes() {
		return types;
	}

	public void setTypes(Type[] types) {
		this.types = types;
	}

	public Object[] getCurrentState() {
		return currentState;
	}

	public void setCurrentState(Object[] currentState) {
		this.currentState = currentState;
	}

	public Object[] getPreviousState() {
		return previousState;
	}

	public void setPreviousState(Object[] previousState) {
		this.previousState = previousState;
	}

	public DBOperation getAction() {
		return action;
	}

	public void setAction(DBOperation action) {
		this.action = action;
	}
}
