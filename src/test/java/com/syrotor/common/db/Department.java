/*
 * Mapped entity with a generated id and a name. Its toString gives the name, which
 * AuditLogInterceptor's records show for a linked department, such as Sales.
 */
package com.syrotor.common.db;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/** Not audited; audited entities refer to it by id. */
@Entity
public class Department implements IEntity {
	@Id
	@GeneratedValue
	Long id;

	String name;

	public Department() {
	}

	public Department(String name) {
		this.name = name;
	}

	public Serializable getId() {
		return id;
	}

	public String toString() {
		return name;
	}
}
