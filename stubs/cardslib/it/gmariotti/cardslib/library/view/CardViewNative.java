// Stand-in for the card library's CardViewNative: a view that shows one card.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends FrameLayout {
    protected Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        addView(card.buildView(this));
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
