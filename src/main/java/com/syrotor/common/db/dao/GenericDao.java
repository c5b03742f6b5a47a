package com.syrotor.common.db.dao;

import com.syrotor.common.paging.PaginatedListImpl;

import java.io.Serializable;
import java.util.List;

import org.displaytag.pagination.PaginatedList;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;

/**
 * T is the mapped entity type and PK is the type of its identifier.
 */
public interface GenericDao<T, PK extends Serializable> {

    /**
     * Generic method to get an object based on class and identifier.
     * Returns null if nothing is found.
     * @param id the identifier (primary key) of the object to get
     * @return a populated object, or null
     */
    public T get(final PK id);

    /**
     * Generic method used to get all objects of a particular type. This
     * is the same as looking up all rows in a table.
     * @return List of populated objects
     */
    public List<T> getAll();

    /**
     * Generic method to save an object - handles both update and insert.
     * @param object the object to save
     */
    public void save(final T object);

    /**
     * Generic method to delete an object
     * @param object the object to remove
     */
    public void delete(final T object);
    
    /**
     * Loads the entity first and then removes it.
     */
    public void delete(final PK id);
        
    public boolean exists(final PK id);

    /**
     * Generic method to delete a set of objects
     * @param ids the identifier (primary key-array) of the objects to remove
     */
    public void delete(final PK[] ids);
    
    /**
     * Each paging method fills total and list on the given page and returns that same object.
     */
    public PaginatedList findAll(final PaginatedListImpl page);

	public PaginatedList find(final String hql,final PaginatedListImpl page);
    
	/**
	 * Returns the merged instance, so callers should keep using the returned object rather than
	 * the argument.
	 */
	public T saveOrUpdate(T object);
	
	public PaginatedList find(PaginatedListImpl page, DetachedCriteria criteria);
	public PaginatedList find(PaginatedListImpl page, DetachedCriteria criteria, Order orderProperty);
	public PaginatedList find(PaginatedListImpl page, DetachedCriteria criteria, Order orderProperty, ProjectionList projectionsList);

	/**
	 * sql must start at its FROM clause and alias the main table as a. paramNames and values are
	 * parallel arrays.
	 */
	public PaginatedList findSQLPaging(PaginatedListImpl page,final String sql,final String orderby,final String[] paramNames,final Object[] values);
	/**
	 * hql must start at its from clause, with no select, because a count query is built by
	 * prefixing it.
	 */
	public PaginatedList findHQLPaging(final String hql,PaginatedListImpl page,final String[] paramNames,final Object[] values);
}
