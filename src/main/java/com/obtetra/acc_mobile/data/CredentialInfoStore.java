/*
 * Keeps login credentials: a username and password per site id in two maps, plus one blue set of
 * username, federated UPN, domain and password. Only @Expose fields take part in Gson
 * serialization, under the given JSON names. Every accessor is synchronized on the store, so
 * setBlueCredentials updates all four blue fields as one step.
 */
package com.obtetra.acc_mobile.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.ConcurrentHashMap;

public class CredentialInfoStore {

    @Expose
    @SerializedName("usernames")
    private ConcurrentHashMap<String, String> m_usernames = new ConcurrentHashMap<String, String>();

    @Expose
    @SerializedName("passwords")
    private ConcurrentHashMap<String, String> m_passwords = new ConcurrentHashMap<String, String>();

    @Expose
    @SerializedName("username_blue")
    private String mUsernameBlue;

    @Expose
    @SerializedName("fed_upn_blue")
    private String mFedUpnBlue;

    @Expose
    @SerializedName("password_blue")
    private String mPasswordBlue;

    @Expose
    @SerializedName("domain_blue")
    private String mDomainBlue;

    public CredentialInfoStore() {

    }

    /**
     * Recreates either map when it is null. The site accessors dereference the maps without
     * checks, so run this first on any instance whose maps may be null.
     */
    public void init() {
        if(m_usernames == null) {
            m_usernames = new ConcurrentHashMap<String, String>();
        }
        if(m_passwords == null) {
            m_passwords = new ConcurrentHashMap<String, String>();
        }
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null site id or username throws
     * NullPointerException.
     */
    public synchronized void setUsername(final String siteId, final String userName) {
        m_usernames.put(siteId, userName);
    }

    public synchronized void setPassword(final String siteId, final String password) {
        m_passwords.put(siteId, password);
    }

    public synchronized void setBlueCredentials(final String userName, final String upn, final String domain, final String password) {
        mUsernameBlue = userName;
        mDomainBlue = domain;
        mFedUpnBlue = upn;
        mPasswordBlue = password;
    }

    public synchronized String getUsername(final String siteId) {
        return m_usernames.get(siteId);
    }

    public synchronized String getPassword(final String siteId) {
        return m_passwords.get(siteId);
    }

    public synchronized String getUsernameBlue(){
        return mUsernameBlue;
    }

    public synchronized String getFedUpnBlue() {
        return mFedUpnBlue;
    }

    public synchronized String getPasswordBlue(){
        return mPasswordBlue;
    }

    public synchronized String getDomainBlue() {
        return mDomainBlue;
    }

    /**
     * Removes both entries for the site; an unknown id changes nothing.
     */
    public synchronized void deleteSiteCredentials(final String siteId) {
        m_usernames.remove(siteId);
        m_passwords.remove(siteId);
    }

    /**
     * Clears the fields to empty strings rather than null, so the getters then return "" while
     * fields that were never set still return null.
     */
    public synchronized void deleteBlueCredentials() {
        mUsernameBlue = "";
        mPasswordBlue = "";
        mDomainBlue = "";
        mFedUpnBlue = "";
    }
}
