/*
 * Dialog that shows the display colors from SmartFrontLedColor in a single-choice grid and reports
 * the index the user picks. newInstance stores the title and the initially checked index as
 * arguments. onCreateDialog builds the grid, checks that index, and on each click passes the
 * checked position to the target fragment if one is set, otherwise to the hosting activity,
 * provided the receiver implements OnIndexClickedListener. The inner adapter draws each cell as an
 * oval in its color, with borders that depend on state, a checkmark on the checked cell and a
 * number counting from 1.
 */
package ch.feller.common.fragments.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ch.feller.common.R;
import ch.feller.common.model.SmartFrontLedColor;
import ch.feller.common.utils.graphics.GraphicsUtils;

public class ColorPickerDialogFragment extends DialogFragment
{
  private GridView gridView;

  public static final String BUNDLE_TITLE = "title";
  public static final String BUNDLE_INDEX = "index";

  /**
   * index is the zero-based grid position to check when the dialog opens.
   */
  public static ColorPickerDialogFragment newInstance(String title, int index)
  {
    ColorPickerDialogFragment colorPickerDialogFragment = new ColorPickerDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString(BUNDLE_TITLE, title);
    bundle.putInt(BUNDLE_INDEX, index);
    colorPickerDialogFragment.setArguments(bundle);
    return colorPickerDialogFragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    View view = View.inflate(getActivity(), R.layout.fragment_color_picker, null);

    gridView = view.findViewById(R.id.grid_view);
    gridView.setAdapter(new ColorPickerAdapter());
    gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    // The default of 0 checks the first color when the argument is missing.
    gridView.setItemChecked(getArguments().getInt(BUNDLE_INDEX, 0), true);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The dialog is not dismissed here, so every click reports again. Single-choice mode has
        // already moved the check to the clicked cell, so getCheckedItemPosition equals position.
        if (getTargetFragment() != null)
        {
          // A target fragment that does not implement the listener gets nothing, and the activity
          // is not tried in that case.
          if (getTargetFragment() instanceof OnIndexClickedListener)
          {
            OnIndexClickedListener listener = (OnIndexClickedListener) getTargetFragment();
            listener.onIndexClicked(ColorPickerDialogFragment.this, getTargetRequestCode(), gridView.getCheckedItemPosition());
          }
        }
        else
        {
          if (getActivity() instanceof OnIndexClickedListener)
          {
            OnIndexClickedListener listener = (OnIndexClickedListener) getActivity();
            listener.onIndexClicked(ColorPickerDialogFragment.this, getTargetRequestCode(), gridView.getCheckedItemPosition());
          }
        }
      }
    });

    View titleView = View.inflate(getActivity(), R.layout.dialog_custom_title, null);
    TextView title = titleView.findViewById(R.id.alertTitle);

    title.setText(getArguments().getString(BUNDLE_TITLE));

    AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog)
        .setCustomTitle(titleView)
        .setView(view)
        .create();

    GraphicsUtils.assignFont(title,
        GraphicsUtils.getLightFont(getActivity()));

    return dialog;
  }

  private class ColorPickerAdapter extends BaseAdapter
  {
    @Override public int getCount()
    {
      return SmartFrontLedColor.getDisplayColors().length;
    }

    @Override public long getItemId(int position)
    {
      // The color int itself serves as the item id.
      return SmartFrontLedColor.getDisplayColors()[position];
    }

    @Override public Object getItem(int position)
    {
      return SmartFrontLedColor.getDisplayColors()[position];
    }

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
      // A recycled convertView keeps its old drawables, so everything below is rebuilt on each
      // bind to match the new position.
      if (convertView == null)
      {
        convertView = View.inflate(getActivity(), R.layout.list_item_box, null);
      }
      final ImageView image = convertView.findViewById(R.id.image);
      if (image != null)
      {
        // StateListDrawable uses the first entry whose states all match. The combined activated
        // and pressed entry must therefore come before the single-state ones, and the empty state
        // set must come last as the fallback.
        StateListDrawable background = new StateListDrawable();
        final int colorValue = SmartFrontLedColor.getDisplayColors()[position];
        // Mixes each channel three parts color to one part white, for example red 200 gives (600 +
        // 255) / 4 = 213 with integer division, 0 gives 63 and 255 stays 255.
        final int disabledColor = Color.rgb((Color.red(colorValue) * 3 + 255) / 4, (Color.green(colorValue) * 3 + 255) / 4, (Color.blue(colorValue) * 3 + 255) / 4);
        final int normalBorder = GraphicsUtils.getPixelsFromDp(getActivity(), 1);
        final int pressedBorder = GraphicsUtils.getPixelsFromDp(getActivity(), 4);
        // For a checked cell while pressed: lightened fill with a 4 dp border.
        final GradientDrawable active = new GradientDrawable();
        active.mutate();
        active.setShape(GradientDrawable.OVAL);
        active.setColor(disabledColor);
        active.setStroke(pressedBorder, Color.BLACK);
        background.addState(new int[]{android.R.attr.state_activated, android.R.attr.state_pressed}, active);
        // For any other cell while pressed: lightened fill with a 1 dp border.
        final GradientDrawable enabled = new GradientDrawable();
        enabled.mutate();
        enabled.setShape(GradientDrawable.OVAL);
        enabled.setColor(disabledColor);
        enabled.setStroke(normalBorder, Color.BLACK);
        background.addState(new int[]{android.R.attr.state_pressed}, enabled);

        // For a checked cell when not pressed: full color with a 1 dp border.
        final GradientDrawable checked = new GradientDrawable();
        checked.mutate();
        checked.setShape(GradientDrawable.OVAL);
        checked.setColor(colorValue);
        checked.setStroke(normalBorder, Color.BLACK);
        background.addState(new int[]{android.R.attr.state_activated}, checked);
        // The default state looks the same as the checked one; only the checkmark tells them
        // apart.
        final GradientDrawable disabled = new GradientDrawable();
        disabled.mutate();
        disabled.setShape(GradientDrawable.OVAL);
        disabled.setColor(colorValue);
        disabled.setStroke(normalBorder, Color.BLACK);
        background.addState(new int[]{}, disabled);
        image.setBackground(background);

        // The checkmark appears only in the activated state, which single-choice mode sets on the
        // checked cell.
        StateListDrawable check = new StateListDrawable();
        Drawable checkmark = ContextCompat.getDrawable(getContext(), R.drawable.checkmark);
        check.addState(new int[]{android.R.attr.state_activated}, checkmark);
        image.setImageDrawable(check);
      }
      TextView view = convertView.findViewById(R.id.value);
      if (view != null)
      {
        // Numbers count from 1, so the cell at position 0 shows 1.
        view.setText(position + 1 + "");
        GraphicsUtils.assignFont(view,
            GraphicsUtils.getLightFont(getActivity()));
      }
      return convertView;
    }

  }
}
