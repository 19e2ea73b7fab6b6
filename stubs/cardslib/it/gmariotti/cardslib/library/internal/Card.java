// Stand-in for the card library's Card (the library is not served on Maven Central): only the
// members that the app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class Card {
    protected Context mContext;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** Builds the card's content inside the given CardViewNative. */
    public abstract View buildView(ViewGroup parent);
}
