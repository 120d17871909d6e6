package com.obtetra.acc_mobile;

/**
 * Ids of the data binding variables.
 */
public class BR {
  /**
   * These ids are mirrored by InnerBrLookup in DataBinderMapperImpl; keep both in step.
   */
  public static final int _all = 0;

  public static final int camera = 1;

  public static final int cameraParent = 2;

  public static final int viewModel = 3;
}
