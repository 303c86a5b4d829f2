/*
 * Turns the HTML renderer's status callbacks into a page count that viewer threads can wait on.
 * paginationStart marks counting, and paginationEnd stores the count in the pagination model.
 * docOpenEnd or paginationError settles the final state. Each of the last three wakes any threads
 * blocked in blockForPage. Callback threads write the state and the model while waiting threads
 * read them, and the object's monitor is used for waiting and waking.
 */
package com.ibm.dv.extension.html;

import com.renririx.util.api.StatusListener;

import ji.filter.DelayedPageCountProvider;
import ji.filter.PageState;
import ji.filter.pagination.DefaultPaginationModel;
import ji.filter.pagination.PaginationModel;

public class PageCounter
  implements DelayedPageCountProvider, StatusListener
{
  private enum CountState
  {
    COUNTING, FINISHED_SUCCESS, FINISHED_ERROR;
  }

  DefaultPaginationModel model = new DefaultPaginationModel();
  /**
   * Null until paginationStart runs; lastPageFound treats null as not yet finished.
   */
  private PageCounter.CountState state;

  public int getPageCount()
  {
    return this.model.getPageCount();
  }

  public boolean lastPageFound()
  {
    if (this.state == null) {
      return false;
    }
    switch (this.state)
    {
    case FINISHED_SUCCESS:
    case FINISHED_ERROR:
      return true;
    case COUNTING:
      return false;
    }
    return false;
  }

  public synchronized PageState blockForPage(int pageNumber)
  {
    // The deadline is 120000 ms, two minutes from now. Waiting in 100 ms steps lets the loop see
    // changes even without a notify.
    long l = System.currentTimeMillis() + 120000L;
    while ((!lastPageFound()) && (getPageCount() < pageNumber) && (System.currentTimeMillis() < l)) {
      try
      {
        wait(100L);
      }
      catch (InterruptedException e)
      {
      }
    }
    // Suppose page 5 is asked for. If 3 pages were counted and counting finished, the result is
    // NOT_EXIST; if counting is still running at the deadline, it is INVALID.
    if (getPageCount() >= pageNumber) {
      return PageState.PAGE_STATUS_READY;
    }
    if (lastPageFound()) {
      return PageState.PAGE_STATUS_NOT_EXIST;
    }

    return PageState.PAGE_STATUS_INVALID;
  }

  public int getLastPageErrorMsg()
  {
    if (this.state == PageCounter.CountState.FINISHED_ERROR) {
      return 1853;
    }

    return 0;
  }

  public boolean isLastPageError()
  {
    return this.state == PageCounter.CountState.FINISHED_ERROR;
  }

  /**
   * This is the page after the last one counted; 3 pages gives 4.
   */
  public int getErrorPage()
  {
    return this.model.getPageCount() + 1;
  }

  public void docOpenStart()
  {
  }

  public void docOpenEnd()
  {
    // If paginationStart never ran, or an error was already reported, opening ends in the error
    // state.
    if (this.state == PageCounter.CountState.COUNTING)
    {
      this.state = PageCounter.CountState.FINISHED_SUCCESS;
      this.model.setCompletedState(PaginationModel.State.SUCCESS);
    }
    else
    {
      this.state = PageCounter.CountState.FINISHED_ERROR;
      this.model.setCompletedState(PaginationModel.State.ERROR);
    }
    synchronized (this) {
      notifyAll();
    }
  }

  public void paginationStart(int page)
  {
    this.state = PageCounter.CountState.COUNTING;
  }

  public void paginationEnd(int pageCount)
  {
    this.model.setPageCount(pageCount, true);
    synchronized (this) {
      notifyAll();
    }
  }

  public void paginationError(int page, int errorCode)
  {
    this.state = PageCounter.CountState.FINISHED_ERROR;
    this.model.setCompletedState(PaginationModel.State.ERROR);
    synchronized (this) {
      notifyAll();
    }
  }

  public void renderingStart(int page)
  {
  }

  public void renderingEnd(int page)
  {
  }

  public void renderingError(int page, int errorCode)
  {
  }

  public void pageUpdate(int page)
  {
  }

  public PaginationModel getPaginationModel()
  {
    return this.model;
  }
}
