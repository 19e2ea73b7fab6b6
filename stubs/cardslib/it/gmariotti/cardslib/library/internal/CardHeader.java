// Stand-in for the card library's CardHeader: a title and an inner layout that subclasses fill
// (the library is not served on Maven Central).
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class CardHeader {
    protected Context mContext;
    protected int mInnerLayout;
    protected String title;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public abstract void setupInnerViews(ViewGroup parent, View view);

    public View buildView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mInnerLayout, parent, false);
        setupInnerViews(parent, view);
        return view;
    }
}
