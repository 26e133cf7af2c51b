package com.vg.tipcharge.ui.elems;

/**
 * Defines the sticky side for the sliding tray.
 */
public enum Side {
  /**
   * Stick the sliding tray to the top of the parent view.
   */
  TOP,
  
  /**
   * Stick the sliding tray to the left side of the parent view.
   */
  LEFT,
  
  /**
   * Stick the sliding tray to the lower edge of the parent view.
   */
  BOTTOM,
  
  /**
   * Stick the sliding tray to the right side of the parent view.
   */
  RIGHT,
  
  /**
   * Stick the sliding tray to the front/top of the parent view.
   */
  FRONT,
  
  /**
   * Stick the sliding tray to the back/bottom of the parent view.
   */
  BACK,
  
  /**
   * Center the sliding tray on the parent view.
   */
  CENTER
}
