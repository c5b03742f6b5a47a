/*
 * Audited entity with default settings. Its records list every mapped field in order: the
 * inherited name, city and the department link.
 */
package com.syrotor.common.db;

import com.syrotor.common.db.audit.annotation.AuditableEntity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

@Entity
@AuditableEntity
public class Person extends NamedEntity {
	public String city;

	@ManyToOne
	public Department department;

	public Person() {
	}

	public Person(String name, String city) {
		this.name = name;
		this.city = city;
	}

	public String toString() {
		return name;
	}
}
