/*
 * Represents a named saved view made of SVPanel objects, portrait and landscape SVLayouts sized to
 * the panel count, a displayed panel, search-result ids and a sort order. rotateDisplayPanel
 * advances the displayed panel through a shared iterator and, when it runs out, sorts the panels
 * by id and starts again from the first. getPanels and clearPanels also reset that iterator, so
 * rotation restarts after them. Equality and hashing rest only on the GidSavedView.
 */
package com.obtetra.acc_mobile.data.objects.SavedView;

import android.os.Build;

import com.obtetra.acc_mobile.data.gid.GidSavedView;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class SavedView implements Comparable<SavedView>{
    @Expose
    @SerializedName("name")
    private String mName;
    @Expose
    @SerializedName("gidSavedView")
    private GidSavedView mGidSavedView;
    @Expose
    @SerializedName("layout_portrait")
    private SVLayout mLayoutPortrait;
    @Expose
    @SerializedName("layout_landscape")
    private SVLayout mLayoutLandscape;
    @Expose
    @SerializedName("panels")
    private CopyOnWriteArrayList<SVPanel> mPanels;
    /**
     * rotateDisplayPanel rebuilds this when it is null or exhausted; CopyOnWriteArrayList
     * iterators read a snapshot, so panels added later are seen only after a rebuild.
     */
    private Iterator<SVPanel> mIterator;
    @Expose
    @SerializedName("display_panel")
    private SVPanel mDisplayPanel;
    @Expose
    @SerializedName("search_panels")
    private ArrayList<Integer> mSearchResultPanels;
    @Expose
    @SerializedName("order")
    private int mOrder;

    public SavedView(GidSavedView gidSavedView, String name, ArrayList<SVPanel> panels, int order){
        mName = name;
        mGidSavedView = gidSavedView;
        mLayoutPortrait = new SVLayout(panels.size(), SVLayout.Orientation.PORTRAIT);
        mLayoutLandscape = new SVLayout(panels.size(), SVLayout.Orientation.LANDSCAPE);
        mPanels = new CopyOnWriteArrayList<>();
        mPanels.addAll(panels);
        mIterator = mPanels.iterator();
        // The first panel is taken through the iterator, so the first rotation moves to the
        // second; e.g. panels A, B, C show A, then B, then C, then A after a re-sort.
        mDisplayPanel = (mPanels.size() != 0) ? mIterator.next() : null;

        mSearchResultPanels = new ArrayList<>();

        mOrder = order;
    }

    /**
     * A higher order sorts first, so sorting gives descending order.
     */
    @Override
    public int compareTo(SavedView o) {
        if (getOrder() > o.getOrder()){
            return -1;
        } else if (getOrder() < o.getOrder()){
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SavedView savedView = (SavedView) o;
        return mGidSavedView.equals(savedView.mGidSavedView);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mGidSavedView);
    }

    public String getName() { return (mName == null) ? "" : mName; }

    public void setName(String name){ mName = name;}

    public SVLayout getLayout(SVLayout.Orientation type){
        if (SVLayout.Orientation.PORTRAIT == type){
            return mLayoutPortrait;
        } else {
            return mLayoutLandscape;
        }
    }

    /**
     * Only rebuilds both layouts; the panel list and displayed panel are untouched.
     */
    public void updateLayout(int numberOfPanels){
        mLayoutPortrait = new SVLayout(numberOfPanels, SVLayout.Orientation.PORTRAIT);
        mLayoutLandscape = new SVLayout(numberOfPanels, SVLayout.Orientation.LANDSCAPE);
    }

    /**
     * Indexes the list's current order, which is not the panel id.
     */
    public SVPanel getPanel(Integer arrayIndex){
        return mPanels.get(arrayIndex);
    }

    public void clearPanels(){
        mPanels.clear();
        mIterator = mPanels.iterator();
        mDisplayPanel = null;
    }

    public List<SVPanel> getPanels(){
        sortPanels();
        mIterator = mPanels.iterator();
        return mPanels;
    }

    /**
     * The new panel becomes the displayed one only when none is set.
     */
    public void addPanel(SVPanel panel){
        mPanels.add(panel);
        if (mDisplayPanel == null){
            mDisplayPanel = panel;
        }
    }

    public int getOrder(){
        return mOrder;
    }

    public void setOrder(int order){
        mOrder = order;
    }

    public GidSavedView getmGidSavedView(){
        return mGidSavedView;
    }

    public void rotateDisplayPanel(){
        if (mDisplayPanel != null) {
            if (mIterator == null || !mIterator.hasNext()){
                sortPanels();
                mIterator = mPanels.iterator();
            }
            mDisplayPanel = mIterator.next();
        }
    }

    public SVPanel getDisplayPanel(){
        return mDisplayPanel;
    }

    public ArrayList<Integer> getSearchResultPanelIds(){
        return mSearchResultPanels;
    }

    private void sortPanels(){
        // CopyOnWriteArrayList's list iterator does not support set, which older Collections.sort
        // implementations use to write back the sorted order.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            // on API 25 and below the panels are sorted through a copy
            ArrayList<SVPanel> tmpPanels = new ArrayList<>(mPanels);
            Collections.sort(tmpPanels);
            mPanels.clear();
            mPanels.addAll(tmpPanels);
        } else {
            Collections.sort(mPanels);
        }
    }
}
