/*
 * Backs an Android list or dropdown with a list of items and narrows the visible items by typed
 * text. The full list and the visible list start as the same list object. The nested filter builds
 * a new list of matches in performFiltering, which Android runs off the main thread.
 * publishResults swaps that list in as the visible list and notifies observers. Views are inflated
 * from the layout ids given at construction, chosen by item view type, and a recycled view is
 * reused when one is passed in. Subclasses can override matchesFilter to change what counts as a
 * match.
 */
package callenia.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterableListAdapter<T> extends BaseAdapter implements Filterable {

  /**
   * Layout ids are indexed by item view type, and getViewTypeCount reports the length of
   * viewResIds, so each view type needs one id.
   */
  private int[] dropDownResIds;
  private int[] viewResIds;
  private List<T> allItems;
  private List<T> visibleItems;
  private Context context;
  private ItemFilter filter;
  private LayoutInflater inflater;
  /**
   * Guards reads of allItems while filtering runs off the main thread.
   */
  private final Object lock = new Object();

  public FilterableListAdapter(Context context, Context inflaterContext, List<T> items,
      int... viewResIds) {
    initialize(context, inflaterContext, viewResIds, items);
  }

  /**
   * Inflates only when no recycled view is given, and returns the view without binding any item
   * data to it.
   */
  private View inflateView(int position, View convertView, ViewGroup parent, int resId) {
    View view = convertView;
    if (view == null) {
      view = inflater.inflate(resId, parent, false);
    }
    return view;
  }

  /**
   * Initializes this adapter.
   *
   * @param context The current context.
   * @param objects The text to represent in the ListView.
   */
  private void initialize(Context context, Context inflaterContext, int[] viewResIds, List<T> objects) {
    this.context = context;
    this.inflater = (LayoutInflater) inflaterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Dropdown rows and normal rows share the same layout ids.
    this.dropDownResIds = viewResIds;
    this.viewResIds = viewResIds;

    // The caller's list is kept by reference, not copied.
    this.allItems = objects;
    this.visibleItems = objects;
  }

  public Context getContext() {
    return context;
  }

  @Override
  public int getCount() {
    return visibleItems.size();
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return inflateView(position, convertView, parent, dropDownResIds[getItemViewType(position)]);
  };

  @Override
  public Filter getFilter() {
    if (filter == null) {
      filter = new ItemFilter();
    }
    return filter;
  }

  @Override
  public T getItem(int position) {
    return visibleItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions in the visible list, so they shift whenever the filter changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return inflateView(position, convertView, parent, viewResIds[getItemViewType(position)]);
  }

  @Override
  public int getViewTypeCount() {
    return viewResIds.length;
  }

  /**
   * Matches, ignoring case in the default locale, when the whole text or any space-separated word
   * of it starts with the constraint. For example, "ba" matches "Blue Bay" through its second word
   * but does not match "Abba".
   */
  protected boolean matchesFilter(T item, CharSequence filter) {
    boolean pass = false;
    String filterString = filter.toString().toLowerCase(Locale.getDefault());
    String filteredItemTokens = item.toString().toLowerCase(Locale.getDefault());
    if (filteredItemTokens.startsWith(filterString)) {
      pass = true;
    }
    else {
      String[] valueTokens = filteredItemTokens.split(" ");
      for (String valueToken : valueTokens) {
        if (valueToken.startsWith(filterString)) {
          pass = true;
          break;
        }
      }
    }
    return pass;
  }

  /**
   * Shows every item at once by pointing the visible list back at the full list, instead of
   * waiting for the filter pass started just before.
   */
  public void resetFilter() {
    getFilter().filter(null);
    this.visibleItems = allItems;
    notifyDataSetChanged();
  }

  /**
   * <p>
   * An array filter constrains the content of the array adapter with a prefix.
   * Each item that does not start with the supplied prefix, and has no
   * space-separated word starting with it, is removed from the list.
   * </p>
   */
  private class ItemFilter extends Filter {
    @SuppressWarnings("unchecked")
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();

      // A null or empty constraint hands back the full list itself, not a copy.
      if (constraint == null || constraint.length() == 0) {
        synchronized (lock) {
          results.values = allItems;
          results.count = allItems.size();
        }
      }
      else {
        List<T> originalValues;
        synchronized (lock) {
          // Copies the list under the lock so that matching can run without holding it.
          originalValues = new ArrayList<T>(allItems);
        }

        int count = originalValues.size();
        ArrayList<T> filteredList = new ArrayList<T>();

        for (int i = 0; i < count; i++) {
          T value = originalValues.get(i);
          if (matchesFilter(value, constraint)) {
            filteredList.add(value);
          }
        }

        results.values = filteredList;
        results.count = filteredList.size();
      }

      return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      if (results.values != null) {
        visibleItems = (List<T>) results.values;
        notifyDataSetChanged();
      }
    }
  }
}
