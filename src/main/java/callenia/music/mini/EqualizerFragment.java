/*
 * Builds the equalizer screen and drives the media service's Equalizer, BassBoost and Virtualizer
 * effects from it. onCreateView inflates the skinned layout, dims the panels to match the player's
 * saved on/off state and calls setupControls. setupControls waits for the service binding, then
 * creates one slider per band and wires the power button, the two strength controls and the preset
 * picker. Each listener writes to the audio effect and mirrors the value into the player's
 * equalizer settings.
 */
package callenia.music.mini;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import callenia.core.Skin;
import callenia.core.widget.ValueControl;

/**
 * Equalizer configuration.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class EqualizerFragment extends Fragment {
  private ButtonTransition powerTransition;
  private TextView presetLabel;
  /**
   * One slider per band, indexed by band number and created in setupControls.
   */
  private SeekBar[] bandSliders;
  private LinearLayout bandsContainer;
  private TextView[] bandLabels;
  /**
   * Minimum and maximum band level reported by the equalizer, in millibels. A slider's progress is
   * the level minus the minimum.
   */
  private short[] bandLevelRange;
  private ValueControl bassBoostView;
  private ValueControl virtualizerView;
  private ImageButton powerButton;
  /**
   * Views dimmed to 0.2 alpha while the effects are off: every view with the panel id, plus the
   * bands container.
   */
  private ArrayList<View> panelViews;

  private BaseActivity getMusicActivity() {
    return (BaseActivity)getActivity();
  }

  private MediaService getService() {
    // Null when detached or before the activity's binding completes. The effect getters below
    // dereference it without a check, so they run only after setupControls has seen a connected
    // service.
    return getActivity() == null ? null : getMusicActivity().mediaService;
  }

  private Equalizer getEqualizer() {
    return getService().getEqualizer();
  }

  private BassBoost getBassBoost() {
    return getService().getBassBoost();
  }

  private Virtualizer getVirtualizer() {
    return getService().getVirtualizer();
  }

  private Player getPlayer() {
    return getMusicActivity().getPlayer();
  }

  private static ArrayList<View> findViewsById(ViewGroup parent, int id) {
    ArrayList<View> children = new ArrayList<View>();
    collectViewsById(parent, id, children);
    return children;
  }

  /**
   * Depth-first walk. A child group's descendants are collected before the group itself is tested,
   * and a matching group is added as well as any matches inside it.
   */
  private static ArrayList<View> collectViewsById(ViewGroup parent, int id, ArrayList<View> collection) {
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = parent.getChildAt(i);
      if (child instanceof ViewGroup) collectViewsById((ViewGroup)child, id, collection);
      if (child.getId() == id) {
        collection.add(child);
      }
    }
    return collection;
  }

  private void animateAlpha(View view, boolean enabled, int duration) {
    // Fades between 0.2 and 1 alpha. fillAfter keeps the end value afterwards, so a zero duration
    // simply sets the state.
    AlphaAnimation animation = new AlphaAnimation(enabled ? 0.2f : 1f, enabled ? 1f : 0.2f);
    animation.setDuration(duration);
    animation.setFillEnabled(true);
    animation.setFillAfter(true);
    view.startAnimation(animation);
  }

  private void refreshBand(short band) {
    short level = getEqualizer().getBandLevel(band);
    // Example: with a range of −1500..1500, a level of 300 gives progress 1800.
    bandSliders[band].setProgress(level - bandLevelRange[0]);
    updateBandLabel(band, level);
  }

  private void updateBandLabel(short band, short level) {
    // Levels are in millibels. The ±50 offset followed by integer division, which truncates toward
    // zero, rounds to the nearest whole dB: 1460 → 1510/100 → "+15"; 40 → −10/100 → "0"; −160 →
    // −210/100 → "-2".
    String label = level > 50 ? "+" + String.valueOf((level + 50) / 100)
        : String.valueOf((level - 50) / 100);
    bandLabels[band].setText(label);
  }

  private Skin getSkin() {
    return ((BaseActivity)getActivity()).engine;
  }

  private final DialogInterface.OnClickListener presetClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // Applies the chosen preset, then reads each band's new level back into the UI.
      getEqualizer().usePreset((short)which);

      // reset bands
      for (short band = 0; band < getEqualizer().getNumberOfBands(); band++) {
        // setProgress fires BandListener, which writes the level again and resets the label to the
        // generic text. That is why the preset name is set after the loop.
        refreshBand(band);
      }
      presetLabel.setText(getEqualizer().getPresetName((short)which));

      getPlayer().equalizer.setBands(getBandLevels());
    }
  };

  private void setupControls() {
    // Binding is asynchronous, so this retries every 100 ms until the service is connected or the
    // fragment is no longer added.
    if (getService() == null) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (isAdded()) setupControls();
        }
      }, 100L);
    }
    else if (getEqualizer() == null || getBassBoost() == null || getVirtualizer() == null) {
      // If any of the three effects is missing, the activity closes with an error toast instead of
      // showing partial controls.
      getActivity().finish();
      Toast.makeText(getActivity(), getString(R.string.equalizer_failed), Toast.LENGTH_LONG).show();
    }
    else {
      Skin engine = getSkin();
      int idSlider = engine.resolveId(R.id.seekbar);
      int idNumber = engine.resolveId(R.id.number);
      int idFrequency = engine.resolveId(R.id.frequency);

      powerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The equalizer's enabled flag decides the new state; all three effects and the player
          // setting switch to its inverse together.
          boolean enabled = !getEqualizer().getEnabled();
          getEqualizer().setEnabled(enabled);
          getBassBoost().setEnabled(enabled);
          getVirtualizer().setEnabled(enabled);
          getPlayer().equalizer.setEnabled(enabled);

          for (View view : panelViews) {
            animateAlpha(view, enabled, 300);
          }

          powerTransition.playTransition(500);
        }
      });

      bassBoostView.setOnValueChangeListener(new BassBoostListener());
      bassBoostView.setValue(getBassBoost().getRoundedStrength());
      ((View)bassBoostView).setVisibility(View.VISIBLE);

      virtualizerView.setOnValueChangeListener(new VirtualizerListener());
      virtualizerView.setValue(getVirtualizer().getRoundedStrength());
      ((View)virtualizerView).setVisibility(View.VISIBLE);

      // Band count and level range come from the device's equalizer, so the band views are built
      // at run time.
      int bands = getEqualizer().getNumberOfBands();
      bandSliders = new SeekBar[bands];
      bandLabels = new TextView[bands];
      bandLevelRange = getEqualizer().getBandLevelRange();

      for (short band = 0; band < bands; band++) {
        View view = getSkin().inflate(null, R.layout.view_equalizer_band);
        // Each band view is inserted at its band index with weight 1, so the bands share the
        // container's width equally.
        bandsContainer.addView(view, band, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        bandLabels[band] = (TextView)view.findViewById(idNumber);
        bandSliders[band] = (SeekBar)view.findViewById(idSlider);
        bandSliders[band].setMax(bandLevelRange[1] - bandLevelRange[0]);
        // refreshBand runs before the listener is attached, so the initial setProgress does not
        // write the level back.
        refreshBand(band);

        bandSliders[band].setOnSeekBarChangeListener(new BandListener(band));

        TextView centerFreqView = (TextView)view.findViewById(idFrequency);
        centerFreqView.setText(formatCenterFreq(band));
      }

      presetLabel.setText(getString(R.string.preset));
      presetLabel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // No item is preselected (-1); a pick goes to presetClickListener.
          new AlertDialog.Builder(getActivity()).setSingleChoiceItems(new PresetAdapter(), -1, presetClickListener).show();
        }
      });
    }
  }

  /**
   * Current level of every band, indexed by band, for the player's settings.
   */
  private short[] getBandLevels() {
    short bands = getEqualizer().getNumberOfBands();
    short[] levels = new short[bands];
    for (short band = 0; band < bands; band++ ) {
      levels[band] = getEqualizer().getBandLevel(band);
    }
    return levels;
  }

  private String formatCenterFreq(short band) {
    Locale locale = getResources().getConfiguration().locale;
    int frequency = getEqualizer().getCenterFreq(band) / 1000;   // millihertz to hertz
    // Example: 60,000 mHz → 60 → "60Hz"; 14,000,000 mHz → 14000 Hz → "14.0kHz", formatted in the
    // display locale.
    return frequency < 1000 ? String.valueOf(frequency) + "Hz" : String.format(locale, "%.1fkHz", frequency / 1000f);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Skin engine = getSkin();
    View rootView = engine.inflate(container, R.layout.view_equalizer);
    rootView.setPadding(0, MediaUtils.getStatusBarHeight(getActivity()), 0, 0);
    presetLabel = (TextView)rootView.findViewById(engine.resolveId(R.id.preset));
    bandsContainer = (LinearLayout)rootView.findViewById(engine.resolveId(R.id.bands));
    powerButton = (ImageButton)rootView.findViewById(engine.resolveId(R.id.btn_power));
    powerTransition = new ButtonTransition(powerButton);
    bassBoostView = (ValueControl)rootView.findViewById(engine.resolveId(R.id.bassboost));
    virtualizerView = (ValueControl)rootView.findViewById(engine.resolveId(R.id.virtualizer));

    // views dimmed while the effects are disabled
    panelViews = findViewsById((ViewGroup)rootView, engine.resolveId(R.id.panel));
    panelViews.add(bandsContainer);
    TextView bassBoostLabel = (TextView)rootView.findViewById(engine.resolveId(R.id.txt_bassboost));
    if (bassBoostLabel != null) bassBoostLabel.setText(getString(R.string.bassboost));
    TextView virtualizerLabel = (TextView)rootView.findViewById(engine.resolveId(R.id.txt_virtualizer));
    if (virtualizerLabel != null) virtualizerLabel.setText(getString(R.string.virtualizer));

    boolean enabled = getPlayer().equalizer.isEnabled();
    // Zero duration applies the saved dimming at once, before the screen is seen.
    for (View view : panelViews) animateAlpha(view, enabled, 0);

    setupControls();
    return rootView;
  }

  class BandListener implements SeekBar.OnSeekBarChangeListener {
    private final short band;

    public BandListener(short band) {
      this.band = band;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Progress is an offset from the minimum, so progress 1800 in −1500..1500 sets level 300.
      // This also fires for programmatic setProgress calls, which then write to the effect.
      short newLevel = (short)(bandLevelRange[0] + progress);
      getEqualizer().setBandLevel(band, newLevel);
      getPlayer().equalizer.setBands(getBandLevels());
      // A manual edit departs from any preset, so the label returns to the generic text.
      presetLabel.setText(getString(R.string.preset));
      updateBandLabel(band, newLevel);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
  }

  class BassBoostListener implements ValueControl.OnValueChangeListener {
    @Override
    public void onValueChanged(int newValue, boolean fromUser) {
      // Applies the value, cast to short, to the effect and stores it in the player's settings.
      getBassBoost().setStrength((short)newValue);
      getPlayer().equalizer.setBassBoost((short)newValue);
    }
  }

  class VirtualizerListener implements ValueControl.OnValueChangeListener {
    @Override
    public void onValueChanged(int newValue, boolean fromUser) {
      getVirtualizer().setStrength((short)newValue);
      getPlayer().equalizer.setVirtualizer((short)newValue);
    }
  }

  /**
   * Fixed list of the equalizer's presets for the choice dialog. The data does not change, so
   * observers are ignored and each id is its position.
   */
  class PresetAdapter implements ListAdapter {
    @Override
    public boolean areAllItemsEnabled() {
      return true;
    }

    @Override
    public int getCount() {
      return getEqualizer().getNumberOfPresets();
    }

    @Override
    public Object getItem(int position) {
      return getEqualizer().getPresetName((short)position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
      // Reuses the recycled row when one is given. The stock row's root is a TextView, which makes
      // the cast valid.
      View rowView = view != null ? view : getActivity().getLayoutInflater()
          .inflate(android.R.layout.simple_dropdown_item_1line, viewGroup, false);
      ((TextView)rowView).setText(getItem(position).toString());
      return rowView;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public boolean isEmpty() {
      // Reports non-empty whatever the preset count is.
      return false;
    }

    @Override
    public boolean isEnabled(int position) {
      return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }
  }
}
