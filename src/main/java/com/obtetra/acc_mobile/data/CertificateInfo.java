/*
 * Holds a certificate fingerprint and an info string; the constructor takes the fingerprint first,
 * then the info.
 */
package com.obtetra.acc_mobile.data;

public class CertificateInfo
{
    private String mCertInfo;
    private String mFingerPrint;

    public CertificateInfo(String fingerPrint, String certInfo)
    {
        mFingerPrint = fingerPrint;
        mCertInfo = certInfo;
    }

    public String getCertInfo()
    {
        return mCertInfo;
    }

    public String getFingerPrint()
    {
        return mFingerPrint;
    }
}
