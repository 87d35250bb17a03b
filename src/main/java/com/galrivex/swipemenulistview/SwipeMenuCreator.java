/*
 * Callback that fills a SwipeMenu with the items shown for each list row.
 */
package com.galrivex.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
