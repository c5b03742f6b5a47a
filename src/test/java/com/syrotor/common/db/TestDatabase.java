/*
 * Builds a fresh in-memory H2 database for each test and bundles the steps the tests share. open
 * maps the test entities and the audit tables, and the two scripted sequences drive an interceptor
 * through insert, update and delete. login sets the Spring Security user whom the records name,
 * and auditLog reads the records back as strings that can be compared.
 */
package com.syrotor.common.db;

import com.syrotor.common.db.audit.impl.AuditLogCommon;
import com.syrotor.common.db.audit.impl.AuditLogFieldCommon;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Interceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Test databases: each one new, in memory, with the settings of hibernate.properties.
 */
public final class TestDatabase {
	/**
	 * Bumped on every open, so each factory gets its own database, test1, test2 and so on.
	 */
	private static int count;

	private TestDatabase() {
	}

	/**
	 * The test entities and the audit log classes, with the interceptor (if any) set on the
	 * Configuration.
	 */
	public static SessionFactory open(Interceptor interceptor) {
		// MODE=Oracle makes H2 accept Oracle syntax. DB_CLOSE_DELAY=-1 keeps the in-memory
		// database alive after its last connection closes, so a second session still finds the
		// rows.
		Configuration cfg = new Configuration().addAnnotatedClass(Person.class).addAnnotatedClass(Department.class)
				.addAnnotatedClass(Note.class).addAnnotatedClass(AuditLogCommon.class)
				.addAnnotatedClass(AuditLogFieldCommon.class)
				.setProperty(Environment.URL, "jdbc:h2:mem:test" + (++count) + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		if (interceptor != null)
			cfg.setInterceptor(interceptor);
		return cfg.buildSessionFactory();
	}

	/**
	 * Flushes the saved person, moves it to Rome and deletes it, flushing after each step.
	 */
	public static void flushMoveAndDelete(Session session, Person person) {
		// The first flush writes the insert. Changing city and flushing again lets dirty checking
		// find an update, and the last flush carries the delete.
		session.flush();
		person.city = "Rome";
		session.flush();
		session.delete(person);
		session.flush();
	}

	/**
	 * Saves Ann from Oslo, evicts her, moves her to Rome and updates her detached (no old state),
	 * then logs out and deletes her, flushing after each step.
	 */
	public static void saveUpdateDetachedAndDeleteLoggedOut(Session session) {
		Person person = new Person("Ann", "Oslo");
		session.save(person);
		session.flush();
		// Evicting makes the update start from a detached object with no loaded state, so the
		// records show every field with null old values.
		session.evict(person);
		person.city = "Rome";
		session.update(person);
		session.flush();
		// Cleared before the delete, so that record names the user anonymous.
		SecurityContextHolder.clearContext();
		session.delete(person);
		session.flush();
	}

	public static void login(Object principal) {
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(principal, null));
	}

	/**
	 * Each audit record as "ACTION entityName entityId user", then " field:old>new" for each of its
	 * field rows.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> auditLog(SessionFactory sessionFactory) {
		// Uses a separate session and plain SQL, so the strings reflect table rows, not the
		// caller's session cache. The finally block closes this session even when a query fails.
		Session session = sessionFactory.openSession();
		try {
			List<String> records = new ArrayList<String>();
			for (Object[] log : (List<Object[]>) session.createSQLQuery(
					"select AUDITLOG_ID, ACTION, ENTITY_NAME, ENTITY_ID, UPDATED_BY from CMN_AUDIT_LOGS order by AUDITLOG_ID").list()) {
				StringBuilder record = new StringBuilder(log[1] + " " + log[2] + " " + log[3] + " " + log[4]);
				for (Object[] field : (List<Object[]>) session.createSQLQuery(
						"select FIELD_NAME, OLDVALUE, NEWVALUE from CMN_AUDIT_LOG_FIELDS where AUDITLOG_ID = :id order by AUDITLOG_FIELD_ID")
						.setParameter("id", log[0]).list())
					record.append(' ').append(field[0]).append(':').append(field[1]).append('>').append(field[2]);
				records.add(record.toString());
			}
			return records;
		} finally {
			session.close();
		}
	}
}
