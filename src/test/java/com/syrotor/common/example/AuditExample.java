/*
 * Runs the audit and the DAO together from a main method. Customer is audited with default
 * settings, and AuditLogInterceptor3 watches the session the DAO is bound to. Three customers are
 * saved, one is moved and one deleted. A sorted page is then printed and the audit log is read
 * back.
 */
package com.syrotor.common.example;

import com.syrotor.common.db.audit.AuditLogInterceptor3;
import com.syrotor.common.db.audit.annotation.AuditableEntity;
import com.syrotor.common.db.audit.impl.AuditLogCommon;
import com.syrotor.common.db.audit.impl.AuditLogFieldCommon;
import com.syrotor.common.db.dao.GenericDaoImpl;
import com.syrotor.common.paging.PaginatedListImpl;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.displaytag.pagination.PaginatedList;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * A caller's wiring: an audited entity, its DAO on a session that AuditLogInterceptor3 watches, one
 * sorted page and the audit records written. The database settings come from hibernate.properties.
 */
public class AuditExample {

	/**
	 * No AuditBehavior is given, so, as with Person, every mapped field of a customer is recorded.
	 */
	@Entity
	@AuditableEntity
	public static class Customer {
		@Id
		@GeneratedValue
		Long id;

		String name;

		String city;

		public Customer() {
		}

		Customer(String name, String city) {
			this.name = name;
			this.city = city;
		}

		public Long getId() {
			return id;
		}

		public String toString() {
			return name + " (" + city + ")";
		}
	}

	public static class CustomerDao extends GenericDaoImpl<Customer, Long> {
	}

	public static void main(String[] args) {
		SessionFactory sessionFactory = new Configuration().addAnnotatedClass(Customer.class)
				.addAnnotatedClass(AuditLogCommon.class).addAnnotatedClass(AuditLogFieldCommon.class).buildSessionFactory();
		AuditLogInterceptor3 interceptor = new AuditLogInterceptor3();
		interceptor.setSessionFactory(sessionFactory);
		// The interceptor needs the factory before the session it watches is opened, and only this
		// session passes through it.
		Session session = sessionFactory.openSession(interceptor);
		session.beginTransaction();
		// Binds the session so the DAO's calls run on it and reach the interceptor.
		TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
		User user = new User("demo", "secret", AuthorityUtils.NO_AUTHORITIES);
		// The demo user set here is the one the audit records name.
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null));

		CustomerDao dao = new CustomerDao();
		dao.setSessionFactory(sessionFactory);
		Customer ann = new Customer("Ann", "Oslo");
		dao.save(ann);
		dao.save(new Customer("Bob", "Rome"));
		dao.save(new Customer("Cid", "Lima"));
		// This flush writes the three inserts. Moving Ann afterwards leaves an update for the
		// commit's flush to find.
		session.flush();
		ann.city = "Kyiv";
		// In a fresh database the second save, Bob, has id 2.
		dao.delete(2L);
		session.getTransaction().commit();

		// The page number stays 1 and no direction is set, so names sort ascending.
		PaginatedListImpl page = new PaginatedListImpl();
		page.setPageSize(10);
		page.setSortCriterion("name");
		PaginatedList customers = dao.findAll(page);
		System.out.println("Customers by name, page " + customers.getPageNumber() + " (" + customers.getFullListSize()
				+ " in all): " + customers.getList());

		TransactionSynchronizationManager.unbindResource(sessionFactory);
		session.close();
		// Opened without the interceptor, after the audited session has been unbound and closed.
		Session reader = sessionFactory.openSession();
		for (Object log : reader.createQuery("from AuditLogCommon order by logId").list())
			System.out.print(log);
		reader.close();
		sessionFactory.close();
	}
}
