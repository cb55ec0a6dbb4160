package org.lorrevio.core.pagination;

import java.util.ArrayList;

/**
 * One page of a query's rows, with the number of rows the whole query has.
 */
public class PaginatedList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private int totalCount;

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
