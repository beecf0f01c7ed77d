/*
 * Grid cell for the widget configuration screen, showing a symbol and a title. It implements
 * Checkable so the grid's choice mode can mark it, and mirrors the checked state into the view's
 * activated state. Callers set the symbol and title and then call update, which finds the child
 * views and builds an icon drawable that shows a white symbol when activated and a black one
 * otherwise.
 */
package ch.feller.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.feller.common.R;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class SceneAppWidgetItem extends RelativeLayout implements Checkable
{
    private ImageView imageView;
    private TextView textView;

    private String title;
    private String symbol;
    private StateListDrawable symbolDrawable;

    /**
     * Kept separately so isChecked answers from this field rather than from the activated state.
     */
    private boolean checked;

    public SceneAppWidgetItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    public SceneAppWidgetItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public SceneAppWidgetItem(Context context)
    {
        super(context);

        init();
    }

    private void init()
    {
    }

    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        // Activation is what the state list drawable from update reacts to, switching the icon to
        // white.
        this.setActivated(checked);
    }

    @Override
    public boolean isChecked()
    {
        return this.checked;
    }

    @Override
    public void toggle()
    {
        this.setChecked(!this.checked);
    }

    /**
     * Child views are looked up on each call, so update works on a cell reused for another item.
     */
    public void update()
    {
        // Get views
        imageView = (ImageView) findViewById(R.id.toggle_button);
        textView = (TextView) findViewById(R.id.item_title);

        // Update views
        if (imageView != null)
        {
            // Tinted black for the normal state; when no bitmap is returned for the symbol, the
            // bundled empty icon is used, copied to a mutable ARGB_8888 bitmap.
            Bitmap blackSymbol = GraphicsUtils.getTintedIconBitmap(symbol, ContextCompat.getColor(getContext(), R.color.fellerBlack), getContext(), false);
            BitmapDrawable blackDrawable;
            if (blackSymbol != null)
            {
                blackDrawable = new BitmapDrawable(getResources(), blackSymbol);
            }
            else
            {
                Bitmap defaultSymbol = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon).copy(Bitmap.Config.ARGB_8888, true);
                blackDrawable = new BitmapDrawable(getResources(), defaultSymbol);
            }

            // Same lookup tinted white for the activated state, with the same empty-icon fallback.
            Bitmap whiteSymbol = GraphicsUtils.getTintedIconBitmap(symbol, ContextCompat.getColor(getContext(), R.color.fellerWhite), getContext(), false);
            BitmapDrawable whiteDrawable;
            if (whiteSymbol != null)
            {
                whiteDrawable = new BitmapDrawable(getResources(), whiteSymbol);
            }
            else
            {
                Bitmap defaultSymbol = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon).copy(Bitmap.Config.ARGB_8888, true);
                whiteDrawable = new BitmapDrawable(getResources(), defaultSymbol);
            }

            symbolDrawable = new StateListDrawable();
            // A state list uses the first matching entry, so the activated entry must come before
            // the empty state set, which matches any state.
            symbolDrawable.addState(new int[] { android.R.attr.state_activated }, whiteDrawable);
            symbolDrawable.addState(new int[] { }, blackDrawable);

            imageView.setImageDrawable(symbolDrawable);
        }
        if (textView != null)
        {
            // The stored title goes through the same resource-name lookup the configure screen
            // uses for site names.
            String titleString = StringUtils.getStringResourceByName(title, getContext());
            textView.setText(titleString);
        }
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getSymbol()
    {
        return symbol;
    }

    public void setSymbol(String symbol)
    {
        this.symbol = symbol;
    }
}
