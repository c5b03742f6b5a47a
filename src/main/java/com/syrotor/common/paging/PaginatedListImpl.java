/*
 * Carries one page request and its answer for displaytag. The page number, size and sort go in,
 * and the total and the page's rows come back. getFirstRecordIndex and getSqlSortDirection turn
 * the request into query values.
 */
package com.syrotor.common.paging;

import java.util.List;

import org.displaytag.pagination.PaginatedList;
import org.displaytag.properties.SortOrderEnum;

/**
 * One page of a list for displaytag. The caller sets page number, page size and sorting; the DAO
 * fills total and list. Page numbers start at 1.
 */
public class PaginatedListImpl implements PaginatedList {

	private List list;

	/**
	 * Starts at 1, so a page whose number is never set is the first page.
	 */
	private int pageNumber = 1;

	private int pageSize;

	private int total;

	private String sortCriterion;

	private SortOrderEnum sortDirection;

	public List getList() {
		return list;
	}

	public void setList(List list) {
		this.list = list;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Same value as getPageSize, under the name displaytag reads.
	 */
	public int getObjectsPerPage() {
		return pageSize;
	}

	public int getFullListSize() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * Index of the page's first row, counted from 0.
	 */
	public int getFirstRecordIndex() {
		// Page 2 of size 2 gives (2 - 1) * 2 = 2, which skips the first two rows.
		return (pageNumber - 1) * pageSize;
	}

	public String getSortCriterion() {
		return sortCriterion;
	}

	public void setSortCriterion(String sortCriterion) {
		this.sortCriterion = sortCriterion;
	}

	public SortOrderEnum getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(SortOrderEnum sortDirection) {
		this.sortDirection = sortDirection;
	}

	/**
	 * The sort direction as query text: "desc" for descending, otherwise "asc".
	 */
	public String getSqlSortDirection() {
		// A null direction fails the equals test, so an unset sort reads as "asc".
		return SortOrderEnum.DESCENDING.equals(sortDirection) ? "desc" : "asc";
	}

	public String getSearchId() {
		return null;
	}
}
