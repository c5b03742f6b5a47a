/*
 * Mapped superclass that gives subclasses a generated Long id, a public name and a getter, stored
 * in each subclass's own table.
 */
package com.syrotor.common.db;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/** Id, getId and name held by a superclass, so the audit must find them there. */
@MappedSuperclass
public abstract class NamedEntity {
	@Id
	@GeneratedValue
	Long id;

	public String name;

	public Long getId() {
		return id;
	}
}
