package com.zenvonia.BaseESNApp;

import com.google.a.n;
import com.google.a.o;

/**
 * This class will forward result points to the ViewFinderView.
 */
public final class ScanResultForwarder implements o {

  private final ViewfinderView viewfinder;

  public ScanResultForwarder(ViewfinderView viewfinder) {
    this.viewfinder = viewfinder;
  }

  /**
   * Each point is passed to the viewfinder unchanged.
   */
  @Override
  public void a(n point) {
    viewfinder.addPossibleResult(point);
  }

}
