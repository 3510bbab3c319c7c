package com.m5173.android.zxl.model;

import java.util.List;

import lombok.Data;

/**
 * One page of a paged query: the rows of this page and the total row count over all pages.
 */
@Data
public class BasePageData<T> {
    private List<T> list;
    /**
     * Primitive, so a reply without a total reads as 0.
     */
    private long total;
}
