// Stand-in for the card library's CardWithList: a card with a header and a list of child rows.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    protected CardHeader mCardHeader;
    protected List<ListObject> mChildren;

    public CardWithList(Context context) {
        super(context);
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected Card mParentCard;
        protected OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }

    public void init() {
        mCardHeader = initCardHeader();
        initCard();
        mChildren = initChildren();
    }

    public abstract CardHeader initCardHeader();

    public abstract void initCard();

    public abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    @Override
    public View buildView(ViewGroup parent) {
        LinearLayout content = new LinearLayout(parent.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        if (mCardHeader != null) content.addView(mCardHeader.buildView(content));
        final LinearListView list = new LinearListView(parent.getContext());
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        for (int i = 0; i < mChildren.size(); i++) {
            final int position = i;
            final ListObject object = mChildren.get(i);
            final View row = setupChildView(i, object, inflater.inflate(getChildLayoutId(), list, false), list);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (object.getOnItemClickListener() != null) {
                        object.getOnItemClickListener().onItemClick(list, row, position, object);
                    }
                }
            });
            list.addView(row);
        }
        content.addView(list);
        return content;
    }
}
