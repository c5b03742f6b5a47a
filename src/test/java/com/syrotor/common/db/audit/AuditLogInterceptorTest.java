/*
 * Checks AuditLogInterceptor set on the Configuration, which makes every session of the factory
 * pass through it. Records appear only for annotated entities and name the logged-in user or
 * anonymous.
 */
package com.syrotor.common.db.audit;

import static org.junit.Assert.assertEquals;

import com.syrotor.common.db.Department;
import com.syrotor.common.db.Note;
import com.syrotor.common.db.Person;
import com.syrotor.common.db.TestDatabase;

import java.util.Arrays;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

public class AuditLogInterceptorTest {
	private AuditLogInterceptor interceptor = new AuditLogInterceptor();
	private SessionFactory sessionFactory;
	private Session session;

	@Before
	public void setUp() {
		// Set factory-wide here, so the session opened below needs no interceptor argument.
		sessionFactory = TestDatabase.open(interceptor);
		interceptor.setSessionFactory(sessionFactory);
		session = sessionFactory.openSession();
		TestDatabase.login(new User("alice", "secret", AuthorityUtils.NO_AUTHORITIES));
	}

	@After
	public void tearDown() {
		session.close();
		sessionFactory.close();
		SecurityContextHolder.clearContext();
	}

	@Test
	public void recordsCreateUpdateAndDelete() {
		Person person = new Person("Ann", "Oslo");
		person.department = new Department("Sales");
		session.save(person.department);
		session.save(person);
		TestDatabase.flushMoveAndDelete(session, person);

		// Unlike AuditLogInterceptor3, this interceptor logs the linked department through its
		// toString, Sales, not its id.
		assertEquals(Arrays.asList("CREATE Person 2 alice name:null>Ann city:null>Oslo department:null>Sales",
				"UPDATE Person 2 alice city:Oslo>Rome", "DELETE Person 2 alice"), TestDatabase.auditLog(sessionFactory));
	}

	@Test
	public void recordsADetachedUpdateAndALoggedOutDelete() {
		TestDatabase.saveUpdateDetachedAndDeleteLoggedOut(session);

		// The detached update and the logged-out delete give the same records as with
		// AuditLogInterceptor3.
		assertEquals(Arrays.asList("CREATE Person 1 alice name:null>Ann city:null>Oslo department:null>null",
				"UPDATE Person 1 alice name:null>Ann city:null>Rome department:null>null", "DELETE Person 1 anonymous"),
				TestDatabase.auditLog(sessionFactory));
	}

	@Test
	public void recordsOnlyAnnotatedEntitiesAndTheirMarkedFields() {
		session.save(new Department("Sales"));
		session.save(new Note("Hello", "not audited"));
		session.flush();

		// Department is not annotated, so it leaves no record, though it still takes id 1 and Note
		// gets id 2. The body lacks @AuditableField and is left out.
		assertEquals(Arrays.asList("CREATE Note 2 alice title:null>Hello"), TestDatabase.auditLog(sessionFactory));
	}
}
