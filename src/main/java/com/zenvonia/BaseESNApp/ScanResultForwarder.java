/*
 * Receives candidate points from the ZXing decoder through ResultPointCallback and passes each one
 * unchanged to the viewfinder fixed at construction, keeping no other state.
 */
package com.zenvonia.BaseESNApp;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * This class will forward result points to the ViewFinderView.
 */
public final class ScanResultForwarder implements ResultPointCallback {

  private final ViewfinderView viewfinder;

  public ScanResultForwarder(ViewfinderView viewfinder) {
    this.viewfinder = viewfinder;
  }

  @Override
  public void foundPossibleResultPoint(ResultPoint point) {
    viewfinder.addPossibleResult(point);
  }

}
