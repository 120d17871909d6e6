/*
 * Maps layout resource ids and view tags to binding objects for the data binding framework, and
 * turns binding variable ids back into their names. A static table converts each layout resource
 * id into a small local constant, which getDataBinder switches on. The view's tag must then match
 * that layout's expected tag string before the matching binding class is built from the component
 * and view. getLayoutId goes the other way, from tag string to layout resource id, through a map
 * that is built on first use. Layouts missing from the table yield null or 0, and
 * collectDependencies adds the library's base-adapter mapper alongside this one.
 */
package com.obtetra.acc_mobile;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtetra.acc_mobile.databinding.ActivityBaseBindingImpl;
import com.obtetra.acc_mobile.databinding.ActivityBlueProfileBindingImpl;
import com.obtetra.acc_mobile.databinding.ActivityRootBindingImpl;
import com.obtetra.acc_mobile.databinding.AdvancedOptionsFragmentBindingImpl;
import com.obtetra.acc_mobile.databinding.FragmentDeveloperOptionsBindingImpl;
import com.obtetra.acc_mobile.databinding.FragmentSavedViewsBindingImpl;
import com.obtetra.acc_mobile.databinding.ListitemDrawerBindingImpl;
import com.obtetra.acc_mobile.databinding.ViewConnectionStatusBannerBindingImpl;
import com.obtetra.acc_mobile.databinding.ViewholderCameraBindingImpl;
import com.obtetra.acc_mobile.databinding.ViewholderCameraParentBindingImpl;
import com.obtetra.acc_mobile.databinding.ViewholderSearchBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout constants start at 1 because SparseIntArray.get returns 0 for an absent key, so 0
   * means the layout is not one of this module's.
   */
  private static final int LAYOUT_ACTIVITYBASE = 1;

  private static final int LAYOUT_ACTIVITYBLUEPROFILE = 2;

  private static final int LAYOUT_ACTIVITYROOT = 3;

  private static final int LAYOUT_ADVANCEDOPTIONSFRAGMENT = 4;

  private static final int LAYOUT_FRAGMENTDEVELOPEROPTIONS = 5;

  private static final int LAYOUT_FRAGMENTSAVEDVIEWS = 6;

  private static final int LAYOUT_LISTITEMDRAWER = 7;

  private static final int LAYOUT_VIEWCONNECTIONSTATUSBANNER = 8;

  private static final int LAYOUT_VIEWHOLDERCAMERA = 9;

  private static final int LAYOUT_VIEWHOLDERCAMERAPARENT = 10;

  private static final int LAYOUT_VIEWHOLDERSEARCH = 11;

  /**
   * The capacity of 11 matches the eleven entries put below, one for each local layout constant.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(11);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_base, LAYOUT_ACTIVITYBASE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_blue_profile, LAYOUT_ACTIVITYBLUEPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_root, LAYOUT_ACTIVITYROOT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.advanced_options_fragment, LAYOUT_ADVANCEDOPTIONSFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_developer_options, LAYOUT_FRAGMENTDEVELOPEROPTIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_saved_views, LAYOUT_FRAGMENTSAVEDVIEWS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.listitem_drawer, LAYOUT_LISTITEMDRAWER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_connection_status_banner, LAYOUT_VIEWCONNECTIONSTATUSBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.viewholder_camera, LAYOUT_VIEWHOLDERCAMERA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.viewholder_camera_parent, LAYOUT_VIEWHOLDERCAMERAPARENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.viewholder_search, LAYOUT_VIEWHOLDERSEARCH);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: a layout id that was never put in the table gets 0 here, fails the > 0 check and
    // falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root view's tag names the layout variant that was inflated, so no binding can be
      // chosen without it; a missing tag throws instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYBASE: {
          // Each case accepts only the single "_0" tag registered for its layout; any other tag on
          // a view of that layout throws IllegalArgumentException naming the layout and the tag
          // received.
          if ("layout/activity_base_0".equals(tag)) {
            return new ActivityBaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_base is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBLUEPROFILE: {
          if ("layout/activity_blue_profile_0".equals(tag)) {
            return new ActivityBlueProfileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_blue_profile is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYROOT: {
          if ("layout/activity_root_0".equals(tag)) {
            return new ActivityRootBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_root is invalid. Received: " + tag);
        }
        case  LAYOUT_ADVANCEDOPTIONSFRAGMENT: {
          if ("layout/advanced_options_fragment_0".equals(tag)) {
            return new AdvancedOptionsFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for advanced_options_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDEVELOPEROPTIONS: {
          if ("layout/fragment_developer_options_0".equals(tag)) {
            return new FragmentDeveloperOptionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_developer_options is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSAVEDVIEWS: {
          if ("layout/fragment_saved_views_0".equals(tag)) {
            return new FragmentSavedViewsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_saved_views is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMDRAWER: {
          if ("layout/listitem_drawer_0".equals(tag)) {
            return new ListitemDrawerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for listitem_drawer is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWCONNECTIONSTATUSBANNER: {
          if ("layout/view_connection_status_banner_0".equals(tag)) {
            return new ViewConnectionStatusBannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_connection_status_banner is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWHOLDERCAMERA: {
          if ("layout/viewholder_camera_0".equals(tag)) {
            return new ViewholderCameraBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for viewholder_camera is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWHOLDERCAMERAPARENT: {
          if ("layout/viewholder_camera_parent_0".equals(tag)) {
            return new ViewholderCameraParentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for viewholder_camera_parent is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWHOLDERSEARCH: {
          if ("layout/viewholder_search_0".equals(tag)) {
            return new ViewholderSearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for viewholder_search is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout id is not one of the eleven layouts in
    // INTERNAL_LAYOUT_ID_LOOKUP.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty arrays return null before any lookup, since views[0] is read below.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked. The switch below lists no cases, so a known layout
      // whose first view has a tag still reaches return null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0, the same value given for an unknown tag, before the map is touched.
    if (tag == null) {
      return 0;
    }
    // The first access to InnerLayoutIdLookup runs its static initializer, so the tag map is built
    // only when a tag lookup is first needed; an unknown tag gives null from the map and is
    // returned as 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Any id without an entry, that is anything outside 0 to 3, gives null, since SparseArray.get
    // returns null for absent keys.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Written fully qualified because the library mapper has the same simple name,
    // DataBinderMapperImpl, as this class.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Maps each binding variable id to its name, the reverse of the BR constants, so its entries
   * must stay in step with BR.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "camera");
      sKeys.put(2, "cameraParent");
      sKeys.put(3, "viewModel");
    }
  }

  /**
   * Maps each tag string to its layout resource id, the reverse of INTERNAL_LAYOUT_ID_LOOKUP. Each
   * tag here is the string getDataBinder compares against for that layout, so both tables and the
   * switch must change together when a layout is added or renamed.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(11);

    static {
      sKeys.put("layout/activity_base_0", R.layout.activity_base);
      sKeys.put("layout/activity_blue_profile_0", R.layout.activity_blue_profile);
      sKeys.put("layout/activity_root_0", R.layout.activity_root);
      sKeys.put("layout/advanced_options_fragment_0", R.layout.advanced_options_fragment);
      sKeys.put("layout/fragment_developer_options_0", R.layout.fragment_developer_options);
      sKeys.put("layout/fragment_saved_views_0", R.layout.fragment_saved_views);
      sKeys.put("layout/listitem_drawer_0", R.layout.listitem_drawer);
      sKeys.put("layout/view_connection_status_banner_0", R.layout.view_connection_status_banner);
      sKeys.put("layout/viewholder_camera_0", R.layout.viewholder_camera);
      sKeys.put("layout/viewholder_camera_parent_0", R.layout.viewholder_camera_parent);
      sKeys.put("layout/viewholder_search_0", R.layout.viewholder_search);
    }
  }
}
