/*
 * Exercises GenericDaoImpl through an empty Person subclass inside an uncommitted H2 transaction.
 * It covers CRUD calls, then paging by HQL, SQL and Criteria, and each page is checked as the
 * total plus its rows. Every test starts from Ann, Bob, Cid, Dan and Eve, with ids 1 to 5; Ann,
 * Cid and Dan live in Oslo, Bob and Eve in Rome.
 */
package com.syrotor.common.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syrotor.common.db.Person;
import com.syrotor.common.db.TestDatabase;
import com.syrotor.common.paging.PaginatedListImpl;

import java.util.Arrays;
import java.util.List;

import org.displaytag.pagination.PaginatedList;
import org.displaytag.properties.SortOrderEnum;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class GenericDaoImplTest {
	public static class PersonDao extends GenericDaoImpl<Person, Long> {
	}

	private static final String[] CITY = { "city" };
	private static final Object[] OSLO = { "Oslo" };

	private SessionFactory sessionFactory = TestDatabase.open(null);
	private Session session = sessionFactory.openSession();
	private PersonDao dao = new PersonDao();

	@Before
	public void setUp() {
		session.beginTransaction();
		// Binds this session to the factory in Spring's TransactionSynchronizationManager, which
		// is where Spring's Hibernate support looks up the current session.
		TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
		dao.setSessionFactory(sessionFactory);
		for (String[] person : new String[][] { { "Ann", "Oslo" }, { "Bob", "Rome" }, { "Cid", "Oslo" },
				{ "Dan", "Oslo" }, { "Eve", "Rome" } })
			session.save(new Person(person[0], person[1]));
		session.flush();
	}

	@After
	public void tearDown() {
		TransactionSynchronizationManager.unbindResource(sessionFactory);
		session.close();
		sessionFactory.close();
	}

	private static PaginatedListImpl page(int number, int size, String sortCriterion, SortOrderEnum direction) {
		PaginatedListImpl page = new PaginatedListImpl();
		page.setPageNumber(number);
		page.setPageSize(size);
		page.setSortCriterion(sortCriterion);
		page.setSortDirection(direction);
		return page;
	}

	/** The total and the rows of a page. */
	private static String show(PaginatedList page) {
		return page.getFullListSize() + " " + page.getList();
	}

	@Test
	public void crud() {
		Person fay = new Person("Fay", "Kyiv");
		dao.save(fay);
		assertSame(fay, dao.get(fay.getId()));
		assertEquals(6, dao.getAll().size());

		session.evict(fay);
		fay.city = "Lima";
		// Fay was evicted, so the result is a different instance that carries the Lima change.
		Person merged = dao.saveOrUpdate(fay);
		assertNotSame(fay, merged);
		assertEquals("Lima", dao.get(fay.getId()).city);

		dao.delete(merged);
		assertFalse(dao.exists(fay.getId()));
		assertTrue(dao.exists(1L));
		dao.delete(1L);
		dao.delete(new Long[] { 2L, 3L });
		// Ids 1, 2 and 3 are Ann, Bob and Cid, which leaves Dan and Eve.
		assertEquals("[Dan, Eve]", dao.getAll().toString());
	}

	@Test
	public void missingIdsGiveNullAndNullIdsDeleteNothing() {
		assertNull(dao.get(99L));
		assertFalse(dao.exists(99L));
		dao.delete((Long[]) null);
		assertEquals(5, dao.getAll().size());
	}

	@Test
	public void pagesThroughHql() {
		// All five people by name descending are Eve, Dan, Cid, Bob, Ann. Page 2 of size 2 starts
		// at index 2 and gives Cid, Bob.
		assertEquals("5 [Cid, Bob]", show(dao.findAll(page(2, 2, "name", SortOrderEnum.DESCENDING))));
		assertEquals("3 [Ann, Cid]", show(dao.find("from Person where city = 'Oslo'", page(1, 2, "name", null))));
		// The Oslo people by name are Ann, Cid, Dan, so page 2 holds only Dan while the total
		// stays 3.
		assertEquals("3 [Dan]", show(dao.findHQLPaging("from Person where city = :city", page(2, 2, "name", null), CITY, OSLO)));
		// The page has no criterion, so the given order, name desc, sorts the rows.
		assertEquals("3 [Dan, Cid]",
				show(dao.findHQLPaging("from Person where city = :city", "name desc", page(1, 2, null, null), CITY, OSLO)));
	}

	@Test
	public void sortCriterionAndDirectionRules() {
		String[] none = {};
		// Ann, Cid follows the city, name default, not name desc.
		assertEquals("5 [Ann, Cid]", show(dao.findHQLPaging("from Person", "city, name", page(1, 2, "name desc", null), none, none)));
		// A plain criterion with a direction wins over the default, giving Eve, Dan.
		assertEquals("5 [Eve, Dan]", show(dao.findHQLPaging("from Person", "city, name",
				page(1, 2, "name", SortOrderEnum.DESCENDING), none, none)));
		assertEquals("5 [Ann, Bob]", show(dao.findAll(page(1, 2, "name", SortOrderEnum.ASCENDING))));
	}

	@Test
	public void pagesThroughSql() {
		// The SQL starts at from and takes its placeholder values from CITY and OSLO. The Oslo
		// people by name descending are Dan, Cid, Ann, so page 2 holds Ann alone.
		PaginatedList page = dao.findSQLPaging(page(2, 2, null, null), "from PERSON a where a.CITY = :city", "a.NAME desc",
				CITY, OSLO);
		assertEquals(3, page.getFullListSize());
		assertEquals(1, page.getList().size());
		List<Object> row = Arrays.asList((Object[]) page.getList().get(0));
		// Rows come back as Object arrays. The first column is 3, which matches Ann's place in
		// that order rather than her id, 1.
		assertEquals(3, ((Number) row.get(0)).intValue());
		assertTrue(row.contains("Ann"));
	}

	@Test
	public void pagesThroughCriteria() {
		DetachedCriteria oslo = DetachedCriteria.forClass(Person.class).add(Restrictions.eq("city", "Oslo"));
		assertEquals("3 [Dan, Cid]", show(dao.find(page(1, 2, "name", SortOrderEnum.DESCENDING), oslo)));
		// The page's city desc sort comes first, and Order.asc("name") orders the two Rome people:
		// Bob, Eve.
		assertEquals("5 [Bob, Eve]", show(dao.find(page(1, 2, "city", SortOrderEnum.DESCENDING),
				DetachedCriteria.forClass(Person.class), Order.asc("name"))));
		// With a name projection the rows are plain names, sorted by the page's name criterion.
		assertEquals("5 [Ann, Bob, Cid]", show(dao.find(page(1, 3, "name", null), DetachedCriteria.forClass(Person.class),
				null, Projections.projectionList().add(Projections.property("name")))));
		// No page object here: the rows are sorted by name descending, two are skipped and two are
		// returned, giving Cid, Bob.
		assertEquals("[Cid, Bob]", dao.find(DetachedCriteria.forClass(Person.class), "name",
				String.valueOf(SortOrderEnum.DESCENDING.getCode()), 2, 2).toString());
	}
}
