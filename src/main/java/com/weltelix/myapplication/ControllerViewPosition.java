/*
 * Edge choices that ControllerView.setInitialPosition accepts for parking its thumb.
 */
package com.weltelix.myapplication;

enum ControllerViewPosition{
    Up,
    Down,
    Left,
    Right
}
