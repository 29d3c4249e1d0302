/*
 * Builds a scrolling grid with one text cell per entry of Emojicon.ALL, in array order. A tap on a
 * cell reports the entry at that position to the listener set last. Positions, item ids and array
 * indexes are the same number throughout.
 */
package tv.tok.emojicon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import tv.tok.emojicon.emoji.Emojicon;

/**
 * Grid of all emojicons; a tap reports the emojicon to the listener.
 */
@SuppressLint("ViewConstructor")
public class EmojiconPicker extends GridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    private OnEmojiconClickedListener listener;

    public EmojiconPicker(Context context) {
        super(context);
        // With AUTO_FIT and STRETCH_COLUMN_WIDTH, the grid fits as many 44 dp columns as it can
        // and widens them to fill the row. For example, a 360 dp wide grid gets 8 columns of about
        // 45 dp.
        setNumColumns(AUTO_FIT);
        setColumnWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics())));
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return Emojicon.ALL.length;
            }

            @Override
            public Object getItem(int position) {
                return Emojicon.ALL[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled convertView already has gravity, size and padding, so only new cells
                // are styled. Anything that differs per item must be set after the null check.
                TextView view = (TextView) convertView;
                if (view == null) {
                    view = new TextView(parent.getContext());
                    view.setGravity(Gravity.CENTER);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    // These paddings are raw pixels, not dp.
                    view.setPadding(0, 8, 0, 8);
                }
                view.setText(Emojicon.ALL[position].getEmoji());
                return view;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field is read at tap time, so the listener may be set after construction;
                // with none set, taps are ignored.
                if (listener != null) {
                    listener.onEmojiconClicked(Emojicon.ALL[position]);
                }
            }
        });
    }

    public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
        this.listener = listener;
    }
}
