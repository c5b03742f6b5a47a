/*
 * Base Hibernate DAO for one entity type, found from the subclass's generic argument. It offers
 * CRUD through HibernateTemplate and several paged searches. Each paged search first runs a count
 * query, then a second query for one page of rows, and fills the given PaginatedListImpl with the
 * total and the rows before returning that same object. HQL and SQL searches take the sort column
 * and direction from the page. A sort column that does not match the dotted-identifier pattern is
 * dropped, and no order clause is added for it.
 */
package com.syrotor.common.db.dao;

import com.syrotor.common.paging.PaginatedListImpl;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.displaytag.pagination.PaginatedList;
import org.displaytag.properties.SortOrderEnum;
import org.hibernate.Query;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.util.StringHelper;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class GenericDaoImpl<T, PK extends Serializable> extends HibernateDaoSupport
        implements GenericDao<T, PK> {
    /**
     * Log variable for all child classes. Uses LogFactory.getLog(getClass()) from Commons Logging
     */
    protected Log log = LogFactory.getLog(getClass());
    /**
     * Set once in the constructor and used for get, loadAll and the findAll query.
     */
    protected Class<T> persistentClass;

    /**
     * Accepts identifiers joined by dots, such as "name" or "customer.address.city". Anything with
     * spaces, commas or other symbols fails to match.
     */
    private static final Pattern SORT_PROPERTY = Pattern.compile("[A-Za-z_][\\w$]*(\\.[A-Za-z_][\\w$]*)*");

    /**
     * Resolves the entity type to persist from the generic type argument
     * of the subclass declaration.
     */
    public GenericDaoImpl() {
        // Only works for a subclass declared with a concrete type, such as extends
        // GenericDaoImpl<User, Long>. Otherwise the generic superclass is not a ParameterizedType
        // and the cast fails.
        this.persistentClass = (Class<T>)
                ((ParameterizedType) getClass().getGenericSuperclass())
                        .getActualTypeArguments()[0];
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public T get(PK id) {
    	// Returns null when no row has this id; the miss is also logged at warn level.
    	T entity = getHibernateTemplate().get(persistentClass, id);

        if (entity == null) {
            log.warn("Uh oh, '" + persistentClass + "' object with id '" + id + "' not found...");
        }

        return entity;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<T> getAll() {
        return getHibernateTemplate().loadAll(persistentClass);
    }

    /**
     * {@inheritDoc}
     */
    public void save(final T object) {
    	// Attaches the given instance itself, choosing insert or update by Hibernate's
    	// unsaved-value rules.
    	getHibernateTemplate().saveOrUpdate(object);
    }
    
    public T saveOrUpdate(final T object) {
    	// Merge copies the state onto a managed instance and returns it. The argument stays
    	// detached, so callers must use the return value.
    	return getHibernateTemplate().merge(object);
    }

    /**
     * {@inheritDoc}
     */
    public void delete(final T object) {
    	getHibernateTemplate().delete(object);
    }
    
    public void delete(final PK id) {
        // Loads the entity before deleting it, which costs one select per id.
        getHibernateTemplate().delete(get(id));
    }
    
    public boolean exists(final PK id){
    	// Goes through get, so a missing id also writes a warn-level log line.
    	return get(id) != null;
    }
    /**
     * {@inheritDoc}
     */
    public void delete(final PK[] ids) {
    	// A null array is a no-op. Each id is deleted separately, one load and delete per element.
    	if (ids != null) {
            for (PK id : ids) {
                delete(id);
            }
        }
    }

    public PaginatedList findAll(final PaginatedListImpl page) {
   	 // Uses the fully qualified class name as the HQL entity name.
   	 return find("from " + persistentClass.getName(),page);
     
   }
    
	/**
	 * The count is built by prefixing the query, so hql must start at its from clause with no
	 * select. Example: "from User u where u.active = true" counts with "select count(*) from User
	 * u where u.active = true".
	 */
	public PaginatedList find(String hql,PaginatedListImpl page){
			/* page list */
	  		Query queryCount = getSession().createQuery("select count(*) "+hql);
			page.setTotal(((Long)queryCount.uniqueResult()).intValue());
			String sortCriterion = sortCriterion(page);
			if(StringHelper.isNotEmpty(sortCriterion))
				hql+=" order by "+sortCriterion+" "+sortDirection(page)+",rownum ";
			Query queryFind = getSession().createQuery(hql);
			// Offset and limit come from the page; with a first record index of 40 and a page size
			// of 20, rows 41 to 60 are fetched.
			queryFind.setFirstResult(page.getFirstRecordIndex());
			queryFind.setMaxResults(page.getPageSize());
			
			
			page.setList(queryFind.list());
			return page;
}	
	
	/**
	 * Same flow as find(hql, page), with named parameters bound to both queries. paramNames and
	 * values are parallel arrays matched by index, so values must be at least as long as
	 * paramNames.
	 */
	public PaginatedList findHQLPaging(String hql,PaginatedListImpl page,final String[] paramNames,final Object[] values){
			/* page list */
	  		Query queryCount = getSession().createQuery("select count(*) "+hql);
			for (int i = 0; i < paramNames.length; i++) {
				queryCount.setParameter(paramNames[i], values[i]);
			}
			 
			page.setTotal(((Long)queryCount.uniqueResult()).intValue());
			
			String sortCriterion = sortCriterion(page);
			if(StringHelper.isNotEmpty(sortCriterion))
				hql+=" order by "+sortCriterion+" "+sortDirection(page)+",rownum ";
			Query queryFind = getSession().createQuery(hql);
		    for (int i = 0; i < paramNames.length; i++) {
					queryFind.setParameter(paramNames[i], values[i]);
				}
			
			queryFind.setFirstResult(page.getFirstRecordIndex());
			queryFind.setMaxResults(page.getPageSize());
			
			
			page.setList(queryFind.list());
			 
			return page;
	}	
	
	/**
	 * Like the overload above, but when the page has no usable sort column the caller's orderby
	 * text is used instead. It is concatenated as given, without the pattern check.
	 */
	public PaginatedList findHQLPaging(String hql,final String orderby,
			PaginatedListImpl page,final String[] paramNames,final Object[] values){
			 
	  		Query queryCount = getSession().createQuery("select count(*) "+hql);
			for (int i = 0; i < paramNames.length; i++) {
				queryCount.setParameter(paramNames[i], values[i]);
			}
			 
			page.setTotal(((Long)queryCount.uniqueResult()).intValue());
			
			String sortCriterion = sortCriterion(page);
			if(StringHelper.isNotEmpty(sortCriterion))
				hql=hql + " order by "+sortCriterion+" "+sortDirection(page)+",rownum ";
			else hql=hql + " order by "+orderby+",rownum ";
			Query queryFind = getSession().createQuery(hql);
		    for (int i = 0; i < paramNames.length; i++) {
					queryFind.setParameter(paramNames[i], values[i]);
				}
			
			queryFind.setFirstResult(page.getFirstRecordIndex());
			queryFind.setMaxResults(page.getPageSize());
			
			
			page.setList(queryFind.list());
			 
			return page;
	}
	
	/**
	 * Native SQL paging through a ROW_NUMBER() window. sql must begin at its FROM clause and give
	 * the row source the alias a, because the inner select is "a.*".
	 */
	public PaginatedList findSQLPaging(PaginatedListImpl page,final String sql,final String orderby,final String[] paramNames,final Object[] values){
		Query queryCount = getSessionFactory().getCurrentSession().createSQLQuery("SELECT COUNT(*) "+sql);
		for (int i = 0; i < paramNames.length; i++) {
				queryCount.setParameter(paramNames[i], values[i]);
			}
		// Read through toString because the numeric type a native count returns depends on the
		// driver.
		page.setTotal(Integer.parseInt(queryCount.uniqueResult().toString()));
			
			 
		String sqlPaging="SELECT * FROM ( SELECT ROW_NUMBER() OVER(";
			String sortCriterion = sortCriterion(page);
			if(StringHelper.isNotEmpty(sortCriterion))
				sqlPaging+=" ORDER BY "+sortCriterion+" "+sortDirection(page)+",ROWNUM";
			else sqlPaging+=" ORDER BY "+orderby+",ROWNUM";
		// The window bounds are inclusive. With page number 3, page size 20 and a first record
		// index of 40, RN runs from 41 to 60.
		sqlPaging+=") AS RN ,a.* "+sql +"\n) WHERE RN BETWEEN "+(page.getFirstRecordIndex()+1)+" AND "+page.getPageNumber()*page.getPageSize();
			
		Query queryFind = getSessionFactory().getCurrentSession().createSQLQuery(sqlPaging);
		 for (int i = 0; i < paramNames.length; i++) {
			 queryFind.setParameter(paramNames[i], values[i]);
			}
		 
			page.setList(queryFind.list());
	    
			return page;
	}

	/**
	 * Trims the page's sort column and returns it only if it matches SORT_PROPERTY. " name "
	 * becomes "name", while "name desc" or null gives null, so no order clause is built.
	 */
	private static String sortCriterion(PaginatedListImpl page) {
		String criterion = page.getSortCriterion();
		if (criterion == null) return null;
		criterion = criterion.trim();
		return SORT_PROPERTY.matcher(criterion).matches() ? criterion : null;
	}

	private static String sortDirection(PaginatedListImpl page) {
		// Only "desc", in any case, gives descending order; null or any other value gives "asc".
		return "desc".equalsIgnoreCase(page.getSqlSortDirection()) ? "desc" : "asc";
	}
    
    /**
     * find paging function
     * @param page
     * @param criteria
     * @return
     */
	@SuppressWarnings("unchecked")
    public PaginatedList find(PaginatedListImpl page, DetachedCriteria criteria) {
    	return this.find(page, criteria, null, null);
	}
    
	@SuppressWarnings("unchecked")
    public PaginatedList find(PaginatedListImpl page, DetachedCriteria criteria, Order orderProperty) {
    	return this.find(page, criteria, orderProperty, null);
	}
    
	/**
	 * 
	 * Function is to find paging with detachedCriteria.
	 * @param page
	 * @param criteria
	 * @param orderProperty
	 * @param projectionsList
	 * @return
	 */
	@SuppressWarnings("unchecked")
    public PaginatedList find(PaginatedListImpl page, DetachedCriteria criteria, Order orderProperty, ProjectionList projectionsList) {
		// Set the projection row count for paging
		criteria.setProjection(Projections.rowCount());
		// The caller's criteria object is changed in place here and below, so it cannot be reused
		// with its original projection or orders.
		List result = getHibernateTemplate().findByCriteria(criteria);
		
		if (result != null && result.size() > 0) {
			page.setTotal(((Long) result.get(0)).intValue());
		} else {
			// An empty or null count result gives a total of zero.
			page.setTotal(0);
		}
		
		// Set projection, if it is needed
		criteria.setProjection(null);
		// Clears the count projection and collapses duplicate root entities that joins in the
		// criteria may return.
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		
		// A caller projection replaces whole entities with the projected columns.
		if (projectionsList != null) criteria.setProjection(projectionsList);
		
		// Set direction of sort criterion
		if (StringUtils.isNotBlank(page.getSortCriterion())) {
			String sortCriterion = page.getSortCriterion();
			if ("desc".equalsIgnoreCase(page.getSqlSortDirection()))
				criteria.addOrder(Order.desc(sortCriterion));
			else
				criteria.addOrder(Order.asc(sortCriterion));
			
			// orderProperty sorts after the page's column when both are present, and sorts alone
			// otherwise.
			if (orderProperty != null)
				criteria.addOrder(orderProperty);
		} else {
			if (orderProperty != null)
				criteria.addOrder(orderProperty);
		}
		
		page.setList(getHibernateTemplate().findByCriteria(criteria, page.getFirstRecordIndex(), page.getPageSize()));
		
		return page;
	}
    
	/**
	 * order is a numeric code for displaytag's SortOrderEnum, so a non-numeric string throws
	 * NumberFormatException. Sorting is added only when sort and order are both non-blank.
	 */
	public List<T> find(DetachedCriteria criteria, String sort, String order, Integer page, Integer pagesize) {
		// Set direction of sort criterion
		if (StringUtils.isNotBlank(sort) && StringUtils.isNotBlank(order)) {
			SortOrderEnum sortOrder = SortOrderEnum.fromCode(Integer.parseInt(order));

			if (SortOrderEnum.DESCENDING.equals(sortOrder))
				criteria.addOrder(Order.desc(sort));
			else
				criteria.addOrder(Order.asc(sort));
		}
		
		int firstResult = 0;
		// page is 1-based: page 3 with pagesize 20 gives firstResult 40. A null page starts at 0,
		// but pagesize must not be null because it is unboxed.
		if (page != null) firstResult = (page.intValue() - 1) * pagesize.intValue();
		
		return getHibernateTemplate().findByCriteria(criteria, firstResult, pagesize.intValue());
	}
	
}
