/*
 * Checks AuditLogInterceptor3, which is attached to one session rather than to the factory.
 * Records are written only once a flush has run, and they name the logged-in user. Changes still
 * pending when a transaction ends are dropped.
 */
package com.syrotor.common.db.audit;

import static org.junit.Assert.assertEquals;

import com.syrotor.common.db.Department;
import com.syrotor.common.db.Note;
import com.syrotor.common.db.Person;
import com.syrotor.common.db.TestDatabase;

import java.util.Arrays;
import java.util.Collections;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

public class AuditLogInterceptor3Test {
	private AuditLogInterceptor3 interceptor = new AuditLogInterceptor3();
	private SessionFactory sessionFactory;
	private Session session;

	@Before
	public void setUp() {
		sessionFactory = TestDatabase.open(null);
		// The interceptor gets the factory before the session that uses it is opened.
		interceptor.setSessionFactory(sessionFactory);
		session = sessionFactory.openSession(interceptor);
		TestDatabase.login(new User("alice", "secret", AuthorityUtils.NO_AUTHORITIES));
	}

	@After
	public void tearDown() {
		session.close();
		sessionFactory.close();
		SecurityContextHolder.clearContext();
	}

	@Test
	public void recordsCreateUpdateAndDeleteAfterFlush() {
		Person person = new Person("Ann", "Oslo");
		person.department = new Department("Sales");
		session.save(person.department);
		session.save(person);
		// Saved but not flushed, so no record exists yet.
		assertEquals(Collections.emptyList(), TestDatabase.auditLog(sessionFactory));
		TestDatabase.flushMoveAndDelete(session, person);

		// Department took id 1 and Person id 2. This interceptor logs the linked department by its
		// id, 1, not by its name.
		assertEquals(Arrays.asList("CREATE Person 2 alice name:null>Ann city:null>Oslo department:null>1",
				"UPDATE Person 2 alice city:Oslo>Rome", "DELETE Person 2 alice"), TestDatabase.auditLog(sessionFactory));
	}

	@Test
	public void recordsADetachedUpdateAndALoggedOutDelete() {
		TestDatabase.saveUpdateDetachedAndDeleteLoggedOut(session);

		// The detached update has no old state, so every field shows null as its old value. The
		// delete after logout is recorded as anonymous.
		assertEquals(Arrays.asList("CREATE Person 1 alice name:null>Ann city:null>Oslo department:null>null",
				"UPDATE Person 1 alice name:null>Ann city:null>Rome department:null>null", "DELETE Person 1 anonymous"),
				TestDatabase.auditLog(sessionFactory));
	}

	@Test
	public void namesTheUserByPrincipalOrAnonymous() {
		TestDatabase.login("bob");
		session.save(new Note("Hello", "not audited"));
		session.flush();
		TestDatabase.login("");
		session.save(new Note("Bye", "not audited"));
		session.flush();

		assertEquals(Arrays.asList("CREATE Note 1 bob title:null>Hello", "CREATE Note 4 anonymous title:null>Bye"),
				TestDatabase.auditLog(sessionFactory));
	}

	@Test
	public void endOfTransactionDiscardsWhatWasNotWritten() {
		// The save's change is dropped at rollback, so the later flush writes no record.
		session.beginTransaction();
		session.save(new Person("Ann", "Oslo"));
		session.getTransaction().rollback();
		session.flush();

		assertEquals(Collections.emptyList(), TestDatabase.auditLog(sessionFactory));
	}
}
