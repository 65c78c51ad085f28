/*
 * Stand-in for the tag adapter of the flowlayout library (com.zhy.view.flowlayout), which is not
 * served here: what a TagFlowLayout asks of the adapter that builds its tag views.
 */
package com.zhy.view.flowlayout;

import android.view.View;

public abstract class TagAdapter<T> {

    public abstract int getCount();

    public abstract T getItem(int position);

    public abstract View getView(FlowLayout parent, int position, T t);
}
