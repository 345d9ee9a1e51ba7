package ch.lorlenix.jira.jsu.service.impl.jsd;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;

/**
 * An iterator that iterates over items and fetches new pages as needed.
 */
public final class PagedResponseIterator<T> implements Iterator<T> {
    /**
     * This is the page size used when none is given.
     */
    public static final int DEFAULT_LIMIT = 50;
    private final int pageLimit;
    private final Function<PagedRequest, PagedResponse<T>> iteratorProvider;
    private PagedResponse<T> currentPagedResponse;
    private Iterator<T> currentIterator;

    /**
     * Constructor.
     *
     * @param iteratorProvider paged response provider.
     */
    public PagedResponseIterator(final Function<PagedRequest, PagedResponse<T>> iteratorProvider) {
        this(DEFAULT_LIMIT, iteratorProvider);
    }

    /**
     * Constructor.
     *
     * @param pageLimit page limit.
     * @param iteratorProvider paged response provider.
     */
    public PagedResponseIterator(
        final int pageLimit, final Function<PagedRequest, PagedResponse<T>> iteratorProvider) {
        this.pageLimit = pageLimit;
        this.iteratorProvider = iteratorProvider;
        // The first page is fetched in the constructor, so the provider is already called when the
        // iterator is created.
        retrieveNextPage();
    }

    /**
     * Retrieves the next page, or ends the iteration if there is no further page.
     */
    private void retrieveNextPage() {
        if (currentPagedResponse == null) {
            // This is the initial load
            retrievePage(0);
        } else if (currentPagedResponse.hasNextPage()) {
            // Get the next page
            final int nextStart = currentPagedResponse.getPagedRequest().getStart() + pageLimit;
            retrievePage(nextStart);
        } else {
            currentIterator = Collections.emptyIterator();
        }
    }

    /**
     * Retrieves a page.
     *
     * @param start start index.
     */
    private void retrievePage(final int start) {
        currentPagedResponse = iteratorProvider.apply(new SimplePagedRequest(start, pageLimit));
        currentIterator = currentPagedResponse != null
            ? currentPagedResponse.getResults().iterator() : Collections.emptyIterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
        // Each call fetches at most one further page. An empty page therefore makes this return
        // false even if the response reports a next page.
        if (currentIterator.hasNext()) {
            return true;
        } else {
            retrieveNextPage();
            return currentIterator.hasNext();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T next() {
        // At a page boundary this fetches the next page through hasNext. If no element remains,
        // the exhausted page iterator throws NoSuchElementException.
        hasNext();
        return currentIterator.next();
    }
}
