/*
 * Groups one site's cameras as a parent row for the expandable recycler view library. Children are
 * appended with addChild, and getChildList returns the same list that addChild grows.
 * isInitiallyExpanded reports a flag that is false until setInitiallyExpanded changes it.
 */
package com.obtetra.acc_mobile.data;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SiteCamerasParent implements Parent<SiteCameraChild>, Serializable {

    private List<SiteCameraChild> mChildItemList = new ArrayList<>();
    private String mSiteName;
    private String mSiteId;
    private boolean mInitiallyExpanded;

    public SiteCamerasParent(String siteName, String siteId){
        mSiteName = siteName;
        mSiteId = siteId;
    }


    @Override
    public List<SiteCameraChild> getChildList() {return mChildItemList;}

    @Override
    public boolean isInitiallyExpanded() {return mInitiallyExpanded;}

    public void setInitiallyExpanded(boolean expand) {mInitiallyExpanded = expand;}

    public String getSiteId() {return mSiteId;}

    /**
     * Identity rests on the site id alone, matching equals: two parents with the same id are equal
     * whatever their names or children.
     */
    @Override
    public int hashCode() {
        return mSiteId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        SiteCamerasParent obj2 = (SiteCamerasParent) obj;
        if (this.mSiteId.equals(obj2.getSiteId())) {
            return true;
        } else {
            return false;
        }
    }

    public String getSiteName() {
        return mSiteName;
    }

    public void addChild(SiteCameraChild child){
        mChildItemList.add(child);
    }
}
